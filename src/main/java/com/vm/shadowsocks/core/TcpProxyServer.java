/*
 * Runs a local TCP listener on a free port and relays each accepted connection with two threads,
 * one per direction. The destination is found in Sessions by the connection's source port, filled
 * by LocalVpnService on the SYN. In global mode the relay connects to the shadowsocks server,
 * sends a random IV and the encrypted target, and uses separate AesCfbCipher objects upstream and
 * downstream; otherwise it connects to the target directly. Whichever pump ends first closes both
 * sockets, which ends the other.
 */
package com.vm.shadowsocks.core;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local TCP relay: carries each connection that LocalVpnService redirects here to the
 * destination noted in Sessions under its source port, as ProxyConfig says, until a side closes.
 */
class TcpProxyServer implements Runnable {
    /**
     * Keyed by the app's TCP source port; concurrent because the VPN worker writes while relay
     * threads read, and a later SYN from the same port overwrites the entry.
     */
    static final ConcurrentHashMap<Integer, InetSocketAddress> Sessions = new ConcurrentHashMap<>();
    final int Port;
    /**
     * Port 0 takes any free port, read back in the constructor.
     */
    final ServerSocket m_ServerSocket = new ServerSocket(0);

    TcpProxyServer() throws IOException {
        Port = m_ServerSocket.getLocalPort();
    }

    void start() {
        new Thread(this, "TcpProxyServerThread").start();
    }

    void stop() {
        close(m_ServerSocket);
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket local = m_ServerSocket.accept();
                // One thread per connection, so a slow connect never holds up accepting the next.
                new Thread(() -> relay(local)).start();
            }
        } catch (IOException e) {
            // stop() closed the server socket.
        }
    }

    private void relay(Socket local) {
        Socket remote = new Socket();
        try {
            // A missing entry leaves target null, and its first use throws, which the catch turns
            // into closing both sockets.
            InetSocketAddress target = Sessions.get(local.getPort());
            ProxyConfig config = ProxyConfig.Instance;
            // A non-null key also serves as the global-mode flag for the rest of the method.
            byte[] key = config.globalMode ? AesCfbCipher.key(config.password) : null;
            AesCfbCipher encrypt = null;
            if (key != null) {
                remote.connect(new InetSocketAddress(config.host, config.port));
                byte[] iv = new byte[16];
                // A fresh random IV for each connection's upstream stream.
                new SecureRandom().nextBytes(iv);
                encrypt = new AesCfbCipher(key, iv, false);
                // The IV in clear, then the target as [1, IPv4 address, port] at the head of the stream.
                byte[] head = ByteBuffer.allocate(23).put(iv).put((byte) 1)
                        .put(target.getAddress().getAddress()).putShort((short) target.getPort()).array();
                // Only the 7 target bytes after the IV are encrypted, which starts the upstream
                // stream; head is 16 + 1 + 4 + 2 = 23 bytes.
                encrypt.update(head, 16, 7);
                remote.getOutputStream().write(head);
            } else {
                remote.connect(target);
            }
            // Copied into an effectively final local for the lambda.
            AesCfbCipher upstream = encrypt;
            // Upstream runs on its own thread; this thread waits for the server's IV, then carries
            // downstream.
            new Thread(() -> pump(local, remote, upstream)).start();
            AesCfbCipher decrypt = null;
            if (key != null) {
                byte[] iv = new byte[16];
                // The server's reply starts with its own 16-byte IV, read whole before any payload
                // is decrypted.
                new DataInputStream(remote.getInputStream()).readFully(iv);
                decrypt = new AesCfbCipher(key, iv, true);
            }
            pump(remote, local, decrypt);
        } catch (Exception e) {
            // Closing both ends the upstream pump if it was already started.
            close(local);
            close(remote);
        }
    }

    /**
     * Copies until end of stream or an error, passing each chunk through cipher when there is one;
     * the cipher works in place, so the buffer changes before it is written.
     */
    private static void pump(Socket from, Socket to, AesCfbCipher cipher) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            for (int size; (size = in.read(buffer)) > 0; ) {
                if (cipher != null)
                    cipher.update(buffer, 0, size);
                to.getOutputStream().write(buffer, 0, size);
            }
        } catch (Exception e) {
            // A side closed.
        }
        // Closing both sockets makes the opposite pump's blocked read fail, so both threads end.
        close(from);
        close(to);
    }

    static void close(Closeable closeable) {
        try {
            // Any IOException is dropped, so closing an end twice never throws.
            closeable.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
