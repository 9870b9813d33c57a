/*
 * Stand-in for the NPC stream client SDK, which no registry serves: a small working client that
 * really fetches the stream. Mode 4 GETs an HTTP URL (a header packet holding the content length,
 * then the body until the server closes the connection, which closes the stream); mode 1 plays an RTSP URL with RTP interleaved over the RTSP connection (the SDP,
 * then the RTP packets of the first media as video and of a second as audio).
 */
package org.hik.npc;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class NPCConvert {

    public static final int MODE_RTSP = 1;
    public static final int MODE_HTTP = 4;

    private static final int DATA_SDP = 0;
    private static final int DATA_VIDEO = 1;
    private static final int DATA_AUDIO = 2;
    private static final int DATA_HEAD = 4;
    private static final int MSG_STREAM_CLOSE = 1;

    private static final int TIMEOUT_MS = 5000;
    private static final int CHUNK = 16 * 1024;

    private static final NPCConvert INSTANCE = new NPCConvert();

    private final AtomicLong nextId = new AtomicLong(1);
    private final Map<Long, Client> clients = new ConcurrentHashMap<>();

    public static NPCConvert getInstance() {
        return INSTANCE;
    }

    public long NPCCreate(String url, int mode) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            return -1;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        boolean known = (mode == MODE_HTTP && scheme.equals("http"))
                || (mode == MODE_RTSP && scheme.equals("rtsp"));
        if (!known || uri.getHost() == null) {
            return -1;
        }
        long id = nextId.getAndIncrement();
        clients.put(id, new Client(id, uri, mode));
        return id;
    }

    /**
     * The client id is ignored and the string is fixed, where the SDK reports the version of its
     * loaded library.
     */
    public String NPCGetVersion(long clientId) {
        return "npc-standin-1.0";
    }

    public boolean NPCSetMsgCB(long clientId, NPCConvertCB.NPCMsgCB msgCB) {
        Client client = clients.get(clientId);
        if (client == null) {
            return false;
        }
        client.msgCB = msgCB;
        return true;
    }

    public boolean NPCOpen(long clientId, NPCConvertCB.NPCDataCB dataCB) {
        Client client = clients.get(clientId);
        if (client == null || client.thread != null) {
            return false;
        }
        client.dataCB = dataCB;
        try {
            client.connect();
        } catch (IOException e) {
            client.closeQuietly();
            return false;
        }
        client.thread = new Thread(client::read, "npc-" + clientId);
        client.thread.setDaemon(true);
        client.thread.start();
        return true;
    }

    public boolean NPCClose(long clientId) {
        Client client = clients.get(clientId);
        if (client == null) {
            return false;
        }
        client.close();
        return true;
    }

    public boolean NPCDestroy(long clientId) {
        Client client = clients.remove(clientId);
        if (client != null) {
            client.close();
        }
        return client != null;
    }

    /** One stream client: its connection and the thread that reads it. */
    private static final class Client {
        final long id;
        final URI uri;
        final int mode;
        volatile NPCConvertCB.NPCMsgCB msgCB;
        volatile NPCConvertCB.NPCDataCB dataCB;
        volatile boolean closed;
        Thread thread;
        final Map<String, String> httpHeaders = new HashMap<>();
        Socket socket;
        DataInputStream in;
        OutputStream out;
        int cseq;
        String session;

        Client(long id, URI uri, int mode) {
            this.id = id;
            this.uri = uri;
            this.mode = mode;
        }

        void connect() throws IOException {
            socket = new Socket();
            int port = uri.getPort() > 0 ? uri.getPort() : (mode == MODE_HTTP ? 80 : 554);
            socket.connect(new InetSocketAddress(uri.getHost(), port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            if (mode == MODE_HTTP) {
                String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                out.write(("GET " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                        + " HTTP/1.1\r\nHost: " + uri.getHost() + ":" + port + "\r\nUser-Agent: npc-standin\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
                String status = readLine();
                readHeaders(httpHeaders);
                if (!status.matches("HTTP/1\\.[01] 2\\d\\d.*")) {
                    throw new IOException("http status " + status);
                }
                // a stream: it ends when the server closes the connection
                socket.setSoTimeout(0);
            }
        }

        void read() {
            try {
                if (mode == MODE_HTTP) {
                    readHttp();
                } else {
                    readRtsp();
                }
            } catch (IOException | RuntimeException e) {
                // the stream failed: reported below as closed
            }
            boolean report = !closed;
            closeQuietly();
            NPCConvertCB.NPCMsgCB callBack = msgCB;
            if (report && callBack != null) {
                callBack.onNPCMsg(id, MSG_STREAM_CLOSE, new byte[0], 0);
            }
        }

        private void data(int type, byte[] bytes, int length) {
            NPCConvertCB.NPCDataCB callBack = dataCB;
            if (!closed && callBack != null) {
                callBack.onNPCData(id, type, bytes, length);
            }
        }

        private void readHttp() throws IOException {
            long length = Long.parseLong(httpHeaders.getOrDefault("content-length", "0"));
            byte[] head = new byte[8];
            for (int i = 0; i < 4; i++) {
                head[4 + i] = (byte) (length >> (8 * i));
            }
            data(DATA_HEAD, head, head.length);
            byte[] buffer = new byte[CHUNK];
            int n;
            while (!closed && (n = in.read(buffer)) > 0) {
                data(DATA_VIDEO, Arrays.copyOf(buffer, n), n);
            }
        }

        private void readRtsp() throws IOException {
            String url = uri.toString();
            request("OPTIONS", url, null);
            Map<String, String> describe = new HashMap<>();
            byte[] sdp = request("DESCRIBE", url, "Accept: application/sdp\r\n", describe);
            String base = describe.getOrDefault("content-base", describe.getOrDefault("content-location", url));
            data(DATA_SDP, sdp, sdp.length);
            List<String> controls = mediaControls(new String(sdp, StandardCharsets.UTF_8));
            for (int i = 0; i < controls.size() && i < 2; i++) {
                Map<String, String> reply = new HashMap<>();
                String transport = "Transport: RTP/AVP/TCP;unicast;interleaved=" + (2 * i) + "-" + (2 * i + 1) + "\r\n";
                request("SETUP", resolve(base, controls.get(i)), transport, reply);
                if (session == null && reply.containsKey("session")) {
                    session = reply.get("session").split(";")[0].trim();
                }
            }
            request("PLAY", base, "Range: npt=0.000-\r\n");
            while (!closed) {
                int first = in.read();
                if (first < 0) {
                    return;
                }
                if (first == '$') {
                    int channel = in.readUnsignedByte();
                    byte[] packet = new byte[in.readUnsignedShort()];
                    in.readFully(packet);
                    if (channel == 0) {
                        data(DATA_VIDEO, packet, packet.length);
                    } else if (channel == 2) {
                        data(DATA_AUDIO, packet, packet.length);
                    }
                } else {
                    // an RTSP message mixed into the data: its headers and body are skipped
                    Map<String, String> headers = new HashMap<>();
                    readLine();
                    readHeaders(headers);
                    in.readFully(new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))]);
                }
            }
        }

        private byte[] request(String method, String url, String extraHeaders) throws IOException {
            return request(method, url, extraHeaders, new HashMap<>());
        }

        /** Sends one request and reads its reply; a reply other than 200 fails the stream. */
        private byte[] request(String method, String url, String extraHeaders, Map<String, String> headers) throws IOException {
            StringBuilder request = new StringBuilder();
            request.append(method).append(' ').append(url).append(" RTSP/1.0\r\n")
                    .append("CSeq: ").append(++cseq).append("\r\n")
                    .append("User-Agent: npc-standin\r\n");
            if (session != null) {
                request.append("Session: ").append(session).append("\r\n");
            }
            if (extraHeaders != null) {
                request.append(extraHeaders);
            }
            request.append("\r\n");
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            String status = readLine();
            while (status.isEmpty() || status.startsWith("$")) {
                status = readLine();
            }
            readHeaders(headers);
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            in.readFully(body);
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[1].equals("200")) {
                throw new IOException(method + " failed: " + status);
            }
            return body;
        }

        private void readHeaders(Map<String, String> headers) throws IOException {
            String line;
            while (!(line = readLine()).isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
        }

        private String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != '\n') {
                if (c < 0) {
                    throw new IOException("connection closed");
                }
                if (c != '\r') {
                    line.write(c);
                }
            }
            return line.toString(StandardCharsets.UTF_8.name());
        }

        /** The a=control of each m= section, in order. */
        private static List<String> mediaControls(String sdp) {
            List<String> controls = new ArrayList<>();
            boolean inMedia = false;
            for (String line : sdp.split("\r?\n")) {
                if (line.startsWith("m=")) {
                    inMedia = true;
                    controls.add("");
                } else if (inMedia && line.startsWith("a=control:")) {
                    controls.set(controls.size() - 1, line.substring("a=control:".length()).trim());
                }
            }
            return controls;
        }

        private static String resolve(String base, String control) {
            if (control.startsWith("rtsp://") || control.isEmpty() || control.equals("*")) {
                return control.startsWith("rtsp://") ? control : base;
            }
            return base.endsWith("/") ? base + control : base + "/" + control;
        }

        void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (socket != null && session != null) {
                try {
                    out.write(("TEARDOWN " + uri + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\nSession: " + session
                            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (IOException e) {
                    // the connection is gone already
                }
            }
            closeQuietly();
        }

        void closeQuietly() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // nothing left to close
                }
            }
        }
    }
}
