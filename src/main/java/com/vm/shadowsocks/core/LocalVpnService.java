/*
 * Runs the VPN: onStartCommand starts one worker thread, which parses ProxyUrl into ProxyConfig,
 * starts a TcpProxyServer, establishes the interface and polls it until IsRunning turns false.
 * Each IPv4 packet is rewritten and written back to the interface: TCP is bounced to the relay by
 * swapping addresses and ports, with the original destination kept in TcpProxyServer.Sessions,
 * while UDP is sent from a fresh socket and its reply is built back into a packet. Status and log
 * lines reach listeners through a main-thread Handler. Clearing IsRunning ends the loop, closes
 * the interface and relay, and stops the service.
 */
package com.vm.shadowsocks.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.io.*;
import java.net.*;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The VPN. Its worker starts the TCP relay for ProxyUrl and reads the phone's IP packets from the
 * interface while IsRunning: TCP goes to the relay, UDP on from this app, which is outside the VPN.
 */
public class LocalVpnService extends VpnService implements Runnable {
    /**
     * Volatile because other threads clear it while the worker loop reads it.
     */
    public static volatile boolean IsRunning = false;
    public static String ProxyUrl;
    /**
     * Copy-on-write, so listeners can be added or removed while a posted tell iterates them.
     */
    private static final CopyOnWriteArraySet<onStatusChangedListener> m_Listeners = new CopyOnWriteArraySet<>();
    /**
     * Also sets the size of the read buffer, so one interface read returns at most 1500 bytes.
     */
    private static final int MTU = 1500;

    private Handler m_Handler;
    private Thread m_VPNThread;
    TcpProxyServer m_TcpProxyServer;
    /**
     * Shared by the worker and the UDP threads; writeSwapped is synchronized so their packets
     * never interleave on it.
     */
    OutputStream m_VPNOutputStream;

    public interface onStatusChangedListener {
        void onStatusChanged(String status, Boolean isRunning);

        void onLogReceived(String logString);
    }

    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        m_Listeners.add(listener);
    }

    public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
        m_Listeners.remove(listener);
    }

    /** Tells the listeners on the main thread: a log line when isRunning is null, else the status. */
    private void tell(String text, Boolean isRunning) {
        m_Handler.post(() -> {
            for (onStatusChangedListener listener : m_Listeners) {
                if (isRunning == null)
                    listener.onLogReceived(text);
                else
                    listener.onStatusChanged(text, isRunning);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate so it binds to the main looper; tell runs on the worker and UDP
        // threads and posts through it.
        m_Handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the thread starts so the loop sees true; a later start command while the
        // worker is alive only sets the flag again.
        IsRunning = true;
        if (m_VPNThread == null || !m_VPNThread.isAlive()) {
            m_VPNThread = new Thread(this, "VPNServiceThread");
            m_VPNThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void run() {
        ParcelFileDescriptor vpn = null;
        try {
            // A malformed URL throws IllegalArgumentException here; the catch logs it and finally
            // stops the service.
            ProxyConfig.Instance.loadFromUrl(ProxyUrl);
            m_TcpProxyServer = new TcpProxyServer();
            m_TcpProxyServer.start();
            // One /32 address for the interface and a prefix-0 route, so every IPv4 packet from
            // apps that are not excluded enters the interface.
            Builder builder = new Builder().setMtu(MTU)
                    .addAddress(InetAddress.getByAddress(new byte[]{10, 8, 0, 2}), 32)
                    .addRoute(InetAddress.getByAddress(new byte[4]), 0)
                    .addDnsServer(InetAddress.getByAddress(new byte[]{8, 8, 8, 8}));
            // Made here when the UI has not made one, so the service's own package is always
            // excluded.
            if (AppProxyManager.Instance == null)
                new AppProxyManager(this);
            AppProxyManager.Instance.applyTo(builder);
            vpn = builder.establish();
            if (vpn == null) {
                tell("Can not establish the VPN interface", null);
            } else {
                tell("connected", true);
                m_VPNOutputStream = new FileOutputStream(vpn.getFileDescriptor());
                FileInputStream in = new FileInputStream(vpn.getFileDescriptor());
                byte[] packet = new byte[MTU];
                // The interface is non-blocking: a read with nothing waiting gives no packet.
                while (IsRunning) {
                    // A size of zero or less means no packet; the 20 ms sleep keeps the loop from
                    // spinning and bounds how long a stop waits.
                    int size = in.read(packet);
                    if (size > 0)
                        onIPPacketReceived(packet, size);
                    else
                        Thread.sleep(20);
                }
            }
        } catch (Exception e) {
            tell("Error: " + e, null);
        } finally {
            // Cleared here as well, so an error also leaves the flag false.
            IsRunning = false;
            if (vpn != null)
                TcpProxyServer.close(vpn);
            if (m_TcpProxyServer != null)
                m_TcpProxyServer.stop();
            tell("disconnected", false);
            // stopSelf is posted after the disconnected message, so listeners hear it before the
            // service stops.
            m_Handler.post(this::stopSelf);
        }
    }

    /**
     * A TCP packet from an app goes to the relay: its addresses swap and its destination port
     * becomes the relay's. The relay's answer comes back from the original destination.
     */
    void onIPPacketReceived(byte[] packet, int size) throws IOException {
        // IHL counts 32-bit words: a first byte of 0x45 gives 5 × 4 = 20 header bytes.
        int ihl = (packet[0] & 0x0f) * 4;
        // Only IPv4 is handled: protocol 17 is UDP and 6 is TCP; any other packet is dropped.
        if (packet[0] >> 4 == 4 && packet[9] == 17) {
            // Copied because packet is the loop's reused buffer and the UDP thread outlives this
            // call.
            sendUdp(Arrays.copyOf(packet, size), ihl);
        } else if (packet[0] >> 4 == 4 && packet[9] == 6) {
            int sourcePort = getShort(packet, ihl);
            // A packet from the relay's port is the relay answering; its destination port is the
            // app's source port, which is the key in Sessions.
            if (sourcePort == m_TcpProxyServer.Port) {
                InetSocketAddress destination = TcpProxyServer.Sessions.get(getShort(packet, ihl + 2));
                // No session for that port: the packet is dropped.
                if (destination == null)
                    return;
                setShort(packet, ihl, destination.getPort());
            } else {
                // A SYN opens a connection: note once where it goes, not on every packet.
                if ((packet[ihl + 13] & 0x02) != 0) {
                    // Bytes 16 to 19 of the IP header are the destination address.
                    InetAddress address = InetAddress.getByAddress(Arrays.copyOfRange(packet, 16, 20));
                    TcpProxyServer.Sessions.put(sourcePort, new InetSocketAddress(address, getShort(packet, ihl + 2)));
                }
                setShort(packet, ihl + 2, m_TcpProxyServer.Port);
            }
            writeSwapped(packet, size);
        }
    }

    /** A UDP packet's answer comes back from its original destination. */
    private void sendUdp(byte[] query, int ihl) {
        // Each datagram gets its own thread and socket, so a slow reply blocks neither the read
        // loop nor other datagrams.
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                // Waits at most ten seconds for one reply; a timeout is an IOException, logged
                // below, and the thread ends.
                socket.setSoTimeout(10000);
                InetAddress to = InetAddress.getByAddress(Arrays.copyOfRange(query, 16, 20));
                // The payload starts after the 8-byte UDP header; its length is the UDP length
                // field minus 8, e.g. a 5-byte query has length 13 and sends 5 bytes to the
                // packet's destination address and port.
                socket.send(new DatagramPacket(query, ihl + 8, getShort(query, ihl + 4) - 8, to, getShort(query, ihl + 2)));
                // Starts from the query so the answer keeps its addresses and protocol; the reply
                // lands at byte 28, after a 20-byte IP header and an 8-byte UDP header.
                byte[] answer = Arrays.copyOf(query, MTU);
                DatagramPacket reply = new DatagramPacket(answer, 28, MTU - 28);
                socket.receive(reply);
                // Forces version 4 with a 20-byte header, since the reply sits at offset 28
                // whatever the query's IHL was.
                answer[0] = 0x45;
                setShort(answer, 2, 28 + reply.getLength());
                // Ports swap: the answer's source is the query's destination port and its
                // destination the query's source port.
                setShort(answer, 20, getShort(query, ihl + 2));
                setShort(answer, 22, getShort(query, ihl));
                setShort(answer, 24, 8 + reply.getLength());
                // writeSwapped swaps the addresses, so the answer arrives from the queried host to
                // the app.
                writeSwapped(answer, 28 + reply.getLength());
            } catch (IOException e) {
                tell("UDP: " + e, null);
            }
        }).start();
    }

    /** Also fixes the IP and the TCP or UDP checksums. */
    private synchronized void writeSwapped(byte[] packet, int size) throws IOException {
        for (int i = 12; i < 16; i++) {
            byte source = packet[i];
            packet[i] = packet[i + 4];
            packet[i + 4] = source;
        }
        int ihl = (packet[0] & 0x0f) * 4;
        // The transport length comes from the IP total length, e.g. 43 − 20 = 23 for a TCP packet
        // with three payload bytes.
        int length = getShort(packet, 2) - ihl;
        // Where the transport checksum sits: 16 bytes into a TCP header, 6 into a UDP header.
        int at = ihl + (packet[9] == 6 ? 16 : 6);
        // Each checksum field is zeroed first because the sum covers the field itself.
        setShort(packet, 10, 0);
        setShort(packet, 10, checksum(0, packet, 0, ihl));
        setShort(packet, at, 0);
        // Pseudo-header: the four 16-bit words of both addresses; protocol and transport length
        // are added below.
        long pseudo = getShort(packet, 12) + getShort(packet, 14) + getShort(packet, 16) + getShort(packet, 18);
        setShort(packet, at, checksum(pseudo + packet[9] + length, packet, ihl, length));
        m_VPNOutputStream.write(packet, 0, size);
    }

    /**
     * One's-complement Internet checksum: adds big-endian 16-bit words to sum, pads an odd last
     * byte with a zero low byte, folds carries and inverts. E.g. 0xFFFF + 0x0002 = 0x10001 folds
     * to 0x0002, giving 0xFFFD.
     */
    private static int checksum(long sum, byte[] buffer, int offset, int length) {
        for (int i = 0; i < length; i += 2)
            sum += i + 1 < length ? getShort(buffer, offset + i) : (buffer[offset + i] & 0xff) << 8;
        // Loops because one fold can itself carry, e.g. 0x1FFFF → 0xFFFF + 1 = 0x10000 → 0x0001.
        while (sum >> 16 != 0)
            sum = (sum & 0xffff) + (sum >> 16);
        return (int) ~sum & 0xffff;
    }

    private static int getShort(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff);
    }

    private static void setShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 8);
        buffer[offset + 1] = (byte) value;
    }
}
