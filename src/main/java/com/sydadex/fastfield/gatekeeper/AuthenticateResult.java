/*
 * Holds what the gatekeeper authentication response says about a user: two-factor options, session
 * and account details, data-post settings, menu visibility flags, and the global and lookup lists.
 * Three constructors fill it to different depths. One keeps a caller's code and reads only the
 * mode and 2FA fields. The JSONObject/boolean constructor reads the full login response when
 * success2FA is false, and only the mode, 2FA fields and lists when it is true. The no-arg form
 * leaves every field at its initializer for the setters to fill; list items that fail to parse are
 * logged and skipped rather than failing the whole result.
 */
package com.sydadex.fastfield.gatekeeper;

import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthenticateResult {
    /**
     * Result code passed in by the caller; only the (int, JSONObject) constructor and setCode
     * assign it, so the JSON/boolean constructor leaves it at 0.
     */
    private int code;
    private String mode;
    /**
     * Null until setRoles is called or the JSON constructor runs with success2FA false; that path
     * always creates the list, even when no role is found.
     */
    private ArrayList<String> roles;
    private String sessionToken;
    private String firstName;
    private int userId;
    private String lastName;
    private int accountId;
    private String accountName;
    /**
     * Kept as the raw string from the response; nothing here parses or checks it.
     */
    private String sessionExpiration;
    private String dataPostURLOverride;
    private String mediaPostURLOverride;
    private ArrayList<GlobalListData> globalLists;
    private ArrayList<LookupData> lookupLists;
    private String termsAndConditionsURL;
    private String dataPostSecurityMethod;
    private String dataPostUserName;
    private String dataPostPassword;
    private String dataPostAPIKey;
    /**
     * -1 when unknown: the initializer covers the constructors that skip this field, and optInt's
     * default covers a response without the key.
     */
    private int daysToKeepSubmittedForms = -1;
    /**
     * These initializers apply only to the 2FA-only and no-arg constructors; the full JSON path
     * supplies its own defaults, which differ for the library menu (true there, false here).
     */
    private boolean formsMenuHidden = false;
    private boolean libraryMenuHidden = false;
    private boolean inBoxMenuHidden = false;
    private boolean syncMenuHidden = false;
    private boolean submittedMenuHidden = false;
    private boolean kioskMenuHidden = true;
	private boolean switchAccountsMenuHidden = true;
	private boolean copyEditMenuHidden = false;
	private boolean editFormMenuHidden = false;
    private String userName;
    public static final String BASIC_AUTH = "Basic Auth";
    private String defaultDateFormat;
	/**
	 * Left at 0 by the constructors that skip it, while the full JSON path uses -1 for a missing
	 * key, so 0 comes from skipping the field and -1 from a response without the key.
	 */
	private int customMenuVersion;
	private String customMenuFile;

    // 2FA
    private Boolean hasGA = false;
    /**
     * The 2FA fields are boxed but start as false and are only assigned from optBoolean, which
     * returns a primitive, so they stay non-null unless a setter passes null.
     */
    private Boolean hasSMS = false;
    private Boolean hasBU = false;
    /**
     * Starts empty rather than null; optString also gives an empty string when the key is absent.
     */
    private String smsLastFour = "";
    private Boolean allowUserTFA = false;
    /**
     * anonToken and anonDispatchStatus are never read from JSON by any constructor; only their
     * setters give them a value.
     */
    private String anonToken;
	private String dispatchRecipientId;
	private String anonDispatchStatus;
	private String email;

	private boolean tasksEnabled;
	private boolean formStatusEnabled;
    /**
     * Stays false for the constructors that skip it, but the full JSON path treats a missing key
     * as true.
     */
    private boolean groupDispatchEnabled;

    /**
     * Reads only the two-factor fields from the response.
     * @param code result code
     * @param json response data
     */
    public AuthenticateResult(int code, JSONObject json) {
        // Roles, session token and both lists stay null here, and the menu flags keep their field
        // initializers.
        this.code = code;
        this.mode = json.optString("mode");
        this.hasGA = json.optBoolean("hasGA");
        this.hasSMS = json.optBoolean("hasSMS");
        this.hasBU = json.optBoolean("hasBU");
        this.smsLastFour = json.optString("smsLastFour");
        this.allowUserTFA = json.optBoolean("allowUserTFA");
    }

    /**
     * Leaves every field at its initializer, for callers that build the result through setters.
     */
    public AuthenticateResult(){}

    /**
     * With success2FA true, roles, session token and user details stay null and code stays 0; only
     * mode, the 2FA fields and the lists are read.
     */
    public AuthenticateResult(JSONObject json, boolean success2FA) {
        if(!success2FA){
            roles = new ArrayList<>();
            // optJSONArray returns null when roles is missing or is not an array, which sends
            // control to the single-string branch below.
            JSONArray jsonArray = json.optJSONArray("roles");

            if(jsonArray != null) {
                int len = jsonArray.length();
                for (int i=0;i<len;i++) {
                    String role = jsonArray.optString(i);
                    if(role != null) {
                        roles.add(role);
                    }
                }
            } else {
                // The null default means a missing key adds nothing; a plain string value becomes
                // a one-item list, e.g. "roles":"admin" gives ["admin"].
                String role = json.optString("roles", null);
                if(role != null) {
                    roles.add(role);
                }
            }

            // From here on optString yields an empty string, not null, for any missing key, so
            // callers should test these for blank rather than null.
            sessionToken = json.optString("sessionToken");
            firstName = json.optString("firstName");
            userId = json.optInt("userId");
            accountId = json.optInt("accountId");
            lastName = json.optString("lastName");
            userName = json.optString("userName");
            email = json.optString("email");
            accountName = json.optString("accountName");
            sessionExpiration = json.optString("sessionExpiration");
            this.dataPostURLOverride = json.optString("dataPostURLOverride");
            // The media override is read from the dataPostMediaURLOverride key, not a key matching
            // the field name.
            this.mediaPostURLOverride = json.optString("dataPostMediaURLOverride");
            this.dataPostSecurityMethod = json.optString("dataPostSecurityMethod");
            this.dataPostUserName = json.optString("dataPostUserName");
            this.dataPostPassword = json.optString("dataPostPassword");
            this.dataPostAPIKey = json.optString("dataPostAPIKey");

            // The explicit -1 default keeps the same no-value marker as the field initializer.
            this.daysToKeepSubmittedForms = json.optInt("daysToKeepSubmittedForms", -1);

            this.defaultDateFormat = json.optString("defaultDateFormat");

            this.tasksEnabled = json.optBoolean("tasksEnabled");
            this.formStatusEnabled = json.optBoolean("formStatusEnabled");
            this.groupDispatchEnabled = json.optBoolean("groupDispatchEnabled", true);

            this.formsMenuHidden = json.optBoolean("formsMenuHidden", false);
            // A missing library flag means hidden here, although the field initializer says shown.
            this.libraryMenuHidden = json.optBoolean("libraryMenuHidden", true);
            this.inBoxMenuHidden = json.optBoolean("inBoxMenuHidden", false);
            this.syncMenuHidden = json.optBoolean("syncMenuHidden", false);
            this.submittedMenuHidden = json.optBoolean("submittedMenuHidden", false);
            this.kioskMenuHidden = json.optBoolean("kioskMenuHidden", true);

            // The key is spelled termsAndConditionsUrl, with a lower-case "rl", unlike the field.
            this.termsAndConditionsURL = json.optString("termsAndConditionsUrl");

			this.switchAccountsMenuHidden = json.optBoolean("switchAccountsMenuHidden", true);

			this.copyEditMenuHidden = json.optBoolean("copyEditMenuHidden", false);
			this.editFormMenuHidden = json.optBoolean("editFormMenuHidden", false);

			// -1 marks an absent custom menu version; customMenuFile beside it becomes an empty
			// string when absent.
			this.customMenuVersion = json.optInt("customMenuVersion", -1);
			this.customMenuFile = json.optString("customMenuFile");

			this.dispatchRecipientId = json.optString("dispatchRecipientId");
        }

        // Read in both paths, so a 2FA step result still carries the mode and the available 2FA
        // options.
        this.mode = json.optString("mode");
        this.hasGA = json.optBoolean("hasGA");
        this.hasSMS = json.optBoolean("hasSMS");
        this.hasBU = json.optBoolean("hasBU");
        this.smsLastFour = json.optString("smsLastFour");
        this.allowUserTFA = json.optBoolean("allowUserTFA");

        // Both list fields stay null when the key is missing, is not an array, or is an empty
        // array; callers must check for null, not just for an empty list.
        JSONArray globalListsJSON = json.optJSONArray("globalLists");

        if(globalListsJSON != null) {
            int len = globalListsJSON.length();
            if(len > 0) {
                globalLists = new ArrayList<>();
                for (int i=0;i<len;i++){
                    try {
                        GlobalListData gl = new GlobalListData();
                        // The cast throws ClassCastException for a non-object element; the catch
                        // below logs it and moves on, so the list can end up shorter than the
                        // array, or even empty.
                        JSONObject glObj = (JSONObject)globalListsJSON.get(i);
                        gl.setAccountId(glObj.optInt("accountId"));
                        gl.setId(glObj.optString("listId"));
                        gl.setListName(glObj.optString("name"));
                        gl.setVersion(glObj.optInt("version"));
                        gl.setPath(glObj.optString("path"));
                        // updatedAt and createdAt are copied as strings, without parsing.
                        gl.setUpdateDate(glObj.optString("updatedAt"));
                        gl.setCreateDate(glObj.optString("createdAt"));
                        globalLists.add(gl);
                    } catch (Exception ex) {
                        // Logs the full exception and a short tagged message, then continues with
                        // the next element.
                        Utilities.logException(ex);
                        Utilities.logError("AuthenticateResult", " AuthenticateResult (JSONObject json), Global List exception " + ex.getMessage());
                    }
                }
            }
        }

        JSONArray lookupListsJSON = json.optJSONArray("lookupLists");
        if(lookupListsJSON != null) {
            int len = lookupListsJSON.length();
            if(len > 0) {
                lookupLists = new ArrayList<>();
                for (int i=0;i<len;i++){
                    try {
                        // LookupData parses each element itself; any exception it or the cast
                        // throws skips just that element.
                        lookupLists.add(new LookupData((JSONObject)lookupListsJSON.get(i)));
                    } catch(Exception ex) {
                        Utilities.logException(ex);
                        Utilities.logError("AuthenticateResult", " AuthenticateResult (JSONObject json) LookupData, exception " + ex.getMessage());
                    }
                }
            }
        }

    }

    /**
     * Null after the 2FA-only constructors; see the JSON constructor for when it is empty instead.
     */
    public ArrayList<String> getRoles() {
        return roles;
    }

    public void setRoles(ArrayList<String> Roles) {
        this.roles = Roles;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getSessionExpiration() {
        return sessionExpiration;
    }

    public void setSessionExpiration(String sessionExpiration) {
        this.sessionExpiration = sessionExpiration;
    }

    public String getDataPostURLOverride() {
        return dataPostURLOverride;
    }

    public void setDataPostURLOverride(String dataPostURLOverride) {
        this.dataPostURLOverride = dataPostURLOverride;
    }

    public String getMediaPostURLOverride() {
        return mediaPostURLOverride;
    }

    public void setMediaPostURLOverride(String mediaPostURLOverride) {
        this.mediaPostURLOverride = mediaPostURLOverride;
    }

    public ArrayList<GlobalListData> getGlobalLists() {
        return globalLists;
    }

    public void setGlobalLists(ArrayList<GlobalListData> globalLists) {
        this.globalLists = globalLists;
    }

    public String getTermsAndConditionsURL() {
        return termsAndConditionsURL;
    }

    public void setTermsAndConditionsURL(String termsAndConditionsURL) {
        this.termsAndConditionsURL = termsAndConditionsURL;
    }

    public ArrayList<LookupData> getLookupLists() {
        return lookupLists;
    }

    public void setLookupLists(ArrayList<LookupData> lookupLists) {
        this.lookupLists = lookupLists;
    }

    public String getDataPostSecurityMethod() {
        return dataPostSecurityMethod;
    }

    public void setDataPostSecurityMethod(String dataPostSecurityMethod) {
        this.dataPostSecurityMethod = dataPostSecurityMethod;
    }

    public String getDataPostUserName() {
        return dataPostUserName;
    }

    public void setDataPostUserName(String dataPostUserName) {
        this.dataPostUserName = dataPostUserName;
    }

    public String getDataPostPassword() {
        return dataPostPassword;
    }

    public void setDataPostPassword(String dataPostPassword) {
        this.dataPostPassword = dataPostPassword;
    }

    public String getDataPostAPIKey() {
        return dataPostAPIKey;
    }

    public void setDataPostAPIKey(String dataPostAPIKey) {
        this.dataPostAPIKey = dataPostAPIKey;
    }

    public int getDaysToKeepSubmittedForms() {
        return daysToKeepSubmittedForms;
    }

    public void setDaysToKeepSubmittedForms(int daysToKeepSubmittedForms) {
        this.daysToKeepSubmittedForms = daysToKeepSubmittedForms;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public boolean isFormsMenuHidden() {
        return formsMenuHidden;
    }

    public void setFormsMenuHidden(boolean formsMenuHidden) {
        this.formsMenuHidden = formsMenuHidden;
    }

    public boolean isLibraryMenuHidden() {
        return libraryMenuHidden;
    }

    public void setLibraryMenuHidden(boolean libraryMenuHidden) {
        this.libraryMenuHidden = libraryMenuHidden;
    }

    public boolean isInBoxMenuHidden() {
        return inBoxMenuHidden;
    }

    public void setInBoxMenuHidden(boolean inBoxMenuHidden) {
        this.inBoxMenuHidden = inBoxMenuHidden;
    }

    public boolean isSyncMenuHidden() {
        return syncMenuHidden;
    }

    public void setSyncMenuHidden(boolean syncMenuHidden) {
        this.syncMenuHidden = syncMenuHidden;
    }

    public boolean isSubmittedMenuHidden() {
        return submittedMenuHidden;
    }

    public void setSubmittedMenuHidden(boolean submittedMenuHidden) {
        this.submittedMenuHidden = submittedMenuHidden;
    }

    public boolean isKioskMenuHidden() {
        return kioskMenuHidden;
    }

    public void setKioskMenuHidden(boolean kioskMenuHidden) {
        this.kioskMenuHidden = kioskMenuHidden;
    }

	/**
	 * Only the full JSON constructor sets this, and there is no setter, so otherwise it stays at
	 * its initializer, true.
	 */
	public boolean isSwitchAccountsMenuHidden() {
		return switchAccountsMenuHidden;
	}

	public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDefaultDateFormat() {
        return defaultDateFormat;
    }

    public void setDefaultDateFormat(String defaultDateFormat) {
        this.defaultDateFormat = defaultDateFormat;
    }

	public String getCustomMenuFile() {
		return customMenuFile;
	}

	public void setCustomMenuFile(String customMenuFile) {
		this.customMenuFile = customMenuFile;
	}

	public int getCustomMenuVersion() {
		return customMenuVersion;
	}

	public void setCustomMenuVersion(int customMenuVersion) {
		this.customMenuVersion = customMenuVersion;
	}

	public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Boolean getHasGA() {
        return hasGA;
    }

    public void setHasGA(Boolean hasGA) {
        this.hasGA = hasGA;
    }

    public Boolean getHasSMS() {
        return hasSMS;
    }

    public void setHasSMS(Boolean hasSMS) {
        this.hasSMS = hasSMS;
    }

    public Boolean getHasBU() {
        return hasBU;
    }

    public void setHasBU(Boolean hasBU) {
        this.hasBU = hasBU;
    }

    public String getSmsLastFour() {
        return smsLastFour;
    }

    public void setSmsLastFour(String smsLastFour) {
        this.smsLastFour = smsLastFour;
    }

    /**
     * Returns the boxed value, which is never null unless setAllowUserTFA was given null.
     */
    public Boolean isAllowUserTFA() {
        return allowUserTFA;
    }

    public void setAllowUserTFA(Boolean allowUserTFA) {
        this.allowUserTFA = allowUserTFA;
    }

    public String getAnonToken() {
        return anonToken;
    }

    public void setAnonToken(String anonToken) {
        this.anonToken = anonToken;
    }

	public String getDispatchRecipientId() {
		return dispatchRecipientId;
	}

	public void setDispatchRecipientId(String dispatchRecipientId) {
		this.dispatchRecipientId = dispatchRecipientId;
	}

	public String getAnonDispatchStatus() {
		return anonDispatchStatus;
	}

	public void setAnonDispatchStatus(String anonDispatchStatus) {
		this.anonDispatchStatus = anonDispatchStatus;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isCopyEditMenuHidden() {
		return copyEditMenuHidden;
	}

	public void setCopyEditMenuHidden(boolean copyEditMenuHidden) {
		this.copyEditMenuHidden = copyEditMenuHidden;
	}

	public boolean isEditFormMenuHidden() {
		return editFormMenuHidden;
	}

	public void setEditFormMenuHidden(boolean editFormMenuHidden) {
		this.editFormMenuHidden = editFormMenuHidden;
	}

	public boolean isTasksEnabled() {
		return tasksEnabled;
	}

	public void setTasksEnabled(boolean tasksEnabled) {
		this.tasksEnabled = tasksEnabled;
	}

	public boolean isFormStatusEnabled() {
		return formStatusEnabled;
	}

	public void setFormStatusEnabled(boolean formStatusEnabled) {
		this.formStatusEnabled = formStatusEnabled;
	}

	/**
	 * Default depends on the constructor used: true from the full JSON path when the key is
	 * missing, false otherwise.
	 */
	public boolean isGroupDispatchEnabled() {
		return groupDispatchEnabled;
	}

	public void setGroupDispatchEnabled(boolean groupDispatchEnabled) {
		this.groupDispatchEnabled = groupDispatchEnabled;
	}
}
