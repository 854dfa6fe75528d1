package com.belbeno.jul;

import com.belbeno.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * java.util.logging Handler that sends each formatted record, prefixed with the log token, as one
 * line over TCP to the log ingestion host.
 * <p/>
 * Configured through LogManager properties under the logger's name:
 * <code>NAME.token</code>, <code>NAME.region</code> (host DATA_ENDPOINT_TEMPLATE filled with it),
 * <code>NAME.host</code> (overrides the host), <code>NAME.port</code> (default 80) and
 * <code>NAME.level</code>. Records are queued and sent by a background thread.
 */
public class LogentriesHandler extends Handler {

    private final String token;
    private final String host;
    private final int port;
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private final Thread sender;
    private Socket socket;

    public LogentriesHandler(String loggerName) {
        LogManager manager = LogManager.getLogManager();
        token = property(manager, loggerName, "token", "");
        String region = property(manager, loggerName, "region", "us");
        host = property(manager, loggerName, "host", String.format(Constants.DATA_ENDPOINT_TEMPLATE, region));
        port = Integer.parseInt(property(manager, loggerName, "port", "80"));
        setLevel(Level.parse(property(manager, loggerName, "level", "INFO")));
        setFormatter(new SimpleFormatter());
        sender = new Thread(this::sendLoop, "LogentriesHandler-" + loggerName);
        sender.setDaemon(true);
        sender.start();
    }

    private static String property(LogManager manager, String loggerName, String key, String defaultValue) {
        String value = manager.getProperty(loggerName + "." + key);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        // One line per record: line breaks inside the message would split it on the server.
        String message = getFormatter().format(record).trim().replace('\n', '\u2028');
        queue.offer(token + " " + message + "\n");
    }

    private void sendLoop() {
        while (true) {
            String line;
            try {
                line = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                send(line);
            } catch (IOException e) {
                closeSocket();
                try {
                    // one reconnect attempt per line
                    send(line);
                } catch (IOException retryError) {
                    closeSocket();
                    reportError("Could not send log line to " + host + ":" + port, retryError, ErrorManager.WRITE_FAILURE);
                }
            }
        }
    }

    private synchronized void send(String line) throws IOException {
        if (socket == null) {
            socket = new Socket(host, port);
        }
        OutputStream out = socket.getOutputStream();
        out.write(line.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            socket = null;
        }
    }

    @Override
    public void flush() {
        long deadline = System.currentTimeMillis() + 2000;
        while (!queue.isEmpty() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void close() {
        flush();
        sender.interrupt();
        closeSocket();
    }
}
