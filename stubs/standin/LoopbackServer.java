/*
 * Part of the stand-in servers (TalkServer, PrivateDeviceServer): a server socket on loopback only
 * that accepts connections on a thread of its own until close, and serves each on a thread of its own.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

abstract class LoopbackServer {

    private final ServerSocket serverSocket;

    LoopbackServer(int port) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Threads are named name-accept and name-connection. */
    protected void acceptEach(String name) {
        new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), name + "-connection").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name + "-accept").start();
    }

    protected abstract void serve(Socket socket);

    public void close() throws IOException {
        serverSocket.close();
    }
}
