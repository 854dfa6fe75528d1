package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sydadex.fastfield.LibraryDetailFragment;
import com.sydadex.fastfield.OfflineToggleListener;
import com.sydadex.fastfield.PDFReportActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.StartActivity;
import com.sydadex.fastfield.SyncPendingFormsResultTask;
import com.sydadex.fastfield.adapters.CollapsableAdapter;
import com.sydadex.fastfield.data.CustomMenu;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.GoogleAuthenticatorResult;
import com.sydadex.fastfield.enums.FieldType;
import com.sydadex.fastfield.enums.LibraryListSortChoice;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.DeviceInfo;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.gatekeeper.GatekeeperResult;
import com.sydadex.fastfield.model.DispatchAttachment;
import com.sydadex.fastfield.model.MenuSortChoice;
import com.sydadex.fastfield.model.UserGroupUser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mixes static helpers with instance methods that depend on mContext. Instance methods open a new
 * DBAdapter on every call and hold no database handle between calls, so an instance can be kept or
 * discarded freely.
 */
@SuppressWarnings("RedundantSuppression")
public class LibraryUtils {
	
	/**
	 * Result codes compared against the code of the AuthenticateResult in authenticate(). If any
	 * of these three codes comes back, the login counts as incomplete: the menu flags, preferences
	 * and user row are not stored, but the result is still returned so the caller can read its
	 * code.
	 */
	public static int ACCOUNT_NEED_TWOFACTOR = 409;
	public static int ACCOUNT_NEED_TWOFACTOR_SETUP = 408;
	public static int ACCOUNT_PASSWORD_EXPIRED = 410;
	/**
	 * Status codes carried by GatekeeperException. In this class only AUTHENTICATE_NO_CONNECTION
	 * (1000) and AUTHENTICATE_LIMITED_CONNECTION (1001) are thrown. The remaining constants are
	 * not referenced in the code shown here.
	 */
	public static final int AUTHENTICATE_ACCOUNT_INACTIVE = 1007;
	public static final int AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR = 1008;
	public static final int AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR_SETUP = 1011;
	public static final int AUTHENTICATE_ACCOUNT_PASSWORD_EXPIRED = 1010;
	public static final int AUTHENTICATE_ACCOUNT_TWOFACTOR_ERROR = 1009;
	public static final int AUTHENTICATE_LIMITED_CONNECTION = 1001;
	public static final int AUTHENTICATE_NO_CONNECTION = 1000;
	public static final int AUTHENTICATE_OTHER = 1004;
	public static final int AUTHENTICATE_REFUSED = 1005;
	public static final int AUTHENTICATE_REGION = 1020;
	public static final int AUTHENTICATE_SERVER_ERROR = 1002;
	public static final int AUTHENTICATE_USERNAME_PASSWORD_INVALID = 1003;
	public static final int AUTHENTICATE_USER_DISABLED = 1006;
	/**
	 * Byte threshold checked after a PDF report is copied to disk. DownloadAndViewPDFTask treats a
	 * copy shorter than this as a failed report and does not open the viewer.
	 */
	public static final int MIN_PDF_SIZE = 2000;
	
	private final static String TAG = "LibraryUtils";
	/**
	 * Context supplied at construction and used by every instance method for DBAdapter, system
	 * services and override URL lookups. It is held by a strong reference, so passing an Activity
	 * keeps that Activity reachable for as long as this object lives.
	 */
	private final Context mContext;
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  Constructor LibraryUtils																														**/
    /**  Injects dependencies																															**/
	/********************************************************************************************************************************************************************/
	public LibraryUtils(Context context) {
		mContext = context; 
	}
		
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  isLocationEnabled() 																															**/
    /**  Check publicly for whether Location is enabled																								**/
	/********************************************************************************************************************************************************************/
	public static boolean isLocationEnabled(Context context) {
		
		// Starts at 0, which is the value of LOCATION_MODE_OFF. If the setting cannot be found,
		// the exception is swallowed and this default makes the method report location as
		// disabled.
		int locationMode = 0;
		try {
		    locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
	   	} 
		catch (Settings.SettingNotFoundException e) {
			
	   	}
		// Any mode other than off counts as enabled, whatever its accuracy level.
		return locationMode != Settings.Secure.LOCATION_MODE_OFF;
		
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  remoteLookup() 																																**/
    /**  Look up a Pick List Item via the API 																											**/
	/********************************************************************************************************************************************************************/
	public HashMap<String, String> remoteLookup(LookupField lookupField, int accountId) {
		
		// Stays null when the network is unavailable or when building or sending the lookup
		// throws. Callers must check for null before reading the mapping.
		HashMap<String, String> mapping = null;
		
	    // The availability check runs first, so an offline device skips both building the JSON and
	    // sending the request, and the method returns null at once.
	    if (Utilities.isNetworkAvailable()) {
	    	
			Utilities.logInfo(TAG, String.format("remoteLookup - Remote lookup for %s", lookupField.getMappingName()));
	
			try {
				// The hand-built JSON body and the field itself are both passed to the API client,
				// which returns the result mapping used to fill in the pick list item.
				String remoteLookup = buildRemoteLookup(lookupField);
				mapping = GatekeeperApiClient.getInstance().retrieveRemoteLookup(lookupField, remoteLookup, accountId);
			} 
			catch (Exception e) {
	    		Utilities.logError(TAG, String.format("remoteLookup() : error getting remote lookup: %s", e.getMessage()));
			}
	    }
	    return mapping;
		
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  buildRemoteLookup() 																															**/
	/**  Helper method to build the JSON for remote lookup																								**/
	/********************************************************************************************************************************************************************/
	private static String buildRemoteLookup(LookupField lookupField) {
		
		// Builds the request body as text instead of with a JSONObject. Each value passes through
		// JSONObject.quote, which escapes quotes and control characters. For example, mapping name
		// Site with one mapping of field id and value 7 produces {"mappingName" :
		// "Site","searchMappings" :[{"searchField" : "id","searchValue" : "7"}]}, apart from the
		// padding spaces.
		StringBuilder remoteLookup = new StringBuilder();
		remoteLookup.append("{");
		// String.valueOf turns a null mapping name into the text null before it is quoted, so the
		// mappingName key is always present in the body.
		remoteLookup.append("    \"mappingName\" : " + JSONObject.quote(String.valueOf(lookupField.getMappingName())) + ",");
		remoteLookup.append("    \"searchMappings\" :");
		remoteLookup.append("    [");
		
		// A null mapping list still produces the searchMappings key, holding an empty array.
		if (lookupField.getRemoteFieldMappings() != null) {
		
			// A one-based counter compared with the list size to decide whether a separating comma
			// is needed. With three mappings, items 1 and 2 close with a comma and item 3 closes
			// without one, which keeps the array valid JSON.
			int i = 1;
			
			for (LookupRemoteFieldData lrfd : lookupField.getRemoteFieldMappings()) {
				
				remoteLookup.append("        {");
				remoteLookup.append("            \"searchField\" : " + JSONObject.quote(String.valueOf(lrfd.getFieldKey())) + ",");
				remoteLookup.append("            \"searchValue\" : " + JSONObject.quote(String.valueOf(lrfd.getValue())));
				
				if (i < lookupField.getRemoteFieldMappings().size()) {
					remoteLookup.append("        },");
				} 
				else {
					remoteLookup.append("        }");
				}
				
				i++;
				
			}
		}
		
		remoteLookup.append("    ]");
		remoteLookup.append("}");
		
		return remoteLookup.toString();
		
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  retrieveLookupGlobalListDefinitions() 																											**/
    /**  Retrieve ListId and Names of all Global Lists and Lookup Lists on server 																		**/
	/********************************************************************************************************************************************************************/
	public AuthenticateResult retrieveLookupGlobalListDefinitions(int accountId) {
		
		// Null means the network was unavailable or the call failed. Failures are logged with the
		// account id and are not rethrown.
		AuthenticateResult authenticateResult = null;
		
		if (Utilities.isNetworkAvailable()) {
			try {
				authenticateResult = GatekeeperApiClient.getInstance().retrieveLookupGlobalListDefinitions(accountId);
			} 
			catch (Exception e) {
	    		Utilities.logError(TAG, String.format("retrieveLookupGlobalListDefinitions error for account %s, error: %s", accountId, e.getMessage()));
			}
		}

		return authenticateResult;
		
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  getRegion() 																																	**/
    /**  Get Region for Username 																														**/
	/********************************************************************************************************************************************************************/
	public String getRegion(String username) {
		
		// Returns an empty string, not null, when work-offline is on or the lookup fails, so
		// callers should test the result for blank.
		String region = "";
		
		// Gated on the user's work-offline setting rather than on live connectivity. With offline
		// off and no network, the call is still attempted and its failure ends up in the catch.
		if (!GlobalState.getInstance().isWorkOffline()) {
			try {
				region = GatekeeperApiClient.getInstance().getRegion(username);
				Utilities.logInfo(TAG, String.format("getRegion - Region URL : %s", region));
			} 
			catch (Exception e) {
	    		Utilities.logError(TAG, String.format("getRegion() : Error getting region %s", e.getMessage()));
			}
		}
		
		else {
			Utilities.logRemoteDebug(TAG, String.format("getRegion username %s has workOffline set", username));
		}
		
		return region;
		
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  twoFactorSetting() 																															**/
	/**  Returns user configuration and authentication result property for two-factor															    **/
	/********************************************************************************************************************************************************************/
	public AuthenticateResult twoFactorSetting() {
		// Null only when an exception occurs. Otherwise the raw code and data are wrapped even for
		// error responses, so callers must inspect getCode() themselves. A null GatekeeperResult
		// throws inside the try and also gives null.
		AuthenticateResult result = null;
		try {
			// GET on the base URL plus api/tfa, which returns the user's two-factor configuration.
			GatekeeperResult gkResult = GatekeeperApiClient.getInstance().httpGet(String.format("%sapi/tfa", GatekeeperApiClient.getBaseUrl()), "twoFactorSetting");
			result = new AuthenticateResult(gkResult.getCode(), gkResult.getData());
		}
		catch (Exception e) {
			Utilities.logRemote(TAG, String.format("twoFactorSetting() - Exception: %s", e.getMessage()));
		}
		return result;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  validateGoogleAuthenticator()                                                                  												**/
	/**  Validates a Google Authenticator code                                                                     										**/
	/********************************************************************************************************************************************************************/
	public Boolean validateGoogleAuthenticator(String code) {
		// Success requires a non-null result with a code of 201 or below. A higher code, a null
		// result or any exception all give false.
		boolean success = false;
		try {
			// The code is placed in the query string exactly as given, and the POST body is empty.
			GatekeeperResult result = GatekeeperApiClient.getInstance().httpPostOrPut(String.format("%sapi/tfa/ga/validate?code=%s", GatekeeperApiClient.getBaseUrl(), code), "POST", "", "validateGoogleAuthenticator");
			success = result != null && result.getCode() <= 201; // successful operation
		}
		catch (Exception e) {
			Utilities.logRemote(TAG, String.format("validateGoogleAuthenticator() - Exception: %s", e.getMessage()));
		}
		return success;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  deleteGoogleAuthenticator()                                                                    												**/
	/**  Deletes Google Authenticator                                              																		**/
	/********************************************************************************************************************************************************************/
	public Boolean deleteGoogleAuthenticator() {
		// Removes the authenticator registration with a DELETE. The same success rule as the other
		// two-factor calls applies.
		boolean success = false;
		try {
			GatekeeperResult result = GatekeeperApiClient.getInstance().httpDelete(String.format("%sapi/tfa/ga", GatekeeperApiClient.getBaseUrl()), "deleteGoogleAuthenticator");
			success = result != null && result.getCode() <= 201; // successful operation
		}
		catch (Exception e) {
			Utilities.logRemote(TAG, String.format("deleteGoogleAuthenticator() - Exception: %s", e.getMessage()));
		}
		return success;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  deleteBackupCodes()                                                                    												        **/
	/**  Deletes Backup Codes                                              																		**/
	/********************************************************************************************************************************************************************/
	public Boolean deleteBackupCodes() {
		// DELETE on the backup codes endpoint. The result is true only for a non-null response
		// with a code of 201 or below.
		boolean success = false;
		try {
			GatekeeperResult result = GatekeeperApiClient.getInstance().httpDelete(String.format("%sapi/tfa/backupcodes", GatekeeperApiClient.getBaseUrl()), "deleteBackupCodes");
			success = result != null && result.getCode() <= 201; // successful operation
		}
		catch (Exception e) {
			Utilities.logRemote(TAG, String.format("deleteGoogleAuthenticator() - Exception: %s", e.getMessage()));
		}
		return success;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  getGoogleAuthenticator()                                                                  												**/
	/**  Requests Google Authenticator setup data                                                                                                              **/
	/********************************************************************************************************************************************************************/
	public GoogleAuthenticatorResult getGoogleAuthenticator() {
		// Null unless the POST returns a code of 201 or below. The response data is handed to
		// GoogleAuthenticatorResult, which reads the setup details from it.
		GoogleAuthenticatorResult result = null;
		try {
			GatekeeperResult gkResult = GatekeeperApiClient.getInstance().httpPostOrPut(String.format("%sapi/tfa/ga", GatekeeperApiClient.getBaseUrl()), "POST", "", "getGoogleAuthenticator");
			if (gkResult != null && gkResult.getCode() <= 201) {
				result = new GoogleAuthenticatorResult(gkResult.getData());
			}
		}
		catch (Exception e) {
			Utilities.logRemote(TAG, String.format("getGoogleAuthenticator() - Exception = %s", e.getMessage()));
		}
		return result;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  deleteSMSAuthentication()                                                                  											    **/
	/**  Deletes the SMS authentication                                                                                                                        **/
	/********************************************************************************************************************************************************************/
	public Boolean deleteSMSAuthentication() {
		// DELETE on the SMS endpoint. Returns false on an exception, a null result or a code above
		// 201.
		boolean success = false;
		try {
			GatekeeperResult result = GatekeeperApiClient.getInstance().httpDelete(String.format("%sapi/tfa/sms", GatekeeperApiClient.getBaseUrl()), "deleteSMSAuthentication");
			success = result != null && result.getCode() <= 201; // successful operation
		}
		catch (Exception e) {
			Utilities.logRemote(TAG, String.format("deleteSMSAuthentication() - Exception: %s", e.getMessage()));
		}
		return success;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  validateSMSPhoneNumber()                                                                  											    **/
	/**  Validates the telephone number                                                                                                                        **/
	/********************************************************************************************************************************************************************/
	public Boolean validateSMSPhoneNumber(String phoneNumber) {
		// Registers the phone number for SMS codes. The result is true only for a code of 201 or
		// below.
		boolean success = false;
		try {
			// The number is URL-encoded as UTF-8 before it goes into the query string, so a
			// leading + is sent as %2B and is not read as a space.
			GatekeeperResult result = GatekeeperApiClient.getInstance().httpPostOrPut(String.format("%sapi/tfa/sms?number=%s", GatekeeperApiClient.getBaseUrl(), URLEncoder.encode(phoneNumber, "UTF-8")), "POST", "", "validateSMSPhoneNumber");
			success = result != null && result.getCode() <= 201; // successful operation
		}
		catch (Exception e) {
			Utilities.logRemote(TAG, String.format("validateSMSPhoneNumber() -  Exception: %s", e.getMessage()));
		}
		return success;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  validateSMSCode()                                                                 												            **/
	/**  Validates the SMS code                                                                                                                                **/
	/********************************************************************************************************************************************************************/
	public Boolean validateSMSCode(String smsCode) {
		// Posts the received SMS code for checking. Any failure is reported as false rather than
		// thrown.
		boolean success = false;
		try {
			GatekeeperResult result = GatekeeperApiClient.getInstance().httpPostOrPut(String.format("%sapi/tfa/sms/validate?code=%s", GatekeeperApiClient.getBaseUrl(), smsCode), "POST", "", "validateSMSCode");
			success = result != null && result.getCode() <= 201; // successful operation
		}
		catch (Exception e) {
			Utilities.logRemote(TAG, String.format("validateSMSPhoneNumber() -  Exception: %s", e.getMessage()));
		}
		return success;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  generateBackupCodes()                                                                 												        **/
	/**  Generates backup codes                                                                                                                                **/
	/********************************************************************************************************************************************************************/
	public String generateBackupCodes() {
		// Null when the call throws, returns a code above 201 or returns no data.
		String backupCodes = null;
		try {
			GatekeeperResult result = GatekeeperApiClient.getInstance().httpPostOrPut(String.format("%sapi/tfa/backupcodes", GatekeeperApiClient.getBaseUrl()), "POST", "", "validateSMSCode");
			if (result != null && result.getCode() <= 201 && result.getData() != null) {
				// optString gives an empty string when the response has no codes key, so a
				// successful call can return an empty string rather than null.
				backupCodes = result.getData().optString("codes");
			}
		}
		catch (Exception e) {
			Utilities.logRemote(TAG, String.format("generateBackupCodes() - Exception: %s", e.getMessage()));
		}
		return backupCodes;
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  authenticate()																																	**/
    /**  Authenticate user and return remaining user information from identity server                          										**/
	/********************************************************************************************************************************************************************/
	public AuthenticateResult authenticate(String username, String password, String ocr) throws GatekeeperException {

		Utilities.logRemoteDebug(TAG, String.format("authenticate Start, username: %s", username));
		// Stays null when an offline login finds no matching user or when the online call returns
		// null. Online connectivity problems are thrown as GatekeeperException instead of
		// returned.
		AuthenticateResult authenticateResult = null;
		GlobalState gs = GlobalState.getInstance();
		
 	    // Online branch: check connectivity, call the server, copy the returned per-user flags
 	    // into GlobalState, fetch the custom menu if needed and persist the user row. The else
 	    // branch logs in against the local database and restores the same flags from
 	    // SharedPreferences.
 	    if (!gs.isWorkOffline()) {
			// Two separate codes let the caller tell apart having no active network (1000) from
			// having a network that is not connected (1001).
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        if (activeNetworkInfo == null) {
				Utilities.logRemoteDebug(TAG, String.format("authenticate activeNetworkInfo is null, username: %s", username));
	        	throw new GatekeeperException("No connectivity to internet", AUTHENTICATE_NO_CONNECTION);
	        }
	        else {
	        	if (!activeNetworkInfo.isConnected()) {
					Utilities.logRemoteDebug(TAG, String.format("authenticate activeNetworkInfo.isConnected is false, username: %s", username));
	        		throw new GatekeeperException("Limited or no connectivity to internet", AUTHENTICATE_LIMITED_CONNECTION);
	        	}
	        }
	                
			Utilities.logRemoteDebug(TAG, String.format("authenticate === DEBUG === Starting network login, username: %s", username));
			try {
				authenticateResult = GatekeeperApiClient.getInstance().authenticate(username, password, ocr, Utilities.isSingleSignOn(), mContext);
		   	}
			catch (GatekeeperException e) {
				Utilities.logRemoteDebug(TAG, String.format("authenticate Gatekeeper Exception, username: %s, message: %s", username, e.getMessage()));
				throw e;
			}

			// The server answered but the login is incomplete when the code is 409, 408 or 410. In
			// that case none of the state below is written, and the result is returned as it is.
			if (authenticateResult != null && authenticateResult.getCode() != ACCOUNT_NEED_TWOFACTOR && authenticateResult.getCode() != ACCOUNT_NEED_TWOFACTOR_SETUP && authenticateResult.getCode() != ACCOUNT_PASSWORD_EXPIRED) {

				Utilities.logRemoteDebug(TAG, String.format("authenticate Starting prefs load, username: %s", username));
				SharedPreferences sharedPrefs = GlobalState.getInstance().getSharedPreferences();
				Utilities.logRemoteDebug(TAG, String.format("authenticate Have sharedPrefs instance, username: %s", username));
				SharedPreferences.Editor edit = sharedPrefs.edit();

				// The stored menu file name and version are read before the GlobalState setters
				// run, so the download decision below compares the server values against what was
				// on the device at login time.
				String currentMenuFile = sharedPrefs.getString(authenticateResult.getAccountId() + "_customMenuFile", "");
				int currentMenuVersion = sharedPrefs.getInt(authenticateResult.getAccountId() + "_customMenuVersion", -1);

				// Menu visibility and feature flags are keyed by user id, while the custom menu
				// file and version are keyed by account id, so users of one account share a menu.
				int userId = authenticateResult.getUserId();
				int accountId = authenticateResult.getAccountId();
				gs.setFormsMenuHidden(userId, authenticateResult.isFormsMenuHidden());
				gs.setLibraryMenuHidden(userId, authenticateResult.isLibraryMenuHidden());
				gs.setInBoxMenuHidden(userId, authenticateResult.isInBoxMenuHidden());
				gs.setSyncMenuHidden(userId, authenticateResult.isSyncMenuHidden());
				gs.setSubmittedMenuHidden(userId, authenticateResult.isSubmittedMenuHidden());
				gs.setKioskMenuHidden(userId, authenticateResult.isKioskMenuHidden());
				gs.setSwitchAccountsMenuHidden(userId, authenticateResult.isSwitchAccountsMenuHidden());
				gs.setCopyEditMenuHidden(userId, authenticateResult.isCopyEditMenuHidden());
				gs.setEditFormMenuHidden(userId, authenticateResult.isEditFormMenuHidden());
				gs.setDefaultDateFormat(userId, authenticateResult.getDefaultDateFormat());
				gs.setCustomMenuFile(accountId, authenticateResult.getCustomMenuFile());
				gs.setCustomMenuVersion(accountId, authenticateResult.getCustomMenuVersion());
				gs.setTasksEnabled(userId, authenticateResult.isTasksEnabled());
				gs.setFormStatusEnabled(userId, authenticateResult.isFormStatusEnabled());
				gs.setGroupDispatchEnabled(userId, authenticateResult.isGroupDispatchEnabled());

				// If GlobalState reports version 0 after the update, the file name is blanked, so
				// version 0 means no custom menu.
				if (gs.getCustomMenuVersion() == 0) {
					gs.setCustomMenuFile(accountId, "");
				}
				
				// store the user name returned by the server
				edit.putString("loginUser", authenticateResult.getUserName());

				Utilities.logRemoteDebug(TAG, String.format("authenticate Applying prefs changes, username: %s", username));
				// apply() writes asynchronously. Only the loginUser key goes through this editor.
				edit.apply();

				// Only a positive version enters this block. Versions 0 and -1 skip the download
				// check entirely.
				if (gs.getCustomMenuVersion() > 0) {

					Utilities.logRemoteDebug(TAG, String.format("authenticate Handling custom menu tasks, username: %s", username));

					// Three separate triggers set this flag: no local file is recorded, the stored
					// version is lower than the server's, or the recorded file is missing from the
					// custom menu directory. For example, a stored version 3 with server version 4
					// downloads again even when the file is present.
					boolean needCustomMenuDownload = false;

					// The server reports a version but no file name, so the version is set to -1,
					// which makes later logins skip this block.
					if (Utilities.stringIsBlank(authenticateResult.getCustomMenuFile())) {
						gs.setCustomMenuVersion(accountId, -1);
					}

					else {

						// no local menu file yet
						if (!Utilities.stringIsBlank(authenticateResult.getCustomMenuFile()) && Utilities.stringIsBlank(currentMenuFile)) {
							needCustomMenuDownload = true;
						}

						// local copy is older than the server version
						else if (!Utilities.stringIsBlank(authenticateResult.getCustomMenuFile()) && !Utilities.stringIsBlank(currentMenuFile) && currentMenuVersion < gs.getCustomMenuVersion()) {
							needCustomMenuDownload = true;
						}

						// local menu file is missing from storage
						else if (!Utilities.stringIsBlank(authenticateResult.getCustomMenuFile()) && !Utilities.fileExists(Utilities.customMenuStorageDirectory(), currentMenuFile)) {
							needCustomMenuDownload = true;
						}

					}

					if (needCustomMenuDownload) {
						Utilities.logRemoteDebug(TAG, String.format("authenticate Downloading custom menu file from S3, username: %s", username));
						String dataDirectory = Utilities.customMenuStorageDirectory();
						// Downloads the file named by the server into the custom menu directory.
						// loadCustomMenus later reads it from that same directory by file name.
						GatekeeperApiClient.getInstance().downloadS3File(gs.getCustomMenuFile(), dataDirectory);
					}

				}

				try {
					Utilities.logRemoteDebug(TAG, String.format("authenticate Persisting user to db, username: %s", username));
					// A failure while persisting the user is logged only. The online login still
					// returns its result even when no local user row was written.
					DBAdapter db = new DBAdapter(mContext);
					// single sign-on stores the user name returned by the server
					String dbUsername = (Utilities.isSingleSignOn()) ? authenticateResult.getUserName() : username;
					// The password, session token and expiry are stored with the user. The offline
					// branch below matches the name and password with userLogin and restores the
					// stored session.
					db.userPersist(authenticateResult.getUserId(), authenticateResult.getAccountId(), dbUsername, password, authenticateResult.getFirstName(), authenticateResult.getLastName(), authenticateResult.getSessionToken(), authenticateResult.getSessionExpiration());
				}
				catch (Exception e) {
					Utilities.logError(TAG, String.format("authenticate userPersist: %s", e.getMessage()));
					Utilities.logRemoteDebug(TAG, String.format("authenticate Persisting user error username: %s", username));
				}
			}
	    }
	    else {

			// Offline with single sign-on there is no password to check, so the user row is looked
			// up by name alone.
			if (Utilities.isSingleSignOn()) {
				Utilities.logInfo(TAG, "authenticate - Single Sign on Offline Mode");

				try {
					DBAdapter db = new DBAdapter(mContext);
					authenticateResult = db.userLoginNoPassword(username);

					if (authenticateResult != null) {
						GatekeeperApiClient gatekeeperApiClient = GatekeeperApiClient.getInstance();
						// Gives the stored session token and expiry to the API client singleton,
						// so it holds credentials even though no server call was made.
						gatekeeperApiClient.setCredentials(authenticateResult.getSessionToken(), authenticateResult.getSessionExpiration());
					}

				}
				catch (Exception e) {
					Utilities.logError(TAG, String.format("authenticate userLoginNoPassword: %s", e.getMessage()));
				}
			}
			else {
				Utilities.logInfo(TAG, "authenticate - Using local db login");
				Utilities.logRemoteDebug(TAG, String.format("authenticate - user username: %s is in workOffline mode", username));

				try {
					DBAdapter db = new DBAdapter(mContext);
					// Matches the name and password against the row that the online branch saved
					// with userPersist.
					authenticateResult = db.userLogin(username, password);

					if (authenticateResult != null) {
						GatekeeperApiClient gatekeeperApiClient = GatekeeperApiClient.getInstance();
						gatekeeperApiClient.setCredentials(authenticateResult.getSessionToken(), authenticateResult.getSessionExpiration());
					}

				}
				catch (Exception e) {
					Utilities.logError(TAG, String.format("authenticate userLogin: %s", e.getMessage()));
				}
			}

			Utilities.logRemoteDebug(TAG, String.format("authenticate Loading prefs, username: %s", username));
			SharedPreferences prefs = GlobalState.getInstance().getSharedPreferences();

			Utilities.logRemoteDebug(TAG, String.format("authenticate Loading prefs, have prefs instance, username: %s", username));
			// Restores flags stored per user. The defaults apply for a user with no stored
			// preferences: the library, kiosk and switch-accounts menus start hidden, the other
			// menus start shown, and tasks start disabled.
			if (authenticateResult != null) {
				int userId = authenticateResult.getUserId();
				int accountId = authenticateResult.getAccountId();
				gs.setFormsMenuHidden(userId, prefs.getBoolean(userId + "_formsMenuHidden", false));
				gs.setLibraryMenuHidden(userId, prefs.getBoolean(userId + "_libraryMenuHidden", true));
				gs.setInBoxMenuHidden(userId, prefs.getBoolean(userId + "_inBoxMenuHidden", false));
				gs.setSyncMenuHidden(userId, prefs.getBoolean(userId + "_syncMenuHidden", false));
				gs.setSubmittedMenuHidden(userId, prefs.getBoolean(userId + "_submittedMenuHidden", false));
				gs.setKioskMenuHidden(userId, prefs.getBoolean(userId + "_kioskMenuHidden", true));
				gs.setSwitchAccountsMenuHidden(userId, prefs.getBoolean(userId + "_switchAccountsMenuHidden", true));
				gs.setCopyEditMenuHidden(userId, prefs.getBoolean(userId + "_copyEditMenuHidden", false));
				gs.setEditFormMenuHidden(userId, prefs.getBoolean(userId + "_editFormMenuHidden", false));
				gs.setDefaultDateFormat(userId, prefs.getString(userId + "_defaultDateFormat", null));
				gs.setTasksEnabled(userId, prefs.getBoolean(userId + "_isTasksEnabled", false));
				gs.setCustomMenuFile(accountId, prefs.getString(authenticateResult.getAccountId() + "_customMenuFile", ""));
				gs.setCustomMenuVersion(accountId, prefs.getInt(authenticateResult.getAccountId() + "_customMenuVersion", -1));
				// Same rule as the online branch: a version of 0 means there is no custom menu
				// file.
				if (gs.getCustomMenuVersion() == 0) {
					gs.setCustomMenuFile(accountId, "");
				}
			}

		}

		Utilities.logRemoteDebug(TAG, String.format("authenticate Done, username: %s", username));
		return authenticateResult;
		
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  formExistsInLocalDb()																														    **/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public static Boolean formExistsInLocalDb(Context context, int formId) {
		// Any database error is swallowed silently and reported as false, so an error cannot be
		// told apart from a form that does not exist.
		boolean result = false;
		
		try {
			DBAdapter db = new DBAdapter(context);
			result = db.formExists(formId);
		}
		catch (Exception e) {
		}
		
		return result;
	}
		
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  clearCache()																																	**/
    /**  Clear forms from local db																														**/
	/********************************************************************************************************************************************************************/
	public void clearCache() {
		
    	// The database deletes have their own try, so a database failure still lets both cache
    	// directories be removed below.
    	try {
	    	DBAdapter db = new DBAdapter(mContext);		
	    	// Clears the library and dispatch tables only. Form instances, meaning in-progress,
	    	// queued and submitted forms, are not touched by this method.
	    	db.formLibraryDeleteAll();
	    	db.formDispatchDeleteAll();
	    }
    	catch (Exception e) {
    		Utilities.logException(e);
    		Utilities.logError(TAG, String.format("clearCache: %s", e.getMessage()));
    	}
    	
        // download cache
        File dir = new File(Utilities.downloadCacheStorageDirectory());
        Utilities.deleteDirectory(dir);
        
        // dispatch attachments cache
        dir = new File(Utilities.getDispatchAttachmentsStorageDirectory());
        Utilities.deleteDirectory(dir);

        Utilities.logRemote(TAG, "clearCache(): User has chosen to CLEAR CACHE. Complete.");
		
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  deleteGlobalAndLookupLists()																													**/
    /**  Destroy all global lists and lookup lists on device																								**/
	/********************************************************************************************************************************************************************/
	public void deleteGlobalAndLookupLists() {
		
	    // Logged before and after the deletes, so the remote log shows both the start and the end
	    // of the user's request.
	    Utilities.logRemote(TAG, "deleteGlobalAndLookupLists(): User has chosen to DELETE ALL GLOBAL AND LOOKUP LISTS");
    	
		try {
	    	DBAdapter db = new DBAdapter(mContext);		
	    	// The two deletes are wrapped separately, so a failure deleting global lists still
	    	// lets the lookup lists be deleted.
	    	try {
	    		db.deleleGlobalLists();
	    	}
	    	catch (Exception e) {
	    		Utilities.logError(TAG, String.format("deleteGlobalAndLookupLists() : Error deleting Global Lists %s", e.getMessage()));
	    	}
	    	
	    	try {
	    		db.deleleLookupLists();
	    	}
	    	catch (Exception e) {
	    		Utilities.logError(TAG, String.format("deleteGlobalAndLookupLists() : Error deleting Lookup Lists %s", e.getMessage()));
	    	}
	    }
    	catch (Exception e) {
    		Utilities.logError(TAG, String.format("deleteGlobalAndLookupLists() : Error deleting Lists %s", e.getMessage()));
    	}
	    	
	    Utilities.logRemote(TAG, "deleteGlobalAndLookupLists(): User has chosen to DELETE ALL GLOBAL AND LOOKUP LISTS - Completed");
		
	}
	
	/*******************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  deleteDatabase()																																**/
    /**  Destroy database and cache directories																											**/
	/********************************************************************************************************************************************************************/
	public static void deleteDatabase() {
		
		// delete cache directory
        File dir = new File(Utilities.downloadCacheStorageDirectory());
        Utilities.deleteDirectory(dir);
        
        // delete files directory
        dir = new File(Utilities.getInternalStorageDirectory());
        Utilities.deleteDirectory(dir);

        Utilities.logRemote(TAG, "deleteDatabase(): Completed");
		
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  saveFormMedia()																																**/
    /**  Save a single form media object via Upload Manager																								**/
	/********************************************************************************************************************************************************************/
	public Boolean saveFormMedia(int postId, JSONObject response, Form form, String file, int current, int total) throws GatekeeperException {

		// Either returns true or throws; false is never returned. A missing file raises
		// GatekeeperException carrying the file path.
		boolean result = false;
		
		// When this override URL is not blank, media is posted directly to it instead of going
		// through the API client upload.
		String uploadOverrideUrl = Utilities.retrieveMediaPostOverrideUrl(mContext.getApplicationContext());
		File f = new File(form.mediaDirectory(), file);
		
		if (f.exists()) {
			
			if (Utilities.stringIsBlank(uploadOverrideUrl)) {
				// Passes the submission response and the post id through unchanged to the API
				// client, with the file tagged as MEDIA.
				GatekeeperApiClient.getInstance().mediaAmazonUploadFile(postId, response, form.mediaDirectory(), file, GatekeeperApiClient.UploadFileType.MEDIA, false);
			} 
			else {
				SubmissionUtils.directPostFormMedia(form.mediaDirectory(), file, uploadOverrideUrl, postId);
			}
			
			// current and total appear only in this log line, for example "2 of 5".
			Utilities.logRemote(TAG, String.format("saveFormMedia() : File Upload Success %s of %s : %s", current, total, f.getPath()));
			
			result = true;
		}
		
		else {
			Utilities.logError(TAG, String.format("saveFormMedia() : Form Media Not Found for upload: %s", f.getPath()));
			throw new GatekeeperException(String.format("Form Media Not Found for upload for file %s", f.getPath()));
		}
		
		return result;
		
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  getContentType()																																**/
    /**  Get a content type from a file name extension  																								**/
	/********************************************************************************************************************************************************************/
	public static String getContentType(String filename) {
    	// Maps a file name to a MIME type by its extension. Any unknown or missing extension falls
    	// back to image/jpeg.
    	String type, extension;
    	
    	int index = filename.lastIndexOf('.');
		// A dot counts only if it comes after the last forward slash or backslash. For example,
		// dir.v2/photo has no extension and maps to image/jpeg, while dir/photo.PNG yields PNG,
		// which is matched case-insensitively to image/png.
		int lastSlash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		
		extension = index > lastSlash ? filename.substring(index+1) : "";

		// Default set before the chain of checks. The explicit jpg and jpeg branch below sets the
		// same value.
		type = "image/jpeg";
		if(extension.equalsIgnoreCase("pdf")) {
			type = "application/pdf";
		}
		else if(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
			type = "image/jpeg";
		}
		else if(extension.equalsIgnoreCase("png")) {
			type = "image/png";
		}
		else if(extension.equalsIgnoreCase("bmp")) {
			type = "image/bmp";
		}
		
		else if(extension.equalsIgnoreCase("mp4")) {
			type = "video/mp4";
		}
		else if(extension.equalsIgnoreCase("3gp")) {
			type = "video/3gpp";
		}
		
		else if(extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("dot")) {
			type = "application/msword";
		}
		else if(extension.equalsIgnoreCase("docx")) {
			type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		}
		else if(extension.equalsIgnoreCase("docm") || extension.equalsIgnoreCase("dotm")) {
			type = "application/vnd.ms-word.template.macroEnabled.12";
		}
		else if(extension.equalsIgnoreCase("dotx")) {
			type = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
		}
		
		else if(extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xla") || extension.equalsIgnoreCase("xlt")) {
			type = "application/vnd.ms-excel";
		}
		else if(extension.equalsIgnoreCase("xlsx")) {
			type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		}
		else if(extension.equalsIgnoreCase("xlsb")) {
			type = "application/vnd.ms-excel.sheet.binary.macroEnabled.12";
		}
		else if(extension.equalsIgnoreCase("xlsm")) {
			type = "application/vnd.ms-excel.sheet.macroEnabled.12";
		}
		else if(extension.equalsIgnoreCase("xlam")) {
			type = "application/vnd.ms-excel.addin.macroEnabled.12";
		}
        else if(extension.equalsIgnoreCase("xltm")) {
			type = "application/vnd.ms-excel.template.macroEnabled.12";
		}
		else if(extension.equalsIgnoreCase("xltx")) {
			type = "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
		}

		else if(extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pot")  || extension.equalsIgnoreCase("ppa") || extension.equalsIgnoreCase("pps")) {
			type = "application/vnd.ms-powerpoint";
		}
		else if(extension.equalsIgnoreCase("pptx")) {
			type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		}
		else if(extension.equalsIgnoreCase("pptm")) {
			type = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
		}
		else if(extension.equalsIgnoreCase("potm")) {
			type = "application/vnd.ms-powerpoint.template.macroEnabled.12";
		}
        else if(extension.equalsIgnoreCase("potx")) {
        	type = "application/vnd.openxmlformats-officedocument.presentationml.template";
        }
		else if(extension.equalsIgnoreCase("ppam")) {
			type = "application/vnd.ms-powerpoint.addin.macroEnabled.12";
		}
		else if(extension.equalsIgnoreCase("ppsm")) {
			type = "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";
		}
		else if(extension.equalsIgnoreCase("ppsx")) {
			type = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
		}

		return type;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  registerPushNotificationToken()                                                                                                                               **/
	/**  Register device registration id for push notifications 																                        **/
	/********************************************************************************************************************************************************************/
	public static Boolean registerPushNotificationToken(String registrationId) throws GatekeeperException {

		// Exceptions from the client propagate to the caller. Only a code of exactly 200 counts as
		// success here, whereas the two-factor calls also accept 201.
		boolean result = false;
		String requestUrl = String.format("%sapi/pushnotifications/deviceregister", GatekeeperApiClient.getBaseUrl());
		String deviceJson = String.format("{ \"registrationId\" : \"%s\" }", registrationId);
		GatekeeperResult gkResult = GatekeeperApiClient.getInstance().httpPostOrPut(requestUrl, "POST", deviceJson, "registerPushNotificationToken");
		if (gkResult != null && gkResult.getCode() == 200) {
			result = true;
		}
		return result;
	}

	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  saveFormDataResult()																															**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public static boolean saveFormDataResult(JSONObject response, Form form, boolean isRetry, Activity activity, int userId, int accountId) throws GatekeeperException {
		
		// Returns false only when formResultCreate reports failure. Every exception is rethrown as
		// a GatekeeperException, which keeps the status code when the cause was already one.
		boolean success = true;
		
		try {
			// The timestamp is set before serialising, so it is part of the uploaded JSON.
			// OffsetDateTime.toString gives ISO-8601 text that includes the local offset.
			form.setSubmissionTimeStamp(OffsetDateTime.now().toString());
			JSONObject jsonFormData = form.formValuesToJSONObject(form, activity);
			
		    String uploadOverrideUrl = Utilities.retrieveDataPostOverrideUrl(activity);
			// Creates the result on the server, or at the override URL when one is configured,
			// using the response from the earlier submission step.
			if (GatekeeperApiClient.getInstance().formResultCreate(form, response, jsonFormData, uploadOverrideUrl, userId, accountId)) {
				
				Utilities.logRemote(TAG, "saveFormDataResult : formResultCreate SUCCESS");
				
				try {
					// Tracking runs only when an override URL is in use. A tracking failure is
					// logged and does not fail the submission.
					if (!Utilities.stringIsBlank(uploadOverrideUrl)) {
						GatekeeperApiClient.getInstance().trackCustomerSubmit(form);
					}
				}
				catch (Exception e) {
					Utilities.logError(TAG, String.format("saveFormDataResult(), trackCustomerSubmit failed: %s", e.getMessage()));
				}
				
				// Kiosk forms are never saved while in progress, so a new row with a new
				// submission id is created directly as SUBMITTED. Outside kiosk mode, the existing
				// row is updated to SUBMITTED.
				if (GlobalState.getInstance().isKioskMode()) {
					LibraryUtils.createFormInstanceKiosk(activity, form, FormStatus.SUBMITTED);
				} 
				else {
					// The submitted flag is set before the local save. The catch below sets it
					// back to false for a first attempt that fails.
					GlobalState.getInstance().setSubmitted(true);
					LibraryUtils.saveFormInstanceToLocalDb(activity, form, FormStatus.SUBMITTED);
				}

				// count total submissions
				if (activity != null) {
					SharedPreferences prefs = GlobalState.getInstance().getSharedPreferences();
					int totalSubmissions = prefs.getInt("totalSubmissions", 0);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("totalSubmissions", totalSubmissions + 1);
					edit.apply();
				}

			} 
			else {
				Utilities.logError(TAG, "saveFormDataResult() : status from formResultCreate() is FALSE");
				success = false;
			}
			
		} 
		catch (Exception e) {
			// On a first attempt, the form is saved with SYNC status so it stays queued for a
			// later retry. On a retry, no local save is made and the row keeps its current status.
			if (!isRetry) {
				GlobalState.getInstance().setSubmitted(false);
				try {
					LibraryUtils.saveFormInstanceToLocalDb(activity, form, FormStatus.SYNC);
				}
				catch (Exception ex) {
					Utilities.logError(TAG, String.format("saveFormDataResult() : saveFormInstanceToLocalDb() failed during exception catch: %s", ex.getMessage()));
				}
				Utilities.logError(TAG, String.format("saveFormDataResult() error: %s", e.getMessage()));
			}
			// A new exception is built with the same message and status code. Its stack trace
			// starts here rather than at the original failure.
			if (e instanceof GatekeeperException) {
                throw new GatekeeperException(e.getMessage(), ((GatekeeperException) e).getStatusCode());
			}
			throw new GatekeeperException(e);
		}
		
		return success;
	
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  deleteFormInstance()																															**/
    /**  Delete a form from FormInstance Table (Sync Queue or Submitted Forms)																			**/
	/********************************************************************************************************************************************************************/
	public static void deleteFormInstance(String submissionId, Context context) {
		
		// The media folder is removed before the database row. Each failure is logged separately,
		// and the closing log line is written either way.
		try {
			// delete appdir/submissionId
			File fDir = new File(Utilities.getInternalStorageDirectory(), submissionId);
			Utilities.deleteDirectory(fDir);
			
			// delete form
			try {
				DBAdapter db = new DBAdapter(context);
				db.formInstanceDelete(submissionId);
			}
		    catch (Exception e) {
		    	Utilities.logError(TAG, String.format("deleteFormInstance - formInstanceId: %s %s", submissionId, e.getMessage()));
		    }
		} 
		
		catch (Exception e) {
            Utilities.logError(TAG, String.format("deleteFormInstance() : Error deleting form %s, %s", submissionId, e.getMessage()));
		}
	        	
        Utilities.logRemote(TAG, String.format("deleteFormInstance() : Deleting form %s from FormInstance Table", submissionId));
		
	}

	/**********************************************************************************************************************************************************/
	/**                                                                                                                                                         **/
	/**  deleteFormReportPdf()                                                                                                                                 **/
	/**  Delete the PDF report file for the form                                                                                                               **/
	/**********************************************************************************************************************************************************/
	public static void deleteFormReportPdf(Form form) {

		// Uses the same path rule as getPdfReportFilePath, so the display mask must render the
		// same as when the PDF was written; otherwise a different file name is targeted.
		if (form != null) {
			String pdfReportFilePath = getPdfReportFilePath(form);
			if (pdfReportFilePath != null) {
				Utilities.deleteFile(pdfReportFilePath);
			}
		}

	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  retrieveFormInstanceCountByStatus()																											    **/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public static long retrieveFormInstanceCountByStatus(Context context, FormStatus status) {
		// Returns 0 on a database error, which callers cannot tell apart from a status with no
		// forms.
		long count = 0;
		
		// if flag present, delete expired submitted forms before fetching count to ensure submitted forms count is accurate
		if (status == FormStatus.SUBMITTED && GlobalState.getInstance().getDaysToKeepSubmittedForms() > -1 && !GlobalState.getInstance().isWorkOffline()) {
			deleteExpiredSubmittedForms(context);
		}		
		
		try {
			DBAdapter db = new DBAdapter(context);
			count = db.formInstanceCountByStatus(status);
	    }
		catch (Exception e) {
			Utilities.logError(TAG, String.format("retrieveFormInstanceCountByStatus: %s", e.getMessage()));
		}
	    return count;
		
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  deleteExpiredSubmittedForms()																													**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public static void deleteExpiredSubmittedForms(Context context) {
		
		// Stays null if the list read fails, and the loop below is then skipped.
		ArrayList<FormSimple> forms = null;
		
		try {
			DBAdapter db = new DBAdapter(context);
			forms = db.formInstanceSimpleListByStatus(FormStatus.SUBMITTED, false);
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("deleteExpiredSubmittedForms: %s", e.getMessage()));
		}
		
		if (forms != null && forms.size() > 0) {
			for(FormSimple row : forms) {
				try {
					// A keep-days value of 0 keeps nothing: every submitted form is deleted
					// without parsing its date.
					if (GlobalState.getInstance().getDaysToKeepSubmittedForms() == 0) {
						deleteFormInstance(row.getInstanceId(), context);	
				        Utilities.logRemote(TAG, String.format("deleteExpiredSubmittedForms() : Deleting Expired form %s, %s from FormInstance Table", row.getInstanceId(), row.getFormName()));
					}
					else {
						String updateAt = row.getUpdatedAt();
						DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
						// The updated-at text is parsed as yyyy-MM-dd HH:mm:ss and treated as UTC
						// before being compared with the current time.
						ZonedDateTime updateAtDate = LocalDateTime.from(df.parse(updateAt)).atZone(ZoneId.of("Z"));
						// ChronoUnit.DAYS counts whole days only, truncating any partial day, and
						// the value held in updatedAtSeconds is that day count. For example, with
						// 7 days to keep, 7 days 2 hours gives 7, so the form is deleted, while 6
						// days 23 hours gives 6, so it stays.
						int updatedAtSeconds = (int) ((ChronoUnit.DAYS).between(updateAtDate, ZonedDateTime.now()));
						if (updatedAtSeconds >= GlobalState.getInstance().getDaysToKeepSubmittedForms()) {
							deleteFormInstance(row.getInstanceId(), context);	
					        Utilities.logRemote(TAG, String.format("deleteExpiredSubmittedForms() : Deleting Expired form %s, %s from FormInstance Table", row.getInstanceId(), row.getFormName()));
						}
					}
				}
	            catch (Exception e) {
	                Utilities.logError(TAG, String.format("deletedExpiredSubmittedForms() : %s", e.getMessage()));
	            }
			}
		}
		
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  retriveLibraryGroupCountByStatus()																												**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public static long retriveLibraryGroupCountByStatus(Context context) {
		// Refreshes the library groups from the server first, then counts the local table, so
		// groups just inserted are counted. A server error becomes a status code inside
		// returnLibraryGroup, is ignored here, and the existing local count is returned.
		long count = 0;

		try {
			returnLibraryGroup(context);
			DBAdapter db = new DBAdapter(context);
			count = db.libraryGroupCount();
		}
        catch (Exception e) {
            Utilities.logError(TAG, String.format("retriveLibraryGroupCountByStatus: %s", e.getMessage()));
        }
		
		return count;
		
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  retrieveFormDispatchCountForUser()																												**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public static long retrieveFormDispatchCountForUser(Context context) {
		
		// Returns 0 on any database error.
		long count = 0;
		
		try {
			DBAdapter db = new DBAdapter(context);
			count = db.formDispatchCountForUser();
        }
		catch (Exception e) {
			// Guards the logging call itself. If logging throws, that second exception is passed
			// to logException, so nothing escapes to the caller.
			try {
				Utilities.logError(TAG, String.format("retrieveFormDispatchCountForUser: %s", e.getMessage()));
			}
			catch (Exception ex) {
				Utilities.logException(ex);
				Utilities.logError(TAG, String.format("retrieveFormDispatchCountForUser() %s", ex.getMessage()));
			}
        }
		
		return count;
		
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  retrieveFormDispatchCountForGroup()																											    **/
	/**  																																				**/
	/********************************************************************************************************************************************************************/
	public static long retrieveFormDispatchCountForGroup(Context context) {

		// Same pattern as the user count but for group dispatches. Returns 0 on failure, and
		// logging errors are caught as well.
		long count = 0;

		try {
			DBAdapter db = new DBAdapter(context);
			count = db.formDispatchCountForGroup();
		}
		catch (Exception e) {
			try {
				Utilities.logError(TAG, String.format("retrieveFormDispatchCountForGroup: %s", e.getMessage()));
			}
			catch (Exception ex) {
				Utilities.logException(ex);
				Utilities.logError(TAG, String.format("retrieveFormDispatchCountForGroup() %s", ex.getMessage()));
			}
		}

		return count;

	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  retrieveFormInstancesByStatus()																												    **/
    /**  Retrieve forms by status																														**/
	/********************************************************************************************************************************************************************/
	public static ArrayList<FormSimple> retrieveFormInstancesByStatus(Context context, FormStatus status, Boolean seekGroupForms) {
		// Returns null on a database error rather than an empty list, so callers must check for
		// null, as syncPendingFormQueueIfOnline does.
		ArrayList<FormSimple> forms = null;
		
		try {
	        DBAdapter db = new DBAdapter(context);
	        forms = db.formInstanceSimpleListByStatus(status, seekGroupForms);
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("retrieveFormInstancesByStatus: %s", e.getMessage()));
		}
		return forms;
		
	}

	/**
	 * Overload that also passes filter text to the database query. It returns null on error in the
	 * same way.
	 */
	public static ArrayList<FormSimple> retrieveFormInstancesByStatus(Context context, FormStatus status, Boolean seekGroupForms, String filterText) {
		ArrayList<FormSimple> forms = null;

		try {
			DBAdapter db = new DBAdapter(context);
			forms = db.formInstanceSimpleListByStatus(status, seekGroupForms, filterText);
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("retrieveFormInstancesByStatus: %s", e.getMessage()));
		}
		return forms;

	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  retrieveFormInstanceForm()																														**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public static Form retrieveFormInstanceForm(String submissionId, Context context)  {
		// Null when the read throws; otherwise whatever formInstanceGet returns.
		// handleActivityNullFormState treats null as a failed restore.
		Form form = null;
		
		try {
			DBAdapter db = new DBAdapter(context);
			form = db.formInstanceGet(submissionId);
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("retrieveFormInstanceForm: %s", e.getMessage()));
		}
		
		return form;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  retrieveLocalAnonDispatchForm()																												    **/
	/**  																																				**/
	/********************************************************************************************************************************************************************/
	public Form retrieveLocalAnonDispatchForm(String dispatchToken)  {
		// Reads the anonymous dispatch form stored locally for this token. Returns null on error.
		Form form = null;

		try {
			DBAdapter db = new DBAdapter(mContext);
			form = db.getAnonDispatchForm(dispatchToken);
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("retrieveLocalAnonDispatchForm: %s", e.getMessage()));
		}

		return form;
	}

	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  retrieveFormInstanceString()																													**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	@SuppressWarnings("SameParameterValue")
	public static String retrieveFormInstanceString(String submissionId, Context context)  {
		// Returns the stored JSON text rather than a parsed Form. copySubmittedForm edits this
		// text directly to give a copy a new submission id.
		String formJson = null;
		
		try {
			DBAdapter db = new DBAdapter(context);
			formJson = db.formInstanceGetString(submissionId);
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("retrieveFormInstanceString: %s", e.getMessage()));
		}
		
		return formJson;
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  startFormInstance()																															    **/
    /**  Set currentForm, make starting Form available to the entire application, allows calling activity to access			                            **/
	/********************************************************************************************************************************************************************/
	public static void startFormInstance(Form form, Context context) {
		// Always assigns a new submission id, which is the usual case when starting a fresh form
		// from the library.
		startFormInstance(form, true, context);
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  startFormInstance()																															    **/
    /**  Set currentForm, make starting Form available to the entire application, allows calling activity to access			                            **/
	/********************************************************************************************************************************************************************/
	public static void startFormInstance(Form form, boolean replaceSubmissionId, Context context) {
		
		// Passing false keeps the id already on the form. copySubmittedForm does this because it
		// has already written a new id into the JSON.
		if (replaceSubmissionId) {
			form.setSubmissionId(Utilities.createUniqueFormIdentifier());
		}
    	
    	// create a new folder for this form based on unique form identifier
    	String currentFormInProgressDirectory = String.format("%s/%s", Utilities.getInternalStorageDirectory(), form.getSubmissionId());    	
    	// The media folder is the internal storage directory plus the submission id. mkdirs also
    	// creates any missing parent folders, and it runs only when the folder does not exist yet.
    	File directory = new File(currentFormInProgressDirectory);
    	if (!directory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
		}
    	
    	// do not save forms when in kiosk mode
    	if (!GlobalState.getInstance().isKioskMode()) {
	    	// The one-argument formInstanceAdd is used, so no status is passed on this path.
	    	try {
	        	DBAdapter db = new DBAdapter(context);		
	        	db.formInstanceAdd(form);
	        } 
	    	catch (Exception e) {
	    		Utilities.logError(TAG, String.format("startFormInstance: %s", e.getMessage()));	
	    	}
    	}

    	// Set unconditionally, even when the save failed or kiosk mode skipped it, so the next
    	// screen can always reach the form through GlobalState.
    	GlobalState.getInstance().currentForm = form;
    	
    }
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  createFormInstanceKiosk()																														**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public static void createFormInstanceKiosk(Context context, Form form, FormStatus status) {
		
		// The id is always replaced, so each kiosk submission gets its own row and folder even
		// when the same Form object is submitted again.
		form.setSubmissionId(Utilities.createUniqueFormIdentifier());

		String currentFormInProgressDirectory = String.format("%s/%s", Utilities.getInternalStorageDirectory(), form.getSubmissionId());					
		File row = new File(currentFormInProgressDirectory);
		row.mkdirs();
		
		// add display value for future references
		String displayReferenceMask = form.renderFormDisplayMask();
		// An empty render keeps whatever mask value the form already had.
		if (displayReferenceMask.length() > 0) {
			form.setDisplayMaskValue(displayReferenceMask);
		}
		
        try {
        	DBAdapter db = new DBAdapter(context);		
        	// The status is passed explicitly here, for example SUBMITTED from saveFormDataResult.
        	db.formInstanceAdd(form, status);
        } 
        catch (Exception e) {
        	Utilities.logError(TAG, String.format("createFormInstanceKiosk: %s", e.getMessage()));	
        }
	        
        // Points GlobalState at the form carrying the new id, so later code sees the same id that
        // was stored.
        GlobalState.getInstance().currentForm = form;
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  saveFormInstanceToLocalDb()																													**/
    /**  Save/Updates form to database																													**/
	/********************************************************************************************************************************************************************/
	public static void saveFormInstanceToLocalDb(Context context, Form form, FormStatus status) {
		
		// do not save forms when in kiosk mode
		if (!GlobalState.getInstance().isKioskMode()) {
            
            // A null form is logged and nothing is written.
            if (form != null) {
            	
	        	try {		
		        	DBAdapter db = new DBAdapter(context);
		        	// add display value for future references
					String displayReferenceMask = form.renderFormDisplayMask();
					// Recomputed from the form's current state on every save, so the stored
					// display value follows the latest edits.
					if (!Utilities.stringIsBlank(displayReferenceMask)) {
						form.setDisplayMaskValue(displayReferenceMask);
					}

		            // An existing row is updated and then its status is set in a separate call. A
		            // row that does not exist yet is added with the one-argument formInstanceAdd,
		            // which receives no status.
		            if (db.formExists(form.getSubmissionId())) {
						db.formInstanceUpdate(form, status);
						db.changeFormInstanceStatus(status, form.getSubmissionId());
		            } 
		            else {
						db.formInstanceAdd(form);
					}
				}
	        	catch (Exception e) {
                    Utilities.logError(TAG, String.format("saveFormInstanceToLocalDb: %s", e.getMessage()));
		        }
            }
            else {
            	Utilities.logError(TAG, "saveFormInstanceToLocalDb - Form is NULL!!!");
            }
        }
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  getFormVersionFromServer()																													    **/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public int getFormVersionFromServer(int formId) {
		// Returns 0 on any exception. getFormVersionFromLibrary uses the same default, so two
		// failed lookups compare as equal.
		int result = 0;
		
		try {
			result = GatekeeperApiClient.getInstance().formVersionRetrieveById(String.valueOf(formId));
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("Error in getFormVersionFromServer %s", e.getMessage()));
		}
		
		return result;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  getFormVersionFromLibrary()																													    **/
	/**  																																				**/
	/********************************************************************************************************************************************************************/
	public static int getFormVersionFromLibrary(Context context, int formId) {
		// Reads the stored library version for the current user. Returns 0 on error.
		int result = 0;

		try {
			DBAdapter db = new DBAdapter(context);
			result = db.getFormVersionFromLibrary(formId, GlobalState.getInstance().getCurrentUserId());
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("Error in getFormVersionFromLibrary %s", e.getMessage()));
		}

		return result;
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  retrieveLibraryForm()																															**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public Form retrieveLibraryForm(int formId) {
		// Scoped to the current user id from GlobalState. Returns null on error, and the exception
		// is also passed to logException.
		Form form =  null;
		
		try {
			DBAdapter db = new DBAdapter(mContext);
			form = db.formLibraryGet(formId, GlobalState.getInstance().getCurrentUserId());	
		}
        catch (Exception e) {
        	Utilities.logException(e);
            Utilities.logError(TAG, String.format("retrieveLibraryFrom error, formId: %s: %s", formId, e.getMessage()));
        }
		
		return form;
	}

	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  startFormDispatchInstance()																													**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public void startFormDispatchInstance(Form Form) {
        	
    	// Keeps an existing submission id, unlike startFormInstance, so a dispatch that already
    	// carries one reuses it and its media folder.
    	if (Utilities.stringIsBlank(Form.getSubmissionId())) {
    		Form.setSubmissionId(Utilities.createUniqueFormIdentifier());
    	}
    	
    	String currentFormInProgressDirectory = Utilities.getFormMediaDirectoryPath(Form.getSubmissionId());
    	File directory = new File(currentFormInProgressDirectory);
    	directory.mkdirs();
    	
    	// delete Dispatch entry from db, write FormInstance entry with submissionId key
    	try {
    		DBAdapter db = new DBAdapter(mContext);
    		// Deletes the dispatch row and adds an instance row keyed by the submission id, so the
    		// form moves from the dispatch table to the form instances.
    		db.formDispatchDelete(Form.getDispatchId());
            db.formInstanceAdd(Form);
    	}
        catch (Exception e) {
            Utilities.logError(TAG, String.format("startFormDispatchInstance: %s", e.getMessage()));
        }
    	
    	// Set after the database step regardless of its outcome, matching startFormInstance.
    	GlobalState.getInstance().currentForm = Form;
    	
    	// Attachments already in the dispatch attachment cache are moved into the form's media
    	// folder, and any not found there are downloaded straight into it. Both tasks run in the
    	// background, so the files may not be in place yet when this method returns.
    	if (!Utilities.stringOrListIsEmpty(Form.getDispatchAttachments())) {
			String dispatchAttachmentsCacheDir = Utilities.getDispatchAttachmentsStorageDirectory();
    		List<String> downloadKeys = new ArrayList<>();
    		List<File> attachments = new ArrayList<>();

    		for (DispatchAttachment attachment : Form.getDispatchAttachments()) {
				if (attachment != null && !Utilities.stringIsBlank(attachment.getMediaKey())) {
					// The cache is searched using the media key as the file name, inside the
					// dispatch attachments directory.
					File currentAttachment = new File(String.format("%s%s%s", dispatchAttachmentsCacheDir, File.separator, attachment.getMediaKey()));
					if (currentAttachment.exists()) {
						attachments.add(currentAttachment);
					}
					else {
						downloadKeys.add(attachment.getMediaKey());
					}
				}
			}

    		// move all existing files to form media directory (which is new for the dispatch form)
			if (!attachments.isEmpty()) {
				new MoveFilesTask(attachments, currentFormInProgressDirectory).execute();
			}

			// download missing attachments if necessary
    		if (!downloadKeys.isEmpty()) {
    			new AmazonDownloadFilesTask(downloadKeys, currentFormInProgressDirectory).execute();
			}

		}
		
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  retrieveDispatchFormByReferenceId()																											    **/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public Form retrieveDispatchFormByReferenceId(String refId) {
		// Two-step lookup: the reference id is resolved to a dispatch id for the current user,
		// then that dispatch is read by id.
		Form form = null;
		
		try {
			DBAdapter db = new DBAdapter(mContext);
			int dispatchId = db.getDispatchIdByReferenceId(refId, GlobalState.getInstance().getCurrentUserId());
			form = db.formDispatchGet(dispatchId);
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("retrieveDispatchFormByReferenceId: %s", e.getMessage()));
		}
		
		return form;
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  retrieveDispatchForm()																															**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public Form retrieveDispatchForm(int dispatchId) {
		Form form = null;
		
		try {
			DBAdapter db = new DBAdapter(mContext);
			form = db.formDispatchGet(dispatchId);
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("retrieveDispatchForm: %s", e.getMessage()));
		}
		
		return form;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  retrieveRemoteAnonDispatchForm()																												**/
	/**  																																				**/
	/********************************************************************************************************************************************************************/
	public Form retrieveRemoteAnonDispatchForm(String token, TaskProgressDialog progressDialog) {
		// Any failure, including missing connectivity, is logged and returns null. The exceptions
		// thrown inside the try only route execution to the catch with a message.
		Form form = null;
		try {
			Utilities.logRemoteDebug(TAG, "=== DEBUG === retrieveRemoteAnonDispatchForm() entry");

			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
			if (activeNetworkInfo == null) {
				throw new GatekeeperException("No connectivity to internet", AUTHENTICATE_NO_CONNECTION);
			}
			if (!activeNetworkInfo.isConnected()) {
				throw new GatekeeperException("Limited or no connectivity to internet", AUTHENTICATE_LIMITED_CONNECTION);
			}
			form = GatekeeperApiClient.getInstance().formAnonDispatchRetrieve(token);
			if (form != null) {
				// An id is assigned before initialisation, because workflowAndAnonDispatchInit
				// builds the media folder path from it.
				if (Utilities.stringIsBlank(form.getSubmissionId())) {
					form.setSubmissionId(Utilities.createUniqueFormIdentifier());
				}
				// Creates the media folder, downloads the form's media with progress updates, and
				// removes any local instance with the same id.
				workflowAndAnonDispatchInit(form, progressDialog);
			}
		}
		catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("retrieveRemoteAnonDispatchForm() - Exception, anonymous token =  %s: %s", token, e.getMessage()));
		}
		return form;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  authenticateAnonDispatch()																														**/
	/**  																																				**/
	/********************************************************************************************************************************************************************/
	public AuthenticateResult authenticateAnonDispatch(String token) {
		// Same connectivity checks as the remote form fetch. Returns the anonymous session result,
		// or null on any failure.
		AuthenticateResult authenticateResult = null;
		try {
			Utilities.logRemoteDebug(TAG, "=== DEBUG === AuthenticateAnonDispatch() entry");

			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
			if (activeNetworkInfo == null) {
				throw new GatekeeperException("No connectivity to internet", AUTHENTICATE_NO_CONNECTION);
			}
			if (!activeNetworkInfo.isConnected()) {
				throw new GatekeeperException("Limited or no connectivity to internet", AUTHENTICATE_LIMITED_CONNECTION);
			}
			authenticateResult = GatekeeperApiClient.getInstance().getAnonymousSession(token);
		}
		catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("AuthenticateAnonDispatch(), error checking if anon dispatch token valid, anonymous token =  %s: %s", token, e.getMessage()));
		}
		return authenticateResult;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  getRemoteAnonDispatchStatus()																														**/
	/**  																																				**/
	/********************************************************************************************************************************************************************/
	public String getRemoteAnonDispatchStatus(String token) {
		// Returns the dispatch status text from the server, or null when connectivity is missing
		// or the call fails.
		String status = null;
		try {
			Utilities.logRemoteDebug(TAG, "=== DEBUG === AuthenticateAnonDispatch() entry");
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetworkInfo == null) {
				throw new GatekeeperException("No connectivity to internet", AUTHENTICATE_NO_CONNECTION);
			}
			if (!activeNetworkInfo.isConnected()) {
				throw new GatekeeperException("Limited or no connectivity to internet", AUTHENTICATE_LIMITED_CONNECTION);
			}
			status = GatekeeperApiClient.getInstance().getAnonDispatchStatus(token);
		}
		catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError(TAG, String.format("getRemoteAnonDispatchStatus(), error checking anon dispatch status, anonymous token =  %s: %s", token, e.getMessage()));
		}
		return status;
	}

	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  formDispatchInProgress()																														**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public Boolean formDispatchInProgress(String referenceId) {
		// False means the dispatch is not in progress or that the lookup failed. Database and
		// logging errors are both caught, so nothing reaches the caller.
		boolean submitted = false;
		
		try {
			DBAdapter db = new DBAdapter(mContext);
			submitted = db.formDispatchInProgress(referenceId);
		}
		catch (Exception e) {
			try {
				Utilities.logException(e);
				Utilities.logError("Library:formDispatchInProgress(), error checking if dispatch is in progress", e.getMessage());
			}
			catch (Exception ex) {
				Utilities.logException(ex);
				Utilities.logError("Library:formDispatchInProgress(), error checking if dispatch is in progress", ex.getMessage());
			}
		}
		
		return submitted;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  formDispatchInProgressRef()																													**/
	/**  																																				**/
	/********************************************************************************************************************************************************************/
	public Boolean formDispatchInProgressRef(String referenceId) {
		// Checks by reference id scoped to the current user, whereas formDispatchInProgress passes
		// no user id.
		boolean submitted = false;

		try {
			DBAdapter db = new DBAdapter(mContext);
			submitted = db.formDispatchRefInProgress(referenceId, GlobalState.getInstance().getCurrentUserId());
		}
		catch (Exception e) {
			try {
				Utilities.logException(e);
				Utilities.logError("Library:formDispatchInProgressRef(), error checking if dispatch referenceId is in progress", e.getMessage());
			}
			catch (Exception ex) {
				Utilities.logException(ex);
				Utilities.logError("Library:formDispatchInProgressRef(), error checking if dispatch is in progress", ex.getMessage());
			}
		}

		return submitted;
	}

    public FormStatus getLocalFormStatusByRefId(String referenceId) {
		// Null when the lookup throws; otherwise whatever status the database reports for this
		// reference id.
		FormStatus status = null;

		try {
			DBAdapter db = new DBAdapter(mContext);
			status = db.getFormStatusByRefId(referenceId);
		}
		catch (Exception e) {
			try {
				Utilities.logException(e);
				Utilities.logError("Library:getLocalFormStatusByRefId(), error checking local form status: ", e.getMessage());
			}
			catch (Exception ex) {
				Utilities.logException(ex);
				Utilities.logError("Library:getLocalFormStatusByRefId(), error checking local form status: ", ex.getMessage());
			}
		}

		return status;
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  getFormDispatchInProgressInstanceId()																													**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public String getFormDispatchInProgressInstanceId(String referenceId) {
		// Returns the submission id of the in-progress instance for this reference and the current
		// user, or null on error.
		String instanceId = null;
		
		try {
			DBAdapter db = new DBAdapter(mContext);
			instanceId = db.getFormDispatchInProgressInstanceId(referenceId, GlobalState.getInstance().getCurrentUserId());
		}
		catch (Exception e) {
			try {
				Utilities.logException(e);
				Utilities.logError("LibraryUtils", String.format("getFormDispatchInProgressFormId(), error getting form id for dispatch in progress: %s", e.getMessage()));
			} 
			catch (Exception ex) {
				Utilities.logException(ex);
				Utilities.logError("LibraryUtils", String.format("getFormDispatchInProgressFormId(), error getting form id for dispatch in progress: %s", ex.getMessage()));
			}
		}
		
		return instanceId;
	}

	/************************************************************************************************************************************************************************/
	/**                                                                                                                                                                       **/
	/**  getFormDispatchRefInProgressInstanceId()																															**/
	/**  																																					**/
	/************************************************************************************************************************************************************************/
	public String getFormDispatchRefInProgressInstanceId(String referenceId) {
		// The reference-based variant of the lookup above, also scoped to the current user.
		// Returns null on error.
		String instanceId = null;

		try {
			DBAdapter db = new DBAdapter(mContext);
			instanceId = db.getFormDispatchRefInProgressInstanceId(referenceId, GlobalState.getInstance().getCurrentUserId());
		}
		catch (Exception e) {
			try {
				Utilities.logException(e);
				Utilities.logError("LibraryUtils", String.format("getFormDispatchRefInProgressInstanceId(), error getting form id for dispatch in progress%s", e.getMessage()));
			}
			catch (Exception ex) {
				Utilities.logException(ex);
				Utilities.logError("LibraryUtils", String.format("getFormDispatchRefInProgressInstanceId(), error getting form id for dispatch in progress: %s", ex.getMessage()));
			}
		}

		return instanceId;
	}

	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  formDispatchRecall()																														    **/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public Boolean formDispatchRecall(int dispatchId) {
		// Starts as true, so a server call that throws GatekeeperException still reports success.
		// Only a false returned by the server call reports failure.
		boolean result = true;
		
		try {
			DBAdapter db = new DBAdapter(mContext);
			// The local in-progress copy is removed before the server is asked, whether or not the
			// server recall then succeeds.
			db.formDispatchDeleteInProgress(dispatchId);
		}
		catch (Exception e) {
			Utilities.logError("LibraryUtils", String.format("formDispatchRecall: %s", e.getMessage()));
		}
		
		try {
			result = GatekeeperApiClient.getInstance().formDispatchRecall(dispatchId);
		} 
		catch (GatekeeperException e) {
			Utilities.logInfo(TAG, String.format("syncAndReturnFormDispatchLibrary: %s", e.getMessage()));
		}
		
		return result;
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  workflowAndAnonDispatchInit()																													**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	private void workflowAndAnonDispatchInit(Form form, TaskProgressDialog progressDialog) {
		
		// Prepares a received workflow or anonymous dispatch form: it creates the media folder,
		// downloads the listed media with progress, and then deletes any local instance that has
		// the same submission id.
		boolean formExistsForSubmissionId = false;
		
		String currentFormInProgressDirectory = String.format("%s/%s", Utilities.getInternalStorageDirectory(), form.getSubmissionId());
    	File directory = new File(currentFormInProgressDirectory);
    	directory.mkdirs();
		
    	// get media
		ArrayList<String> mediaFiles = form.formMediaFiles();
		// The dialog is used only when there are media files. It moves from counting mode back to
		// its last non-counting message at the end. For example, three files show downloading 1 of
		// 3, then 2 of 3, then 3 of 3.
		if (mediaFiles != null && mediaFiles.size() > 0) {
			
			int totalFiles = mediaFiles.size();
			
			progressDialog.startCounting(totalFiles, String.format("%s %s %s", GlobalState.getInstance().getString(R.string.downloading), totalFiles, GlobalState.getInstance().getString(R.string.media_files)));
			
			int i = 0;
			for (String mediaFile : mediaFiles) {
		    	
				i++;
				
				progressDialog.updateProgressMessage(String.format("%s %s %s %s %s", GlobalState.getInstance().getString(R.string.downloading), 
						                                                                    i, 
						                                                                    GlobalState.getInstance().getString(R.string.of), 
						                                                                    totalFiles, 
						                                                                    GlobalState.getInstance().getString(R.string.media_files)));
				// download file
				GatekeeperApiClient.getInstance().downloadS3File(mediaFile, currentFormInProgressDirectory);
		    	
			}
			
			progressDialog.stopCounting(progressDialog.getLastNonCountingMessage());
			
		}
		
		// One adapter serves both the existence check and the delete below.
		DBAdapter db = new DBAdapter(mContext);

		// check for form existence in FormInstance table based on submission id
		try {
			// If the check throws, the flag stays false and no delete is attempted.
			formExistsForSubmissionId = db.formInstanceExists(form.getSubmissionId());
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("workflowAndAnonDispatchInit: %s", e.getMessage()));
		}

		// if a local form instance has this submission id, delete it
		try {

			// A local instance under this id is removed, so only the received form remains under
			// that submission id. The log line records the deletion with the form's name.
			if (formExistsForSubmissionId == true) {

				try {
					db.formInstanceDelete(form.getSubmissionId());
				} catch (Exception e) {
					Utilities.logError(TAG, String.format("workflowAndAnonDispatchInit: %s", e.getMessage()));
				}

				Utilities.logRemote(TAG, String.format("workflowAndAnonDispatchInit - Form dispatch caused deletion of submitted form %s, %s from FormInstance Table", form.getSubmissionId(), form.getFormName()));

			}
		}
		catch (Exception e) {
			Utilities.logException(e);
			Utilities.logError("Library:workflowAndAnonDispatchInit(), delete submission issue", e.getMessage());
		}

	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  syncToLocalFormDispatchLibrary()																												**/
	/**  																																				**/
	/********************************************************************************************************************************************************************/
	private void syncToLocalFormDispatchLibrary(List<FormDispatch> simpleList, TaskProgressDialog progressDialog) {
		// Reconciles the local dispatch table with the server list. When local rows exist,
		// dispatches missing on the server are deleted and those missing locally are downloaded.
		// When the table is empty, every listed dispatch is downloaded. Dispatches already started
		// as form instances are never downloaded again.
		try {
			
			Form dispatchForm = null;
			
		    DBAdapter db = new DBAdapter(mContext);
		    
		    // check to see if any forms exists in this Users Library, if not then set boolean to add all
			long formDispatchCount = db.formDispatchTotalCountCurrentUser();
            // Ids of dispatches already opened as form instances. Leaving them out of the remote
            // map means they are not downloaded again, and any dispatch row still held for them is
            // deleted by the next loop.
            ArrayList<Integer> inProgressFormIds = db.formDispatchInProgressIds();
			
			// check local library vs library on server
			if (formDispatchCount > 0) {
			
				// map remote library
				LinkedHashMap<Integer, FormDispatch> remoteLibrary = new LinkedHashMap<>();
                for (FormDispatch sf : simpleList) {
                	// if dispatch is in-progress (i.e. it exists in the FormInProgress table, do not map to the remote library)
                    if (!inProgressFormIds.contains(sf.getDispatchId())) {
                        remoteLibrary.put(sf.getDispatchId(), sf);
                    }
                }

                // map local library
				LinkedHashMap<Integer, FormDispatch> localLibrary = new LinkedHashMap<>();
				ArrayList<FormDispatch> localLibraryList = db.formDispatchList();
				for (FormDispatch sf : localLibraryList) {
					localLibrary.put(sf.getDispatchId(), sf);
				}

				// compare two lists
				for (int key : localLibrary.keySet()) {
					
					// if form exists locally but not on the server, delete it
					if (!remoteLibrary.containsKey(key)) {
						db.formDispatchDelete(key);
						FormDispatch forml = localLibrary.get(key);
						if (forml != null) {
							Utilities.logInfo(TAG, String.format("Dispatch Deleted: %s", forml.getFormName()));
						}
					} 
				}

				// local library and remote library are in sync now, add missing local forms
				for (int key : remoteLibrary.keySet()) {
					
					// Each remote dispatch has its own try, so a GatekeeperException skips only
					// that dispatch. Other exception types reach the outer catch and end the whole
					// sync.
					try {
						
						if (!localLibrary.containsKey(key)) {
							
							FormDispatch simpleForm = remoteLibrary.get(key);
							dispatchForm = null;
							
							// update dialog
							if (progressDialog != null) {
								if (simpleForm != null) {
									progressDialog.updateProgressMessage(String.format("%s '%s' v.%s", GlobalState.getInstance().getString(R.string.loading_dispatch_form), simpleForm.getFormName(), simpleForm.getVersion()));							
								}
							}
							
							// load form dispatch definition
							dispatchForm = GatekeeperApiClient.getInstance().formDispatchRetrieveById(key, true);
							
							if (dispatchForm != null) {
                                // The group flag and user group id are copied from the summary
                                // entry onto the full form before it is stored.
                                FormDispatch matchingFormDispatch = remoteLibrary.get(key);
                                if (matchingFormDispatch != null) {
                                    dispatchForm.setGroupDispatch(matchingFormDispatch.isGroupDispatch());
                                    dispatchForm.setUserGroupUniqueId(matchingFormDispatch.getUserGroupUniqueId());
                                }

                                // The display value is rendered before storing, so the inbox list
                                // can show it without rebuilding the form.
                                String displayReferenceMask = dispatchForm.renderFormDisplayMask();
								if (!Utilities.stringIsBlank(displayReferenceMask)) {
									dispatchForm.setDisplayMaskValue(displayReferenceMask);
								}

								// Only a form that arrives with a submission id gets the media
								// download and old-instance cleanup.
								if (!Utilities.stringIsBlank(dispatchForm.getSubmissionId())) {
								    workflowAndAnonDispatchInit(dispatchForm, progressDialog);
                                }

								// mark dispatch as on device
								try {

									// Group dispatches skip the OnDevice status update on this
									// path.
									if (!dispatchForm.isGroupDispatch()) {
										// Anonymous launches report status by launch token, and
										// others by user id and dispatch id. A failure here is
										// logged and the dispatch is still stored.
										if (GlobalState.getInstance().isAnonDispatchLaunch()) {
											GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(GlobalState.getInstance().getLaunchToken(), "OnDevice");
										}
										else {
											GatekeeperApiClient.getInstance().updateFormDispatchStatus(GlobalState.getInstance().getCurrentUserId(), dispatchForm.getDispatchId(), "OnDevice");
										}
									}
								}
								catch (Exception e) {
									Utilities.logError(TAG, e.getMessage());
								}

				            	// Stored after the status attempt, whatever its result.
				            	db.formDispatchAdd(dispatchForm);
 
				            	// save thumbnail
				            	if (!Utilities.stringIsBlank(dispatchForm.getFormThumbnail())) {
				            		// The thumbnail goes into the download cache, which is where
				            		// getFormThumbnailImage looks for it.
				            		GatekeeperApiClient.getInstance().downloadS3File(dispatchForm.getFormThumbnail(), Utilities.downloadCacheStorageDirectory());
				            	}

								// if Dispatch has attachments, save them to the media directory
								if (dispatchForm.getDispatchAttachments() != null && !dispatchForm.getDispatchAttachments().isEmpty()) {
									// Attachments go into the shared dispatch attachment cache.
									// startFormDispatchInstance moves them into the form folder
									// when the dispatch is opened.
									retrieveAndStoreDispatchAttachments(dispatchForm, progressDialog);
								}

								Utilities.logInfo(TAG, String.format("syncToLocalFormDispatchLibrary - Form Dispatch Added - portalKey: %s; formName: %s", key, dispatchForm.getFormName()));
							}
						} // -- end if not contains
						
					} 
					catch (GatekeeperException e) {
						Utilities.logError(TAG, String.format("syncToLocalFormDispatchLibrary(), Exception Loc1: %s", e.getMessage()));		
					}	

				} // -- end remote library loop
				
			} 
			
			else {
				
				// Empty local table: every listed dispatch that is not in progress is fetched.
				// Each iteration catches all exceptions, so one bad dispatch never stops the rest.
				for (FormDispatch dispatch : simpleList) {
					
					dispatchForm = null;
					
					try {
						
						// if dispatch is in-progress (i.e. it exists in the FormInProgress table, do not download for sync)
                		if (!inProgressFormIds.contains(dispatch.getDispatchId())) {
							
							if (progressDialog != null) {
								progressDialog.updateProgressMessage(String.format("%s '%s' v:%s", GlobalState.getInstance().getString(R.string.loading_dispatch_form), dispatch.getFormName(), dispatch.getVersion()));	
							}
							
							// remote fetch
							dispatchForm = GatekeeperApiClient.getInstance().formDispatchRetrieveById(dispatch.getDispatchId(), true);
							
							if (dispatchForm != null) {
								// The group flags are copied from the summary entry here as well,
								// before the display mask is rendered and the dispatch is stored.
								dispatchForm.setGroupDispatch(dispatch.isGroupDispatch());
                                dispatchForm.setUserGroupUniqueId(dispatch.getUserGroupUniqueId());
								String displayReferenceMask = dispatchForm.renderFormDisplayMask();
								if (!Utilities.stringIsBlank(displayReferenceMask)) {
									dispatchForm.setDisplayMaskValue(displayReferenceMask);
								}
								if (!Utilities.stringIsBlank(dispatchForm.getSubmissionId())) {
									workflowAndAnonDispatchInit(dispatchForm, progressDialog);
								}

								// mark dispatch as on device
								try {
									if (GlobalState.getInstance().isAnonDispatchLaunch()) {
										GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(GlobalState.getInstance().getLaunchToken(), "OnDevice");
									}
									else {
										GatekeeperApiClient.getInstance().updateFormDispatchStatus(GlobalState.getInstance().getCurrentUserId(), dispatchForm.getDispatchId(), "OnDevice");
									}
								}
								catch (Exception e) {
									Utilities.logError(TAG, String.format("syncToLocalFormDispatchLibrary: %s", e.getMessage()));
								}
								db.formDispatchAdd(dispatchForm);

				            	// if Dispatch has attachments, save them to the media directory
								if (dispatchForm.getDispatchAttachments() != null && !dispatchForm.getDispatchAttachments().isEmpty()) {
									retrieveAndStoreDispatchAttachments(dispatchForm, progressDialog);
								}

							}
							
							else {
								// A null fetch is logged with its dispatch id. Nothing is stored
								// and the status is not updated.
								Utilities.logError(TAG, String.format("syncToLocalFormDispatchLibrary(), Dispatch Form Null, dispatchId: %s", dispatch.getDispatchId()));
							}
                		}
                		else {
                			Utilities.logInfo(TAG, String.format("syncToLocalFormDispatchLibrary(), Already In-Progress, dispatchId %s", dispatch.getDispatchId()));
                		}
					}
					catch (Exception e) {
						Utilities.logError(TAG, String.format("syncToLocalFormDispatchLibrary(), Exception Loc2: %s", e.getMessage()));
					}
				}
			}

		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("syncToLocalFormDispatchLibrary() : %s", e.getMessage()));
		}
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  retrieveAndStoreDispatchAttachments()																											**/
	/**  																																				**/
	/********************************************************************************************************************************************************************/
	private void retrieveAndStoreDispatchAttachments(Form form, TaskProgressDialog progressDialog) {
		// Downloads into the shared dispatch attachments directory rather than into the form's
		// media folder, counting one progress step per file. For example, four attachments move
		// the bar from 1 to 4.
		if (form != null && form.getDispatchAttachments() != null && !form.getDispatchAttachments().isEmpty()) {

			List<DispatchAttachment> attachments = form.getDispatchAttachments();

			int totalFiles = attachments.size();
			progressDialog.startCounting(totalFiles, String.format("%s %s %s", GlobalState.getInstance().getString(R.string.downloading), totalFiles, GlobalState.getInstance().getString(R.string.dispatch_attachments)));

			int i = 0;
			for (DispatchAttachment dispatchAttachment : attachments) {

				i++;

				progressDialog.updateProgressMessage(String.format("%s %s %s %s %s", GlobalState.getInstance().getString(R.string.downloading), i, GlobalState.getInstance().getString(R.string.of), totalFiles, GlobalState.getInstance().getString(R.string.attachment_files)));

				// download file
				GatekeeperApiClient.getInstance().downloadS3File(dispatchAttachment.getMediaKey(), Utilities.getDispatchAttachmentsStorageDirectory());

				progressDialog.incrementProgressBy(1);
			}

			// Leaves counting mode and restores the message shown before the downloads began.
			progressDialog.stopCounting(progressDialog.getLastNonCountingMessage());

		}
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  syncAndReturnFormDispatchLibrary																												**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public int syncAndReturnFormDispatchLibrary(TaskProgressDialog progressDialog) {
		
		// 0 means success or no network. Otherwise it is the status code of the
		// GatekeeperException from either list call. Errors during the per-dispatch sync are
		// handled inside it and do not change this code.
		int statusCode = 0;

		Utilities.logInfo(TAG, "syncAndReturnFormDispatchLibrary");
		
		if (Utilities.isNetworkAvailable()) {
		
	    	List<FormDispatch> simpleList;
			try {
				simpleList = GatekeeperApiClient.getInstance().formDispatchListRetrieve();
                // Group dispatches are appended to the personal list, so both kinds go through one
                // reconcile. This requires the returned personal list to support addAll.
                if (GlobalState.getInstance().isGroupDispatchEnabled()) {
                    simpleList.addAll(GatekeeperApiClient.getInstance().groupDispatchListRetrieve());
                }
				syncToLocalFormDispatchLibrary(simpleList, progressDialog);	
			} 
			catch (GatekeeperException e) {
				statusCode = e.getStatusCode();
				Utilities.logInfo(TAG, String.format("syncAndReturnFormDispatchLibrary: %s", e.getMessage()));
			}
			
		}
		
		return statusCode;
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  getLocalFormDispatchLibrary																														**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public ArrayList<FormDispatch> getLocalFormDispatchLibrary(String referenceId) {
		// Returns an empty list, not null, on error. A blank reference id lists all dispatches.
		ArrayList<FormDispatch> dispatchFormList = new ArrayList<>();
			
		try {
			DBAdapter db = new DBAdapter(mContext);
			dispatchFormList = !Utilities.stringIsBlank(referenceId) ? db.formDispatchList(referenceId) : db.formDispatchList();
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("getLocalFormDispatchLibrary: %s", e.getMessage()));
		}		
		
		return dispatchFormList;
	}
	
	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  loadInProgressFormDispatchIds																													**/
	/**  																																				**/
	/********************************************************************************************************************************************************************/
	public ArrayList<Integer> loadInProgressFormDispatchIds() {
		// Returns an empty list on error, so callers can call contains on the result without a
		// null check.
		ArrayList<Integer> idList = new ArrayList<>();	
		
		try {
			DBAdapter db = new DBAdapter(mContext);
			idList = db.formDispatchInProgressIds();
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("loadInProgressFormDispatchIds:  %s", e.getMessage()));
		}
		
		return idList;
	}

	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  returnLibraryGroup																																**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public static int returnLibraryGroup(Context context) {

		// Returns a status code: 0 for success or no network, otherwise the GatekeeperException
		// code. Groups are written only when the server returns at least one and
		// createLibraryGroupTables reports true.
		int statusCode = 0;

		if (Utilities.isNetworkAvailable()) {

			ArrayList<LibraryGroup> groupList;
			try {
				groupList = GatekeeperApiClient.getInstance().libraryGroupListRetrieve();
				if(groupList != null && groupList.size() > 0){
					try {
						DBAdapter db = new DBAdapter(context);
						if(db.createLibraryGroupTables()){
							db.insertLibraryGroups(groupList, GlobalState.getInstance().getCurrentUserId(), GlobalState.getInstance().getCurrentAccountId());
						}
					} catch (Exception e) {
						Utilities.logError(TAG, String.format("Error in returnLibraryGroup %s", e.getMessage()));
					}
				}
			}
			catch (GatekeeperException e) {
				// Logging is skipped when the current user id is -1. The status code is returned
				// in either case.
				if (GlobalState.getInstance().getCurrentUserId() != -1) {
					Utilities.logError(TAG, String.format("returnLibraryGroup() : %s", e.getMessage()));
				}
				statusCode = e.getStatusCode();
			}

		}

		return statusCode;
	}

	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  syncAndReturnLibraryGroup																													    **/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public int syncAndReturnLibraryGroup(int groupId, TaskProgressDialog progressDialog) {
		
		// Refreshes one group: its group-to-form rows are replaced, then its forms are synced into
		// the library without deleting local forms missing from this list, because the list covers
		// only one group.
		int statusCode = 0;
		
		if (Utilities.isNetworkAvailable()) {
	    	
	    	ArrayList<FormSimple> formList;
			try {
				formList = GatekeeperApiClient.getInstance().libraryGroupRetrieve(groupId);
				if(formList != null) {
					insertLibraryGroupForms(groupId, formList);
					syncToLocalFormLibrary(formList, false, progressDialog);
				}
			} 
			catch (GatekeeperException e) {
				if (GlobalState.getInstance().getCurrentUserId() != -1) {
					Utilities.logError(TAG, String.format("syncAndReturnLibraryGroup() : %s", e.getMessage()));
				}
				statusCode = e.getStatusCode();
			}
		}
		
		return statusCode;
	}

	// replace the stored forms of a library group
	public void insertLibraryGroupForms(int groupId, ArrayList<FormSimple> formList) {
		// A null or empty list leaves the stored group rows untouched, so a group that empties on
		// the server keeps its old rows locally.
		if (formList != null && formList.size() > 0) {
			try {
				DBAdapter db = new DBAdapter(mContext);
				// The delete runs before the insert, so rows from the previous sync cannot stay
				// next to the new ones.
				db.deleteLibraryGroupForms(groupId);
				db.insertLibraryGroupForms(formList, groupId);
			} catch (Exception e) {
				Utilities.logError(TAG, String.format("Error in insertLibraryGroupForms %s", e.getMessage()));
			}
		}
	}

	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  syncAndReturnFormLibrary																														**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public int syncAndReturnFormLibrary(TaskProgressDialog progressDialog) {
		
		// Full library sync through the private overload with removeAllRemoved true, so local
		// forms absent from the server list are deleted.
		int statusCode = 0;
		
		if (Utilities.isNetworkAvailable()) {
		
			try {
				ArrayList<FormSimple> formList = GatekeeperApiClient.getInstance().formSimpleListRetrieve();
				syncToLocalFormLibrary(progressDialog, formList);
			} 
			catch (GatekeeperException e) {
				if (GlobalState.getInstance().getCurrentUserId() != -1) {
					Utilities.logError(TAG, String.format("syncAndReturnFormLibrary() : %s", e.getMessage()));
				}
				statusCode = e.getStatusCode();
			}

		}
		
		return statusCode;
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  changeFormInstanceStatus																														**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public Boolean changeFormInstanceStatus(FormStatus status, String currentSubmissionId) {
		// Returns the database result, or false if the update throws.
		boolean success = false;
		
		try {
			DBAdapter db = new DBAdapter(mContext);
			success = db.changeFormInstanceStatus(status, currentSubmissionId);
		}
        catch (Exception e) {
            Utilities.logError(TAG, String.format("Error in changeFormInstanceStatus: %s", e.getMessage()));
        }
		
		return success;
	}

	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  loadLocalFormLibrary																															**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public ArrayList<FormSimple> loadLocalFormLibrary(String filterText) {
		// Filter text is trimmed before the query. A blank filter lists the whole library, and an
		// error returns an empty list.
		ArrayList<FormSimple> formList = new ArrayList<>();
			
		try {
			DBAdapter db = new DBAdapter(mContext);
			formList = !Utilities.stringIsBlank(filterText) ? db.formLibrarySimpleList(filterText.trim()) : db.formLibrarySimpleList();
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("Error in loadLocalFormLibrary: %s", e.getMessage()));
		}
		
		return formList;
	}
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  loadLocalLibraryGroupForms																														**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public ArrayList<FormSimple> loadLocalLibraryGroupForms(int groupId) {
		// Lists the forms stored for one library group. Returns an empty list on error.
		ArrayList<FormSimple> formList = new ArrayList<>();
		try {
			DBAdapter db = new DBAdapter(mContext);
			formList = db.formLibrarySimpleList(groupId);
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("loadLocalLibraryGroupForms() : %s", e.getMessage()));
		}
		return formList;
	}
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  loadLocalLibraryGroup																														**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public ArrayList<LibraryGroup> loadLocalLibraryGroup() {
		// Lists the locally stored groups. Returns an empty list on error.
		ArrayList<LibraryGroup> list = new ArrayList<>();
		try {
			DBAdapter db = new DBAdapter(mContext);
			list = db.libraryGroupList();
		} catch (Exception e) {
			Utilities.logError(TAG, String.format("loadLocalLibraryGroup() : %s", e.getMessage()));
		}
		return list;
	}


	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  syncToLocalFormLibrary																															**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	private void syncToLocalFormLibrary(TaskProgressDialog progressDialog, ArrayList<FormSimple> simpleList) {
		// The parameter order differs from the three-argument overload, and this one always
		// removes forms missing on the server.
		syncToLocalFormLibrary(simpleList, true, progressDialog);
    }


    /**
     * The field's default value holds the media key. Document viewer files go to the download
     * cache and inline photos to the inline photo cache; any other field type passes an empty
     * directory string.
     */
    public void downloadMedia(Field nextField) {
		String download_dir = "";
		if(nextField.getFieldType().equals(FieldType.DOCUMENT_VIEWER)) {
			download_dir = Utilities.downloadCacheStorageDirectory();
		}
		else if(nextField.getFieldType().equals(FieldType.INLINE_PHOTO)) {
			download_dir = Utilities.inlinePhotosCacheStorageDirectory();
		}
		GatekeeperApiClient.getInstance().downloadS3File(nextField.getDefaultValue(), download_dir);
	}

	/**
	 * Two passes over id-keyed maps. The first walks local forms, deleting those missing on the
	 * server when removeAllRemoved is set and re-fetching those whose version differs. The second
	 * walks server forms, fetching and storing those not present locally together with their
	 * preloaded media and thumbnail.
	 */
	private void syncToLocalFormLibrary(ArrayList<FormSimple> simpleList, boolean removeAllRemoved, TaskProgressDialog progressDialog) {
		  
		try {

		    DBAdapter db = new DBAdapter(mContext);
		    ArrayList<FormSimple> localFormList;
	    	FormSimple serverForm;
	    	FormSimple localForm;
	    		    		    	
	    	// map API elements
			LinkedHashMap<Integer, FormSimple> serverFormList = new LinkedHashMap<>();
	        for(FormSimple form : simpleList) {
	        	// A form id listed twice keeps the later entry's data at the position of the
	        	// first.
	        	serverFormList.put(form.getFormId(), form);
	        }
	       	
			// Always the full local library, even when syncing a single group. With
			// removeAllRemoved false, forms outside that group are left alone.
			localFormList = db.formLibrarySimpleList();
			LinkedHashMap<Integer, FormSimple> localFormList2 = new LinkedHashMap<>();
			for (FormSimple localForml:localFormList) {
				localFormList2.put(localForml.getFormId(), localForml);
			}
			
			// loop local forms
			for (int key2 : localFormList2.keySet()) {

				if (!serverFormList.containsKey(key2)) {
		    		if (removeAllRemoved) {
						// delete local forms missing on server
						db.formLibraryDelete(key2);
						Utilities.logInfo(TAG, String.format("syncToLocalFormLibrary, Form Deleted: %s", localFormList2.get(key2).getFormName()));
		    		}
				}
				else {
					// version mismatch check
					serverForm = serverFormList.get(key2);
		    		localForm = localFormList2.get(key2);
		    		// Any difference triggers a refetch, so a server version lower than the local
		    		// one also replaces it. For example, local 5 with server 4 is refetched and
		    		// stored.
		    		if (localForm.getVersion() != serverForm.getVersion()) {
		    			// retrieve from API
		    			Form form = GatekeeperApiClient.getInstance().formRetrieveById(String.valueOf(serverForm.getFormId()));
						// delete local
						db.formLibraryDelete(localForm.getFormId());		    			
						// add updated
		            	db.formLibraryAdd(form);
		            	// The definition text is dropped from memory once it has been stored.
		            	form.setFormDef(null);
	            		Utilities.logInfo(TAG, String.format("syncToLocalFormLibrary - From Updated: %s", form.getFormName()));
	        		}
				}
				
			}

			// server forms versions are good here then, sync data
			progressDialog.startCounting(serverFormList.size(), String.format("%s %s %s...", GlobalState.getInstance().getString(R.string.syncing), serverFormList.size(), GlobalState.getInstance().getString(R.string.forms)));
			
			// loop server forms
			for (int key3 : serverFormList.keySet()) { // get forms that are on server but not local
												
				// compare server and local forms, detect missing form
				if(!localFormList2.containsKey(key3)) {
					
					// if local form not found, retrieve entire form via api
					// and add
					Form form = GatekeeperApiClient.getInstance().formRetrieveById(String.valueOf(key3));
					
					// Opens a fresh adapter if isDbOpen reports the current one closed. Later
					// forms in the loop then reuse the new adapter.
					if(!db.isDbOpen()) {
						db = new DBAdapter(mContext);
					}
					
					db.formLibraryAdd(form);

					// download linked media for document viewer and inline photo fields
					if (form.getFormDef().contains("fieldType\":\"DocumentViewer") || form.getFormDef().contains("fieldType\":\"InlinePhoto")) {
						// Reached only when the raw JSON text contains a DocumentViewer or
						// InlinePhoto field type, so most forms skip this parse. The match depends
						// on the exact serialisation, with no space after the colon.
						try {
							Form f = new Form(new JSONObject(form.getFormDef()));
							ArrayList<Field> fields = f.preLoadFields();
							if (fields != null) {
								// The count advances only for files actually downloaded, while the
								// total shown is fields.size(). For example, four fields with one
								// already cached show 1, 2 and 3 of 4.
								int count = 1;
								for (Field nextField : fields) {
									if (!Utilities.isCached(nextField.getDefaultValue(), nextField.getFieldType())) {
										progressDialog.updateProgressMessage(String.format("%s %s %s %s %s...", GlobalState.getInstance().getString(R.string.loading),
																						count,
																						GlobalState.getInstance().getString(R.string.of),
																						fields.size(),
																						GlobalState.getInstance().getString(R.string.offline_media_files)));
										downloadMedia(nextField);
										count++;
									}
								}
								// Restores the syncing message once the media downloads for this
								// form are finished.
								progressDialog.updateProgressMessage(String.format("%s %s %s...", GlobalState.getInstance().getString(R.string.syncing), serverFormList.size(), GlobalState.getInstance().getString(R.string.forms_cc)));

							}
						}
						catch (Exception e) {
							Utilities.logError(TAG, String.format("syncToLocalFormLibrary() error downloading media: %s", e.getMessage()));
						}
					}
					
					// See whether the form has an associated thumbnail, and if so, download
					if (!Utilities.stringIsBlank(form.getFormThumbnail())) {
						// The thumbnail fetch runs as a background task, so the sync loop does not
						// wait for it.
						new AmazonDownloadFileTask().execute(form.getFormThumbnail(), Utilities.downloadCacheStorageDirectory());
					}
			            
					// remove form def as no longer needed in memory here
					form.setFormDef(null);
					    			    	
				}

				// update dialog
				progressDialog.incrementProgressBy(1);
			
			} // -- end for loop that compares server/local forms
			
		} 
		catch (Exception e) {
			Utilities.logError(TAG, String.format("syncToLocalFormLibrary() : %s", e.getMessage()));
        }
		finally {
			// In finally, so counting mode ends even when the sync fails partway.
			progressDialog.stopCounting(progressDialog.getLastNonCountingMessage());
		}
		
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  getLookupListDataSources()																														**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public ArrayList<DataSource> getLookupListDataSources(Field field) {
		// Null when the field is null, has no lookup list id, or the query fails.
		ArrayList<DataSource> values = null;
		
		if (field != null && !Utilities.stringIsBlank(field.getLookupListId())) {
			try {
				DBAdapter db = new DBAdapter(mContext);
				
				// Four slots in a fixed order (name, filter key, score, value), with null in any
				// slot the field leaves blank, so each position keeps its meaning. For example,
				// only name and value set gives [name, null, null, value].
				ArrayList<String> columnMap = new ArrayList<>();
				if (!Utilities.stringIsBlank(field.getNameColumn())) {
					columnMap.add(field.getNameColumn());
				}
				else {
					columnMap.add(null);
				}
				if (!Utilities.stringIsBlank(field.getFilterKeyColumn())) {
					columnMap.add(field.getFilterKeyColumn());
				}
				else {
					columnMap.add(null);
				}
				if (!Utilities.stringIsBlank(field.getScoreColumn())) {
					columnMap.add(field.getScoreColumn());
				}
				else {
					columnMap.add(null);
				}	
				if (!Utilities.stringIsBlank(field.getValueColumn())) {
					columnMap.add(field.getValueColumn());
				}
				else {
					columnMap.add(null);
				}	

				values = db.getLookupListValues(field.getLookupListId(), columnMap);
			}
			catch (Exception e) {
				Utilities.logError(TAG, String.format("getLookupListDataSources() : %s", e.getMessage()));
			}
		}
		
		return values;
	}

	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  getDataSources()  																															    **/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public ArrayList<DataSource> getDataSources(String listId) {
		// Reads a global list's values from the local database by list id. Returns null on error.
		ArrayList<DataSource> retval = null;

		try {
			DBAdapter db = new DBAdapter(mContext);
			retval = db.getGlobalListValues(listId);
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("GlobalLists, getDataSources(), listId = %s : %s", listId, e.getMessage()));
		}

		return retval;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  getDataSourceRemote()  																														    **/
	/**  																																				**/
	/********************************************************************************************************************************************************************/
	public ArrayList<DataSource> getDataSourceRemote(String url, String username, String password, String token) throws GatekeeperException {
		// Exceptions from the client propagate. Only a 200 response is parsed, and array items
		// that are not objects are skipped.
		ArrayList<DataSource> dataSources = new ArrayList<>();

		GatekeeperResult result = GatekeeperApiClient.getInstance().httpGetExternal(url, "getDataSourceRemote()");
		if (result != null && result.getCode() == 200) {
			// A response without a top-level dataSource array yields an empty list rather than an
			// error.
			JSONArray dataSourceArr = result.getData().optJSONArray("dataSource");
			if (dataSourceArr != null) {
				for (int i = 0, j = dataSourceArr.length(); i < j; i++) {
					JSONObject nextDataSource = dataSourceArr.optJSONObject(i);
					if (nextDataSource != null) {
						dataSources.add(new DataSource(nextDataSource));
					}
				}
			}
		}
		else {
			// Any result other than 200 is raised as an exception carrying the result's error
			// text.
			throw new GatekeeperException(result.getError());
		}

		return dataSources;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  filterList()  																																    **/
	/**  																																				**/
	/********************************************************************************************************************************************************************/
	public static ArrayList<DataSource> filterList(ArrayList<DataSource> fullList, String formKey) {
		// exact filter key match, ignoring case
		ArrayList<DataSource> dataSourceFiltered = new ArrayList<>();
		for (DataSource row: fullList) {
			// Rows with a null filter value never match. A null formKey also matches nothing,
			// because equalsIgnoreCase(null) returns false.
			if (row.getFilterValue() != null && row.getFilterValue().equalsIgnoreCase(formKey)) {
				dataSourceFiltered.add(row);
			}
		}
		
		return dataSourceFiltered;
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  loadFile()																																		**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public ArrayList<DataSource> loadFile(String name) {
		
		String csvLine;
		String[] row;
		DataSource record;
		// Null if the download fails before reading starts. If reading fails midway, the rows
		// parsed so far are returned.
		ArrayList<DataSource> data = null;

		try {
			
			// The API client supplies the download URL for the stored file name.
			String url = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrlJSON(name);
			// connect and read file
			URL url2 = new URL(url);
		    URLConnection ucon = url2.openConnection();
		    ucon.connect();
		    InputStream is = url2.openStream();
	        BufferedInputStream bis = new BufferedInputStream(is);
	        
	        // read the contents of the file
	        try (BufferedReader b = new BufferedReader(new InputStreamReader(bis, "UTF-8"))) {
		        	
		        	// Created only after the reader opens, so a null result means nothing was
		        	// read.
		        	data = new ArrayList<>();
		            csvLine = b.readLine();

		            while(csvLine != null) {
		            	
		                // Lines are split on every comma with no quoting rules, so commas inside
		                // values must arrive encoded as &#44;. They are restored below, after the
		                // split. String.split drops trailing empty fields: "a,b,," gives two
		                // columns, leaving the filter value and number unset.
		                row = csvLine.split(",");

				         // construct object
		                record = new DataSource();
		         
		         		// Column positions: 0 is the name, 1 the value, 2 the filter value and 3
		         		// the number. Columns past the fourth are read but ignored.
		         		int i = 0;
		         		for(String s : row) {
		
		         			// convert escaped symbols back to regular form
		         			s = s.replace("&#44;", ",");
		         			s = s.replace("&#148;", "\"");
		         			s = s.replace("&#146;", "'");
		         			s = s.replace("&#39;", "'");
		         			s = s.replace("&#9;", "\t");
		         			s = s.replace("&#92;", "\\");
		         			s = s.replace("&#10;", "\n");
		         			s = s.replace("&#13;", "\r");
		         			           			         			
		         			switch (i) {
		         			
		     		         case 0:
		     		        	 record.setName(s);
		     		        	 break;
		     		         
		     		         case 1:
		     		        	 record.setValue(s);
		     		        	 break;
		     		         
		     		         case 2:
		     		        	 record.setFilterValue(s);
		     		        	 break;
		     		         
		     		         case 3:
		     		        	 try {
		     		        		 // A non-numeric fourth column stores 0.0 instead of dropping
		     		        		 // the row.
		     		        		 record.setNumberValue(Double.parseDouble(s));
		     		        	 }
		     		        	 catch (Exception e) {
		     		        		 record.setNumberValue(0.0);
		     		        	 }
		     		        	 break;
		         			}
		         			
		         			i++;
		         		}

		                data.add(record);
		                csvLine = b.readLine();
		                
		            }
		        }
	        catch (Exception e) {
	            Utilities.logError(TAG, String.format("loadFile() : Exception loading Global List file %s %s", name, e.getMessage()));
	        }
			
		}
		catch (Exception e) {
            Utilities.logError(TAG, String.format("loadFile() : Error Downloading Global List File data %s %s", name, e.getMessage()));
		}
		
		return data;
		
		
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  isErrorFile()																																	**/
    /**																																					**/
	/********************************************************************************************************************************************************************/
	public boolean isErrorFile(String filepath) {
		// True only when the path exists and is not a directory.
		File file = new File(filepath);
		return file.exists() && !file.isDirectory();
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  getErrorFileCount()																															**/
    /**																																					**/
	/********************************************************************************************************************************************************************/
	public int getErrorFileCount(String filename) {
		
		// Reads the first line as an integer, subtracts 2 from any positive value and clamps the
		// result at 0. For example, a stored 5 gives 3, a stored 1 gives 0, and a missing or
		// unparsable file gives 0.
		int count = 0;
		
		try {
			try (BufferedReader br = new BufferedReader(new FileReader(filename))) {
				String line = br.readLine();
				count = Integer.parseInt(line);
			}
		}
		catch (Exception e) {
            Utilities.logError(TAG, String.format("getErrorFileCount - filename: %s, error: %s", filename, e.getMessage()));
		}
		
		if (count > 0) {
			count -=2;
			if (count < 0) {
				count = 0;
			}
		}
		
		return count;
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  createErrorFile()																															    **/
    /**																																					**/
	/********************************************************************************************************************************************************************/
	public void createErrorFile(int count, String filename) {
		
		// Writes the count as decimal text, replacing the file's contents. This is the format
		// getErrorFileCount reads back.
		try {
			
		     File file = new File(filename);
		     if (!file.exists() && !file.isDirectory()) {
		        file.createNewFile();
		    }
		
		    // If the file could not be created, the method returns without writing and without
		    // logging.
		    if (!file.exists()) return;
			
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, false))) {
				bw.write(Integer.toString(count));
				bw.flush();
			}
			catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError(TAG, e.getMessage());
			}
			
		}
		catch (Exception e) {
            Utilities.logError(TAG, String.format("createErrorFile: %s", e.getMessage()));
		}
		
		
	}

    /********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  deleteErrorFile()																															**/
    /**																																					**/
	/********************************************************************************************************************************************************************/
	public void deleteErrorFile(String filename) {
		
		File file = new File(filename);
		if (file.exists() && !file.isDirectory()) {
			try {
				//noinspection ResultOfMethodCallIgnored
				file.delete();
			}
			catch (Exception e) {
	            Utilities.logError(TAG, String.format("deleteErrorFile: %s", e.getMessage()));
			}
		}
	    
	}

    /********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
    /**  getDeviceInfo()                                                                                                                                             **/
    /**  Collects app and device details                                                                                                                               **/
    /********************************************************************************************************************************************************************/
    public static DeviceInfo getDeviceInfo(Activity activity) {

        // A failure partway, for example in the package lookup, returns the object with only the
        // fields set before it.
        DeviceInfo result = new DeviceInfo();

        try {

            result.setAppName(activity.getString(R.string.app_name));
            result.setAppVersion(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);

            result.setDevice(Build.DEVICE);
            result.setSdkInt(Build.VERSION.SDK_INT);
            result.setRelease(Build.VERSION.RELEASE);
            result.setIncremental(Build.VERSION.INCREMENTAL);
            result.setBrand(Build.BRAND);
            result.setManufacturer(Build.MANUFACTURER);
            result.setModel(Build.MODEL);
            result.setProduct(Build.PRODUCT);
            long freeStorage = Utilities.getInternalStorageDirectoryRoot().getUsableSpace();
            if (freeStorage > 0) {
                // Bytes are converted to whole megabytes by integer division; for example,
                // 3,221,225,472 bytes gives 3072. A reading of zero leaves the field unset.
                result.setFreeDiskMb(freeStorage / (1024 * 1024));
            }
            long totalStorage = Utilities.getInternalStorageDirectoryRoot().getTotalSpace();
            if (totalStorage > 0) {
                result.setTotalDiskMb(totalStorage / (1024 * 1024));
            }
            Runtime rt = Runtime.getRuntime();
            // Runtime figures describe this process's Java heap, not the device's physical memory.
            result.setTotalMemoryMb(rt.totalMemory() / (1024 * 1024));
            result.setFreeMemoryMb(rt.freeMemory() / (1024 * 1024));

        }
        catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, String.format("getDeviceInfo: %s", e.getMessage()));
        }

        return result;

    }
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  writeToFile()  																																**/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public static void writeToFile(String text, String directory, String filename) {
				
		// mkdir creates only the last folder level, so a directory whose parent is missing is not
		// created, and the write then fails into a catch.
		try {
	        
			if (!new File(directory).exists()) {
				File dir = new File(directory);
				//noinspection ResultOfMethodCallIgnored
				dir.mkdir();
			}
			
			String filepath = String.format("%s/%s", directory, filename);
			File file = new File(filepath);
			// An existing file is deleted and recreated, so the text always replaces the old
			// contents.
			if (!file.exists() && !file.isDirectory()) {
				//noinspection ResultOfMethodCallIgnored
				file.createNewFile();
			}
			else if (file.exists()) {
				//noinspection ResultOfMethodCallIgnored
				file.delete();
				//noinspection ResultOfMethodCallIgnored
				file.createNewFile();
			} 

			// If the file could not be created, the text is dropped and nothing is logged.
			if (!file.exists()) return;
			
			try (BufferedWriter bw = new BufferedWriter(new FileWriter(file, false))) {
				bw.write(text);
				bw.flush();
			}
			catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError(TAG, e.getMessage());
			}
			
		}
		catch (Exception e) {
			Utilities.logError(TAG, e.getMessage());
		}

		
	}
	
    /********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  scrollToView()  																																**/
    /**                                                                                                                                                                **/
	/********************************************************************************************************************************************************************/
	public static void scrollToView(final NestedScrollView scrollView, final View view) {
		// Focus is requested first. The scroll happens only when no part of the view is visible
		// inside the scroll view, and it is posted so it runs after the current message on the
		// main thread.
		view.requestFocus();

		final Rect scrollBounds = new Rect();
		scrollView.getHitRect(scrollBounds);
		if (!view.getLocalVisibleRect(scrollBounds)) {
	        new Handler().post(() -> scrollView.smoothScrollTo(0, view.getBottom()));
	    }
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  copySubmittedForm()                                                                                                                                           **/
	/**                                                                                                                                                                **/
	/********************************************************************************************************************************************************************/
	public static void copySubmittedForm(FormSimple mFormSimple, Boolean copyDataFiles, TaskProgressDialog progressDialog, Context context) {

		// Copies a submitted instance into a new in-progress form. Every occurrence of the old
		// submission id in the stored JSON is replaced, chosen data files are copied into the new
		// folder, and the result becomes currentForm and is saved through startFormInstance
		// without a second id change.
		if (mFormSimple != null) {
			try {
				progressDialog.updateProgressMessage(context.getString(R.string.copying_submitted_to_new_form));
				Form currentForm = retrieveFormInstanceForm(mFormSimple.getInstanceId(), context);
				String jsonForm = retrieveFormInstanceString(mFormSimple.getInstanceId(), context);

				// give the copy a new submission id
				String oldSubmissionId = mFormSimple.getInstanceId();
				String newSubmissionId = Utilities.createUniqueFormIdentifier();
				// A plain text replace changes every occurrence of the old id, including media
				// file names that contain it. That is why copied files are renamed with the same
				// replace below.
				jsonForm = jsonForm.replace(oldSubmissionId, newSubmissionId);

				String currentSubmittedDirectory = String.format("%s/%s", Utilities.getInternalStorageDirectory(), oldSubmissionId);
				String currentFormInProgressDirectory = String.format("%s/%s", Utilities.getInternalStorageDirectory(), newSubmissionId);
				new File(currentFormInProgressDirectory).mkdirs();

				// listFiles returns null when the old folder does not exist, which skips the file
				// copy.
				File[] oldFormInstanceFiles = new File(currentSubmittedDirectory).listFiles();
				String relativeFilePath = "";

				// copy data files, skipping markers, json files and signature images
				if (oldFormInstanceFiles != null) {

					try {

						List<String> mediaFormFIles = new ArrayList<>();

						// With copyDataFiles false, no files are copied and the form's media list
						// is cleared below. With true, marker files, JSON files and signature
						// images are skipped, and signature entries are cleared from the form.
						if (copyDataFiles) {
							ArrayList<String> signatureFiles = currentForm.formSignatureMediaFiles();
							for (File oldFormInstanceFile : oldFormInstanceFiles) {
								if (!oldFormInstanceFile.getName().endsWith(".marker") && !oldFormInstanceFile.getName().endsWith(".json") && !mediaFormFIles.contains(oldFormInstanceFile.getName()) && !signatureFiles.contains(oldFormInstanceFile.getName())) {
									progressDialog.updateProgressMessage(String.format("%s %s...", context.getString(R.string.copying_data_file), oldFormInstanceFile.getName()));
									relativeFilePath = oldFormInstanceFile.getName().replace(oldSubmissionId, newSubmissionId);
									File formInstanceFile = new File(currentFormInProgressDirectory, relativeFilePath);
									// An empty target file is created first, then filled by the
									// copy.
									formInstanceFile.createNewFile();
									Utilities.copyFile(oldFormInstanceFile, formInstanceFile);
								}
							}
						}
					}
					catch (Exception e) {
						Utilities.logException(e);
						Utilities.logError(TAG, String.format("copySubmittedForm - copying files%s", e.getMessage()));
					}
				}

				try {
					// If parsing fails, currentForm keeps its previous value, and that form is
					// what startFormInstance then saves.
					GlobalState.getInstance().currentForm = new Form(new JSONObject(jsonForm));
					if (copyDataFiles) {
						GlobalState.getInstance().currentForm.clearSignatureFormMediaFiles();
					}
					else {
						GlobalState.getInstance().currentForm.clearFormMediaFiles();
					}
					// clear workflow stages on the copy
					if (GlobalState.getInstance().currentForm.getWorkflow() != null && GlobalState.getInstance().currentForm.getWorkflow().getStages() != null) {
						GlobalState.getInstance().currentForm.getWorkflow().setStages(null);
					}
				}
				catch (Exception e) {
					Utilities.logException(e);
					Utilities.logError(TAG, String.format("copySubmittedForm - creating new form from JSON: %s", e.getMessage()));
				}

				// Passes false because the new id is already inside the JSON and in the copied
				// file names.
				startFormInstance(GlobalState.getInstance().currentForm, false, context);
			}
			catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError(TAG, String.format("copySubmittedForm - error copying form: %s", e.getMessage()));
			}
		}
	}
	
	/********************************************************************************************************************************************************************/
    /**                                                                                                                                                                **/
	/**  getAvailableMemory()  					                                                                                                                      **/
    /**                                                                                                                                                                **/
	/********************************************************************************************************************************************************************/
	public ActivityManager.MemoryInfo getAvailableMemory() {
	    // If the service is missing, an empty MemoryInfo with zero fields is returned rather than
	    // null.
	    ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);

	    ActivityManager.MemoryInfo result = new ActivityManager.MemoryInfo();
	    if (activityManager != null) {
	        activityManager.getMemoryInfo(result);
	    }
	    return result;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  getPdfReportFilePath()  					                                                                                                                  **/
	/**                                                                                                                                                                **/
	/********************************************************************************************************************************************************************/
	public static String getPdfReportFilePath(Form form) {
		// With a display mask, the file name is the rendered mask with slashes turned into
		// underscores, an underscore, and the first 8 characters of the submission id; otherwise
		// it is just the id. For example, mask Site A/12 with id 3f9c0d21ab gives Site
		// A_12_3f9c0d21.pdf under internal storage.
		String filePath = null, fileName = null;

		if (form != null) {
			String formSubmissionId = form.getSubmissionId();
			if (!Utilities.stringIsBlank(form.getDisplayReferenceMask())) {
				// Math.min keeps ids shorter than 8 characters from making substring throw.
				fileName = form.renderFormDisplayMask().replaceAll("/","_") + "_" + formSubmissionId.substring(0, Math.min(formSubmissionId.length(), 8));
			}
			else {
				fileName = formSubmissionId;
			}
			filePath = Utilities.getInternalStorageDirectory() + String.format("/%s.pdf", fileName);
		}

		return filePath;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  getPdfReportFilePathIfExists()  					                                                                                                          **/
	/**                                                                                                                                                                **/
	/********************************************************************************************************************************************************************/
	public static String getPdfReportFilePathIfExists(Form form) {
		// Returns the path only when a file is present there, otherwise null.
		String result = null;
		File file = null;

		if (form != null) {
			String filePath = getPdfReportFilePath(form);
			if (filePath != null) {
				file = new File(filePath);
			}
		}

		if (file != null && file.exists()) {
			result = file.getPath();
		}

		return result;
	}

	/**********************************************************************************************************************************************************************/
	/**                                                                                                                                                                      **/
	/**  handleActivityNullFormState()                                                                                                                                       **/
	/**  Reloads form state in GlobalState based on activities currentFormInstanceId value                                                                                    **/
	/**********************************************************************************************************************************************************************/
	public static void handleActivityNullFormState(Activity activity, Bundle savedInstanceState, boolean finishOnFailure) {

		// A null bundle or a missing currentFormInstanceId key sends execution to the else branch.
		String currentFormInstanceId = (savedInstanceState != null) ? savedInstanceState.getString("currentFormInstanceId") : null;

		if (!Utilities.stringIsBlank(currentFormInstanceId) && activity != null && !activity.isFinishing()) {

			try {

				GlobalState gs = GlobalState.getInstance();

				Utilities.logInfo(TAG, String.format("Restoring global state from activity: %s; SubmissionId: %s; MillisSinceStateRefresh: %s", activity.getLocalClassName(), currentFormInstanceId, gs.getMillisSinceRefresh()));
				// Reloads the form from the database, replacing whatever currentForm held before.
				gs.currentForm = LibraryUtils.retrieveFormInstanceForm(currentFormInstanceId, activity);

				// With finishOnFailure false, the activity carries on with a null form.
				if (gs.currentForm == null && finishOnFailure) {
					if (!activity.isFinishing()) {
						Utilities.logInfo(TAG, String.format("handleActivityNullFormState - After restore attempt. Form still null, finishing activity: %s", activity.getLocalClassName()));
						// The result code tells the starting activity that GlobalState could not
						// be restored before this one closes.
						activity.setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
						activity.finish();
					}
				}

			}
			catch (Exception e) {
				Utilities.logError(TAG, String.format("Error during handleActivityNullFormState: %s; MillisSinceStateRefresh: %s", e.getMessage(), GlobalState.getInstance().getMillisSinceRefresh()));
				if (finishOnFailure && !activity.isFinishing()) {
					activity.setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
					activity.finish();
				}
			}

		}
		else {
			Utilities.logInfo(TAG, String.format("reloadFormState - formInstanceId: %s; activity null?: %s; MillisSinceStateRefresh: %s", currentFormInstanceId, (activity == null), GlobalState.getInstance().getMillisSinceRefresh()));
			if (finishOnFailure && activity != null && !activity.isFinishing()) {
				activity.setResult(Constants.RESULT_GLOBAL_STATE_INVALID);
				activity.finish();
			}
		}
	}

	/**********************************************************************************************************************************************************************/
	/**                                                                                                                                                                      **/
	/**  loadCustomMenus()                                                                                                                                            **/
	/**                                                                                                                                                               **/
	/**********************************************************************************************************************************************************************/
	public static ArrayList<CustomMenu> loadCustomMenus(String customMenuFile) {
		// Reads the JSON file that authenticate downloads into the custom menu directory. Any read
		// or parse failure returns an empty list.
		ArrayList<CustomMenu> list = new ArrayList<>();

		try {
			String file_json = Utilities.customMenuStorageDirectory() + "/" + customMenuFile;
			String json = Utilities.readFileString(file_json);
			JSONArray jsonArray;
			JSONObject jsonObject = new JSONObject(json);
			// Only a customMenus array is read. Items that are not objects are skipped.
			if (jsonObject.optJSONArray("customMenus") != null) {
				jsonArray = jsonObject.optJSONArray("customMenus");
				if (jsonArray != null) {
					for (int i = 0, j = jsonArray.length(); i < j; i++) {
						JSONObject jo = jsonArray.optJSONObject(i);
						if (jo != null) {
							list.add(new CustomMenu(jo));
						}
					}
				}
			}
		}
		catch (Exception e) {
			Utilities.logException(e, String.format("Custom menu file: %s", customMenuFile));
			Utilities.logError(TAG, String.format("loadCustomMenus; customMenuFile: %s; Error: %s", customMenuFile, e.getMessage()));
		}

		return list;
	}

	/**********************************************************************************************************************************************************************/
	/**                                                                                                                                                                      **/
	/**  unpackDeepLinkOpenFormFields()                                                                                                                               **/
	/**  																																	          **/
	/**********************************************************************************************************************************************************************/
	public static HashMap<String, String> unpackDeepLinkOpenFormFields(String fields) {
		// Parses a JSON object of string pairs with Gson. Blank input returns null, and malformed
		// JSON throws Gson's exception to the caller.
		HashMap<String, String> map = null;

		if (!Utilities.stringIsBlank(fields)) {
			Gson gson = new Gson();
			map = gson.fromJson(fields, new TypeToken<HashMap<String, String>>(){}.getType());
		}

		return map;
	}

	/**********************************************************************************************************************************************************************/
	/**                                                                                                                                                                      **/
	/**  getFormThumbnailImage()  																														          **/
	/**  																																				          **/
	/**********************************************************************************************************************************************************************/
	public static Bitmap getFormThumbnailImage(String name) {
		// On a cache miss, returns null and starts a background download, so a later call can find
		// the file once the download finishes.
		Bitmap formThumbnail = null;

		try {

			formThumbnail = ImageUtils.loadImageByPath(Utilities.downloadCacheStorageDirectory(), name, true);

			if (formThumbnail == null) {
				// noinspection unchecked
				new AmazonDownloadFileTask().execute(name, Utilities.downloadCacheStorageDirectory());
			}
		}

		catch (Exception e) {
			Utilities.logError(TAG, String.format("getFormThumbnailImage, name: %s, error: %s", name, e.getMessage()));		
		}

		return formThumbnail;
	}

	/**********************************************************************************************************************************************************************/
	/**                                                                                                                                                                      **/
	/**  toggleListExpandContract()                                                                                                                                   **/
	/**  																																	          **/
	/**********************************************************************************************************************************************************************/
	public static void toggleListExpandContract(LibraryDetailFragment fragment, ListAdapter listAdapter, MenuItem item) {

		// Flips compact mode and refreshes the list. The icon and title show what the next tap
		// will do: expand while compact, collapse while expanded. The adapter must be both a
		// CollapsableAdapter and a BaseAdapter, or the casts throw.
		if (fragment != null && fragment.getListAdapter() != null && listAdapter != null) {

			CollapsableAdapter collapsableAdapter = (CollapsableAdapter) listAdapter;
			collapsableAdapter.setCompactView(!collapsableAdapter.isCompactView());
			((BaseAdapter) listAdapter).notifyDataSetChanged();

			// change the icon based on current state
			if (collapsableAdapter.isCompactView()) {
				item.setIcon(ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.arrow_expand_vertical, null));
				item.setTitle(R.string.expand);
			}
			else {
				item.setIcon(ResourcesCompat.getDrawable(fragment.getResources(), R.drawable.arrow_collapse_vertical, null));
				item.setTitle(R.string.collapse);
			}
		}

	}

	/**************************************************************************************************************************************************************/
	/**                                                                                                                                                         **/
	/**  handleSessionTimeout()                                                                                                                                **/
	/**                                                                                                                                                         **/
	/**************************************************************************************************************************************************************/
	public static void handleSessionTimeout(Activity activity) {

		// With a live activity, the user confirms a non-cancelable dialog before going to
		// StartActivity with type logout. Otherwise the application context starts it directly,
		// which needs FLAG_ACTIVITY_NEW_TASK because that context is not an activity.
		if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
			dialog.setCancelable(false);
			dialog.setTitle(R.string.session_timed_out);
			dialog.setMessage(R.string.session_timed_out_msg);
			dialog.setPositiveButton(R.string.ok, (d, which) -> {
						// Checked again because the activity may have finished while the dialog
						// was on screen.
						if (!activity.isFinishing() && !activity.isDestroyed()) {
							Intent i = new Intent();
							i.putExtra("type", "logout");
							i.setClass(activity, StartActivity.class);
							activity.startActivity(i);
							activity.finish();
						}
					}
			);

			if (!activity.isFinishing() && !activity.isDestroyed()) {
				dialog.show();
			}
		}

		else {
			Intent i = new Intent();
			i.putExtra("type", "logout");
			i.setClass(GlobalState.getInstance().applicationContext, StartActivity.class);
			// CLEAR_TASK together with NEW_TASK removes the existing back stack, so the user
			// cannot navigate back into the expired session.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			GlobalState.getInstance().applicationContext.startActivity(i);
		}

	}


	/**************************************************************************************************************************************************************/
	/**                                                                                                                                                         **/
	/**  setMenuSortChoice()                                                                                                                                   **/
	/**                                                                                                                                                         **/
	/**************************************************************************************************************************************************************/
	public static void setMenuSortChoice(Context context, int mainNavigationId, int sortChoice, boolean isAscending) {

		// Keys are the user id plus a list name and suffix; for example, user 12 sorting forms
		// stores 12_menuFormsSortEnumKey and 12_menuFormsSortIsAscendingKey. Positions outside 0
		// to 6 write nothing, and getMenuSortChoice reads the same keys back.
		GlobalState gs = GlobalState.getInstance();
		SharedPreferences.Editor edit = GlobalState.getInstance().getSharedPreferences().edit();

		int userId = gs.getCurrentUserId();
		switch (mainNavigationId) {

			case 0: // inbox

				// store menu choice sort settings in prefs
				edit.putString(userId + "_menuInboxSortEnumKey", gs.getLibraryListSortEnumValue(sortChoice).toString());
				edit.putBoolean(userId + "_menuInboxSortIsAscendingKey", isAscending);
				edit.apply();

				break;

			case 1: // libraries

				edit.putString(userId + "_menuLibrariesSortEnumKey", gs.getLibraryListSortEnumValue(sortChoice).toString());
				edit.putBoolean(userId + "_menuLibrariesSortIsAscendingKey", isAscending);
				edit.apply();

				break;

			case 2: // forms

				edit.putString(userId + "_menuFormsSortEnumKey", gs.getLibraryListSortEnumValue(sortChoice).toString());
				edit.putBoolean(userId + "_menuFormsSortIsAscendingKey", isAscending);
				edit.apply();

				break;

			case 3: // in progress

				edit.putString(userId + "_menuInProgressSortEnumKey", gs.getLibraryListSortEnumValue(sortChoice).toString());
				edit.putBoolean(userId + "_menuInProgressSortIsAscendingKey", isAscending);
				edit.apply();

				break;

			case 4: // sync queue

				edit.putString(userId + "_menuSyncSortEnumKey", gs.getLibraryListSortEnumValue(sortChoice).toString());
				edit.putBoolean(userId + "_menuSyncSortIsAscendingKey", isAscending);
				edit.apply();

				break;

			case 5: // submitted

				edit.putString(userId + "_menuSubmittedSortEnumKey", gs.getLibraryListSortEnumValue(sortChoice).toString());
				edit.putBoolean(userId + "_menuSubmittedSortIsAscendingKey", isAscending);
				edit.apply();

				break;

			case 6: // kiosk

				edit.putString(userId + "_menuKioskSortEnumKey", gs.getLibraryListSortEnumValue(sortChoice).toString());
				edit.putBoolean(userId + "_menuKioskSortIsAscendingKey", isAscending);
				edit.apply();

				break;

			default:
				break;
		}

	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  getMenuSortChoice                                                                                                                  						  	  **/
	/**  																																				  **/
	/********************************************************************************************************************************************************************/
	public static MenuSortChoice getMenuSortChoice(Context context, int position) {
		// Missing keys default to NAME, ascending. valueOf throws if a stored name is not a
		// LibraryListSortChoice constant. A position outside 0 to 6 gives resource id 0,
		// ascending.
		MenuSortChoice menuSortChoice;

		GlobalState gs = GlobalState.getInstance();
		int userId = gs.getCurrentUserId();
		SharedPreferences prefs = GlobalState.getInstance().getSharedPreferences();

		switch (position) {

			case 0: // inbox
				int inboxSortRid = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(prefs.getString(userId + "_menuInboxSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isInboxAscending = prefs.getBoolean(userId + "_menuInboxSortIsAscendingKey", true);
				menuSortChoice = new MenuSortChoice(inboxSortRid, isInboxAscending);
				break;

			case 1: // libraries
				int librariesSortRid = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(prefs.getString(userId + "_menuLibrariesSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isLibrariesAscending = prefs.getBoolean(userId + "_menuLibrariesSortIsAscendingKey", true);
				menuSortChoice = new MenuSortChoice(librariesSortRid, isLibrariesAscending);
				break;

			case 2: // forms
				int librarySortRid = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(prefs.getString(userId + "_menuFormsSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isLibraryAscending = prefs.getBoolean(userId + "_menuFormsSortIsAscendingKey", true);
				menuSortChoice = new MenuSortChoice(librarySortRid, isLibraryAscending);
				break;

			case 3: // in progress

				int inProgressSortRid = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(prefs.getString(userId + "_menuInProgressSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isInProgressAscending = prefs.getBoolean(userId + "_menuInProgressSortIsAscendingKey", true);
				menuSortChoice = new MenuSortChoice(inProgressSortRid, isInProgressAscending);
				break;

			case 4: // sync queue

				int syncSortRid = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(prefs.getString(userId + "_menuSyncSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isSyncAscending = prefs.getBoolean(userId + "_menuSyncSortIsAscendingKey", true);
				menuSortChoice = new MenuSortChoice(syncSortRid, isSyncAscending);
				break;

			case 5: // submitted
				int submittedSortRid = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(prefs.getString(userId + "_menuSubmittedSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isSubmittedAscending = prefs.getBoolean(userId + "_menuSubmittedSortIsAscendingKey", true);
				menuSortChoice = new MenuSortChoice(submittedSortRid, isSubmittedAscending);
				break;

			case 6: // kiosk
				int kioskSortRid = gs.getLibraryListSortResourceId(LibraryListSortChoice.valueOf(prefs.getString(userId + "_menuKioskSortEnumKey", LibraryListSortChoice.NAME.toString())));
				boolean isKioskAscending = prefs.getBoolean(userId + "_menuKioskSortIsAscendingKey", true);
				menuSortChoice = new MenuSortChoice(kioskSortRid, isKioskAscending);
				break;

			default:
				menuSortChoice = new MenuSortChoice(0, true);
				break;
		}

		return menuSortChoice;

	}

	/**************************************************************************************************************************************************************/
	/**                                                                                                                                                         **/
	/**  toggleOfflineMode()                                                                                                                                 		**/
	/**                                                                                                                                                         **/
	/**************************************************************************************************************************************************************/
	public static void toggleOfflineMode(FragmentActivity activity, LibraryDetailFragment fragment, boolean isOffline, OfflineToggleListener listener) {
		// Going offline waits for confirmation and persists only on OK. Going online persists at
		// once and, with auto-sync on, starts uploading the sync queue. In every case the listener
		// receives the resulting offline state.
		if (isOffline) {
			new AlertDialog.Builder(activity)
					.setCancelable(false)
					.setTitle(R.string.work_offline_prompt)
					.setMessage(R.string.work_offline_message)
					.setNegativeButton(R.string.cancel_uc, (dialog, which) -> {
						listener.onOfflineToggleComplete(false);
					})
					.setPositiveButton(R.string.ok, (dialog, which) -> {
						persistOfflineMode(true);
						listener.onOfflineToggleComplete(true);
					})
					.show();
		}
		else {
			persistOfflineMode(false);
			listener.onOfflineToggleComplete(false);
			if (GlobalState.getInstance().isAutoSyncForms()) {
				syncPendingFormQueueIfOnline(activity, fragment);
			}
		}
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  persistOfflineMode																								                                  **/
	/**  																																				  **/
	/********************************************************************************************************************************************************************/
	private static void persistOfflineMode(Boolean isOffline) {
		// Writes both the stored preference and the in-memory flag, so the running session and the
		// saved setting agree.
		SharedPreferences.Editor edit = GlobalState.getInstance().getSharedPreferences().edit();
		edit.putBoolean("offline", isOffline);
		edit.apply();
		GlobalState.getInstance().setWorkOffline(isOffline);
		Utilities.logRemote(TAG, String.format("User toggled offline mode to: %s", isOffline));
	}


	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  syncPendingFormQueueIfOnline           											                                                      **/
	/**  																																				  **/
	/********************************************************************************************************************************************************************/
	public static void syncPendingFormQueueIfOnline(FragmentActivity activity, LibraryDetailFragment fragment) {

		// Requires work-offline to be off and a network to be available. Only SYNC forms, without
		// group forms, are passed to the task.
		if (!GlobalState.getInstance().isWorkOffline() && Utilities.isNetworkAvailable()) {

			Log.i(TAG, String.format("syncPendingFormQueueIfOnline: calling retrieveFormInstancesByStatus %s", Instant.now()));
			ArrayList<FormSimple> list = LibraryUtils.retrieveFormInstancesByStatus(activity, FormStatus.SYNC, false);
			Log.i(TAG, String.format("syncPendingFormQueueIfOnline: returnedFrom retrieveFormInstancesByStatus %s", Instant.now()));

			if (list != null && list.size() > 0) {
				try {
					SyncPendingFormsResultTask syncPendingFormsResultTask = new SyncPendingFormsResultTask(activity, fragment);
					syncPendingFormsResultTask.execute(list);
				}
				catch (Exception e) {
					Utilities.logError(TAG, String.format("syncPendingFormQueueIfOnline : Error syncing forms, Error: %s", e));
				}
			}
		}

	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  retrieveAndStoreRemoteUserGroupUsers																										 	  **/
	/**                                                                                                                                                                **/
	/********************************************************************************************************************************************************************/
	public static int retrieveAndStoreRemoteUserGroupUsers(Context context) {
		// errors are only logged; returns 0 on failure
		int numberStored = 0;
		// Stores the fetched list under the current user and account ids. Only GatekeeperException
		// is caught here; other exception types reach the caller.
		try {
			GlobalState gs = GlobalState.getInstance();
			int currentUserId = gs.getCurrentUserId();
			int currentAccountId = gs.getCurrentAccountId();
			List<UserGroupUser> userGroupUsers = GatekeeperApiClient.getInstance().getUserGroupUsers();
			DBAdapter db = new DBAdapter(context);
			db.userGroupUsersAddAll(userGroupUsers, currentUserId, currentAccountId);
			numberStored = userGroupUsers.size();
		}
		catch (GatekeeperException e) {
			Utilities.logError(TAG, String.format("retrieveAndStoreUserGroupUsers: %s", e.getMessage()));
		}
		return numberStored;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  loadCurrentUserGroupsToGlobalState																										 	  **/
	/**                                                                                                                                                                **/
	/********************************************************************************************************************************************************************/
	public static void loadCurrentUserGroupsToGlobalState(Context context) {
		// An empty or null result leaves the group set already held in GlobalState unchanged.
		try {
			GlobalState gs = GlobalState.getInstance();
			DBAdapter db = new DBAdapter(context);
			List<String> userGroups = db.userGroupCurrentUserGroups();
			if (userGroups != null && !userGroups.isEmpty()) {
				gs.setCurrentUserGroups(new HashSet<>(userGroups));
			}
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("loadCurrentUserGroupsToGlobalState: %s", e.getMessage()));
		}
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  formDispatchUpdateIsGroupDispatch()																										 	  **/
	/**                                                                                                                                                                **/
	/********************************************************************************************************************************************************************/
	public static boolean formDispatchUpdateIsGroupDispatch(int dispatchId, boolean isGroupDispatch, Context context) {
		// update the is_group_dispatch value of a form dispatch record
		boolean updateResult = false;
		// Returns the database result, or false if the update throws.
		try {
			DBAdapter db = new DBAdapter(context);
			updateResult = db.formDispatchUpdateIsGroupDispatch(dispatchId, isGroupDispatch);
		}
		catch (Exception e) {
			Utilities.logError(TAG, String.format("formDispatchUpdateIsGroupDispatch: error for dispatchId %s:  %s", dispatchId, e.getMessage()));
		}
		return updateResult;
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  AmazonDownloadFileTask																															    	  **/
    /**  																																				**/
	/********************************************************************************************************************************************************************/
	public static class AmazonDownloadFileTask extends AsyncTask<Object, String, Boolean>  {
		/**
		 * args[0] is the file key and args[1] the destination folder. The task always reports
		 * true, whatever the download did.
		 */
		@Override
		protected Boolean doInBackground(Object... args) {
			
			// fetch forms linked-key
        	String file = (String) args[0];
        	String currentFormInProgressDirectory = (String) args[1]; 
        	GatekeeperApiClient.getInstance().downloadS3File(file, currentFormInProgressDirectory);
                		
			return true;
		}
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  AmazonDownloadFilesTask																														    	  **/
	/**  																																				**/
	/********************************************************************************************************************************************************************/
	public static class AmazonDownloadFilesTask extends AsyncTask<Void, Void, Boolean>  {
		/**
		 * Keys to download, in list order; blank keys are skipped.
		 */
		List<String> fileNames;
		String destinationDirectory;

		public AmazonDownloadFilesTask(List<String> fileNames, String destinationDirectory) {
			this.fileNames = fileNames;
			this.destinationDirectory = destinationDirectory;
		}

		/**
		 * Returns false only when the list or the destination is missing or blank. Individual
		 * download outcomes do not change the result.
		 */
		@Override
		protected Boolean doInBackground(Void... args) {

			// fetch forms linked-key
			if (fileNames != null && !fileNames.isEmpty() && destinationDirectory != null && !Utilities.stringIsBlank(destinationDirectory)) {
				for (String key : fileNames) {
					if (!Utilities.stringIsBlank(key)) {
						GatekeeperApiClient.getInstance().downloadS3File(key, destinationDirectory);
					}
				}
				return true;
			}
			else {
				return false;
			}

		}
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  MoveFilesTask																															    	  **/
	/**                                                                                                                                                                **/
	/********************************************************************************************************************************************************************/
	public static class MoveFilesTask extends AsyncTask<Void, Void, Boolean>  {

		/**
		 * A separate tag for this nested class, so its log lines are labelled MoveFilesTask rather
		 * than with the outer class's tag.
		 */
		private static final String TAG = "MoveFilesTask";
		List<File> sourceFiles;
		String destinationDirectory;

		public MoveFilesTask(List<File> sourceFiles, String destinationDirectory) {
			this.sourceFiles = sourceFiles;
			this.destinationDirectory = destinationDirectory;
		}

		@Override
		protected Boolean doInBackground(Void... args) {

			File destDirectory = null;
			if (!Utilities.stringIsBlank(destinationDirectory)) {
				destDirectory = new File(destinationDirectory);
			}

			// The destination must already exist as a directory. A failed move is logged and does
			// not change the true result.
			if (sourceFiles != null && !sourceFiles.isEmpty() && destDirectory != null && destDirectory.exists() && destDirectory.isDirectory()) {
				for (File sourceFile : sourceFiles) {
					if (sourceFile != null && sourceFile.exists()) {
						File destFile = new File(destDirectory, sourceFile.getName());
						if (!Utilities.moveFile(sourceFile, destFile)) {
							Utilities.logInfo(TAG, String.format("Move file not successful. Source: %s, Destination: %s", sourceFile.getPath(), destFile.getPath()));
						}
					}
				}
				return true;
			}
			else {
				return false;
			}

		}
	}

	/********************************************************************************************************************************************************************/
	/**                                                                                                                                                                **/
	/**  DownloadAndViewPDFTask																															    	  **/
	/**                                                                                                                                                                **/
	/********************************************************************************************************************************************************************/
	public static class DownloadAndViewPDFTask extends AsyncTask<Object, String, String>  {

		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask runs these in order, so
		 * the values are visible when the result is handled.
		 */
		private String mMediaPath = null;
		private boolean isPdfGenerated = false;
		private String pdfFilePath = null;
		private TaskProgressDialog progressDialog;
		/**
		 * A weak reference, so the task does not keep a closed activity alive. Every use checks it
		 * again.
		 */
		private WeakReference<Activity> callingActivity;

		public DownloadAndViewPDFTask(Activity activity, TaskProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
			this.callingActivity = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (callingActivity.get() != null && !callingActivity.get().isFinishing()) {
				progressDialog.showProgress(callingActivity.get().getString(R.string.downloading_pdf_report));
			}
		}

		@Override
		protected String doInBackground(Object... args) {
			String result = null;
			Form form = (Form) args[0];
			// Reset at the start of each run, and set true only after the size check passes.
			isPdfGenerated = false;
			InputStream inputStream = null;
			File file = null;
			int bytesCopied = 0;
			try {
				inputStream = GatekeeperApiClient.getInstance().generatePDF(form.getSubmissionId());
				if (inputStream != null) {
					mMediaPath = LibraryUtils.getPdfReportFilePath(form);
					file = new File(mMediaPath);
					// Any earlier report is deleted first, so the copy starts from an empty file
					// at the same path.
					if (file.exists()) {
						file.delete();
						file = new File(mMediaPath);
					}
					bytesCopied = Utilities.copy(inputStream, file);
					inputStream.close();
				}
			}
			catch (GatekeeperException e) {
				Utilities.logError(TAG, String.format("downloadPDFTask() %s", e.getMessage()));
				return result;
			}
			catch (Exception e) {
				Utilities.logException(e);
				Utilities.logError(TAG, String.format("downloadPDFTask() %s", e.getMessage()));
				return result;
			}
			finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					}
					catch (Exception e) {
						Utilities.logError(TAG, String.format("downloadPDFTask() close %s", e.getMessage()));
					}
				}
			}
			// For example, 1,500 bytes is below 2000, so null is returned and no viewer opens,
			// although the short file remains at mMediaPath.
			if (bytesCopied < MIN_PDF_SIZE) { // too small to be a valid PDF
				return result;
			}
			isPdfGenerated = true;
			pdfFilePath = result = mMediaPath;

			return result;
		}

		@Override
		protected void onCancelled() {
			if (callingActivity.get() != null && !callingActivity.get().isFinishing()) {
				progressDialog.hideProgress();
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is hidden only for a live activity. The viewer check below uses its own
			// null test.
			if (callingActivity.get() != null && !callingActivity.get().isFinishing() && !callingActivity.get().isDestroyed()) {
				progressDialog.hideProgress();
			}
			super.onPostExecute(result);

			Activity activity = callingActivity.get();
			// Opens the viewer only after a report of sufficient size was saved and while the
			// activity still exists. The path is passed in the extras under pdfFilePath.
			if (isPdfGenerated && activity != null) {
				Bundle bundle = new Bundle();
				bundle.putString("pdfFilePath", pdfFilePath);
				Intent intent = new Intent(activity.getApplicationContext(), PDFReportActivity.class);
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
		}

	}

}
