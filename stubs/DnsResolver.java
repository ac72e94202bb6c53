// Stands in for the upstream DNS resolver that ProxyVpnService forwards the captured queries to
// (dns_upstream_address:dns_upstream_port). Answers A queries from hosts.txt beside it ("IP name" lines),
// NXDOMAIN for names it does not hold, and NOERROR without answers for other types of a known name.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DnsResolver {

    public static final int DEFAULT_PORT = 10053;
    private static final int TYPE_A = 1;

    private final int m_port;
    private final Path m_hosts_file;
    private final Map<String, List<byte[]>> m_hosts = new HashMap<>();
    private DatagramSocket m_socket;

    /** Port 10053, hosts from the folder named by the system property "stubs.dir" (default "stubs"). */
    public DnsResolver() {
        this(DEFAULT_PORT, Path.of(System.getProperty("stubs.dir", "stubs"), "hosts.txt"));
    }

    public DnsResolver(int port, Path hostsFile) {
        m_port = port;
        m_hosts_file = hostsFile;
    }

    public void start() throws IOException {
        for (String line : Files.readAllLines(m_hosts_file, StandardCharsets.UTF_8)) {
            String[] cols = line.trim().split("\\s+");
            if (cols.length < 2 || cols[0].startsWith("#")) continue;
            byte[] ip = InetAddress.getByName(cols[0]).getAddress(); // literal addresses only
            if (ip.length != 4) continue;
            for (int i = 1; i < cols.length; i++) {
                m_hosts.computeIfAbsent(cols[i].toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(ip);
            }
        }
        m_socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", m_port));
        Thread thread = new Thread(this::serve, "DnsResolver");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (m_socket != null) m_socket.close();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!m_socket.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buf, buf.length);
                m_socket.receive(query);
                byte[] answer = answer(buf, query.getLength());
                if (answer != null) {
                    m_socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop(), or a send failed: the loop condition decides
            }
        }
    }

    /** The response to one query, or null when the packet is not a query with one question. */
    private byte[] answer(byte[] q, int len) {
        if (len < 12 || (q[2] & 0x80) != 0 || u16(q, 4) != 1) return null;
        // question name: labels up to the zero byte (queries carry no compression pointers)
        StringBuilder name = new StringBuilder();
        int pos = 12;
        while (pos < len && q[pos] != 0) {
            int label = q[pos] & 0xff;
            if (label > 63 || pos + 1 + label > len) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(q, pos + 1, label, StandardCharsets.US_ASCII));
            pos += 1 + label;
        }
        int questionEnd = pos + 5; // zero byte, type, class
        if (questionEnd > len) return null;
        int type = u16(q, pos + 1);

        List<byte[]> ips = m_hosts.get(name.toString().toLowerCase(Locale.ROOT));
        List<byte[]> answers = ips != null && type == TYPE_A ? ips : new ArrayList<>();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q[0]);
        out.write(q[1]);                                   // id
        // AA is always set here, whereas a recursive resolver's answers normally leave it clear.
        out.write(0x84 | (q[2] & 0x79));                   // QR, opcode, AA, RD from the query
        out.write(0x80 | (ips == null ? 3 : 0));            // RA, rcode NXDOMAIN or NOERROR
        writeU16(out, 1);                                  // one question
        writeU16(out, answers.size());
        writeU16(out, 0);
        writeU16(out, 0);
        out.write(q, 12, questionEnd - 12);
        for (byte[] ip : answers) {
            writeU16(out, 0xC00C);                         // pointer to the question's name
            writeU16(out, TYPE_A);
            writeU16(out, 1);                              // class IN
            writeU16(out, 0);
            // Every answer carries a fixed 60 s TTL, unlike a real resolver, which passes on the
            // record's own, counting down.
            writeU16(out, 60);                             // TTL 60 s
            writeU16(out, 4);
            out.write(ip, 0, 4);
        }
        return out.toByteArray();
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    private static void writeU16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path hosts = args.length > 1 ? Path.of(args[1]) : Path.of(System.getProperty("stubs.dir", "stubs"), "hosts.txt");
        new DnsResolver(port, hosts).start();
        System.out.println("DnsResolver on udp 127.0.0.1:" + port);
        Thread.currentThread().join(); // the resolver thread is a daemon: keep the process alive
    }
}
