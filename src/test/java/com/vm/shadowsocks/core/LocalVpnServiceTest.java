/*
 * Tests LocalVpnService under Robolectric, with VpnService.Builder shadowed so establish returns a
 * pipe and the excluded package is recorded. The test class is itself the listener, collecting
 * status and log lines in told, and tearDown clears IsRunning and waits for the service to stop
 * itself. Some tests run the whole worker, one relaying through an external ssserver process;
 * others call onIPPacketReceived directly with hand-built packets and check the rewritten bytes in
 * a ByteArrayOutputStream.
 */
package com.vm.shadowsocks.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.vm.shadowsocks.Await;
import com.vm.shadowsocks.MySSProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalVpnServiceTest.ShadowBuilder.class)
public class LocalVpnServiceTest implements LocalVpnService.onStatusChangedListener {
    /**
     * The interface address the service configures; packets from apps come from it.
     */
    private static final byte[] VPN = {10, 8, 0, 2};
    private static final byte[] LOOPBACK = {127, 0, 0, 1};
    /**
     * Filled on the main looper, which Await runs, so probes see new lines.
     */
    private final List<String> told = new ArrayList<>();
    private LocalVpnService started;
    private Process ssserver;

    /** The phone's VPN device: a pipe's read end stands for the interface. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * Static because the shadow is instantiated by Robolectric; the relay test reads it.
         */
        static String disallowed;

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            disallowed = packageName;
            // The worker ignores what applyTo's call returns, so null is enough.
            return null;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // The read end of a new pipe, giving establish a real descriptor for the worker to
            // read.
            return ParcelFileDescriptor.createPipe()[0];
        }
    }

    @Override
    public void onStatusChanged(String status, Boolean isRunning) {
        // Stored as status and flag, e.g. connected true, which the tests search for.
        told.add(status + " " + isRunning);
    }

    @Override
    public void onLogReceived(String logString) {
        told.add(logString);
    }

    private LocalVpnService start(String proxyUrl) throws Exception {
        // ProxyUrl is static and read by the worker, so it must be set before the start command.
        LocalVpnService.ProxyUrl = proxyUrl;
        LocalVpnService.addOnStatusChangedListener(this);
        // create and startCommand run onCreate and onStartCommand, so the worker thread is running
        // on return.
        started = Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1).get();
        return started;
    }

    @After
    public void tearDown() throws Exception {
        LocalVpnService.removeOnStatusChangedListener(this);
        // Clearing the flag makes a running worker leave its loop; then the test waits for its
        // posted stopSelf.
        LocalVpnService.IsRunning = false;
        if (started != null)
            Await.until(() -> shadowOf(started).isStoppedBySelf());
        if (ssserver != null)
            ssserver.destroy();
    }

    @Test
    public void relayCarriesConnectionThroughShadowsocksServer() throws Exception {
        MySSProfile.choose = 0;
        MySSProfile.load_ip();
        MySSProfile.getSSProfile();
        int port = Integer.parseInt(MySSProfile.ssConfig.split(":")[3]);
        // Starts a local shadowsocks server from node_modules on that port, with the profile's
        // password and method, and sends its output to target/ssserver.log.
        ssserver = new ProcessBuilder("node_modules/.bin/ssserver", "-s", "127.0.0.1", "-p", "" + port,
                "-k", MySSProfile.sspassword, "-m", MySSProfile.method)
                .redirectErrorStream(true).redirectOutput(new File("target/ssserver.log")).start();
        // Waits until the server accepts a TCP connection, so the relay never races its start.
        Await.until(() -> {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // Global mode first, so the first echo goes through ssserver; the second runs direct.
        ProxyConfig.Instance.globalMode = true;
        LocalVpnService service = start(MySSProfile.ssConfig);
        Await.until(() -> told.contains("connected true"));
        // The service excludes its own package name.
        assertEquals("com.vm.shadowsocks", ShadowBuilder.disallowed);

        assertEchoedThroughRelay(service);
        ProxyConfig.Instance.globalMode = false;
        // globalMode is read per relay connection, so flipping it between checks needs no restart.
        assertEchoedThroughRelay(service);
    }

    /** Sends a message through the relay to a local echo server, as an app's redirected connection. */
    private static void assertEchoedThroughRelay(LocalVpnService service) throws Exception {
        byte[] message = "sent through the relay and back".getBytes();
        // Backlog 1 on loopback; the echo thread reads exactly the message length and writes it
        // back once.
        ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = echo.accept()) {
                byte[] got = new byte[message.length];
                new DataInputStream(s.getInputStream()).readFully(got);
                s.getOutputStream().write(got);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).start();
        // Bound before connecting so its source port is known for the SYN below.
        Socket app = new Socket();
        app.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // Takes the rewritten SYN, which is not checked; only the Sessions entry it leaves
        // matters.
        service.m_VPNOutputStream = new ByteArrayOutputStream();
        // A 40-byte SYN from the app's port to the echo server makes the service record that
        // destination in Sessions.
        service.onIPPacketReceived(packet(6, VPN, app.getLocalPort(), LOOPBACK, echo.getLocalPort(), ""), 40);
        // Connecting straight to the relay port plays the part of the redirected packets; the
        // relay looks the destination up by the app's source port.
        app.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), service.m_TcpProxyServer.Port));
        app.setSoTimeout(10000);
        app.getOutputStream().write(message);
        byte[] answer = new byte[message.length];
        new DataInputStream(app.getInputStream()).readFully(answer);
        assertArrayEquals(message, answer);
        app.close();
        echo.close();
    }

    @Test
    public void stopsOnceIsRunningTurnsFalse() throws Exception {
        // Only parsing matters here; the test never opens a connection through the relay.
        LocalVpnService service = start("ss://aes-128-cfb:secret@127.0.0.1:50000");
        Await.until(() -> told.contains("connected true"));
        LocalVpnService.IsRunning = false;
        Await.until(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(told.contains("disconnected false"));
        // finally stopped the relay, closing its server socket.
        assertTrue(service.m_TcpProxyServer.m_ServerSocket.isClosed());
    }

    @Test
    public void badProxyUrlIsLoggedAndStops() throws Exception {
        // No @host:port, so loadFromUrl throws before the relay or the interface exist.
        LocalVpnService service = start("ss://nothing");
        Await.until(() -> shadowOf(service).isStoppedBySelf());
        // The error is posted before disconnected false, so it is the first line told.
        assertTrue(told.toString(), told.get(0).contains("Bad proxy URL"));
    }

    @Test
    public void tcpPacketAndRelayAnswerAreRewritten() throws Exception {
        // Created but not started, so no worker runs; the test supplies the relay and the output
        // stream.
        LocalVpnService service = Robolectric.buildService(LocalVpnService.class).create().get();
        // A real relay only for its port; it is never started, so nothing is accepted.
        service.m_TcpProxyServer = new TcpProxyServer();
        int relay = service.m_TcpProxyServer.Port;
        byte[] server = {127, 0, 0, 2};
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        service.m_VPNOutputStream = written;
        // 43 bytes: 40 header bytes plus abc; the SYN records port 40000 as going to the server's
        // port 80.
        service.onIPPacketReceived(packet(6, VPN, 40000, server, 80, "abc"), 43);
        // Addresses swap and the destination port becomes the relay's, keeping source port 40000.
        assertPacket(written.toByteArray(), server, 40000, VPN, relay);
        written.reset();
        // The relay answering port 40000: 40 header bytes plus answer make 46.
        service.onIPPacketReceived(packet(6, VPN, relay, server, 40000, "answer"), 46);
        // Comes out as from the server's port 80 to the app's port 40000.
        assertPacket(written.toByteArray(), server, 80, VPN, 40000);
        service.m_TcpProxyServer.stop();
    }

    @Test
    public void udpAnswerComesBackIntoInterface() throws Exception {
        LocalVpnService service = Robolectric.buildService(LocalVpnService.class).create().get();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        service.m_VPNOutputStream = written;
        try (DatagramSocket dns = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            dns.setSoTimeout(10000);
            // 33 bytes: 28 header bytes plus query, from port 5353 to the local socket.
            service.onIPPacketReceived(packet(17, VPN, 5353, LOOPBACK, dns.getLocalPort(), "query"), 33);
            DatagramPacket query = new DatagramPacket(new byte[100], 100);
            // The socket receives only the UDP payload.
            dns.receive(query);
            assertEquals("query", new String(query.getData(), 0, query.getLength()));
            // Replies to the address the query came from, which is the service's per-datagram
            // socket.
            dns.send(new DatagramPacket("answer!".getBytes(), 7, query.getSocketAddress()));
            // The answer is written from the UDP thread, so Await polls until it arrives.
            byte[] answer = Await.until(() -> written.size() > 0 ? written.toByteArray() : null);
            assertPacket(answer, LOOPBACK, dns.getLocalPort(), VPN, 5353);
            // The reply payload sits after the 20-byte IP and 8-byte UDP headers.
            assertEquals("answer!", new String(answer, 28, 7));
        }
    }

    private static byte[] packet(int protocol, byte[] from, int fromPort, byte[] to, int toPort, String payload) {
        // 40 bytes of IPv4 and TCP headers or 28 of IPv4 and UDP, plus the payload.
        ByteBuffer packet = ByteBuffer.allocate((protocol == 6 ? 40 : 28) + payload.length());
        // Version 4 and IHL 5 with the total length in the first word, TTL 64, and checksums left
        // zero for the service to fill.
        packet.putInt(0x45000000 | packet.capacity()).putInt(0).put((byte) 64).put((byte) protocol).putShort((short) 0)
                .put(from).put(to).putShort((short) fromPort).putShort((short) toPort);
        // TCP: sequence 1, acknowledgment 0, data offset 5 words with flags 0x12 (SYN and ACK) and
        // window 0x2000; UDP: the length in the high half of the word, checksum zero.
        if (protocol == 6)
            packet.putInt(1).putInt(0).putInt(0x50122000).putInt(0);
        else
            packet.putInt((8 + payload.length()) << 16);
        return packet.put(payload.getBytes()).array();
    }

    /** Checks the addresses and ports, and that the IP and the TCP or UDP checksums add up. */
    private static void assertPacket(byte[] packet, byte[] from, int fromPort, byte[] to, int toPort) {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        assertArrayEquals(from, Arrays.copyOfRange(packet, 12, 16));
        assertArrayEquals(to, Arrays.copyOfRange(packet, 16, 20));
        // Both ports in one 32-bit read at offset 20, source in the high half.
        assertEquals(fromPort << 16 | toPort, buffer.getInt(20));
        // A valid IP header sums to 0xffff, its checksum included.
        assertEquals(0xffff, sum(packet, 0, 20, 0));
        // The pseudo-header sum starts from protocol and segment length, adds the addresses at
        // bytes 12 to 19, then the whole segment must also fold to 0xffff.
        assertEquals(0xffff, sum(packet, 20, packet.length - 20, sum(packet, 12, 8, packet[9] + packet.length - 20)));
    }

    private static int sum(byte[] data, int from, int length, long sum) {
        // Odd lengths take one byte more; copyOfRange pads past the array end with zero, so the
        // last word gets a zero low byte.
        ByteBuffer words = ByteBuffer.wrap(Arrays.copyOfRange(data, from, from + length + length % 2));
        while (words.hasRemaining())
            sum += words.getShort() & 0xffff;
        // Folds carries back in until the sum fits 16 bits.
        while (sum > 0xffff)
            sum = (sum >> 16) + (sum & 0xffff);
        return (int) sum;
    }
}
