/*
 * Sends form submissions and their media files to a configured direct-post server, using the auth
 * method, credentials and API key held in GlobalState. directPostFormData streams a prepared body
 * through a raw HttpURLConnection, while directPostFormMedia hands one file to
 * MultipartLargeUtility. Both methods call refreshDirectPostDataState when Basic Auth is selected
 * but no user name is stored yet; it pulls fresh credentials from GatekeeperApiClient and writes
 * them back into GlobalState before they are read. Both return true or throw a
 * GatekeeperException.
 */
package com.sydadex.fastfield.utility;

import android.util.Base64;

import com.sydadex.fastfield.fieldmodels.DataPostOverride;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.gatekeeper.MultipartLargeUtility;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class SubmissionUtils {
    private static final String TAG = "SubmissionUtils";
    private static final int BUFFER_SIZE = 4096;
    /**
     * Used for both the connect and read timeouts: 1000 ms * 60 * 10 = 600000 ms.
     */
    private static final int TIMEOUT = 1000 * 60 * 10; // 10 min

    /**
     * Returns true for any 2xx or 3xx status and throws otherwise, so callers never see false.
     * Every failure inside the try, including the GatekeeperException built for a bad status, is
     * caught and rethrown as a new GatekeeperException that carries only a message.
     */
    public static boolean directPostFormData(String multipartFormData, String postUrl, int dataPostId) throws GatekeeperException {
        boolean success;

        // A null security method counts as not Basic Auth; the match ignores case.
        boolean isBasicAuth = GlobalState.getInstance().getDataPostSecurityMethod() != null && GlobalState.getInstance().getDataPostSecurityMethod().equalsIgnoreCase("Basic Auth");
        String dataPostKey = GlobalState.getInstance().getDataPostAPIKey();
        HttpURLConnection httpConn = null;

        try {
            // Sending data via HTTP post

            URL postURL = new URL(postUrl);
            httpConn = (HttpURLConnection) postURL.openConnection();

            if (isBasicAuth) {
                // No username specified, so fetch the direct post data now
                if (Utilities.stringIsBlank(GlobalState.getInstance().getDataPostUserName())) {
                    refreshDirectPostDataState(dataPostId, "Basic Auth");
                    // The refresh overwrites the API key in GlobalState too, so the local copy
                    // read above must be read again.
                    dataPostKey = GlobalState.getInstance().getDataPostAPIKey();
                }

                // Send basic authentication
                String encoding = Base64.encodeToString(String.format("%s:%s", GlobalState.getInstance().getDataPostUserName().trim(),
                        GlobalState.getInstance().getDataPostPassword().trim()).getBytes(), Base64.NO_WRAP);
                httpConn.setRequestProperty("Authorization", String.format("Basic %s", encoding));
                // Include Gatekeeper client string
                // First item is a constant string "android" then version code & version name.
                int versionCode = Utilities.getVersionCode(GlobalState.getInstance().applicationContext);
                String versionName = Utilities.getVersionName(GlobalState.getInstance().applicationContext);
                httpConn.setRequestProperty("X-Gatekeeper-Client", String.format("android-%s-%s", versionCode, versionName));

                // The JSON content type is set only on the Basic Auth path; other methods send no
                // Content-Type header from here.
                httpConn.setRequestProperty("Content-Type", "application/json");
            }
            // Send API key if it is specified
            if (!Utilities.stringIsBlank(dataPostKey)) {
                // Send API Key
                httpConn.setRequestProperty("X-API-KEY", dataPostKey);
            }
            httpConn.setUseCaches(false);
            httpConn.setReadTimeout(TIMEOUT);
            httpConn.setConnectTimeout(TIMEOUT);
            httpConn.setRequestMethod("POST");
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);
            long contentLength = multipartFormData.getBytes(StandardCharsets.UTF_8).length;
            // The fixed length must be the UTF-8 byte count, not the character count: a body "é"
            // is 1 char but 2 bytes, so sending length 1 would cut the stream short.
            httpConn.setFixedLengthStreamingMode((int) contentLength);
            //Write the HTTP string to the stream
            try (OutputStream os = httpConn.getOutputStream();
                 StringReader stringReader = new StringReader(multipartFormData);
                 OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
                char[] buffer = new char[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = stringReader.read(buffer)) != -1) {
                    writer.write(buffer, 0, bytesRead);
                }
                writer.flush();
            }
            // Reading the response code is what completes the request once the body is written.
            int status = httpConn.getResponseCode();

            //Successful POST should return between 200 and 399
            if (status >= 200 && status < 400) {
                success = true;
            } else {
                // The server's error body, if any, goes into the exception message, so blank and
                // non-blank bodies give different texts.
                String responseBody = getErrorResponse(httpConn);
                if (Utilities.stringIsBlank(responseBody)){
                    responseBody = String.format("Invalid Response from direct post server at: %s", postUrl);
                } else {
                    responseBody = String.format("Error Response from direct post server at: %s content: %s", postUrl, responseBody);
                }
                throw new GatekeeperException(responseBody, status);
            }
        } catch (Exception e) {
            // Wrap any failure in a GatekeeperException
            throw new GatekeeperException(String.format("Direct post failed while calling: %s. Exception: %s", postUrl, e.getMessage()));
        } finally {
            // Disconnect runs on success and on every failure, so the connection is released
            // either way.
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return success;
    }

    public static boolean directPostFormMedia(String filePath, String uniqueFieldFileName, String directPostMediaURL, int directPostDataId) throws GatekeeperException
    {
        boolean success = false;
        boolean isBasicAuth = GlobalState.getInstance().getDataPostSecurityMethod() != null && GlobalState.getInstance().getDataPostSecurityMethod().equalsIgnoreCase("Basic Auth");

        File mediaFile = new File(filePath, uniqueFieldFileName);
        // Checks the file and URL before any credential refresh or network work happens.
        if(!mediaFile.exists() || Utilities.stringIsBlank(directPostMediaURL))
        {
            Utilities.logError(TAG, String.format("directPostFormMedia(), file does not exist or direct post media URL is missing. File: %s; URL: %s", uniqueFieldFileName, directPostMediaURL));
            throw new GatekeeperException(
                    String.format("SubmissionUtils, directPostFormMedia(), file not created. File: %s; URL: %s", uniqueFieldFileName, directPostMediaURL));
        }
        // No username specified, so fetch the direct post data now
        if (isBasicAuth && Utilities.stringIsBlank(GlobalState.getInstance().getDataPostUserName())) {
            // This runs outside the try, so a GatekeeperException from the refresh, or its
            // IllegalStateException for bad server data, reaches the caller without being logged
            // or wrapped here.
            refreshDirectPostDataState(directPostDataId, "Basic Auth");
        }
        String dataPostKey = GlobalState.getInstance().getDataPostAPIKey();
        String userName = GlobalState.getInstance().getDataPostUserName();
        String password = GlobalState.getInstance().getDataPostPassword();
        // The part's content type comes from the unique file name.
        String contentType = LibraryUtils.getContentType(uniqueFieldFileName);
        try
        {
            MultipartLargeUtility multipart = new MultipartLargeUtility(directPostMediaURL, "UTF-8", isBasicAuth, userName, password, dataPostKey);
            multipart.addFormField("Content-Type",  contentType);
            // The form field is added before the file part, so it comes first in the multipart
            // body.
            multipart.addFilePart("file", mediaFile);
            String response = multipart.finish();
            // Only a non-null response with a status of 300 or above is an error; for example 201
            // passes, while 500 throws.
            if (response != null && multipart.getResponseCode() >= 300) {
                Utilities.logError(TAG, String.format("directPostFormMedia() : StatusCode = %s, Reason = %s. Media Upload Failed ",
                        multipart.getResponseCode(), multipart.getResponseMessage()));
                throw new GatekeeperException(
                            String.format("HTTP Error  directPostFormMedia() - HttpResponseException - Media Upload Failed , Reason = %s", multipart.getResponseMessage()), multipart.getResponseCode());
            }
            success = true;
        }
        catch (Exception e)
        {
            // The status-code GatekeeperException from above is also caught here and rethrown
            // without its status code.
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("directPostFormMedia() : Error uploading file : %s, Exception : %s",uniqueFieldFileName, e.getMessage()));
            throw new GatekeeperException(
                        String.format("HTTP Error - directPostFormMedia() : Error uploading file : %s, Exception : %s",uniqueFieldFileName, e.getMessage()));
        }
        return success;
    }

    /**
     * Updates the DirectPostData object from the server, and then updates GlobalState with the new values
     * @throws GatekeeperException
     */
    private static void refreshDirectPostDataState(int directPostDataId, String expectedAuthType)
            throws GatekeeperException
    {
        // get direct post data setting from server, expecting a basic auth credentials to be returned
        DataPostOverride directPostData = GatekeeperApiClient.getInstance().getDataPostOverride(directPostDataId);
        // A null result, or an auth type other than the expected one, stops the update before
        // GlobalState is touched, so stored credentials are never half replaced.
        if (directPostData == null || !expectedAuthType.equalsIgnoreCase(directPostData.getDataPostSecurityMethod()))
            throw new IllegalStateException("DirectPostData is invalid; " +
                    (directPostData == null ? "Null directPostData during refresh." : String.format("Expected '%s' but found Auth Type: %s" , expectedAuthType, directPostData.getDataPostSecurityMethod())));

        // update global state
        GlobalState gs = GlobalState.getInstance();
        gs.setDataPostUserName(directPostData.getDataPostUserName());
        gs.setDataPostPassword(directPostData.getDataPostPassword());
        gs.setDataPostAPIKey(directPostData.getDataPostAPIKey());
    }

    /**
     * Returns the error body as one string, or "" if there is none or reading fails.
     */
    private static String getErrorResponse(HttpURLConnection connection) {
        String result = "";
        // If getErrorStream returns null, the Scanner constructor throws, and the catch below
        // turns that into the empty result.
        try (InputStream responseStream = connection.getErrorStream(); Scanner s = new Scanner(responseStream)) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // stream as one token.
            s.useDelimiter("\\A");
            if (s.hasNext()) {
                result = s.next();
            }
        } catch (Exception e) {
            // Eat the error
        }
        return result;
    }

}
