package com.example.prototype.Service.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.example.prototype.R;
import com.example.prototype.Service.Core.CoreService;
import com.example.prototype.Service.HttpServer.HttpServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * VPN whose only route is its DNS address: DNS queries sent there are read from the tun and
 * answered through the upstream resolver; an empty query is VpnWatchdog's probe. Also runs the
 * block-page HttpServer while the VPN is up. Only IPv4.
 */
public class ProxyVpnService extends VpnService {
    private static final String TAG = "ProxyVpnService";
    private static final int DNS_PORT = 53;
    private static final int UPSTREAM_TIMEOUT = 5000;
    /**
     * Buffer size for one tun packet and for one upstream answer. A longer packet is cut short by
     * the read, and the total-length check then drops it.
     */
    private static final int MAX_PACKET_SIZE = 32767;
    private static final int IPV4_HEADER_SIZE = 20;
    private static final int UDP_HEADER_SIZE = 8;
    private static final int PROTOCOL_UDP = 17;

    private ParcelFileDescriptor m_interface;
    private Thread m_thread;
    private HttpServer m_http_server;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra means START. An ordinal outside the enum throws.
        Command command = Command.values()[intent.getIntExtra("COMMAND", Command.START.ordinal())];
        switch (command) {
            case START:
                startCapture(intent);
                break;
            case STOP:
                stopCapture();
                stopSelf();
                break;
        }
        // After the process is killed, the system does not restart this service by itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // CoreService's receiver is not exported, so the broadcast names this package.
        sendBroadcast(new Intent(CoreService.BROADCAST_ACTION)
                .putExtra(CoreService.PARAM_STATUS, CoreService.STATUS_RESTART)
                .setPackage(getPackageName()));
        // The default onRevoke stops the service, and onDestroy then runs stopCapture.
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        stopCapture();
        super.onDestroy();
    }

    /**
     * Establishes the interface and, when it exists, starts HttpServer, VpnWatchdog and the
     * reader thread. A repeated START replaces the running capture.
     */
    private void startCapture(Intent intent) {
        // Tears down any earlier tun, thread and server first, so a second START never leaves two
        // readers on the same interface.
        stopCapture();

        InetAddress dns_address;
        ParcelFileDescriptor tun;
        try {
            InetAddress vpn_address = InetAddress.getByName(getString(R.string.vpn_address));
            dns_address = InetAddress.getByName(getString(R.string.vpn_dns_address));
            PendingIntent configure_intent = intent.getParcelableExtra("NOTIFICATION_INTENT");

            Builder builder = new Builder();
            // The /32 route means only packets to the DNS address enter the tun; all other traffic
            // bypasses the VPN.
            builder.addAddress(vpn_address, 32)
                    .addDnsServer(dns_address)
                    .addRoute(dns_address, 32)
                    .setSession(getString(R.string.app_name))
                    .setConfigureIntent(configure_intent)
                    // The reader thread blocks on the tun instead of polling it.
                    .setBlocking(true);
            // establish returns null when the user has not granted VPN consent.
            tun = builder.establish();
        } catch (UnknownHostException | IllegalArgumentException e) {
            Log.d(TAG, "ProxyVpnService.startCapture: " + e.toString());
            tun = null;
            dns_address = null;
        }

        // Without a tun nothing else is started.
        if (tun == null) {
            stopSelf();
            return;
        }
        // The reader keeps its own reference because stopCapture may set m_interface to null while
        // the thread still runs.
        final ParcelFileDescriptor reader_tun = tun;
        m_interface = tun;

        m_http_server = new HttpServer();
        // The token is 0 when the extra is missing.
        m_http_server.setToken(intent.getIntExtra("token", 0));
        m_http_server.setBlockpageDomain(getString(R.string.blockpage_domain));
        try {
            // A server start failure is only logged. DNS answering continues without the block
            // page.
            m_http_server.start();
        } catch (IOException e) {
            Log.d(TAG, "ProxyVpnService.startCapture: " + e.toString());
        }

        // VpnWatchdog probes this address, and its empty-payload packet comes back through the tun
        // to handlePacket.
        VpnWatchdog.setTargetAddress(dns_address);
        VpnWatchdog.init();

        m_thread = new Thread(() -> readTun(reader_tun), "ProxyVpnService");
        m_thread.start();
    }

    /**
     * Ends the reader thread, closes the tun and stops HttpServer; does nothing for what is not
     * running.
     */
    private void stopCapture() {
        if (m_thread != null) {
            // The interrupt flag is checked only between packets. Closing the tun below ends a
            // read that is already blocked.
            m_thread.interrupt();
            m_thread = null;
        }
        if (m_interface != null) {
            // Closing the tun ends the reader's blocked read.
            try {
                m_interface.close();
            } catch (IOException e) {
                Log.d(TAG, "ProxyVpnService.stopCapture: " + e.toString());
            }
            m_interface = null;
        }
        if (m_http_server != null) {
            m_http_server.stop();
            m_http_server = null;
        }
    }

    /**
     * The reader thread: answers each packet read from the tun until the thread is interrupted or
     * the tun is closed.
     */
    private void readTun(ParcelFileDescriptor tun) {
        // These streams are not closed here; stopCapture owns the descriptor and closes it.
        FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
        byte[] packet = new byte[MAX_PACKET_SIZE];

        try {
            while (!Thread.currentThread().isInterrupted()) {
                // In blocking mode each read returns one whole packet, or waits for one.
                int length = in.read(packet);
                if (length < 0) break;

                // Queries are answered one at a time on this thread. A slow upstream, with a
                // timeout of up to 5 s, delays every later packet.
                byte[] reply = handlePacket(packet, length);
                if (reply != null) {
                    // Each reply is written in one call, as one packet.
                    out.write(reply);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "ProxyVpnService.readTun: " + e.toString());
        }
    }

    /**
     * Handles one packet read from the tun and returns the packet to write back, or null. An
     * IPv4/UDP packet to port 53 with an empty payload is VpnWatchdog's probe; any other one is a
     * DNS query, forwarded upstream, whose answer goes back to the asker from the address and port
     * it was sent to (the DNS address, the tun's only route). Other packets are dropped.
     */
    byte[] handlePacket(byte[] packet, int length) {
        // The high nibble of byte 0 is the version. Example: 0x45 gives version 4 and a header
        // length of 5.
        if (length < IPV4_HEADER_SIZE || (packet[0] >> 4 & 0x0F) != 4) return null;

        // The header length is counted in 32-bit words: 5 gives 20 bytes, and 15 gives 60 bytes
        // with options.
        int header_length = (packet[0] & 0x0F) * 4;
        int total_length = readUnsignedShort(packet, 2);
        // total_length must fit in the bytes read and leave room for a UDP header, which keeps the
        // port and length reads below in bounds.
        if (header_length < IPV4_HEADER_SIZE || total_length > length || total_length < header_length + UDP_HEADER_SIZE) return null;
        if ((packet[9] & 0xFF) != PROTOCOL_UDP) return null;
        // Fragments (more-fragments flag or an offset) are dropped.
        if ((readUnsignedShort(packet, 6) & 0x3FFF) != 0) return null;

        int source_port = readUnsignedShort(packet, header_length);
        int destination_port = readUnsignedShort(packet, header_length + 2);
        int udp_length = readUnsignedShort(packet, header_length + 4);
        if (destination_port != DNS_PORT) return null;
        // The UDP length must fit inside the IPv4 payload; any bytes after it are ignored.
        // Example: total 40 with a 20-byte header allows a udp_length of at most 20, so a payload
        // of at most 12.
        if (udp_length < UDP_HEADER_SIZE || udp_length > total_length - header_length) return null;

        int payload_length = udp_length - UDP_HEADER_SIZE;
        // The probe gets no reply; it only marks VpnWatchdog's response as received.
        if (payload_length == 0) {
            VpnWatchdog.setResponseReceived(true);
            return null;
        }

        byte[] query = new byte[payload_length];
        System.arraycopy(packet, header_length + UDP_HEADER_SIZE, query, 0, payload_length);
        DatagramPacket answer = forwardQuery(query);
        // On an upstream failure no reply is written, and the asker gets no answer.
        if (answer == null) return null;

        byte[] source_address = new byte[4];
        byte[] destination_address = new byte[4];
        System.arraycopy(packet, 12, source_address, 0, 4);
        System.arraycopy(packet, 16, destination_address, 0, 4);

        // Addresses are swapped, so the answer comes from the DNS address on port 53 and goes to
        // the asker's own port.
        return buildUdpPacket(destination_address, DNS_PORT, source_address, source_port,
                answer.getData(), answer.getLength());
    }

    /**
     * Sends the DNS query to the upstream resolver named in resources and returns its answer, or
     * null on a timeout or error.
     */
    DatagramPacket forwardQuery(byte[] query) {
        DatagramSocket socket = null;
        try {
            InetAddress upstream_address = InetAddress.getByName(getString(R.string.dns_upstream_address));
            int upstream_port = Integer.parseInt(getString(R.string.dns_upstream_port));

            // A new socket per query means an answer can only belong to the query sent on that
            // socket.
            socket = openUpstreamSocket();
            socket.send(new DatagramPacket(query, query.length, upstream_address, upstream_port));

            DatagramPacket answer = new DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);
            // Waits up to UPSTREAM_TIMEOUT. A timeout is an IOException and so returns null.
            socket.receive(answer);
            return answer;
        } catch (IOException e) {
            Log.d(TAG, "ProxyVpnService.forwardQuery: " + e.toString());
            return null;
        } finally {
            // The socket is closed on every path, including after a timeout.
            if (socket != null) socket.close();
        }
    }

    /**
     * A socket kept out of the VPN by protect(), with the upstream receive timeout.
     */
    DatagramSocket openUpstreamSocket() throws SocketException {
        DatagramSocket socket = new DatagramSocket();
        // protect() sends this socket's traffic around the VPN, so the upstream query cannot come
        // back through the tun.
        protect(socket);
        socket.setSoTimeout(UPSTREAM_TIMEOUT);
        return socket;
    }

    /**
     * Builds an IPv4/UDP packet carrying the first payload_length bytes of payload. The IPv4
     * header checksum is computed; the UDP checksum is 0 (none), which IPv4 allows.
     */
    static byte[] buildUdpPacket(byte[] source_address, int source_port,
                                 byte[] destination_address, int destination_port,
                                 byte[] payload, int payload_length) {
        int udp_length = UDP_HEADER_SIZE + payload_length;
        // Example: a 40-byte answer gives udp_length 48 and total_length 68.
        int total_length = IPV4_HEADER_SIZE + udp_length;
        // Fields not written stay 0: TOS, identification, flags and offset (not a fragment), and
        // the UDP checksum.
        byte[] packet = new byte[total_length];

        packet[0] = 0x45;                                   // version 4, header of 5 words
        writeUnsignedShort(packet, 2, total_length);
        packet[8] = 64;                                     // TTL
        packet[9] = PROTOCOL_UDP;
        System.arraycopy(source_address, 0, packet, 12, 4);
        System.arraycopy(destination_address, 0, packet, 16, 4);
        // Computed after every other header field is set, while the checksum field at offset 10 is
        // still 0.
        writeUnsignedShort(packet, 10, ipv4HeaderChecksum(packet, IPV4_HEADER_SIZE));

        writeUnsignedShort(packet, IPV4_HEADER_SIZE, source_port);
        writeUnsignedShort(packet, IPV4_HEADER_SIZE + 2, destination_port);
        writeUnsignedShort(packet, IPV4_HEADER_SIZE + 4, udp_length);
        System.arraycopy(payload, 0, packet, IPV4_HEADER_SIZE + UDP_HEADER_SIZE, payload_length);

        return packet;
    }

    /**
     * The one's complement of the one's complement sum of the header's 16-bit words; the checksum
     * field must be 0 while it is computed.
     */
    static int ipv4HeaderChecksum(byte[] packet, int header_length) {
        int sum = 0;
        for (int i = 0; i < header_length; i += 2) {
            sum += readUnsignedShort(packet, i);
        }
        // Folds the carries back in. Example: 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF. Ten 16-bit
        // words cannot overflow an int.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        // The mask keeps the low 16 bits, since ~ flips all 32.
        return ~sum & 0xFFFF;
    }

    private static int readUnsignedShort(byte[] data, int offset) {
        // Big-endian (network order). The & 0xFF undoes byte sign extension: (byte) 0xC8 reads as
        // 200, not -56.
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }

    private static void writeUnsignedShort(byte[] data, int offset, int value) {
        // Only the low 16 bits of value are written.
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }
}
