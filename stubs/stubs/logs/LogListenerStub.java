// Stand-in for the log ingestion host of com.belbeno (which can't be had here): a TCP listener on
// this machine that receives the lines LogentriesHandler sends, keeps them and prints them.
package stubs.logs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on the loopback address on a daemon thread and starts one daemon reader per connection.
 * Each reader adds every UTF-8 line to a shared thread-safe list and can also print it. Closing
 * the server socket ends the accept loop.
 */
public class LogListenerStub {

    private final ServerSocket server;
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final boolean print;

    private LogListenerStub(int port, boolean print) throws IOException {
        this.print = print;
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "LogListenerStub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a listener on 127.0.0.1; port 0 picks a free port. */
    public static LogListenerStub start(int port, boolean print) throws IOException {
        return new LogListenerStub(port, print);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Every line received so far, token first. */
    public List<String> lines() {
        return lines;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread reader = new Thread(() -> read(client), "LogListenerStub-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket client) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                lines.add(line);
                if (print) {
                    System.out.println("[log] " + line);
                }
            }
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        LogListenerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 10000, true);
        System.out.println("Log listener on 127.0.0.1:" + stub.port());
        Thread.currentThread().join();
    }
}
