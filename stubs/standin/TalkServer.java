/*
 * Stand-in for the voice talk server (no such server can be had here), on loopback only. Frames are
 * a 2-byte big-endian length of what follows, a 2-byte type, then the rest. It accepts a talk
 * request (type 1) for its URL with its audio codes and refuses any other URL; it sends audio
 * (type 3) back with the audio at byte 66 of the body, as the far end speaking; it counts audio
 * and heartbeats (type 4) and logs the counts.
 *
 * Usage: java -cp target/classes standin.TalkServer PORT TALK_URL AUDIO_CODE [RATE_CODE BITRATE_CODE]
 * AUDIO_CODE is 1, 3 or 4; RATE_CODE 0 (8000), 1 (16000), 3 (44100), 4 (48000); BITRATE_CODE 0 to 3.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class TalkServer extends LoopbackServer {

    private static final int AUDIO_OFFSET = 66;
    private static final int HEARTBEAT_SECONDS = 1;

    public final AtomicInteger requests = new AtomicInteger();
    public final AtomicInteger audioFrames = new AtomicInteger();
    public final AtomicInteger audioBytes = new AtomicInteger();
    public final AtomicInteger heartbeats = new AtomicInteger();
    public volatile String requestedUrl;

    private final String talkUrl;
    private final int audioCode;
    private final int rateCode;
    private final int bitRateCode;

    public TalkServer(int port, String talkUrl, int audioCode, int rateCode, int bitRateCode) throws IOException {
        super(port);
        this.talkUrl = talkUrl;
        this.audioCode = audioCode;
        this.rateCode = rateCode;
        this.bitRateCode = bitRateCode;
    }

    /** Accepts connections on a thread of its own until close. */
    public TalkServer start() {
        acceptEach("talk");
        return this;
    }

    @Override
    protected void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                int type = body.length >= 2 ? ((body[0] & 0xFF) << 8 | (body[1] & 0xFF)) : -1;
                if (type == 1 && body.length >= 5) {
                    requests.incrementAndGet();
                    requestedUrl = new String(body, 5, body.length - 5, StandardCharsets.UTF_8);
                    boolean accepted = talkUrl.equals(requestedUrl);
                    log("talk request for " + requestedUrl + (accepted ? ": accepted" : ": refused"));
                    ByteBuffer reply = ByteBuffer.allocate(9).putShort((short) 1).put((byte) 0)
                            .put((byte) (accepted ? 0 : 1)).putShort((short) HEARTBEAT_SECONDS)
                            .put((byte) audioCode).put((byte) rateCode).put((byte) bitRateCode);
                    send(out, reply.array());
                    if (!accepted) {
                        return;
                    }
                } else if (type == 3) {
                    audioFrames.incrementAndGet();
                    audioBytes.addAndGet(body.length - 2);
                    byte[] echo = new byte[AUDIO_OFFSET + body.length - 2];
                    echo[1] = 3;
                    System.arraycopy(body, 2, echo, AUDIO_OFFSET, body.length - 2);
                    send(out, echo);
                } else if (type == 4) {
                    heartbeats.incrementAndGet();
                    log("heartbeats: " + heartbeats + ", audio frames: " + audioFrames + ", audio bytes: " + audioBytes);
                } else {
                    log("unknown frame: " + Arrays.toString(body));
                }
            }
        } catch (IOException e) {
            log("connection ended; audio frames: " + audioFrames + ", audio bytes: " + audioBytes
                    + ", heartbeats: " + heartbeats);
        }
    }

    private static void send(DataOutputStream out, byte[] body) throws IOException {
        synchronized (out) {
            out.writeShort(body.length);
            out.write(body);
            out.flush();
        }
    }

    private static void log(String message) {
        System.out.println("[talk server] " + message);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: TalkServer PORT TALK_URL AUDIO_CODE [RATE_CODE BITRATE_CODE]");
            System.exit(2);
        }
        TalkServer server = new TalkServer(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]),
                args.length > 3 ? Integer.parseInt(args[3]) : 0, args.length > 4 ? Integer.parseInt(args[4]) : 1).start();
        log("serving " + args[1] + " on 127.0.0.1:" + server.getPort());
    }
}
