package com.sydadex.fastfield;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.LogManager;

import stubs.logs.LogListenerStub;

/**
 * Remote logging. The app's logger and token come from its shipped logging.properties;
 * this machine's setting (src/test/resources/logging.properties) points host and port at the
 * ingestion stand-in, started here on that port.
 */
public class LoggingTest extends AppTestBase {

    private static LogListenerStub listener;

    @BeforeClass
    public static void startListener() throws Exception {
        listener = LogListenerStub.start(Integer.parseInt(LogManager.getLogManager().getProperty("com.sydadex.fastfield.port")), false);
    }

    @AfterClass
    public static void stopListener() throws Exception {
        listener.stop();
    }

    @Test
    public void linesOfTheUsersActionsReachTheIngestionHostWithTheShippedToken() throws Exception {
        Properties shipped = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/logging.properties")) {
            shipped.load(in);
        }
        String token = shipped.getProperty("com.sydadex.fastfield.token") + " ";
        openForm("Parts Order");

        waitFor("form line", () -> listener.lines().stream().anyMatch(line -> line.startsWith(token)
                && line.contains("FormActivity") && line.contains("FORM: Parts Order")));
    }
}
