/*
 * Wraps the app's calls to its back-end service, remote lookup endpoints and S3 uploads and
 * downloads behind one lazily created singleton. Public methods build a URL from getBaseUrl(),
 * send it through a shared transport helper (httpGet, httpPostOrPut, httpPostOrPutResponse,
 * httpPostAuthenticate or httpGetInputStream), check the result code and turn the JSON into model
 * objects, throwing GatekeeperException when a call fails. Session state is not kept here: the
 * session token and its expiry, the anonymous-launch flag and launch token, and the current
 * account, user and form are all read from and written to GlobalState. authenticate() or
 * getAnonymousSession() must store a token before other calls can send it in the
 * X-Gatekeeper-SessionToken header. formResultCreate() sets GlobalState's current form, which the
 * PENDING upload branch and retrieveWorkflowInfo() then read.
 */
package com.sydadex.fastfield.gatekeeper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.sydadex.fastfield.data.RemoteLookupAuth;
import com.sydadex.fastfield.fieldmodels.Alert;
import com.sydadex.fastfield.fieldmodels.DataPostOverride;
import com.sydadex.fastfield.fieldmodels.FloatingUserAccount;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.WorkflowInfo;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.model.UserGroupUser;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.ParseUtil;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.SubmissionUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.SimpleTimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state; everything a request needs comes from GlobalState at call time, so
 * the one shared instance simply groups the HTTP operations.
 */
public class GatekeeperApiClient
{
	/**
	 * Log tag passed to the Utilities logging helpers and to android.util.Log, and also prefixed
	 * into several exception messages.
	 */
	private static final String TAG = "GatekeeperApiClient";
	/**
	 * Created on the first getInstance() call and reused after that; the private constructor stops
	 * other code from making more.
	 */
	private static GatekeeperApiClient instance = null;
	private static int MAX_SIZE = 1000000;

	/**
	 * Tells mediaAmazonUploadFile() which key prefix (submission, pending or media) to read from
	 * the upload parameters, and so which bucket settings and object key it uses.
	 */
	public enum UploadFileType {MEDIA,SUBMISSION,PENDING};

	/**
	 * Ten minutes, used as connect timeout and usually as read timeout on data calls, because form
	 * definitions and lists can be large.
	 */
	private static int TIMEOUT = 600000;// TIMEOUT in milliseconds.
	/**
	 * One minute, used only by httpPostAuthenticate so a stalled login fails fast rather than
	 * waiting the full ten-minute data timeout.
	 */
	private static int TIMEOUT_ONE_MINUTE = 60000;// TIMEOUT in milliseconds, used for authentication

	private GatekeeperApiClient() {
    }

	/**
	 * The null check and assignment are not synchronized; the first call creates the instance and
	 * later calls return that same object.
	 */
	public static GatekeeperApiClient getInstance() {
		if (instance == null) {
			instance = new GatekeeperApiClient();
		}
		return instance;
	}

	/**
	 * Lets a caller that already holds a token, such as one obtained outside authenticate(),
	 * install it. The expiry string is parsed as ISO 8601 into UTC milliseconds, the form
	 * isSessionTokenValid() compares against the clock.
	 */
	public void setCredentials(String sessionToken, String sessionExpiration) {
		GlobalState.getInstance().setSessionToken(sessionToken);
		GlobalState.getInstance().setSessionTokenExpireUtcMillis(Utilities.parse8601DateStringAsMillis(sessionExpiration));
		String message = String.format("setCredentials() === DEBUG === SessionExpiration string = %s, mSessionExpirationUtc = %s",
				sessionExpiration,GlobalState.getInstance().getSessionTokenExpireUtcMillis());
		Utilities.logRemoteDebug(TAG,message);
	}

	/**
	 * Uses GlobalState's production URL when it is non-blank, appending a trailing slash if
	 * missing so callers can concatenate paths like "api/formresult" directly; a URL already
	 * ending in "/" is kept unchanged. A blank or unset value falls back to the fixed default
	 * host.
	 */
	public static String getBaseUrl() {
		return (!Utilities.stringIsBlank( GlobalState.getInstance().getProdUrl()))
				? ( GlobalState.getInstance().getProdUrl().endsWith("/")
					? GlobalState.getInstance().getProdUrl()
					: GlobalState.getInstance().getProdUrl()+"/" )
				: "https://api-service.example/";
	}

	//----------------------------------------------------------------------------------------------
	// HTTPGet
	//----------------------------------------------------------------------------------------------
	private InputStream httpGetInputStream(String urlStr) throws GatekeeperException {
        // Returns the open response stream without disconnecting, so the caller owns the stream
        // and must close it; generatePDF() hands it straight back to its own caller.
        InputStream inputStream = null;

		try {
			URL url = new URL(urlStr);

			String message = String.format("httpGetInputStream() === DEBUG ===, urlStr : %s",urlStr);
			Utilities.logRemoteDebug(TAG,message);

            // Every connection in this class is wrapped by Firebase Performance's instrument() so
            // the request is timed and reported; the cast back to HttpURLConnection is what lets
            // request methods and headers be set.
            HttpURLConnection urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("X-Gatekeeper-SessionToken", GlobalState.getInstance().getSessionToken());
			urlConnection.setReadTimeout(TIMEOUT);
			urlConnection.setConnectTimeout(TIMEOUT);

			// getResponseCode() sends the request; any status other than exactly 200, including
			// 201 or 204, is rejected here.
			int code = urlConnection.getResponseCode();
			if (code != 200) {
				throw new GatekeeperException(String.format("Expected HTTP 200 OK, but got: %s", code), code);
			}
			inputStream = urlConnection.getInputStream();
		} catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("httpGetInputStream error for url %s: %s", urlStr, e.getMessage()));
			// The non-200 GatekeeperException thrown above is also caught by this catch-all and
			// wrapped in a new GatekeeperException, the same as a malformed URL or an I/O failure.
			throw new GatekeeperException(e);
		}

		return inputStream;
	}

	/**
	 * Public entry point for ordinary authenticated GETs; always passes anonymousRequest = false
	 * to the private overload.
	 */
	public GatekeeperResult httpGet(final String urlStr, String strFunction) throws GatekeeperException
	{
		return this.httpGet( urlStr, strFunction, false );
	}

	/**
	 * Sends the session token but, unlike the private httpGet, never adds the X-TokenId header for
	 * anonymous launches, and builds its result by hand: error text "Success", code 200 and the
	 * parsed body. The body must be a single JSON object or the JSONObject constructor fails and
	 * the call throws.
	 */
	public GatekeeperResult httpGetExternal(final String urlStr, String strFunction) throws GatekeeperException
	{
		GatekeeperResult gatekeeperResult;
		HttpURLConnection httpurlconnection = null;

		try {
			URL url = new URL(urlStr);
			String message = String.format("=== DEBUG ===, urlStr : %s",urlStr);
            Utilities.logRemoteDebug(TAG + ", httpGet()", message);

			httpurlconnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

			httpurlconnection.setRequestMethod("GET");
			httpurlconnection.setRequestProperty("X-Gatekeeper-SessionToken", GlobalState.getInstance().getSessionToken());

			httpurlconnection.setConnectTimeout(TIMEOUT);

			int code = httpurlconnection.getResponseCode();
			if (code != 200)
				throw new GatekeeperException(TAG + " " + strFunction + " : error!", code);

			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(httpurlconnection.getInputStream()));

			StringBuilder stringbuilder = new StringBuilder();
			String s;
			while ((s = bufferedreader.readLine()) != null)
			{
				stringbuilder.append(s);
				stringbuilder.append('\n');
			}

			// Only reached after the status check passed and the whole body was read, so a result
			// from this method always reports code 200.
			gatekeeperResult = new GatekeeperResult();
			gatekeeperResult.setError("Success");
			gatekeeperResult.setCode(200);
			gatekeeperResult.setData(new JSONObject(stringbuilder.toString()));
		}
		catch(Exception exception)
		{
			Utilities.logException(exception);
            Utilities.logError(TAG, String.format("%s : %s, url : %s", strFunction, exception.getMessage(), urlStr));
            throw new GatekeeperException(exception);
		}
		finally
		{
			if(httpurlconnection != null)
				httpurlconnection.disconnect();
		}
		return gatekeeperResult;
	}

    /**
     * Main GET used by most retrieval methods. HTTP status must be exactly 200; callers then also
     * check getCode() on the returned GatekeeperResult. The anonymousRequest flag is passed
     * through to the GatekeeperResult constructor; retrieveSSOUrl() is the only caller here that
     * passes true.
     */
    private GatekeeperResult httpGet(final String urlStr, String strFunction, boolean anonymousRequest) throws GatekeeperException
    {
        GatekeeperResult gatekeeperResult;
        HttpURLConnection httpurlconnection = null;
		int code = 0;

        try {
            URL url = new URL(urlStr);

			httpurlconnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

			httpurlconnection.setRequestMethod("GET");
            httpurlconnection.setRequestProperty("X-Gatekeeper-SessionToken", GlobalState.getInstance().getSessionToken());
			// During an anonymous dispatch launch the launch token is also sent, Base64-encoded,
			// in X-TokenId, alongside the normal session token header.
			if ( GlobalState.getInstance().isAnonDispatchLaunch())
				httpurlconnection.setRequestProperty("X-TokenId", Utilities.base64Encode( GlobalState.getInstance().getLaunchToken() ) );

            httpurlconnection.setReadTimeout(TIMEOUT);
            httpurlconnection.setConnectTimeout(TIMEOUT);

            // Read outside the reader block so the same value can be put into the exception raised
            // on a non-200 status.
            code = httpurlconnection.getResponseCode();
            if (code != 200) {
            	Utilities.logError(TAG,"httpGet() " + strFunction + " : Http Response Code = "+ code + " Null Result ");
                throw new GatekeeperException(String.format("GatekeeperApiClient, httpGet() %s : error!, Http Response code = %s", strFunction,code), code);
			}

			// try-with-resources closes the reader even when the size guard below throws partway
			// through the body.
			try( BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(httpurlconnection.getInputStream())) ) {
				StringBuilder stringbuilder = new StringBuilder();
				String s;
				int n = 0;
				int m = 0;
				while ((s = bufferedreader.readLine()) != null) {
					// Each line is trimmed before being joined with '\n', so leading and trailing
					// whitespace of every line is dropped; JSON parsing is unaffected since
					// whitespace between tokens is insignificant.
					stringbuilder.append(s.trim());
					stringbuilder.append('\n');
					// Once n passes 100000 lines, m starts counting too. Each time m passes 100,
					// the heap in use (total minus free memory) is compared with 1000000 bytes to
					// choose between aborting with GatekeeperException and resetting m, so after
					// the first 100000 lines the check recurs about every 101 lines.
					if (++n > 100000 && ++m > 100) { // check for a high number of loops and check memory if we hit it, then escape
						long a = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
						if (a < 1000000) {
							throw new GatekeeperException(String.format("GatekeeperApiClient, httpGet() %s : error!, To prevent an app crash,cancelling an operation using too much memory.", strFunction), code);
						} else {
							m = 0; // we have enough memory. Just take another 100 lines, then check again.
						}
					}
				}

				// The whole accumulated text must parse as one JSON object; a JSON array or an
				// empty body makes JSONObject throw, and that surfaces through the generic catch
				// below.
				gatekeeperResult = new GatekeeperResult(new JSONObject(stringbuilder.toString()), anonymousRequest);
			}

        } catch( GatekeeperException exception ) {
			Utilities.logException(exception);
			Utilities.logError(TAG+", httpGet() - GateKeepException ", strFunction + " : "+ exception.getMessage());
			// Rethrown unchanged, so the HTTP status placed in the exception at the non-200 check
			// stays available to callers through getStatusCode().
			throw exception;
		} catch(Exception exception) {
            Utilities.logException(exception);
			Utilities.logError(TAG+", httpGet() - Exception ", strFunction + " : "+ exception.getMessage());
            // Any other failure (bad URL, I/O error, JSON parse error) is wrapped, which keeps the
            // method's only checked exception GatekeeperException.
            throw new GatekeeperException(exception);
        } finally {
            if(httpurlconnection != null)
                httpurlconnection.disconnect();
        }
        return gatekeeperResult;
    }

	//----------------------------------------------------------------------------------------------
	// HTTPDelete
	//----------------------------------------------------------------------------------------------
	public GatekeeperResult httpDelete(final String urlStr, String strFunction) throws GatekeeperException
	{
		// Issues an authenticated DELETE with the same 200-only status rule and JSON parsing as
		// httpGet, but without the X-TokenId header and without the line-count guard.
		GatekeeperResult gatekeeperResult;
		HttpURLConnection httpurlconnection = null;

		try {
			String message = String.format("httpGet() === DEBUG ===, urlStr : %s",urlStr);
			Utilities.logRemoteDebug(TAG,message);

			URL url = new URL(urlStr);
			httpurlconnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

			httpurlconnection.setRequestMethod("DELETE");
			httpurlconnection.setRequestProperty("X-Gatekeeper-SessionToken", GlobalState.getInstance().getSessionToken());

			httpurlconnection.setReadTimeout(TIMEOUT);
			httpurlconnection.setConnectTimeout(TIMEOUT);

			int code = httpurlconnection.getResponseCode();
			if (code != 200) {
				Utilities.logError(TAG+", httpDelete() ",strFunction + " : Http Response Code = "+ code + "Null Result");
				throw new GatekeeperException(String.format("GatekeeperApiClient, httpDelete() %s : error!", strFunction), code);
			}
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(httpurlconnection.getInputStream()));

			StringBuilder stringbuilder = new StringBuilder();
			String s;
			while ((s = bufferedreader.readLine()) != null) {
				stringbuilder.append(s);
				stringbuilder.append('\n');
			}

			// false matches the anonymousRequest flag used for normal GETs, so the result is built
			// the same way an ordinary httpGet result is.
			gatekeeperResult = new GatekeeperResult( new JSONObject(stringbuilder.toString()), false);
		}
		catch(GatekeeperException exception)
		{
			Utilities.logException(exception);
			Utilities.logError(TAG, String.format("httpDelete() - GateKeepException %s : %s", strFunction, exception.getMessage()));
			throw exception;
		}
		catch(Exception exception)
		{
			Utilities.logException(exception);
			Utilities.logError(TAG, String.format("httpDelete() - Exception %s : %s", strFunction, exception.getMessage()));
			throw new GatekeeperException(exception);
		}
		finally
		{
			if(httpurlconnection != null)
				httpurlconnection.disconnect();
		}
		return gatekeeperResult;
	}

	/**
	 * Shared sender for JSON bodies; method is passed straight to setRequestMethod, so callers use
	 * "POST" or "PUT". There is no explicit status check: for statuses of 400 and above
	 * HttpURLConnection's getInputStream() throws, which becomes a GatekeeperException, while any
	 * 2xx or 3xx body is parsed into the result whose code the caller checks (often against 201).
	 */
	public GatekeeperResult httpPostOrPut(final String urlStr, String method, final String postData, String strFunction) throws GatekeeperException {
		GatekeeperResult gatekeeperResult;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument( url.openConnection() );

            urlConnection.setRequestProperty("X-Gatekeeper-SessionToken", GlobalState.getInstance().getSessionToken());
            // Same anonymous-launch X-TokenId header as httpGet, so anonymous upload, download and
            // status calls carry the launch token.
            if ( GlobalState.getInstance().isAnonDispatchLaunch())
				urlConnection.setRequestProperty("X-TokenId", Utilities.base64Encode( GlobalState.getInstance().getLaunchToken() ) );

			urlConnection.setUseCaches(false);

			urlConnection.setRequestProperty("Content-Type", "application/json");
			int versionCode = Utilities.getVersionCode(GlobalState.getInstance().applicationContext);
			String versionName = Utilities.getVersionName(GlobalState.getInstance().applicationContext);
			urlConnection.setRequestProperty("X-Gatekeeper-Client", String.format("android-%s-%s",versionCode,versionName));
			urlConnection.setConnectTimeout(TIMEOUT);
			urlConnection.setRequestMethod(method);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// getOutputStream() opens the connection itself, so the later connect() call has no
			// further effect; the body must be fully written and closed before the response is
			// read.
			OutputStream wr = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, StandardCharsets.UTF_8));
			writer.write(postData);

			// To Clean up
			writer.flush();
			writer.close();
			wr.close();
			// http actual execution
			urlConnection.connect();

			//Common Response Execution
			StringBuilder stringbuilder = new StringBuilder();
			String s;
			// Lines are joined with no separator here, unlike httpGet; this is safe for JSON
			// because line breaks between tokens carry no meaning.
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			while ((s = bufferedreader.readLine()) != null) {
				stringbuilder.append(s);
			}
			bufferedreader.close();

			// Uses the single-argument GatekeeperResult constructor, unlike the GET helpers, which
			// pass an explicit anonymousRequest flag.
			gatekeeperResult = new GatekeeperResult(new JSONObject(stringbuilder.toString()));
		}
		catch(Exception exception)
		{
			Utilities.logException(exception);
			Utilities.logError(TAG, String.format("%s error: %s", strFunction, exception.getMessage()));
			throw new GatekeeperException(exception);
		}
		finally
		{
			if(urlConnection != null)
				urlConnection.disconnect();
		}

		return gatekeeperResult;

	}

	/**
	 * Same POST mechanics as httpPostOrPut but returns the raw body text rather than a
	 * GatekeeperResult, so retrieveWorkflowInfo() can read "code", "error" and "data" from the
	 * JSON itself. It never sends the X-TokenId header; the anonymous workflow call puts the token
	 * in the body instead.
	 */
	private String httpPostOrPutResponse(final String urlStr, final String postData) throws GatekeeperException {
		HttpURLConnection urlConnection = null;
		StringBuilder stringbuilder = new StringBuilder();
		String s;

		try {
			URL url = new URL(urlStr);

			String message = String.format("httpGet() === DEBUG ===, urlStr : %s",urlStr);
			Utilities.logRemoteDebug(TAG,message);

			urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument( url.openConnection() );

            urlConnection.setRequestProperty("X-Gatekeeper-SessionToken", GlobalState.getInstance().getSessionToken());
			urlConnection.setUseCaches(false);

			urlConnection.setRequestProperty("Content-Type", "application/json");
			int versionCode = Utilities.getVersionCode(GlobalState.getInstance().applicationContext);
			String versionName = Utilities.getVersionName(GlobalState.getInstance().applicationContext);
			urlConnection.setRequestProperty("X-Gatekeeper-Client", String.format("android-%s-%s",versionCode,versionName));
			urlConnection.setConnectTimeout(TIMEOUT);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			OutputStream wr = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( wr, "UTF-8" ) );
			writer.write( postData );

			// To clean up
			writer.flush();
			writer.close();
			wr.close();
			urlConnection.connect();

			//Common Response Execution
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			while ((s = bufferedreader.readLine()) != null) {
				stringbuilder.append(s);
			}
			bufferedreader.close();
		}
		catch(Exception exception)
		{
			Utilities.logException(exception);
			Utilities.logError(TAG, String.format("httpPostOrPutResponse() : %s", exception.getMessage()));
			throw new GatekeeperException(exception);
		}
		finally
		{
			if(urlConnection != null)
				urlConnection.disconnect();
		}

		// Returns an empty string only if the server sends an empty body; any transport failure
		// has already been thrown as GatekeeperException.
		return stringbuilder.toString();

	}

	//----------------------------------------------------------------------------------------------
	// AUTHENTICATE ACTIONS
	//----------------------------------------------------------------------------------------------
	private GatekeeperResult httpPostAuthenticate (final String urlStr, String param1, String param2, String postData) throws GatekeeperException {
		// Sends the login POST. The caller picks the one credential header through param1 (header
		// name) and param2 (value), which lets authenticate() use either Basic Authorization or an
		// SSO session token with the same code.
		Utilities.logRemoteDebug(TAG, String.format("httpPostAuthenticate - Start; url: %s", urlStr));
		GatekeeperResult gatekeeperResult = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			Utilities.logRemoteDebug(TAG, "httpPostAuthenticate - Connection open.");
			// No X-Gatekeeper-SessionToken is set here unless the caller chose it as param1;
			// authenticate() clears the stored token first anyway.
			urlConnection.setRequestProperty(param1, param2);
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			int versionCode = Utilities.getVersionCode(GlobalState.getInstance().applicationContext);
			String versionName = Utilities.getVersionName(GlobalState.getInstance().applicationContext);
			urlConnection.setRequestProperty("X-Gatekeeper-Client", String.format("android-%s-%s",versionCode,versionName));

            // The login call is limited to one minute for both connect and read, rather than the
            // ten-minute TIMEOUT used for data calls.
            urlConnection.setReadTimeout(TIMEOUT_ONE_MINUTE);
            urlConnection.setConnectTimeout(TIMEOUT_ONE_MINUTE);

            urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			Utilities.logRemoteDebug(TAG, "httpPostAuthenticate - Connection open. Posting...");
			OutputStream wr = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( wr, StandardCharsets.UTF_8 ) );
			writer.write( postData );

			// To clean up
			writer.flush();
			writer.close();
			wr.close();
			// http actual execution
			urlConnection.connect();
			Utilities.logRemoteDebug(TAG, "httpPostAuthenticate - Building response");
			//Common Response Execution
			StringBuilder stringbuilder = new StringBuilder();
			String s;
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			while ((s = bufferedreader.readLine()) != null) {
				stringbuilder.append(s);
			}
			bufferedreader.close();

			String responseString = stringbuilder.toString();
			// Statuses of 400 and above never reach this line because getInputStream() throws;
			// codes like two-factor-required are therefore read from the parsed body by
			// GatekeeperResult and tested in authenticate().
			gatekeeperResult = new GatekeeperResult(new JSONObject(responseString));
			Utilities.logRemoteDebug(TAG, String.format("httpPostAuthenticate - responseString length: %s", responseString.length()));


		}
		catch(Exception exception)
		{
			Utilities.logException(exception);
			Utilities.logError(TAG, String.format("httpPostAuthenticate() exception: %s", exception.getMessage()));
			throw new GatekeeperException(exception);
		}
		finally
		{
			if(urlConnection != null)
				urlConnection.disconnect();
		}
		Utilities.logRemoteDebug(TAG, "httpPostAuthenticate - Done");
		return gatekeeperResult;
	}

	//------------------ Added for Remote Lookup  ----------------------------------------------------------------------------------------------
	public HashMap<String, String> retrieveRemoteLookup( LookupField field, String params, int formId ) throws GatekeeperException
	{
		// Stays null unless a response arrives containing a "resultMappings" array, so callers
		// must handle a null map both for a literal "null" body and for a response without
		// mappings.
		HashMap<String, String> remoteLookupMap = null;

		HttpURLConnection urlConnection = null;
		try {
			// Posts directly to the customer's remote lookup URL taken from the field, not to
			// getBaseUrl(), and sends no session token; any credentials come from the field's
			// remote auth settings.
			URL url = new URL(field.getRemoteUrl());
			urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument( url.openConnection() );
			urlConnection.setUseCaches(false);
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setReadTimeout(TIMEOUT);
			urlConnection.setConnectTimeout(TIMEOUT);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			if ((field.isBasicAuth()) || (field.isTokenAuth()) && (null == field.getRemoteAuth())) {
				// The credentials are fetched from the back end with remoteLookupAuthentication()
				// and cached on the field, so later lookups on the same field object can reuse
				// them.
				RemoteLookupAuth remoteLookupAuth = remoteLookupAuthentication(field.getLookupRemoteId(), formId);
				field.setRemoteAuth(remoteLookupAuth);
			}

			if (field.isBasicAuth() && null != field.getRemoteAuth()) {
				String temp = String.format("%s:%s", field.getUserName(), field.getPassword());
				// Basic auth header value is "Basic " plus Base64 of "user:password"; for example
				// user "a" and password "b" encode "a:b".
				urlConnection.addRequestProperty("Authorization", "Basic " + new String(Base64.encode(temp.getBytes(), 2)));
			}

			if (field.isTokenAuth() && null != field.getRemoteAuth()) {
				// Token auth uses a header whose name and value both come from the field, so each
				// remote endpoint can choose its own header.
				urlConnection.setRequestProperty(field.getTokenAuthKey(), field.getTokenAuthValue());
			}

			OutputStream wr = urlConnection.getOutputStream();
			BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( wr, "UTF-8" ) );
			writer.write( params );
			// To clean up
			writer.flush();
			writer.close();
			wr.close();
			urlConnection.connect();

			StringBuilder stringbuilder = new StringBuilder();
			String s;
			BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			while ((s = bufferedreader.readLine()) != null) {
				stringbuilder.append(s);
			}
			bufferedreader.close();

			// A body that is exactly "null" (in any letter case) is treated as no result and
			// leaves the map null.
			if (stringbuilder.toString() != null && !stringbuilder.toString().equalsIgnoreCase("null")) {
				JSONObject CleanJsonObject = null;
				JSONArray searchResults = null;
				String tmp = stringbuilder.toString();

				// Keeps only the text from the first "{" to the last "}", dropping any wrapper
				// such as surrounding quotes. For example a body
				// "{\"resultMappings\":[{\"fieldKey\":\"a\",\"value\":\"1\"}]}" keeps the braces
				// and everything between them; a body with no "{" makes substring throw and the
				// call fails as GatekeeperException.
				tmp = tmp.substring(tmp.indexOf("{"), tmp.lastIndexOf("}")+1);

				// Collapses every run of whitespace, including newlines and tabs, to a single
				// space before parsing; this also changes whitespace inside string values.
				tmp = tmp.replaceAll("\\s+", " ");
				// Turns escaped quotes \" back into plain quotes, so a JSON object sent as an
				// escaped string parses as an object; continuing the example, the map ends up
				// holding a -> 1.
				tmp = tmp.replace("\\\"", "\"");
				CleanJsonObject = new JSONObject(tmp);
				// optJSONArray returns null when the key is missing or not an array, which leaves
				// the map null rather than empty.
				searchResults = CleanJsonObject.optJSONArray("resultMappings");
				if(searchResults != null){
					remoteLookupMap = new HashMap<>();
					for (int i = 0; i < searchResults.length(); i++) {
						try {
							JSONObject t = searchResults.optJSONObject(i);
							String key = t.optString("fieldKey");
							String value = t.optString("value");
							// Keys are the mapped field keys; a duplicate fieldKey overwrites the
							// earlier value, and a missing key or value is stored as an empty
							// string because optString defaults to "".
							remoteLookupMap.put(key, value);
						} catch (Exception exception) {
							Utilities.logException(exception);
							Utilities.logError(TAG, "retrieveRemoteLookup()) Retrieve : " + field.getMappingName() + ", Exception : " + exception.getMessage());
						}
					}
				}
			}
		} catch(Exception exception) {
			Utilities.logException(exception);
			Utilities.logError(TAG, "retrieveRemoteLookup()) : " + field.getMappingName() + ", Exception : " + exception.getMessage());
			throw new GatekeeperException(exception);
		} finally {
			if(urlConnection != null)
				urlConnection.disconnect();
		}

		// Any failure, including an HTTP error or unparseable body, is thrown as
		// GatekeeperException instead of returning null.
		return remoteLookupMap;

	}

	//----------------------------------------------------------------------------------------------
	// Retrieve global list definitions for an account as part of the authentication process
	//----------------------------------------------------------------------------------------------
	public AuthenticateResult retrieveLookupGlobalListDefinitions( int accountId ) throws GatekeeperException {
		// Fetches the account's global lookup list definitions and wraps them in an
		// AuthenticateResult, passing true as its second argument, unlike the login paths, which
		// pass false.
		Utilities.logInfo(TAG,"retrieveLookupGlobalListDefinitions, account "+accountId);

		GatekeeperResult gatekeeperResult = httpGet(getBaseUrl()+"api/account/"+accountId+"/LookupGlobalLists", "retrieveLookupGlobalListDefinitions()");
		if (gatekeeperResult.getCode() != 200) {
			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
		}
		return new AuthenticateResult(gatekeeperResult.getData(), true);
	}

	//----------------------------------------------------------------------------------------------
	// Get Anonymous Session from Gatekeeper
	//----------------------------------------------------------------------------------------------
	public AuthenticateResult getAnonymousSession(final String launchTokenId) throws GatekeeperException
	{
		Utilities.logInfo(TAG,"getAnonymousSession");

		// The launch token is Base64-encoded before going into the query string; the session this
		// returns is then stored in GlobalState the same way authenticate() stores a login.
		GatekeeperResult gatekeeperResult = httpGet( getBaseUrl()+"api/sessiontoken?tokenId="+Utilities.base64Encode(launchTokenId), "getAnonymousSession()" );
		if (gatekeeperResult.getCode() != 200) {
			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
		}
		AuthenticateResult authenticateResult = new AuthenticateResult(gatekeeperResult.getData(), false);
		// Storing both token and parsed expiry here is what lets the following anonymous calls
		// send X-Gatekeeper-SessionToken and pass isSessionTokenValid().
		GlobalState.getInstance().setSessionToken(authenticateResult.getSessionToken());

		String sessionExpireString = authenticateResult.getSessionExpiration();
		GlobalState.getInstance().setSessionTokenExpireUtcMillis( Utilities.parse8601DateStringAsMillis( sessionExpireString ) );
		return authenticateResult;
	}

	//----------------------------------------------------------------------------------------------
	// Get Anonymous Dispatch Status from Gatekeeper
	//----------------------------------------------------------------------------------------------
	public String getAnonDispatchStatus( final String launchTokenId ) throws GatekeeperException
	{
		Utilities.logInfo(TAG,"getAnonymousSession");

		GatekeeperResult gatekeeperResult = httpGet( getBaseUrl()+"api/formdispatchanon/statusretrieve/"+Utilities.base64Encode(launchTokenId), "getAnonDispatchStatus()" );
		// Both 200 and 201 count as success here; any code above 201 throws.
		if (gatekeeperResult.getCode() > 201) {
			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
		}
		// optString yields an empty string when "dispatchStatus" is absent, so callers can get ""
		// rather than null.
		return gatekeeperResult.getData().optString("dispatchStatus");
	}

	//----------------------------------------------------------------------------------------------
	// Get list definition for an account as part of the authentication process
	//----------------------------------------------------------------------------------------------
	public LookupData retrieveLookupListDefinitionById( String listId ) throws GatekeeperException {
		Utilities.logInfo(TAG,"retrieveLookupListDefinitionById");

		GatekeeperResult gatekeeperResult;
		// Anonymous launches must use the "lookuplistanon" endpoint; both paths return the same
		// "searchResults" shape.
		if ( GlobalState.getInstance().isAnonDispatchLaunch() )
			gatekeeperResult = httpGet(getBaseUrl()+"api/lookuplistanon/"+listId, "retrieveLookupListDefinitionById()");
		else
			gatekeeperResult = httpGet(getBaseUrl()+"api/lookuplist/"+listId, "retrieveLookupListDefinitionById()");

		if (gatekeeperResult.getCode() != 200) {
			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
		} else {
			try {
				// getJSONObject throws if "searchResults" is missing or not an object, which is
				// rethrown as GatekeeperException.
				return new LookupData(gatekeeperResult.getData().getJSONObject( "searchResults" ));
			} catch (Exception e) {
				throw new GatekeeperException(e);
			}
		}
	}
	//----------------------------------------------------------------------------------------------
	// Get Global List Data for an account as part of the authentication process
	//----------------------------------------------------------------------------------------------
	public GlobalListData retrieveGlobalListById( String listId ) throws GatekeeperException {
		Utilities.logInfo(TAG,"retrieveGlobalListById");
		// A null id returns null without a network call.
		if ( null == listId )
			return null;
		GatekeeperResult gatekeeperResult;
		gatekeeperResult = httpGet(getBaseUrl()+"api/globallists", "retrieveGlobalListById()");
		if (gatekeeperResult.getCode() != 200) {
			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
		} else {
			try {
				// Downloads every global list and scans for the one wanted, so the cost grows with
				// the number of lists in the account; getJSONArray throws if "searchResults" is
				// missing.
				JSONArray globalLists = gatekeeperResult.getData().getJSONArray( "searchResults");
				if ( null == globalLists )
					return null;
				int itemCount = globalLists.length();
				for ( int index = 0; index < itemCount; index++ ) {
					JSONObject jsonObject = globalLists.optJSONObject( index );
					// The id comparison ignores case, so "ABC" matches a list stored as "abc"; an
					// entry lacking "listId" makes getString throw, ending the search with
					// GatekeeperException.
					if ( listId.equalsIgnoreCase(jsonObject.getString("listId")))
						return new GlobalListData( jsonObject );
				}
			} catch (Exception e) {
				throw new GatekeeperException(e);
			}
		}
		// Reached when no list matches, so a missing id returns null rather than throwing.
		return null;
	}
	//----------------------------------------------------------------------------------------------
	// Get Global List Data Anonymous Dispatch Status from Gatekeeper
	//----------------------------------------------------------------------------------------------
	public GlobalListData retrieveAnonymousGlobalListById( String listId ) throws GatekeeperException {
		Utilities.logInfo(TAG,"retrieveGlobalListById");
		if ( null == listId )
			return null;
		GatekeeperResult gatekeeperResult;
		// The anonymous endpoint looks the list up by id on the server, so no client-side scan is
		// needed, unlike retrieveGlobalListById.
		gatekeeperResult = httpGet(getBaseUrl()+"api/globallistanon/"+listId, "retrieveGlobalListById()");
		if (gatekeeperResult.getCode() != 200) {
			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
		} else {
			try {
				return new GlobalListData( gatekeeperResult.getData().getJSONObject( "searchResults") );
			} catch (Exception e) {
				throw new GatekeeperException(e);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Region routing
	//----------------------------------------------------------------------------------------------
	public String getRegion( String userName ) {
		String result = "";
		try
		{
			// Always queries the fixed routing host rather than getBaseUrl(), since the region is
			// not yet known; the username is URL-encoded as UTF-8 so characters such as "@" or "+"
			// survive the query string.
			GatekeeperResult gatekeeperResult = httpGet("https://api-service.example/api/route?username=" + URLEncoder.encode(userName, "UTF-8"), "getRegion");
      		if ((gatekeeperResult != null)&&(gatekeeperResult.getCode() == 200)&&(gatekeeperResult.getData() != null))
			{
				JSONObject jsonObject = gatekeeperResult.getData();
				result = jsonObject.getString( "route" );
				// A non-blank route gets a trailing slash, matching getBaseUrl()'s convention; for
				// example "region1" becomes "region1/".
				if ( !Utilities.stringIsBlank(result) )
					result = result.endsWith("/") ? result : result+"/";
			}
			else
			{
				Utilities.logError(TAG, " getRegion() : Http Response Code = "+ ((gatekeeperResult != null) ? gatekeeperResult.getCode() : "result code null"));
			}

		} catch (Exception exception) {
			Utilities.logException(exception);
			Utilities.logError(TAG, "getRegion() : "+ exception.getMessage());
		}
		// Never throws: any HTTP, JSON or encoding failure is logged and the empty string is
		// returned, so callers must treat "" as "no route found".
		return result;
	}
	//----------------------------------------------------------------------------------------------
	// Authenticate to Gatekeeper
	//----------------------------------------------------------------------------------------------
	public AuthenticateResult authenticate(String userName, String password, String authCode, boolean isSso, Context context) throws GatekeeperException {
		Utilities.logRemote(TAG, "authenticate() - entry ");
		Utilities.logRemoteDebug(TAG, String.format("authenticate - Start, username: %s, isSSO: %s; Calling clearAuthorization", userName, isSso));

		// Clearing first means that if this login fails or stops partway, isSessionTokenValid()
		// reports false instead of trusting an older session.
		clearAuthorization(); // Clear the old session token (if any)

		Utilities.logRemoteDebug(TAG, String.format("authenticate - Building auth request, username: %s", userName));

		String userCreds, headerAuthorization;
		// Password login sends "user:password" Base64-encoded with NO_WRAP so no line break ends
		// up inside the header value.
		if (!isSso) {
			userCreds = String.format("%s:%s", userName, password);
			headerAuthorization = "Basic " + new String(Base64.encode(userCreds.getBytes(), Base64.NO_WRAP));
			// userCreds is reused to hold the header name, so from here it no longer holds the
			// credentials.
			userCreds = "Authorization";
		} else {
			// For SSO the userName argument carries a session token and is sent as
			// X-Gatekeeper-SessionToken; password is not used on this path.
			userCreds = "X-Gatekeeper-SessionToken";
			headerAuthorization = userName;
		}
		// The body always carries device id, device description and auth code, even on a plain
		// password login with no code.
		String json = buildTwoFactor(authCode, context);

		Utilities.logRemoteDebug(TAG, String.format("authenticate - Starting call to api/authenticate, username: %s", userName));
		GatekeeperResult gatekeeperResult = httpPostAuthenticate(getBaseUrl()+"api/authenticate", userCreds, headerAuthorization, json);
		Utilities.logRemoteDebug(TAG, String.format("authenticate - Returned from api/authenticate, username: %s, HTTP Response Code: %s", userName, gatekeeperResult.getCode()));

  		// Each branch below tests GatekeeperResult's code; the distinct non-200 codes defined in
  		// LibraryUtils (two-factor needed, two-factor setup, password expired) return a result
  		// instead of throwing.
  		if (gatekeeperResult.getCode() == 200) {
			Utilities.logRemoteDebug(TAG, String.format("authenticate === DEBUG === authenticate() 200 Result, username: %s", userName));

  			AuthenticateResult authenticateResult = new AuthenticateResult(gatekeeperResult.getData(), false);
			// Token and expiry are stored together so the request helpers and
			// isSessionTokenValid() see the new session immediately.
			GlobalState.getInstance().setSessionToken(authenticateResult.getSessionToken());

			String sessionExpireString = authenticateResult.getSessionExpiration();
			GlobalState.getInstance().setSessionTokenExpireUtcMillis( Utilities.parse8601DateStringAsMillis( sessionExpireString ) );

			Utilities.logRemoteDebug(TAG, String.format("authenticate() === DEBUG === SessionExpiration string = %s, mSessionExpirationUtc = %s, username: %s",
					sessionExpireString, GlobalState.getInstance().getSessionTokenExpireUtcMillis(), userName));
      		return authenticateResult;

		}else if (gatekeeperResult.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR) {
			Utilities.logRemote(TAG, String.format("authenticate() ResultCode = %s, %s", LibraryUtils.ACCOUNT_NEED_TWOFACTOR, gatekeeperResult.getError()));
			// Returns the code and response data so the caller can prompt for a code and call
			// authenticate() again with authCode set.
			return new AuthenticateResult(gatekeeperResult.getCode(), gatekeeperResult.getData());

		}else if (gatekeeperResult.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP) {
			Utilities.logRemote(TAG, String.format("authenticate() ResultCode = %s, %s", LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP, gatekeeperResult.getError()));
			// Only a code and session token are filled in; no expiry is stored in GlobalState, so
			// it keeps the 0 set by clearAuthorization() and isSessionTokenValid() stays false
			// while the token is still sent in the header.
			AuthenticateResult authenticateResult = new AuthenticateResult();
			authenticateResult.setCode(gatekeeperResult.getCode());
			authenticateResult.setSessionToken(gatekeeperResult.getData().optString( "sessionToken" ));
			GlobalState.getInstance().setSessionToken(gatekeeperResult.getData().optString( "sessionToken" ));
			return authenticateResult;

		} else if (gatekeeperResult.getCode() == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED) {
			Utilities.logRemote(TAG, String.format("authenticate() Password Expired - ResultCode = %s, %s", LibraryUtils.ACCOUNT_PASSWORD_EXPIRED, gatekeeperResult.getError()));
			// The data is handed back so the caller can show the password-change flow instead of
			// an error.
			return new AuthenticateResult(gatekeeperResult.getCode(), gatekeeperResult.getData());

		} else {
  			Utilities.logError(TAG, String.format("authenticate() ResultCode != 200, code = %s, Error = %s", gatekeeperResult.getCode(), gatekeeperResult.getError()));
			Utilities.logRemoteDebug(TAG, String.format("authenticate non-200 result (logged above), username: %s", userName));
  			// Any other code becomes an exception carrying both the server error text and the
  			// code.
  			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
  		}

  	}
	//------------------ User two factor  ----------------------------------------------------------------------------------------------
	private static String buildTwoFactor(String authCode, Context context) {
		Utilities.logRemoteDebug(TAG, "buildTwoFactor Start. Getting sharedPrefs...");
		// Device id and description come from the app's shared preferences and default to empty
		// strings when never stored.
		SharedPreferences sharedPreferences = GlobalState.getInstance().getSharedPreferences();
		Utilities.logRemoteDebug(TAG, "buildTwoFactor Have sharedPrefs...");
		// Built by string concatenation, not by JSONObject; a null authCode becomes the text
		// "null" inside the quotes.
		String json= "{" +
				"    \"deviceId\" : \""+sharedPreferences.getString("deviceId","")+"\"," +
				"    \"deviceDescription\" : \"" + sharedPreferences.getString("deviceDescription","")+"\"," +
				"    \"authCode\" : \""+ authCode + "\"}";
				Utilities.logRemoteDebug(TAG, String.format("buildTwoFactor Done. json length: %s", json.length()));
		return json;
	}

	//------------------ Added for Remote Lookup  ----------------------------------------------------------------------------------------------
	public RemoteLookupAuth remoteLookupAuthentication(String lookupremoteid, int formId) throws GatekeeperException {
		Utilities.logInfo(TAG,"remoteLookupAuthentication");
		try {
			// The query carries the current account from GlobalState plus the form and remote
			// lookup ids, so credentials are resolved per account, form and lookup.
			String s = String.format("%sapi/account/RemoteLookupAuth?accountid=%s&formid=%s&lookupremoteid=%s",getBaseUrl(),GlobalState.getInstance().getCurrentAccountId(), formId,lookupremoteid);
			GatekeeperResult gatekeeperResult = httpGet( s, "remoteLookupAuthentication()");
			if (gatekeeperResult.getCode() != 200 || null == gatekeeperResult.getData()) {
				throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
			}
			JSONObject jsonObject = gatekeeperResult.getData();
			try {
				// optJSONObject returns null when "lookupremoteauth" is missing; the following
				// calls then fail and the outer catch rethrows as GatekeeperException.
				JSONObject authObject = jsonObject.optJSONObject("lookupremoteauth");// Get item from the sub object
				RemoteLookupAuth remoteLookupAuth = new RemoteLookupAuth();
				// Each credential field defaults to "" when absent, so a lookup using only token
				// auth can leave username and password empty.
				remoteLookupAuth.setPassword(authObject.optString("password", ""));
				remoteLookupAuth.setUserName(authObject.optString("userName", ""));
				remoteLookupAuth.setTokenAuthKey(authObject.optString("tokenAuthKey", ""));
				remoteLookupAuth.setTokenAuthValue(authObject.optString("tokenAuthValue", ""));
				return remoteLookupAuth;
			} catch (Exception exception) {
				throw new GatekeeperException(exception);
			}
		} catch (Exception exception) {
			throw new GatekeeperException(exception);
		}
	}

	//----------------------------------------------------------------------------------------------
	// Generate PDF
	//----------------------------------------------------------------------------------------------

	public InputStream generatePDF(String formResultId) throws GatekeeperException {
		Utilities.logInfo(TAG,String.format("generatePDF, id: %s",formResultId));

		// The caller receives the live response stream of the PDF report and must close it;
		// nothing here disconnects the connection.
		InputStream inputStream = httpGetInputStream(
			String.format("%sapi/formresult/%s/pdfreport",getBaseUrl(),formResultId));
		return inputStream;
    }

	//
    // Recall a dispatched form
    //
    public boolean formDispatchRecall( int intDispatchRecipientId ) throws GatekeeperException {
        Utilities.logInfo(TAG,"formDispatchRecall");

        boolean isResult = false;

        // Ids of zero or below skip the network call and return false; a true result means the
        // server accepted the recall.
        if( intDispatchRecipientId > 0 ) {
			GatekeeperResult gatekeeperResult = null;
			JSONObject prms = null;
			try {
				prms = new JSONObject();
				prms.put("dispatchRecipientId", intDispatchRecipientId);
			} catch (Exception x) {
			}

			String resultUrl = getBaseUrl()+"api/formdispatch/recall";
			if (null != prms) {
				// Recall is a PUT with a JSON body holding only the recipient id.
				gatekeeperResult = httpPostOrPut(resultUrl, "PUT", prms.toString(), "formDispatchRecall()");
			}
            // Codes 200 and 201 count as success; a missing result or any higher code throws.
            if (null == gatekeeperResult || gatekeeperResult.getCode() > 201 ) {
				throw new GatekeeperException(null == gatekeeperResult ? "Result Null" : gatekeeperResult.getError());
            }
            isResult = true;
        }
		return isResult;
    }

    //----------------------------------------------------------------------------------------------
    // Retrieve list of form dispatches assigned to this user
    //----------------------------------------------------------------------------------------------
    public List<FormDispatch> formDispatchListRetrieve() throws GatekeeperException {
        List<FormDispatch> formDispatches = new ArrayList<>();

        // expanded=false asks for the compact list; each entry of the "forms" array becomes one
        // FormDispatch, kept in server order.
        GatekeeperResult gatekeeperResult = httpGet(String.format("%sapi/user/formdispatch?expanded=false",getBaseUrl()), "formDispatchListRetrieve()");
        if (gatekeeperResult.getCode() != 200) {
            throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
        } else {
        	JSONArray rawFormDispatches = gatekeeperResult.getData().optJSONArray("forms");// Call Parent Object
            int appListCount = rawFormDispatches.length();
            for (int index = 0; index < appListCount; index++) {
                formDispatches.add(new FormDispatch(
                	rawFormDispatches.optJSONObject(index) // Get item from the sub object
				));
            }
        }
        return formDispatches;
    }

	//----------------------------------------------------------------------------------------------
	// Retrieve list of group dispatches available to this user
	//----------------------------------------------------------------------------------------------
	public List<FormDispatch> groupDispatchListRetrieve() throws GatekeeperException {
		List<FormDispatch> groupDispatches = new ArrayList<>();

		// Requests a single page of up to 500 items; no further pages are fetched.
		GatekeeperResult gatekeeperResult = httpGet(String.format("%sapi/user/groupdispatch?pageSize=500", getBaseUrl()), "groupDispatchListRetrieve()");
		if (gatekeeperResult.getCode() != 200) {
			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
		} else {
			// A missing body or "items" array yields an empty list rather than an error.
			if ( ( null != gatekeeperResult.getData() ) && ( null != gatekeeperResult.getData().optJSONArray("items") ) ) {
				JSONArray rawGroupDispatches = gatekeeperResult.getData().optJSONArray("items");
				int appListCount = rawGroupDispatches.length();
				for (int index = 0; index < appListCount; index++) {
					FormDispatch tempDispatch = new FormDispatch(rawGroupDispatches.optJSONObject(index));
					// Marks each entry so later code can tell group dispatches apart from
					// dispatches assigned directly to the user.
					tempDispatch.setGroupDispatch(true);
					groupDispatches.add(tempDispatch);
				}
			}
		}
		return groupDispatches;
	}

	//----------------------------------------------------------------------------------------------
	// Assign a group dispatch to this user
	//----------------------------------------------------------------------------------------------
	public void groupDispatchAssign( int groupDispatchId ) throws GatekeeperException {
		String assignUrl = String.format("%sapi/user/groupdispatch/assign/%s",getBaseUrl(),groupDispatchId);
		GatekeeperResult gatekeeperResult;
		try {
			// POST with an empty body; the dispatch id travels in the URL path.
			gatekeeperResult = httpPostOrPut(assignUrl, "POST", "", "groupDispatchAssign()");
		}
		catch (GatekeeperException e){
			// A transport failure keeps its status code; any other exception is reported with 500.
			throw new GatekeeperException(e.getMessage(),e.getStatusCode());
		} catch (Exception e) {
			throw new GatekeeperException(e.getMessage(),500);
		}

		// Any code above 200 fails, so a 201 is treated as an error here.
		if (gatekeeperResult.getCode() > 200) {
			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
		}
	}

	//----------------------------------------------------------------------------------------------
	// Un-Assign a group dispatch to this user
	//----------------------------------------------------------------------------------------------
	public void groupDispatchUnAssign(int groupDispatchId) throws GatekeeperException {
		String assignUrl = String.format("%sapi/user/groupdispatch/unassign/%s", getBaseUrl(), groupDispatchId);
		GatekeeperResult gatekeeperResult;
		try {
			// Unlike groupDispatchAssign, every failure here, including a GatekeeperException
			// carrying an HTTP status, is reported with code 500.
			gatekeeperResult = httpPostOrPut(assignUrl, "POST", "", "groupDispatchUnAssign()");
		} catch (Exception e) {
			throw new GatekeeperException(e.getMessage(), 500);
		}

		if (gatekeeperResult.getCode() > 200) {
			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
		}
	}

	//----------------------------------------------------------------------------------------------
    // Count of form dispatches assigned to this user
    //----------------------------------------------------------------------------------------------
    public int formDispatchListCount() throws GatekeeperException {
        Utilities.logInfo(TAG,"formDispatchListCount");

        // Calls the same endpoint as formDispatchListRetrieve but only counts the "forms" entries,
        // so the full list is downloaded just to get its length.
        GatekeeperResult appResult = httpGet(String.format("%sapi/user/formdispatch?expanded=false",getBaseUrl()), "formDispatchListCount()");
        if (appResult.getCode() != 200) {
        	throw new GatekeeperException(appResult.getError());
        	}
		JSONArray rawFormDispatches = appResult.getData().optJSONArray("forms");
    	return rawFormDispatches.length();
    }

    //----------------------------------------------------------------------------------------------
    // Retrieve list of form library groups assigned to this user
    //----------------------------------------------------------------------------------------------
    public ArrayList<LibraryGroup> libraryGroupListRetrieve() throws GatekeeperException {
        Utilities.logInfo(TAG,"libraryGroupListRetrieve");

        ArrayList<LibraryGroup> libraryGroups = new ArrayList<>();
        // The user id in the path comes from GlobalState, so a user must be signed in and set
        // there first.
        GatekeeperResult gatekeeperResult = httpGet(String.format("%sapi/user/%s/formlibrarylist",getBaseUrl(), GlobalState.getInstance().getCurrentUserId()), "libraryGroupListRetrieve()");
        if (gatekeeperResult.getCode() != 200) {
            throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
        } else {
        	JSONArray rawLibraryGroups = gatekeeperResult.getData().optJSONArray("formLibraryList");// Call Parent Object
            int libraryGroupCount = rawLibraryGroups.length();// Size out
            for (int index = 0; index < libraryGroupCount; index++) {
                libraryGroups.add(new LibraryGroup(
                	rawLibraryGroups.optJSONObject(index) // Get item from the sub object
				));
            }
        }
        return libraryGroups;
    }

    //----------------------------------------------------------------------------------------------
    // Retrieve list of forms in fillable library (AKA all forms visible to this user)
    //----------------------------------------------------------------------------------------------
    public ArrayList<FormSimple> formSimpleListRetrieve() throws GatekeeperException {
    	Utilities.logInfo(TAG,"formSimpleListRetrieve");

    	ArrayList<FormSimple> forms = new ArrayList<>();

    	GatekeeperResult gatekeeperResult = httpGet(String.format("%sapi/user/form?expanded=false",getBaseUrl()), "formSimpleListRetrieve()");
    	if (gatekeeperResult.getCode() != 200) {
    		throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
    	} else {
    		JSONArray rawFormList = gatekeeperResult.getData().optJSONArray("forms");// Call Parent Object
			// A missing "forms" array gives an empty list rather than an exception.
			if ( rawFormList != null ) {
				int formCount = rawFormList.length();
				for (int index = 0; index < formCount; index++) {
					forms.add(new FormSimple(
                        rawFormList.optJSONObject(index) // Get item from the sub object
                    ));
				}
			}
    	}
    	return forms;
    }


    //----------------------------------------------------------------------------------------------
    // Retrieve list of forms in library group (form package)
    //----------------------------------------------------------------------------------------------
    public ArrayList<FormSimple> libraryGroupRetrieve(int formPackageId) throws GatekeeperException {
    	Utilities.logInfo(TAG,"libraryGroupRetrieve");

    	ArrayList<FormSimple> forms = new ArrayList<>();
    	// Returns the forms in one library group (form package), keyed by its numeric id in the
    	// path.
    	GatekeeperResult gatekeeperResult = httpGet( String.format("%sapi/form/formpackage/%s",getBaseUrl(),formPackageId), "libraryGroupRetrieve()");

		if (gatekeeperResult.getCode() != 200) {
            throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
        } else {
        	JSONArray rawFormPkg = gatekeeperResult.getData().optJSONArray("forms");// Call Parent Object
            int formCount = rawFormPkg.length();// Size out
            for (int index = 0; index < formCount; index++) {
            	forms.add(new FormSimple(
					rawFormPkg.optJSONObject(index) // Get item from the sub object
				));
            }
        }
        return forms;
    }


    //----------------------------------------------------------------------------------------------
    // Retrieve form dispatch by anon token
    //----------------------------------------------------------------------------------------------
    public Form formAnonDispatchRetrieve(String anonToken) throws GatekeeperException {
        Utilities.logInfo(TAG,"formAnonDispatchRetrieve");

        // The anonymous token is Base64-encoded into the path, and the token itself is stored on
        // the returned Form.
        GatekeeperResult gatekeeperResult = httpGet( String.format("%sapi/formanondispatch/%s",getBaseUrl(), Utilities.base64Encode(anonToken)), "formAnonDispatchRetrieve()");
        if (gatekeeperResult.getCode() != 200) {
            throw new GatekeeperException(gatekeeperResult.getError());
        } else {
        	JSONObject rawJsonData = null;
            try {
                // The form definition lives in form.formJson; dispatch metadata from the
                // surrounding form object is merged into it below so Form receives one object.
                rawJsonData = gatekeeperResult.getData().getJSONObject("form").getJSONObject("formJson");
                // The dispatch's "id" is stored as "dispatchId"; several fields are renamed this
                // way: message -> dispatchMessage, name -> dispatchTitle, formUniqueId ->
                // formGuid, projectName -> project.
                rawJsonData.put("dispatchId", gatekeeperResult.getData().getJSONObject("form").getInt("id"));
                if (gatekeeperResult.getData().getJSONObject("form").has("referenceId")) {
                    rawJsonData.put("referenceId", gatekeeperResult.getData().getJSONObject("form").getString("referenceId"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("message")) {
                    rawJsonData.put("dispatchMessage",gatekeeperResult.getData().getJSONObject("form").getString("message"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("name")) {
                    rawJsonData.put("dispatchTitle",gatekeeperResult.getData().getJSONObject("form").getString("name"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("dueDate")) {
                    rawJsonData.put("dueDate",gatekeeperResult.getData().getJSONObject("form").getString("dueDate"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("formUniqueId")) {
                    rawJsonData.put("formGuid",gatekeeperResult.getData().getJSONObject("form").getString("formUniqueId"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("location")) {
                    rawJsonData.put("location", gatekeeperResult.getData().getJSONObject("form").getJSONObject("location"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("priority")) {
                    rawJsonData.put("priority", gatekeeperResult.getData().getJSONObject("form").getString("priority"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("projectName")) {
                    rawJsonData.put("project", gatekeeperResult.getData().getJSONObject("form").optString("projectName"));
                }
                // A missing updatedAt is logged and stored as an empty string, so Form always
                // finds the key.
                String updatedAt="";
                try {
                    updatedAt =gatekeeperResult.getData().getJSONObject("form").getString("updatedAt");
                }catch (JSONException x) {
                    Utilities.logException(x);
                    Utilities.logError(TAG,"formAnonDispatchRetrieve(): Error parsing formJson, anonToken: " +anonToken);
                }

                rawJsonData.put("updatedAt",updatedAt);
                // formDef is a string snapshot of the merged object, taken after every field above
                // was added, so it holds the dispatch metadata but not itself.
                rawJsonData.put("formDef", rawJsonData.toString());
            } catch (JSONException b) {
                Utilities.logException(b);
                Utilities.logError(TAG,"formAnonDispatchRetrieve(), Error parsing formJson:anonToken: "+anonToken );
            }

			// If a JSONException stopped the merge partway, Form receives whatever was built up to
			// that point, or null if formJson itself could not be read.
			Form retForm = new Form(rawJsonData);
			retForm.setTokenId(anonToken);
			return retForm;
        }
    }


	/**
	 * Same merge as formAnonDispatchRetrieve, with workflowStatus and preview added; forEditing
	 * decides whether the formDef snapshot is stored.
	 */
	public Form formDispatchRetrieveById( int dispatchId, Boolean forEditing ) throws GatekeeperException {
		Utilities.logInfo(TAG, String.format("formDispatchRetrieveById - dispatchId: %s; includeFormDef: %s",dispatchId, forEditing));
		String uri = String.format("%sapi/formdispatch/%s",getBaseUrl(),dispatchId);

		GatekeeperResult gatekeeperResult = httpGet(uri, "formDispatchRetrieveById()");
		if (gatekeeperResult.getCode() != 200) {
			Utilities.logError(TAG, String.format("formDispatchRetrieveById - Non-HTTP 200 result; dispatchId: %s; error: %s", dispatchId, gatekeeperResult.getError()));
            throw new GatekeeperException(gatekeeperResult.getError());
        } else {

			JSONObject rawJsonData = null;
            try {
                rawJsonData = gatekeeperResult.getData().getJSONObject("form").getJSONObject("formJson");
                rawJsonData.put("dispatchId", gatekeeperResult.getData().getJSONObject("form").getInt("id"));
                if (gatekeeperResult.getData().getJSONObject("form").has("referenceId")) {
                    rawJsonData.put("referenceId", gatekeeperResult.getData().getJSONObject("form").getString("referenceId"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("message")) {
                    rawJsonData.put("dispatchMessage",gatekeeperResult.getData().getJSONObject("form").getString("message"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("name")) {
                    rawJsonData.put("dispatchTitle",gatekeeperResult.getData().getJSONObject("form").getString("name"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("dueDate")) {
                    rawJsonData.put("dueDate",gatekeeperResult.getData().getJSONObject("form").getString("dueDate"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("formUniqueId")) {
                    rawJsonData.put("formGuid",gatekeeperResult.getData().getJSONObject("form").getString("formUniqueId"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("location")) {
                    rawJsonData.put("location", gatekeeperResult.getData().getJSONObject("form").getJSONObject("location"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("priority")) {
                    rawJsonData.put("priority", gatekeeperResult.getData().getJSONObject("form").getString("priority"));
                }
                if (gatekeeperResult.getData().getJSONObject("form").has("projectName")) {
                    rawJsonData.put("project", gatekeeperResult.getData().getJSONObject("form").optString("projectName"));
                }
                // Workflow status is copied only when the server sends it, so Form has to handle
                // its absence.
                if (gatekeeperResult.getData().getJSONObject("form").has("workflowStatus")) {
                    rawJsonData.put("workflowStatus",gatekeeperResult.getData().getJSONObject("form").optString("workflowStatus"));
                }
                String updatedAt = "";
                // Defaults used when the keys are missing; both reads share one try, so a missing
                // updatedAt also leaves preview false even if "preview" is present.
                boolean preview = false;
                try {
					updatedAt = gatekeeperResult.getData().getJSONObject("form").getString("updatedAt");
					preview = gatekeeperResult.getData().getJSONObject("form").getBoolean("preview");
				} catch (JSONException x) {
					Utilities.logException(x);
					Utilities.logError(TAG, String.format("formDispatchRetrieveById(): Error parsing formJson, dispatchId: %s", dispatchId));
				}
                rawJsonData.put("updatedAt",updatedAt);
				rawJsonData.put("preview",preview);
                // Only editing needs the full definition string; viewing skips it, saving a second
                // copy of the JSON.
                if (forEditing) {
                    rawJsonData.put("formDef", rawJsonData.toString());
                }
            } catch (JSONException b) {
                Utilities.logException(b);
                Utilities.logError(TAG, String.format("formDispatchRetrieveById(), Error parsing formJson: dispatchId: %s", dispatchId));
            }

			// As in the anonymous variant, a JSON error leaves a partly merged or null object for
			// Form.
			return new Form(rawJsonData);
        }
	}

	//----------------------------------------------------------------------------------------------
	// Retrieve form version by id
	//----------------------------------------------------------------------------------------------
	public int formVersionRetrieveById( String formId ) throws GatekeeperException {
		Utilities.logInfo(TAG,"formVersionRetrieveById");

		// Returns only the version number so callers can compare it with a cached form before
		// downloading the full definition.
		GatekeeperResult gatekeeperResult = httpGet(String.format("%sapi/form/version/%s",getBaseUrl(), formId), "formVersionRetrieveById()");
		if (gatekeeperResult.getCode() != 200) {
			throw new GatekeeperException(gatekeeperResult.getError());
		} else {
			try {
				JSONObject jsonObject = gatekeeperResult.getData();
				// optInt returns 0 when "version" is absent, and a null body also gives 0.
				return ( null != jsonObject ) ? jsonObject.optInt( "version" ):0;
			} catch (Exception exception) {
				throw new GatekeeperException(exception);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Retrieve form with formId
	//----------------------------------------------------------------------------------------------
	public Form formRetrieveById( String formId ) throws GatekeeperException {
		// Opens the connection by hand rather than through httpGet, since the raw response text is
		// needed both for ParseUtil and for extracting the form body.
		HttpURLConnection	httpurlconnection = null;
		int code = 0;
		String returnString = "";

		try {
			URL url = new URL(String.format("%sapi/form/%s?v=2",getBaseUrl(),formId));
			httpurlconnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

			httpurlconnection.setRequestMethod("GET");
			httpurlconnection.setRequestProperty("X-Gatekeeper-SessionToken", GlobalState.getInstance().getSessionToken());

			httpurlconnection.setReadTimeout(TIMEOUT);
			httpurlconnection.setConnectTimeout(TIMEOUT);
		}
		catch(Exception exception) {
			Utilities.logException(exception);
			Utilities.logError(TAG, String.format("formRetrieveById() : %s", exception.getMessage()));
			throw new GatekeeperException(exception);
		}

		// For statuses of 400 and above getInputStream() throws, which ends here as
		// GatekeeperException; the code check below therefore only catches other non-200 successes
		// or redirects.
		try( BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(httpurlconnection.getInputStream())) ) {
			StringBuilder stringbuilder = new StringBuilder();
			String s;
			while ((s = bufferedreader.readLine()) != null) {
				stringbuilder.append(s);
				stringbuilder.append('\n');
			}

			// Read after the body, once the response is already in hand.
			code = httpurlconnection.getResponseCode();
			returnString = stringbuilder.toString();
		}
		catch(Exception exception) {
			Utilities.logException(exception);
			Utilities.logError(TAG, String.format("formRetrieveById() : %s", exception.getMessage()));
			throw new GatekeeperException(exception);
		}
		finally {
			// Runs after both success and failure of the read; reaching this point means the URL
			// and connection setup succeeded.
			httpurlconnection.disconnect();
		}

		if ( code != 200 )
			throw new GatekeeperException("formRetrieveById() Error", code);

		Form form = new Form();
		// ParseUtil maps data.form.formJson into typed fields; a missing formId keeps the Form's
		// default, and a null version is stored as 0.
		try{
			// ParseUtil splits the response into a structured Java POJO
			ParseUtil.FormJson formJson = ParseUtil.parseFormListFields(returnString).data.form.formJson;
			if( null!=formJson.formId )
				form.setFormId( formJson.formId );

			form.setFormName(formJson.formName);
			form.setVersion( formJson.version != null ? formJson.version:0 );
			form.setFormThumbnail(formJson.formThumbnailFileName);
			// The full definition is stored separately from the typed fields, as the JSON text of
			// formJson.
			form.setUpdatedAt(formJson.updatedAt);
			// JSON not parsed by our code.
			form.setFormDef( extractFormBody( returnString, formJson.formName ) );
		}
		catch( NumberFormatException numberFormatException )
		{
			// A numeric parse failure is logged and the partly filled Form is still returned.
			Utilities.logError(TAG, String.format("formRetrieveById - form: %s Error: %s", formId,numberFormatException.getMessage()));
		}
		return form;
	}

	/**
	 * Counts occurrences by removing every match and comparing lengths: for "a,b,c" and "," that
	 * is 5 - 3 = 2. For a multi-character ch the difference is in characters, so dividing by
	 * ch.length() would give the occurrence count.
	 */
	public static int countCharacter(String str, String ch)
	{
		return str.length() - str.replace(ch, "").length();
	}

	/**
	 * Re-parses the whole response to get data.form.formJson as a string; on a JSONException it
	 * logs and returns "".
	 */
	private String extractFormBody(final String jsonStr,  String formName)
	{
		String returnString = "";
		try
		{
			returnString = new JSONObject(jsonStr).
				optJSONObject("data").
				optJSONObject("form").
				optJSONObject("formJson").toString();
		}
		catch(JSONException jsonException)
		{
			Log.e(TAG, String.format("extractFormBody: Form: %s; Error: %s",formName, jsonException.getMessage()));
		}
		return returnString;
	}

	public void updateFormAnonDispatchStatus(final String anonymousToken, final String dispatchStatus) throws GatekeeperException
	{
		GatekeeperResult gatekeeperResult = null;
		// The JSON body is built by String.format with the token Base64-encoded first;
		// dispatchStatus is inserted as written.
		String POST_PARAMS = String.format( "{\"tokenId\" : \"%s\",\"dispatchStatus\" : \"%s\"}",Utilities.base64Encode(anonymousToken),dispatchStatus);
		String resultUrl = String.format("%sapi/formdispatchanon/status",getBaseUrl());
		try {
			// Any exception from the POST is dropped here, leaving the result null, so every
			// failure reaches the caller as "Result Null".
			gatekeeperResult = httpPostOrPut(resultUrl, "POST", POST_PARAMS, "updateFormAnonDispatchStatus()");
		} catch (Exception e) {
		}
		if (gatekeeperResult == null) {
			throw new GatekeeperException("Result Null");
		}
		// 200 and 201 both count as success.
		if (gatekeeperResult.getCode() > 201) {
			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
		}
	}

	/**
	 * Same reporting as the anonymous variant, but identified by user and dispatch id, and only
	 * exactly 201 counts as success.
	 */
	public void updateFormDispatchStatus(final int userId, final int dispatchId, final String dispatchStatus) throws GatekeeperException
	{
		GatekeeperResult gatekeeperResult = null;
		String POST_PARAMS = String.format( "{\"userId\" : %s,\"dispatchId\" : %s,\"dispatchStatus\" : \"%s\"}",userId,dispatchId,dispatchStatus);
		String resultUrl = getBaseUrl() + "api/formdispatch/status";
		try {
			gatekeeperResult = httpPostOrPut(resultUrl, "POST", POST_PARAMS, "formDispatchStatus()");
		} catch (Exception e) {
		}

		if (gatekeeperResult == null) {
			throw new GatekeeperException("Result Null");
		}
		// A 200 is rejected here, unlike updateFormAnonDispatchStatus which also accepts it.
		if (gatekeeperResult.getCode() != 201) {
			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
		}
	}

	/**
	 * Reads the whole error body of a connection that has already responded; returns "" when there
	 * is none or when reading fails.
	 */
	public static String getErrorResponse(HttpURLConnection connection) {

		String jsonResponse = "";

		try {
			InputStream inputStream = connection.getErrorStream();
			// getErrorStream() returns null when there is no error body; the Scanner constructor
			// then throws NullPointerException, which the catch turns into "".
			Scanner scanner = new Scanner(inputStream);
			// "\A" matches only the start of input, so next() returns the entire stream as one
			// token.
			scanner.useDelimiter("\\A");
			if (scanner.hasNext()) {
				jsonResponse = scanner.next();
			}
			inputStream.close();
			scanner.close();
		} catch (Exception e) {
			return jsonResponse;
		}

		return jsonResponse;
	}

	//----------------------------------------------------------------------------------------------
	// Create a form result, either via S3 upload or by posting to the override URL
	//----------------------------------------------------------------------------------------------
	public Boolean formResultCreate(final Form form,
									JSONObject uploadAuthParams, JSONObject submissionJson,
									String resultUrl, int accountId,
									int userId ) throws GatekeeperException
	{
		Utilities.logInfo(TAG,"formResultCreate");
		// Stored before anything else because the PENDING branch of mediaAmazonUploadFile() and
		// retrieveWorkflowInfo() both read the current form from GlobalState.
		GlobalState.getInstance().currentForm = form;
		String defaultUrl = getBaseUrl()+"api/formresult";
		Boolean bResult = true;
		// Uses the custom resultUrl when defined.
		// ---------------------------------------------------------------------------------------------------------------
		// BEGIN NO ENDPOINT OVERRIDE USE S3 UPLOAD
		// ---------------------------------------------------------------------------------------------------------------
		boolean hasDataPostOverride = !Utilities.stringIsBlank(resultUrl);
		// A blank resultUrl means no customer endpoint is set, so the submission goes to S3;
		// otherwise it is posted directly to resultUrl.
		if (!hasDataPostOverride) {

			String fileName;
			Utilities.logInfo(TAG,"formResultCreate - NO Post Override");

			try {
				// The submission file is named "<accountId>_<submissionId>.json"; for account 12
				// and submission "abc" that is "12_abc.json", written into the form's media
				// directory.
				fileName = String.format("%s_%s.json", accountId, form.getSubmissionId());

				// Upload the submission file
				LibraryUtils.writeToFile(submissionJson.toString(), form.mediaDirectory(), fileName);
				Utilities.logRemote("GatekeeperAPIClient", "formResultCreate : Saving JSON " + fileName);
				// The submission upload comes first, so the submission file exists in its bucket
				// before the marker below is uploaded.
				getInstance().mediaAmazonUploadFile(accountId, uploadAuthParams, form.mediaDirectory(), fileName, UploadFileType.SUBMISSION, false);

				// Write out and upload the "buffer" file
				fileName = "pending.marker";
				// The marker is a small JSON record of account, submission, user, form and
				// dispatch ids, written locally as "pending.marker".
				String bufferJson = String.format("{ \"accountId\": %s, \"submissionId\": \"%s\", \"userId\": %s, \"formId\": %s, \"dispatchId\": %s}",
						accountId, form.getSubmissionId(), userId, form.getFormId(), form.getDispatchId());
				LibraryUtils.writeToFile(bufferJson, form.mediaDirectory(), fileName);
				Utilities.logRemote("GatekeeperApiClient", String.format("formResultCreate : Saving Pending Marker, JSON: %s", bufferJson));

				// Uploaded as PENDING, whose branch in mediaAmazonUploadFile stores it under the
				// same "<accountId>_<submissionId>.json" key as the submission, but using the
				// pending bucket settings.
				getInstance().mediaAmazonUploadFile(accountId, uploadAuthParams, form.mediaDirectory(), fileName, UploadFileType.PENDING, false);

			} catch ( final GatekeeperException gatekeeperException ) {
				Utilities.logException(gatekeeperException);
				Utilities.logError(TAG, String.format("formResultCreate() S3 write : Error HttpClient execute %s", gatekeeperException.getMessage()));
				// Rethrown as a new exception that keeps the message and status code, so callers
				// can react to the HTTP status of a failed upload.
				throw new GatekeeperException(gatekeeperException.getMessage(), gatekeeperException.getStatusCode());
			} catch ( Exception exception ) {
				Utilities.logException(exception);
				Utilities.logError(TAG, String.format("formResultCreate() S3 write : Error HttpClient execute %s", exception.getMessage()));
				throw new GatekeeperException(exception);
			}
		} else {
			// ---------------------------------------------------------------------------------------------------------------
			// BEGIN POST OVERRIDE ENDPOINT
			// ---------------------------------------------------------------------------------------------------------------
			Utilities.logInfo(TAG, "formResultCreate - Posting to customer URL : " + resultUrl);

			String POST_PARAMS = submissionJson.toString();

			try {
				// The direct-post helper decides success, so its boolean becomes this method's
				// result; the S3 path always returns true when it does not throw.
				bResult = SubmissionUtils.directPostFormData(POST_PARAMS, resultUrl, accountId);
			} catch ( final GatekeeperException gatekeeperException ) {
				throw new GatekeeperException(gatekeeperException.getMessage(), gatekeeperException.getStatusCode());
			} catch ( Exception exception ) {
				throw new GatekeeperException(exception);
			}
		}

		return bResult;
	}


	//----------------------------------------------------------------------------------------------
	// Retrieve workflow info
	//----------------------------------------------------------------------------------------------
	public WorkflowWrapper retrieveWorkflowInfo(int accountId, int formId, String strAction) throws GatekeeperException {
		Utilities.logInfo(TAG,"retrieveWorkflowInfo");
		String workflowInfoUrl = "";
		// Anonymous launches use a separate endpoint and add account and token to the body, since
		// httpPostOrPutResponse sends no X-TokenId header.
		if (GlobalState.getInstance().isAnonDispatchLaunch()) {
			workflowInfoUrl = getBaseUrl() + "api/workflowinfoanonymous";
		} else {
			workflowInfoUrl = getBaseUrl() + "api/workflowinfo";
		}
		try {
			JSONObject jsonObject;
			jsonObject = new JSONObject();
			jsonObject.put("formId", formId);
			jsonObject.put("stage",strAction);
			// "stage" carries the caller's action name; version 2 is sent on every call.
			jsonObject.put("version", 2);

			// Anonymous launches send the account id and the encoded launch token
			if (GlobalState.getInstance().isAnonDispatchLaunch()) {
				// Account id comes from GlobalState and the launch token is Base64-encoded,
				// matching how other anonymous calls send it.
				jsonObject.put("AccountId", GlobalState.getInstance().getCurrentAccountId());
				jsonObject.put("TokenId", Utilities.base64Encode(GlobalState.getInstance().getLaunchToken()));
			}
			// Adding Alerts to workflow payload
			List<Alert> alertResults = GlobalState.getInstance().currentForm.getAlertResults();
			// Alert rules are run on the current form first, so the alert results are up to date
			// before they are turned into JSON; GlobalState.currentForm must already be set.
			RuleUtilities.performAllAlertTriggers(GlobalState.getInstance().currentForm,alertResults);
				JSONArray alertArray = RuleUtilities.generateAlertJson(alertResults);
				if (alertArray != null) {
					jsonObject.put("alerts", alertArray);
				}
			// The raw text is used because the outcome code is read from the body's "code" field
			// rather than from a GatekeeperResult.
			String json = httpPostOrPutResponse(workflowInfoUrl, jsonObject.toString());
			JSONObject jsonObj = new JSONObject(json);

			// A missing "code" reads as 0 and is treated as failure.
			if (jsonObj.optInt("code") != 200) {
				throw new GatekeeperException(jsonObj.optString("error"), jsonObj.optInt("code"));
			} else {
				JSONObject rawWorkflowResult = jsonObj.getJSONObject("data");// Call Parent Object
				// An empty "data" object means no workflow applies and the method returns null.
				if (rawWorkflowResult.length() > 0) {
					WorkflowWrapper	workflowWrapper = new WorkflowWrapper();
					try{
						// When the workflow names a form field to supply the recipient username,
						// only that field key is kept and no recipients list is built.
						if(rawWorkflowResult.optBoolean("useFieldForUsername")) {
							workflowWrapper.setFieldKey(rawWorkflowResult.optString("fieldKey"));
							workflowWrapper.setUseFieldForUsername(true);
						}else {
							workflowWrapper.setUseFieldForUsername(false);
							// Otherwise each object in "recipients" becomes a WorkflowInfo;
							// entries that are not objects are skipped, and a missing array leaves
							// recipients unset on the wrapper.
							JSONArray recipientArray = rawWorkflowResult.optJSONArray("recipients");// Call Parent Object
							ArrayList<WorkflowInfo> recipients = new ArrayList<>();
							if(null != recipientArray){
								int rosterCount = recipientArray.length();// Size out
								for (int index = 0; index < rosterCount; index++) {
									JSONObject workflowRepObject = recipientArray.optJSONObject(index);
									if(null != workflowRepObject){
										recipients.add(new WorkflowInfo(
											workflowRepObject // Get item from the sub object
										));
									}
								}
								workflowWrapper.setRecipients(recipients);
							}
						}
					}
					catch(Exception exception){
						ArrayList<WorkflowInfo> recipients = new ArrayList<>();
						JSONArray wfInfoArray = jsonObj.optJSONArray("data");// Call Parent Object
						if (null != wfInfoArray) {
							int appListCount = wfInfoArray.length();// Size out
							for (int index = 0; index < appListCount; index++) {
								JSONObject rosterCount = wfInfoArray.optJSONObject(index);
								if (null != rosterCount) {
									recipients.add(new WorkflowInfo(
										rosterCount // Get item from the sub object
									));
								}
							}
							workflowWrapper.setRecipients(recipients);
						}
					}
					return workflowWrapper;
				} else {
					return null;
				}
			}
		} catch(Exception exception) {
			Utilities.logException(exception);
			Utilities.logError(TAG, "retrieveWorkflowInfo()" + exception.getMessage());
			throw new GatekeeperException(exception);
		}
    }


	//----------------------------------------------------------------------------------------------
	// Track the customer's submit
	//----------------------------------------------------------------------------------------------
	public Boolean trackCustomerSubmit(final Form form) throws GatekeeperException
	{
		Utilities.logInfo(TAG,"formResultCreate");
		// Records a submission on the server's tracking endpoint with the user id from GlobalState
		// plus the form's form and dispatch ids.
		String defaultUrl = getBaseUrl()+"api/formresult/tracking";
		GatekeeperResult gatekeeperResult;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("userId", GlobalState.getInstance().getCurrentUserId());
			jsonObject.put("formId", form.getFormId());
			jsonObject.put("dispatchId", form.getDispatchId());
			gatekeeperResult = httpPostOrPut(defaultUrl,"POST", jsonObject.toString(), "trackCustomerSubmit()");
		}
        catch (Exception exception) {
			Utilities.logException(exception);
			Utilities.logError(TAG, "trackCustomerSubmit(), Error postMethod " + exception.getMessage());
		    throw new GatekeeperException(exception);
        }

        // Only 201 counts as success; a 200 is reported as a failure.
        if (gatekeeperResult.getCode() != 201) {
			throw new GatekeeperException(gatekeeperResult.getError());
        }
		return true;
	}

	//----------------------------------------------------------------------------------------------
	// Retrieve authenticated download URL for an amazon media item
	//----------------------------------------------------------------------------------------------
	public String mediaAmazonDownloadUrlJSON(final String jsonParams) throws GatekeeperException {
		String downloadUrl = String.format("%sapi/media/amazon/download",getBaseUrl() );
		// Anonymous launches use the anonymous endpoint
		if ( GlobalState.getInstance().isAnonDispatchLaunch() ) {
			// Anonymous launches switch to the "downloadanon" endpoint; the request body is the
			// same.
			downloadUrl = String.format("%sapi/media/amazon/downloadanon",getBaseUrl() );
		}
		GatekeeperResult gatekeeperResult;
		try {
			// The caller's JSON text is parsed and reserialized, so invalid JSON fails here before
			// any request is sent.
			JSONObject jsonObject = new JSONObject(jsonParams);
			gatekeeperResult = httpPostOrPut(downloadUrl, "POST", jsonObject.toString(), "mediaAmazonDownloadUrlJSON()");
		}
		catch (Exception exception) {
			Utilities.logException(exception);
			Utilities.logError(TAG, "mediaAmazonDownloadUrlJSON(), Error generating URL: " + exception.getMessage());
			throw new GatekeeperException(exception);
		}
		// A 201 is required, and the signed URL is returned from "downloadUrl", or "" when absent.
		if (gatekeeperResult.getCode() != 201) {
			throw new GatekeeperException(gatekeeperResult.getError());
		}
		return gatekeeperResult.getData().optString("downloadUrl");
	}

	/**
	 * Never throws: a failure to get the URL or to download is logged, and a blank URL skips the
	 * download entirely.
	 */
	public void downloadS3File(String key, String localDirectory) {

		String url = "";

		try {
			// Asks the back end for a signed download URL for this S3 key.
			url = mediaAmazonDownloadUrl(key);
		} catch (GatekeeperException gatekeeperException) {
			Utilities.logException(gatekeeperException);
			Utilities.logError(TAG, String.format("downloadS3File - downloadUrl Error: %s", gatekeeperException.getMessage()));
		}

		try {
			// The file is saved as localDirectory/key, so a key containing "/" puts the file in a
			// subpath of the directory.
			if (!Utilities.stringIsBlank(url))
				getInstance().mediaDownloadFile(url, localDirectory, key);
		} catch (GatekeeperException gatekeeperException) {
			Utilities.logException(gatekeeperException);
			Utilities.logError(TAG, String.format("downloadS3File - mediaDownloadFile() Error:: %s", gatekeeperException.getMessage()));
		}
	}

	//----------------------------------------------------------------------------------------------
	// Retrieve authenticated download URL for an amazon media item
    //----------------------------------------------------------------------------------------------
    private String mediaAmazonDownloadUrl(final String mediaKey) throws GatekeeperException
    {
        // Builds a JSON body with only "key", otherwise the same request as
        // mediaAmazonDownloadUrlJSON.
        String downloadUrl = String.format("%sapi/media/amazon/download",getBaseUrl() );
		if ( GlobalState.getInstance().isAnonDispatchLaunch() ) {
			downloadUrl = String.format("%sapi/media/amazon/downloadanon",getBaseUrl() );
		}
        GatekeeperResult gatekeeperResult;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", mediaKey);
            gatekeeperResult = httpPostOrPut(downloadUrl, "POST", jsonObject.toString(), "mediaAmazonDownloadUrl()");
        }
        catch (Exception exception) {
            Utilities.logException(exception);
            Utilities.logError(TAG, String.format("mediaAmazonDownloadUrl(), Key: %s; Error generating URL: %s", mediaKey, exception.getMessage()));
        	throw new GatekeeperException(exception);
        }

        if (gatekeeperResult.getCode() != 201) {
            throw new GatekeeperException(gatekeeperResult.getError());
        }

        return gatekeeperResult.getData().optString("downloadUrl");
    }

	//----------------------------------------------------------------------------------------------
	// Download an image/file
	//----------------------------------------------------------------------------------------------
	private void mediaDownloadFile(final String downloadUrl, final String directory, final String filename) throws GatekeeperException
	{
		try {
			// The destination path joins directory and filename with "/"; HttpDownloadUtility does
			// the transfer.
			HttpDownloadUtility.downloadFile(downloadUrl, String.format("%s/%s",directory,filename));
		} catch (Exception exception) {
			Utilities.logException(exception);
			Utilities.logError(TAG, String.format("mediaDownloadFile(), Error: %s", exception.getMessage()));
			throw new GatekeeperException(exception);
		}
	}




    //----------------------------------------------------------------------------------------------
    // Retrieve authentication parameters for an amazon media upload
    //----------------------------------------------------------------------------------------------
    public JSONObject mediaAmazonUploadAuthParams(final String filename, final String contentType, final Boolean publicRead, final String bucketName) throws GatekeeperException
    {
        // Requests upload authorization for one object, describing key, content type, public-read
        // flag and bucket.
        Utilities.logInfo(TAG,"mediaAmazonUploadAuthParams");

        String uploadUrl = getBaseUrl()+"api/media/amazon/upload";
        GatekeeperResult gatekeeperResult;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", filename);
            jsonObject.put("contentType", contentType);
            jsonObject.put("publicRead", publicRead);
            jsonObject.put("bucket", bucketName);
            gatekeeperResult = httpPostOrPut(uploadUrl, "POST", jsonObject.toString(), "mediaAmazonUploadAuthParams()");
        }
        catch (Exception exception) {
            Utilities.logException(exception);
            Utilities.logError(TAG, "mediaAmazonUploadAuthParams(), Error postMethod " + exception.getMessage());
        	throw new GatekeeperException(exception);
        }

        if (gatekeeperResult.getCode() != 201) {
        	throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
            }

        // Returns the "upload" object, or null when the response lacks it.
        return gatekeeperResult.getData().optJSONObject("upload");
    }

	//----------------------------------------------------------------------------------------------
	// Retrieve authentication parameters for an amazon media upload for all three buckets
	//----------------------------------------------------------------------------------------------
	public JSONObject mediaAmazonUploadAuthParamsAll() throws GatekeeperException
	{
		Utilities.logInfo(TAG,"mediaAmazonUploadAuthParams");

		GatekeeperResult gatekeeperResult;
		// Anonymous launches send the Base64-encoded launch token as a query parameter to a
		// separate endpoint.
		if ( GlobalState.getInstance().isAnonDispatchLaunch() )
			gatekeeperResult = httpGet( getBaseUrl()+"api/uploadauth_v4_anondispatch/?tokenId="+Utilities.base64Encode(GlobalState.getInstance().getLaunchToken()),"mediaAmazonUploadAuthParamsAll()");
		else
			gatekeeperResult = httpGet( getBaseUrl()+"api/uploadauth_v4","mediaAmazonUploadAuthParamsAll()");

		// 200 and 201 are both accepted.
		if (gatekeeperResult.getCode() > 201) {
			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
		}

		// The returned "upload" object holds submission-, pending- and media-prefixed settings
		// that mediaAmazonUploadFile() picks from by UploadFileType.
		return gatekeeperResult.getData().optJSONObject("upload");

	}

    //----------------------------------------------------------------------------------------------
    // Upload a generic file to Amazon
    //----------------------------------------------------------------------------------------------
    public void mediaAmazonUploadFile( int accountId, final JSONObject uploadParams, final String directory, String fileName, UploadFileType uploadType, boolean publicRead)
            throws GatekeeperException
    {
	    // Defaults the object key to the local file name and the content type to JSON; the switch
	    // below can change both.
	    String uploadUrl = "";
	    String fileKey = fileName;
	    String uploadAccessKeyId = "";
	    String uploadPolicy = "";
	    String uploadSignature = "";
		String uploadRegion = "";
        String uploadContentType = "application/json"; // default value
    	
    	Utilities.logRemote(TAG,String.format("Entering mediaAmazonUploadFile : File %s, FileName = %s",uploadType,fileName));

        // Each case reads the URL, access key, policy, signature and region with its own prefix
        // from the same params object.
        switch ( uploadType ) {
			case SUBMISSION :
				uploadUrl = uploadParams.optString("submissionUrl");
				uploadAccessKeyId = uploadParams.optString("submissionAccessKey");
				uploadPolicy = uploadParams.optString("submissionPolicy");
				uploadSignature = uploadParams.optString("submissionSignature");
				uploadRegion = uploadParams.optString("submissionRegion");
				break;
			case PENDING :
				uploadUrl = uploadParams.optString("pendingUrl");
				uploadAccessKeyId = uploadParams.optString("pendingAccessKey");
				uploadPolicy = uploadParams.optString("pendingPolicy");
				uploadSignature = uploadParams.optString("pendingSignature");
				uploadRegion = uploadParams.optString("pendingRegion");
				// The pending marker is uploaded under "<accountId>_<submissionId>.json", the
				// submission's own name, instead of "pending.marker"; this needs
				// GlobalState.currentForm to be set.
				fileKey = String.format( "%s_%s.json",accountId,GlobalState.getInstance().currentForm.getSubmissionId() );
				break;
			// MEDIA, and any other value, take the media bucket settings.
			default:
				uploadUrl = uploadParams.optString("mediaUrl");
				uploadAccessKeyId = uploadParams.optString("mediaAccessKey");
				uploadPolicy = uploadParams.optString("mediaPolicy");
				uploadSignature = uploadParams.optString("mediaSignature");
				uploadRegion = uploadParams.optString("mediaRegion");
				// A media file's content type comes from the params, or is guessed from the file
				// name when blank.
				uploadContentType = uploadParams.optString("contentType");
				if (Utilities.stringIsBlank(uploadContentType)) {
					uploadContentType = LibraryUtils.getContentType(fileName);
				}
				break;
		}

        String acl;
		// publicRead picks the acl form value: "public" or "private".
		if (publicRead) {
			acl = "public";
		}
		else  {
			acl = "private";
		}

		File file = new File( directory,fileName);

		// The file must already exist locally; a missing file is reported before any connection is
		// opened.
		if (!file.exists()) {
			Utilities.logError(TAG, "mediaAmazonUploadFile(), file not created ");
			Log.e(TAG, "mediaAmazonUploadFile(), file not created ");
			throw new GatekeeperException("GatekeeperApiClient, mediaAmazonUploadFile(), file not created ");
		}

		// Multipart upload with signing
    	try {
    		// Builds a multipart POST to the bucket URL, where the policy and signature fields
    		// below authorize the upload.
    		MultipartLargeUtility multipart = new MultipartLargeUtility(uploadUrl, "UTF-8",false, null, null, null);

    		multipart.addFormField("Content-Type", uploadContentType);
    		multipart.addFormField("Policy", uploadPolicy);
    		multipart.addFormField("key", fileKey );
    		multipart.addFormField("acl", acl);


			// The date is formatted in UTC as yyyyMMdd, so the credential scope uses the UTC day
			// whatever the device time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			formatter.setTimeZone(new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC"));
			String date = formatter.format(new Date());

			// Credential scope is "<accessKeyId>/<yyyyMMdd>/<region>/s3/aws4_request", the AWS
			// Signature V4 format.
			String credential = String.format( "%s/%s/%s/s3/aws4_request", uploadAccessKeyId, date, uploadRegion);

			multipart.addFormField("X-Amz-Signature", uploadSignature);
			multipart.addFormField("X-Amz-Credential", credential);
			// The request time is always midnight UTC of that day, "<yyyyMMdd>T000000Z".
			multipart.addFormField("X-Amz-Date", String.format( "%sT000000Z", date ));
			multipart.addFormField("x-amz-meta-uuid", "14365123651274");
			multipart.addFormField("x-amz-server-side-encryption", "AES256");
			multipart.addFormField("X-Amz-Algorithm", "AWS4-HMAC-SHA256");
			multipart.addFormField("x-amz-meta-tag", "");
    		multipart.addFilePart("file", file);
    		
    		// Execute multipart
    		if (multipart.finish() != null) {

				// A null finish() result skips this check; any status of 300 or above becomes an
				// exception carrying the status code.
				if (multipart.getResponseCode() >= 300) {
					Utilities.logRemote(TAG, String.format("mediaAmazonUploadFile : StatusCode = %s,Reason = %s, FileName = %s", multipart.getResponseCode(), multipart.getResponseMessage(), fileName));
					Utilities.logError(TAG, String.format("mediaAmazonUploadFile() : StatusCode = %s, Reason = %s Media Upload Failed ", multipart.getResponseCode(), multipart.getResponseMessage()));
					throw new GatekeeperException(String.format("HTTP Error  mediaAmazonUploadFile() - HttpResponseException - Media Upload Failed , Reason = %s", multipart.getResponseMessage()), multipart.getResponseCode());
				}
			}
		} catch (Exception exception) {
			// Every failure, including the status exception thrown just above, is rewrapped here
			// with a message naming the file.
			Utilities.logException(exception);
			Utilities.logError(TAG, String.format("mediaAmazonUploadFile() : Error uploading file : %s, Exception : %s", fileName, exception.getMessage()));
			throw new GatekeeperException(String.format("HTTP Error - mediaAmazonUploadFile() : Error uploading file : %s, Exception : %s", fileName, exception.getMessage()));
		}
	}

    //----------------------------------------------------------------------------------------------
    // Upload a generic file to Amazon
    //----------------------------------------------------------------------------------------------
    public void mediaAmazonUploadFileOriginal(final JSONObject uploadParams, final String directory, String fileName)
    		throws GatekeeperException
    {
        // Reads the flat keys url, key, contentType, accessKey, policy, signature and acl from one
        // params object, with no prefix and no file-type switch.
        String url = uploadParams.optString("url");
        String key = uploadParams.optString("key");
        String contentType = uploadParams.optString("contentType");
        String accessKey = uploadParams.optString("accessKey");
        String policy = uploadParams.optString("policy");
        String signature = uploadParams.optString("signature");
        String acl = uploadParams.optString("acl");
        
		File file = new File( directory,fileName);
    	try {
    		// Unlike mediaAmazonUploadFile there is no check that the file exists first; a missing
    		// file fails inside the multipart code and is rewrapped below.
    		MultipartLargeUtility multipart = new MultipartLargeUtility(url, "UTF-8",false, null, null, null);

    		// Sends AWSAccessKeyId, policy and signature fields instead of the X-Amz credential,
    		// date and algorithm fields used by mediaAmazonUploadFile.
    		multipart.addFormField("AWSAccessKeyId", accessKey);
    		multipart.addFormField("Content-Type", contentType);
    		multipart.addFormField("policy", policy);
    		multipart.addFormField("key", key);
    		multipart.addFormField("acl", acl);
    		multipart.addFormField("signature", signature);
    		multipart.addFilePart("file", file);
    		
    		// Execute multipart
    		if (multipart.finish() != null) {

				if (multipart.getResponseCode() >= 300) {
					Utilities.logRemote(TAG, String.format("mediaAmazonUploadFile : StatusCode = %s,Reason = %s, FileName = %s", multipart.getResponseCode(), multipart.getResponseMessage(), fileName));
					Utilities.logError(TAG, String.format("mediaAmazonUploadFile() : StatusCode = %s, Reason = %s Media Upload Failed ", multipart.getResponseCode(), multipart.getResponseMessage()));
					throw new GatekeeperException(String.format("HTTP Error  mediaAmazonUploadFile() - HttpResponseException - Media Upload Failed , Reason = %s", multipart.getResponseMessage()), multipart.getResponseCode());
				}
			}
		} catch (Exception exception) {
			Utilities.logException(exception);
			Utilities.logError(TAG, String.format("mediaAmazonUploadFileOriginal() : Error uploading file : %s, Exception : %s", fileName, exception.getMessage()));
			throw new GatekeeperException(String.format("HTTP Error - mediaAmazonUploadFileOriginal() : Error uploading file : %s, Exception : %s", fileName, exception.getMessage()));
		}
    }


	//----------------------------------------------------------------------------------------------
	// Retrieve SSO URL if valid
	//----------------------------------------------------------------------------------------------
	public String retrieveSSOUrl(String orgCode) throws GatekeeperException {
		Utilities.logInfo(TAG,String.format("retrieveSSOUrl - orgCode: %s",orgCode));

		// true is the anonymousRequest flag passed through to the GatekeeperResult constructor,
		// the only place this class passes it.
		boolean retrieveSsoUrl = true;
		GatekeeperResult result = httpGet( String.format("%sapi/%s/ssourl",getBaseUrl(),orgCode), "retrieveSSOUrl()", retrieveSsoUrl );
		// Only 201 counts as success for this endpoint.
		if ( result.getCode() != 201 ) {
			Utilities.logError(TAG,  String.format("retrieveSSOUrl - error for orgCode '%s'; resultCode: %s",orgCode,result.getCode()));
			throw new GatekeeperException(result.getError(), result.getCode());
		}
		// The URL comes from the result's own accessor instead of being read out of the data JSON.
		String ssoUrl = result.getSsoUrl();
		Utilities.logInfo(TAG,String.format("retrieveSSOUrl - result: %s",ssoUrl));
		return ssoUrl;
	}

	//----------------------------------------------------------------------------------------------
	// Clear authorization on the SessionToken Client
	//----------------------------------------------------------------------------------------------
	public void clearAuthorization() {

		// Resets both token and expiry to the empty values that isSessionTokenValid() treats as no
		// session.
		Utilities.logRemoteDebug(TAG,"clearAuthorization() === DEBUG ===, Clearing SessionToken");
		GlobalState.getInstance().setSessionToken("");
		GlobalState.getInstance().setSessionTokenExpireUtcMillis(0);
	}

	/* Compares the current UTC instant to the expiry UTC instant */
	public Boolean isSessionTokenValid() {
		Utilities.logRemoteDebug(TAG,"isSessionTokenValid()");
		// A blank token or an expiry of 0 (the cleared value) is invalid without reading the
		// clock.
		if ( Utilities.stringIsBlank(GlobalState.getInstance().getSessionToken()) || 0 == GlobalState.getInstance().getSessionTokenExpireUtcMillis())
		{
			String message = "ssSessionTokenValid(), SessionToken is null or blank";
			Utilities.logRemoteDebug(TAG, message);
			return false;
		}
		long nowUtcMillis = Utilities.getUTCInstant().toEpochMilli();
		long expiresUtcMillis = GlobalState.getInstance().getSessionTokenExpireUtcMillis();
		// The token counts as valid up to and including its expiry instant: with expiry 1000 ms,
		// now 1000 is valid and now 1001 is not.
		if( nowUtcMillis > expiresUtcMillis )
		{
			Utilities.logRemoteDebug(TAG,String.format("isSessionTokenValid(), SessionToken INVALID Expires = %s NowUtc = %s",
					expiresUtcMillis,nowUtcMillis));
			return false;
		}
		else {
			String message = String.format("isSessionTokenValid(), SessionToken Valid. ExpiresUtc = %s NowUtc = %s",
					GlobalState.getInstance().getSessionTokenExpireUtcMillis(), Utilities.getUTCInstant().toEpochMilli());
			Utilities.logRemoteDebug(TAG, message);
			return true;
		}
	}

	

	//----------------------------------------------------------------------------------------------
	// Floating User API
	//----------------------------------------------------------------------------------------------
	public ArrayList<FloatingUserAccount> getFloatingUserAccounts() throws GatekeeperException
	{
		// Lists the accounts the user can float between; each entry of "accounts" becomes a
		// FloatingUserAccount in server order.
		Utilities.logInfo(TAG, "getFloatingUserAccounts");
		ArrayList<FloatingUserAccount> userAccounts = new ArrayList<>();
		GatekeeperResult result = httpGet(getBaseUrl() + "api/floatinguser", "getFloatingUserAssociations()");
		if (result.getCode() != 200) {
			throw new GatekeeperException(result.getError(), result.getCode());
		} else {

			JSONArray accountsJson = result.getData().optJSONArray("accounts");
			for (int i = 0; i < accountsJson .length(); i++) {
				JSONObject o = accountsJson.optJSONObject(i);
				FloatingUserAccount userAccount = new FloatingUserAccount(o);
				userAccounts.add(userAccount);
			}
		}

		return userAccounts;
	}

	/**
	 * Switches the user's active account; returns true only after a 200, otherwise throws.
	 */
	public boolean setFloatingUserAccount(FloatingUserAccount floatingUserAccount) throws GatekeeperException {

		Utilities.logInfo(TAG, "setFloatingUserAccount");

		JSONObject obj = new JSONObject();

		try {
			obj.put("userId", floatingUserAccount.getUserId());
			obj.put("accountId", floatingUserAccount.getAccountId());
			// Choosing the home account sends isActivateFloat false, and any other account sends
			// true.
			obj.put("isActivateFloat", !floatingUserAccount.isHomeAccount());
		} catch (JSONException e) {
			Utilities.logError(TAG, "setFloatingUserAccount: " + e.getMessage());
		}

		String params = obj.toString();
		GatekeeperResult result = httpPostOrPut(getBaseUrl() + "api/floatinguser", "PUT" , params, "getFloatingUserAssociations()");
		// A JSON error above is only logged, so the PUT still goes out with whichever fields were
		// set.
		if (result.getCode() != 200) {
			throw new GatekeeperException(result.getError(), result.getCode());
        }

		return true;
	}


	/**
	 * Fetches the data-post override settings for one account.
	 */
	public DataPostOverride getDataPostOverride(int accountId) throws GatekeeperException {

		Utilities.logInfo(TAG, "getDataPostOverride");

		GatekeeperResult result = httpGet(getBaseUrl() + "api/floatinguserpostoverride/" + accountId, "getDataPostOverride()");
		if (result.getCode() != 200) {
			throw new GatekeeperException(result.getError(), result.getCode());
        } else {
			try {
				return new DataPostOverride(
					result.getData().getJSONObject("dataPostOverride")// Get item from the sub object
				);
			} catch ( JSONException exception) {
				// A missing or non-object "dataPostOverride" is reported as a GatekeeperException
				// carrying the JSON error message.
				throw new GatekeeperException( "getDataPostOverride error converting result: "+exception.getMessage() );
			}
        }
    }


	/**
	 * Flattens every group's users into one list, one UserGroupUser per group membership.
	 */
	public List<UserGroupUser> getUserGroupUsers() throws GatekeeperException {

		List<UserGroupUser> users = new ArrayList<>();
		GatekeeperResult gatekeeperResult = httpGet( String.format("%sapi/account/usergroupsusers", getBaseUrl()), "getUserGroupUsers()");
		// A missing body is treated as failure, like a non-200 code.
		if (gatekeeperResult.getCode() != 200 || null==gatekeeperResult.getData() ) {
			throw new GatekeeperException(gatekeeperResult.getError(), gatekeeperResult.getCode());
		}
		JSONArray groupsResult = gatekeeperResult.getData().optJSONArray("groups");
		if (groupsResult != null) {
			for (int groupIndex = 0; groupIndex < groupsResult.length(); groupIndex++) {
				JSONObject group = groupsResult.optJSONObject(groupIndex);
				// A user listed in two groups appears twice, once with each group name; groups
				// without a "users" array add nothing.
				JSONArray usersResult = group.optJSONArray("users");
				if (usersResult != null) {
					for (int userIndex = 0; userIndex < usersResult.length(); userIndex++) {
						UserGroupUser user = new UserGroupUser();
						JSONObject userObject = usersResult.optJSONObject(userIndex);
						// Each entry carries its group's name, so callers can regroup the flat
						// list.
						user.setGroupName(group.optString("name"));
						user.setFirstName(userObject.optString("firstName"));
						user.setLastName(userObject.optString("lastName"));
						user.setUserName(userObject.optString("username"));
						users.add(user);
					}
				}
			}
		}

		return users;

	}

	/**
	 * Returns the whole data object as JSON text for the caller to parse, or null on any non-200
	 * code or missing data.
	 */
	public String getTaskStatuses() throws GatekeeperException
	{
		GatekeeperResult gatekeeperResult = httpGet( String.format("%sapi/user/formstatus",getBaseUrl()), "getTaskStatuses()");
		if (gatekeeperResult.getCode() == 200 && gatekeeperResult.getData() != null )
		{
			gatekeeperResult.getData().optInt( "defaultTaskFormId" );
			return gatekeeperResult.getData().toString();
		}
		return null;
	}

}
