/*
 * Stand-in for the device that serves its recordings over the private protocol (no such device can
 * be had here), on loopback only. It reads PrivateProtocolThread's 144-byte request and answers a
 * file of its folder with one header frame (retVal 1, the file's first 40 bytes), then the file from
 * the seek point in data frames (retVal 0); a path it does not hold gets one frame with retVal 2.
 *
 * Usage: java -cp target/classes standin.PrivateDeviceServer PORT FOLDER
 */
package standin;

import org.MediaPlayer.PlayM4.Player;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PrivateDeviceServer extends LoopbackServer {

    private static final int REQUEST_LENGTH = 144;
    private static final int HEADER_LENGTH = 40;
    private static final int FRAME_BODY = 8 * 1024;

    private final File folder;

    public PrivateDeviceServer(int port, File folder) throws IOException {
        super(port);
        this.folder = folder.getCanonicalFile();
    }

    /** Accepts connections on a thread of its own until close. */
    public PrivateDeviceServer start() {
        acceptEach("device");
        return this;
    }

    @Override
    protected void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte[] request = new byte[REQUEST_LENGTH];
            in.readFully(request);
            ByteBuffer fields = ByteBuffer.wrap(request);
            if (fields.getInt(0) != 0xAABBB90B) {
                log("bad request head");
                return;
            }
            int seekType = fields.getInt(4);
            int seek = fields.getInt(8);
            int end = 16;
            while (end < 133 && request[end] != 0) {
                end++;
            }
            String path = new String(request, 16, end - 16, StandardCharsets.UTF_8);
            File file = new File(folder, path).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
                log("no file " + path);
                frame(out, 2, new byte[0], 0, 0, 0);
                return;
            }
            byte[] content = Files.readAllBytes(file.toPath());
            int offset = seekType == 0 ? (int) Math.min((long) seek * Player.BYTES_PER_SECOND, content.length) : 0;
            int total = content.length - offset;
            frame(out, 1, content, 0, Math.min(HEADER_LENGTH, content.length), total);
            for (int position = offset; position < content.length; position += FRAME_BODY) {
                frame(out, 0, content, position, Math.min(FRAME_BODY, content.length - position), total);
            }
            log("sent " + path + " from " + offset + ": " + total + " bytes");
        } catch (IOException e) {
            log("connection ended: " + e.getMessage());
        }
    }

    /** One frame, written at once: BB AA 0B B9, retVal, body length, total length, body. */
    private static void frame(DataOutputStream out, int retVal, byte[] body, int offset, int length, int total)
            throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(16 + length);
        frame.putInt(0xBBAA0BB9).putInt(retVal).putInt(length).putInt(total).put(body, offset, length);
        out.write(frame.array());
        out.flush();
    }

    private static void log(String message) {
        System.out.println("[device] " + message);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: PrivateDeviceServer PORT FOLDER");
            System.exit(2);
        }
        PrivateDeviceServer server = new PrivateDeviceServer(Integer.parseInt(args[0]), new File(args[1])).start();
        log("serving " + server.folder + " on 127.0.0.1:" + server.getPort());
    }
}
