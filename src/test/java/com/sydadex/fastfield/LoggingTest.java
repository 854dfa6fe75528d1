package com.sydadex.fastfield;

import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import stubs.logs.LogListenerStub;

/**
 * Job 48: remote logging. Two loggers, the app's own and a second one, are named in
 * logentries.handler.names and pointed at the ingestion stand-in on this machine. java.util.logging
 * is JVM-wide, so this is set before the app starts and undone after the class.
 */
public class LoggingTest extends AppTestBase {

    private static final String APP = "com.sydadex.fastfield";
    private static final String AUDIT = "audit";
    private static LogListenerStub listener;
    /** Held, as its users would hold it: java.util.logging keeps loggers (and their handlers) only weakly. */
    private static Logger audit;

    @BeforeClass
    public static void pointLoggersAtTheListener() throws Exception {
        listener = LogListenerStub.start(0, false);
        audit = Logger.getLogger(AUDIT);
        StringBuilder config = new StringBuilder("logentries.handler.names=" + APP + "," + AUDIT + "\n");
        for (String name : List.of(APP, AUDIT)) {
            config.append(String.format("%s.token=%s-token\n%s.host=127.0.0.1\n%s.port=%s\n", name, name, name, name, listener.port()));
        }
        config.append(AUDIT + ".level=WARNING\n");
        LogManager.getLogManager().updateConfiguration(new ByteArrayInputStream(config.toString().getBytes(StandardCharsets.UTF_8)),
                key -> (old, value) -> value != null ? value : old);
    }

    @AfterClass
    public static void restoreLogging() throws Exception {
        for (String name : List.of(APP, AUDIT)) {
            Logger logger = Logger.getLogger(name);
            for (Handler handler : logger.getHandlers()) {
                logger.removeHandler(handler);
                handler.close();
            }
            logger.setUseParentHandlers(true);
            logger.setLevel(null);
        }
        LogManager.getLogManager().updateConfiguration(new ByteArrayInputStream(new byte[0]),
                key -> (old, value) -> key.startsWith("logentries.") || key.startsWith(APP + ".") || key.startsWith(AUDIT + ".") ? null : old);
        listener.stop();
    }

    @Test
    public void appAndSecondLoggerLinesReachTheIngestionHost() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        audit.info("audit info");
        audit.warning("audit warning");

        waitFor("app line", () -> received(APP + "-token ", "SplashActivity"));
        waitFor("audit line", () -> received(AUDIT + "-token ", "audit warning"));
        assertFalse(received(AUDIT + "-token ", "audit info"));
    }

    private static boolean received(String token, String text) {
        return listener.lines().stream().anyMatch(line -> line.startsWith(token) && line.contains(text));
    }
}
