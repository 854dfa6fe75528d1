package com.sydadex.fastfield.gatekeeper;

import android.util.Base64;

import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Sends a multipart/form-data POST. Parts go out in the order they are added; files are streamed
 * from disk by finish, so large files are never held in memory, and the body length is sent up
 * front (storage buckets refuse chunked uploads). With basic auth the user name and password are
 * sent; an API key, when given, goes in X-API-KEY.
 */
public class MultipartLargeUtility {

    private static final String LINE_FEED = "\r\n";
    private static final int BUFFER_SIZE = 4096;
    private static final int TIMEOUT = 600000;

    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    /** Each part is a byte[] to write as is or a File to stream. */
    private final List<Object> parts = new ArrayList<>();
    private int responseCode;
    private String responseMessage;

    /**
     * Prepares the connection; nothing is sent before finish.
     * @param requestURL where the form is posted
     * @param charset charset of the form fields
     * @param isBasicAuth true to send userName and password as basic auth
     * @param userName basic auth user name
     * @param password basic auth password
     * @param apiKey sent as X-API-KEY when not blank
     */
    public MultipartLargeUtility(String requestURL, String charset, boolean isBasicAuth, String userName, String password, String apiKey) throws IOException {
        this.charset = charset;
        this.boundary = "===" + System.currentTimeMillis() + "===";

        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setReadTimeout(TIMEOUT);
        httpConn.setConnectTimeout(TIMEOUT);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (isBasicAuth) {
            String encoding = Base64.encodeToString(String.format("%s:%s", userName == null ? "" : userName.trim(), password == null ? "" : password.trim()).getBytes(), Base64.NO_WRAP);
            httpConn.setRequestProperty("Authorization", String.format("Basic %s", encoding));
        }
        if (!Utilities.stringIsBlank(apiKey)) {
            httpConn.setRequestProperty("X-API-KEY", apiKey);
        }
    }

    public void addFormField(String name, String value) throws IOException {
        String part = "--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED
                + LINE_FEED
                + (value == null ? "" : value) + LINE_FEED;
        parts.add(part.getBytes(charset));
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        String header = "--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED
                + LINE_FEED;
        parts.add(header.getBytes(charset));
        parts.add(uploadFile);
        parts.add(LINE_FEED.getBytes(charset));
    }

    /**
     * Sends the request. Returns the response body, read from the error stream for statuses of 400
     * and above ("" when there is none); the status is then in getResponseCode and
     * getResponseMessage.
     */
    public String finish() throws IOException {
        parts.add(("--" + boundary + "--" + LINE_FEED).getBytes(charset));

        long contentLength = 0;
        for (Object part : parts) {
            contentLength += (part instanceof File) ? ((File) part).length() : ((byte[]) part).length;
        }
        httpConn.setFixedLengthStreamingMode(contentLength);

        try {
            try (OutputStream outputStream = httpConn.getOutputStream()) {
                byte[] buffer = new byte[BUFFER_SIZE];
                for (Object part : parts) {
                    if (part instanceof File) {
                        try (FileInputStream inputStream = new FileInputStream((File) part)) {
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, bytesRead);
                            }
                        }
                    } else {
                        outputStream.write((byte[]) part);
                    }
                }
                outputStream.flush();
            }

            responseCode = httpConn.getResponseCode();
            responseMessage = httpConn.getResponseMessage();
            InputStream inputStream = responseCode >= 400 ? httpConn.getErrorStream() : httpConn.getInputStream();
            String response = "";
            if (inputStream != null) {
                try (Scanner scanner = new Scanner(inputStream, charset)) {
                    scanner.useDelimiter("\\A");
                    if (scanner.hasNext()) {
                        response = scanner.next();
                    }
                }
            }
            return response;
        } finally {
            httpConn.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
