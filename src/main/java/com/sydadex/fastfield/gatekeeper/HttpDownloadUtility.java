package com.sydadex.fastfield.gatekeeper;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sydadex.fastfield.utility.Utilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Streams the body of one URL into a local file.
 */
public class HttpDownloadUtility {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Downloads a file from a URL
     * @param fileURL used to get the file
     * @param saveFilePath saved to a local path
     * @throws IOException
     */
    public static void downloadFile(String fileURL, String saveFilePath) throws IOException, GatekeeperException {
        URL url = new URL(fileURL);
        // The connection is wrapped so Firebase Performance records the request. getResponseCode
        // then sends it.
        HttpURLConnection httpConn = (HttpURLConnection)FirebasePerfUrlConnection.instrument(url.openConnection());
        int responseCode = httpConn.getResponseCode();
        String responseMessage = httpConn.getResponseMessage();

        // always check HTTP response code first
        if (responseCode == HttpURLConnection.HTTP_OK) {
            // opens input stream from the HTTP connection
            final InputStream inputStream = httpConn.getInputStream();
            try {
                // opens an output stream to save into file
                final FileOutputStream outputStream  = new FileOutputStream(saveFilePath);
                try {
                    int bytesRead;
                    // Copies in 4096-byte chunks. Any existing file at saveFilePath is overwritten.
                    byte[] buffer = new byte[BUFFER_SIZE];
                    while ((bytesRead  = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                try {
                    inputStream.close();
                } finally {
                    httpConn.disconnect();
                }
            }

        } else {
            // Any status other than 200 throws, including other 2xx codes. The error text from the
            // body is preferred over the status message.
            String errorResponse = GatekeeperApiClient.getErrorResponse(httpConn);
            if(!Utilities.stringIsBlank(errorResponse)) {
                throw new GatekeeperException("HttpDownloadUtility downloadFile(), Error: " + errorResponse, responseCode);
            } else {
                throw new GatekeeperException("HttpDownloadUtility downloadFile(), Error: " + responseMessage, responseCode);
            }
        }
    }
}
