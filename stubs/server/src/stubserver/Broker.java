/*
 * Stand-in for the remote-help broker and server (cloudcc), which command other machines and can't
 * be had. It answers the broker lookup (HTTP POST project_name=AppSdk -> {broker_ip, broker_port})
 * and, on one TCP port, the broker login (type 0x0200 -> type 5: result 1 and this machine as the
 * server) and the server login (type 0x0B01 -> type 2: result 3, a provider on this machine), in
 * frames of a 2-byte type, a 4-byte big-endian length and the payload. It reads and drops every
 * other frame, and every datagram sent to the same port number over UDP without answering it: it
 * commands nothing and streams nothing. Loopback only.
 *
 * Start: Broker.start(0, 0) (0 = a free port); point the app at it with the system property
 * app.broker.url = broker.lookupUrl().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class Broker {
    private static final String HOST = "127.0.0.1";
    private final HttpServer http;
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private volatile boolean running = true;

    private Broker(int httpPort, int tcpPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(tcpPort, 50, loopback);
        udp = new DatagramSocket(new InetSocketAddress(loopback, tcp.getLocalPort()));
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/index.php/Home/App/query_broker", this::lookup);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public static Broker start(int httpPort, int tcpPort) throws IOException {
        Broker broker = new Broker(httpPort, tcpPort);
        broker.http.start();
        Thread accept = new Thread(broker::accept, "broker-accept");
        accept.setDaemon(true);
        accept.start();
        Thread drop = new Thread(broker::drop, "broker-udp");
        drop.setDaemon(true);
        drop.start();
        return broker;
    }

    public String lookupUrl() {
        return "http://" + HOST + ":" + http.getAddress().getPort() + "/index.php/Home/App/query_broker";
    }

    /** The port of the broker and of the server it names. */
    public int port() {
        return tcp.getLocalPort();
    }

    public void stop() {
        running = false;
        http.stop(0);
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }

    private void lookup(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = "POST".equals(exchange.getRequestMethod()) && body.contains("project_name=")
                ? "{\"broker_ip\":\"" + HOST + "\",\"broker_port\":\"" + port() + "\"}"
                : "{}";
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void accept() {
        while (running) {
            try {
                Socket socket = tcp.accept();
                Thread reader = new Thread(() -> serve(socket), "broker-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The UDP hello is received and left unanswered, so the client falls back to TCP. */
    private void drop() {
        byte[] buf = new byte[4096];
        while (running) {
            try {
                udp.receive(new DatagramPacket(buf, buf.length));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (running) {
                int type = in.readUnsignedShort();
                // The audio detect result (type 9) has a fixed 4-byte body and no length field.
                byte[] payload = new byte[type == 9 ? 4 : in.readInt()];
                in.readFully(payload);
                if (type == 0x0200) {
                    brokerLogin(payload, out);
                } else if (type == 0x0B01) {
                    serverLogin(payload, out);
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    /** 32-byte device id, then length-prefixed model, package, app key and user id. */
    private void brokerLogin(byte[] payload, DataOutputStream out) throws IOException {
        int offset = 32;
        String model = field(payload, offset);
        offset += 4 + model.getBytes(StandardCharsets.UTF_8).length;
        String packageName = field(payload, offset);
        boolean ok = !model.isEmpty() && !packageName.isEmpty();
        out.writeShort(5);
        out.writeInt(ok ? 2 + 50 : 2);
        out.writeShort(ok ? 1 : 0);
        if (ok) {
            out.write(address(HOST));
        }
        out.flush();
    }

    /** Signature, app name and phone fields (82 bytes), then length-prefixed model and package. */
    private void serverLogin(byte[] payload, DataOutputStream out) throws IOException {
        int offset = 32 + 32 + 18;
        String model = field(payload, offset);
        offset += 4 + model.getBytes(StandardCharsets.UTF_8).length;
        String packageName = field(payload, offset);
        boolean ok = !model.isEmpty() && !packageName.isEmpty();
        out.writeShort(2);
        if (ok) {
            out.writeInt(2 + 16 + 50 + 2 + 2 + 4);
            out.writeShort(3);
            byte[] provider = new byte[16];
            byte[] name = "stub-helper".getBytes(StandardCharsets.UTF_8);
            System.arraycopy(name, 0, provider, 0, name.length);
            out.write(provider);
            out.write(address(HOST));
            out.writeShort(0);
            out.writeShort(0);
            out.writeInt(0);
        } else {
            out.writeInt(2);
            out.writeShort(0);
        }
        out.flush();
    }

    private static String field(byte[] payload, int offset) {
        if (offset + 4 > payload.length) {
            return "";
        }
        int length = ((payload[offset] & 0xFF) << 24) | ((payload[offset + 1] & 0xFF) << 16)
                | ((payload[offset + 2] & 0xFF) << 8) | (payload[offset + 3] & 0xFF);
        if (length < 0 || offset + 4 + length > payload.length) {
            return "";
        }
        return new String(payload, offset + 4, length, StandardCharsets.UTF_8);
    }

    /** A 50-byte address field: a type byte (4 = IPv4), then the NUL-padded text. */
    private static byte[] address(String ip) {
        byte[] field = new byte[50];
        field[0] = 4;
        byte[] text = ip.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, field, 1, text.length);
        return field;
    }
}
