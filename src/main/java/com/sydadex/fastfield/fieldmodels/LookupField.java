/*
 * Models one lookup configuration read from a JSON object, in one of two exclusive shapes chosen
 * by the "isRemote" flag. A remote lookup keeps a URL, auth flags and a list of field-key/value
 * pairs; a local lookup keeps a list id plus search and display lists of field-key/column pairs.
 * The constructor fills only the shape selected, and credentials are never read from JSON; they
 * are set later through setters that share one lazily created auth holder. The static
 * isFieldInLookup check reads the current form from global state to map a repeated field's key
 * back to its base key before matching.
 */
package com.sydadex.fastfield.fieldmodels;

import com.sydadex.fastfield.data.RemoteLookupAuth;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LookupField
{
    /**
     * Defaults to "" when the key is absent, and is quoted in every constructor error log so a
     * failing lookup can be identified.
     */
    private String mappingName;
    private String lookupListId;
    /**
     * Filled only for local lookups, and only when the JSON holds the array; otherwise it stays
     * null, so callers must null-check.
     */
    private ArrayList<LookupFieldData> searchMappings;
    private ArrayList<LookupFieldData> displayMappings;

    /**
     * Filled only for remote lookups whose JSON has the array; null in every other case.
     */
    private ArrayList<LookupRemoteFieldData> remoteFieldMappings;
    private String lookupRemoteId;
    private Boolean isRemote;//true if lookup is a remote lookup, false if not
    private String remoteUrl;
    private Boolean isBasicAuth;
    /**
     * Not pre-set in the constructor, so it stays null for local lookups and only remote parsing
     * gives it a value.
     */
    private Boolean isTokenAuth;
    /**
     * Holds user name, password and token key/value together; it is never filled from JSON and is
     * created on the first credential setter call.
     */
    private RemoteLookupAuth remoteAuth;

    public LookupField(JSONObject jsonObject)
    {
        // Flags are set before the try block so they read false even if parsing throws before
        // reaching them.
        isRemote = false;
        isBasicAuth = false;

        try
        {
            mappingName = jsonObject.optString("mappingName", "");
            isRemote = jsonObject.optBoolean("isRemote", false);

            //if is a remote lookup
            if(isRemote())
            {
                remoteUrl = jsonObject.optString("remoteUrl");
                isBasicAuth = jsonObject.optBoolean("isBasicAuth", false);
                isTokenAuth = jsonObject.optBoolean("isTokenAuth", false);
                lookupRemoteId = jsonObject.optString("lookupRemoteId");
                // When the key is missing or not an array, remoteFieldMappings stays null rather
                // than empty.
                JSONArray lookupRemoteMappingsArray = jsonObject.optJSONArray("remoteFieldMappings");
                if (lookupRemoteMappingsArray != null) {
                    remoteFieldMappings = new ArrayList<>();

                    JSONObject mappingJson;
                    String value;
                    int arrayLength = lookupRemoteMappingsArray.length();
                    for (int i = 0; i < arrayLength; i++) {
                        // Entries that are not JSON objects give null here and are skipped without
                        // logging.
                        mappingJson = lookupRemoteMappingsArray.optJSONObject(i);
                        if (mappingJson != null) {
                            try {
                                // Reset for every entry so a value from the previous mapping never
                                // carries into one that lacks "value".
                                value = "";
                                if (mappingJson.has("value")) {
                                    Object objValue = mappingJson.get("value");
                                    if (objValue != null) {
                                        // Only String, Double and Integer values are converted;
                                        // e.g. 7 becomes "7" and 2.5 becomes "2.5", while any
                                        // other type such as a boolean leaves the value as "".
                                        if (objValue instanceof String)
                                            value = mappingJson.optString("value", "");
                                        else if (objValue instanceof Double)
                                            value = Double.toString(mappingJson.optDouble("value"));
                                        else if (objValue instanceof Integer)
                                            value = Integer.toString(mappingJson.optInt("value"));
                                    }
                                }
                                // A missing "fieldKey" gives "" here, so the entry is still added
                                // rather than rejected.
                                remoteFieldMappings.add(new LookupRemoteFieldData(mappingJson.optString("fieldKey"), value));
                            } catch (Exception e) {
                                Utilities.logException(e);

                                Utilities.logError("LookupField", "Constructor - Error loading Remote Lookup list data (in remoteFieldMappings), Mapping Name = " +
                                        (mappingName == null ? "mapping null" : mappingName) + " : " + e.getMessage());
                            }
                        }
                    }
                }
            }
            //not a remote lookup
            else
            {
                lookupListId = jsonObject.optString("lookupListId");
                JSONArray lookupSearchMappings = jsonObject.optJSONArray("searchMappings");

                if (lookupSearchMappings != null) {
                    JSONObject searchMappingJson;
                    searchMappings = new ArrayList<>();
                    int arrayLength = lookupSearchMappings.length();
                    for (int i = 0; i < arrayLength; i++) {
                        searchMappingJson = lookupSearchMappings.optJSONObject(i);
                        if (searchMappingJson != null) {
                            try {
                                // getString throws when either "fieldKey" or "columnName" is
                                // absent, so such an entry is logged by the catch below and left
                                // out of the list.
                                searchMappings.add(new LookupFieldData(searchMappingJson.getString("fieldKey"),
                                        searchMappingJson.getString("columnName")));
                            } catch (Exception e) {
                                Utilities.logException(e);

                                Utilities.logError("LookupField", "Constructor - Error loading lookup list data (in searchMappings), Mapping Name = " +
                                        (mappingName == null ? "mapping null" : mappingName) + " lookupListId = " +
                                        (lookupListId == null ? "lookupListId null" : lookupListId) + " : " + e.getMessage());
                            }
                        }
                    }
                }
                // Display mappings are parsed independently, so a bad search entry does not stop
                // them from loading.
                JSONArray lookupDisplayMappings = jsonObject.optJSONArray("displayMappings");

                if (lookupDisplayMappings != null) {
                    JSONObject displayMappingJson;
                    int arrayLength = lookupDisplayMappings.length();
                    displayMappings = new ArrayList<>();
                    for (int i = 0; i < arrayLength; i++) {
                        displayMappingJson = lookupDisplayMappings.optJSONObject(i);
                        if (displayMappingJson != null) {
                            try {
                                displayMappings.add(new LookupFieldData(displayMappingJson.getString("fieldKey"),
                                        displayMappingJson.getString("columnName")));
                            } catch (Exception e) {
                                Utilities.logException(e);


                                Utilities.logError("LookupField", "Constructor - Error loading lookup list data (in displayMappings), Mapping Name = " +
                                        (mappingName == null ? "mapping null" : mappingName) + " lookupListId = " +
                                        (lookupListId == null ? "lookupListId null" : lookupListId) + " : " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any other failure leaves the object partly filled with whatever was parsed before
            // the exception.
            Utilities.logException(e);

            Utilities.logError("LookupField", "Constructor - Error loading lookup list data : " + e.getMessage());
        }
    }

    public String getMappingName() {
        return mappingName;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    public String getLookupListId() {
        return lookupListId;
    }

    public void setLookupListId(String lookupListId) {
        this.lookupListId = lookupListId;
    }

    public ArrayList<LookupFieldData> getSearchMappings() {
        return searchMappings;
    }

    public void setSearchMappings(ArrayList<LookupFieldData> searchMappings) {
        this.searchMappings = searchMappings;
    }

    public ArrayList<LookupFieldData> getDisplayMappings() {
        return displayMappings;
    }

    public void setDisplayMappings(ArrayList<LookupFieldData> displayMappings) {
        this.displayMappings = displayMappings;
    }

    public ArrayList<LookupRemoteFieldData> getRemoteFieldMappings() {
        return remoteFieldMappings;
    }

    public void setRemoteFieldMappings(ArrayList<LookupRemoteFieldData> remoteFieldMappings) {
        this.remoteFieldMappings = remoteFieldMappings;
    }

    public String getLookupRemoteId() {
        return lookupRemoteId;
    }

    public void setLookupRemoteId(String lookupRemoteId) {
        this.lookupRemoteId = lookupRemoteId;
    }

    public Boolean isRemote() {
        return isRemote;
    }

    public void setRemote(Boolean remote) {
        isRemote = remote;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public Boolean isBasicAuth() {
        return isBasicAuth;
    }

    public void setBasicAuth(Boolean basicAuth) {
        isBasicAuth = basicAuth;
    }

    /**
     * Returns null until a credential setter or setRemoteAuth has supplied an auth holder.
     */
    public String getUserName() {
        String strRet = null;
        if(remoteAuth != null)
            strRet = remoteAuth.getUserName();
        return strRet;
    }

    public void setUserName(String userName) {
        // Creating the holder on demand lets each credential setter be called first in any order;
        // all of them write into the same instance.
        if(remoteAuth == null)
            remoteAuth = new RemoteLookupAuth();
        remoteAuth.setUserName(userName);
    }

    public String getPassword() {
        String strRet = null;
        if(remoteAuth != null)
            strRet = remoteAuth.getPassword();
        return strRet;
    }

    public void setPassword(String password) {
        if(remoteAuth == null)
            remoteAuth = new RemoteLookupAuth();
        remoteAuth.setPassword(password);
    }

    public Boolean isTokenAuth() {
        return isTokenAuth;
    }

    public void setTokenAuth(Boolean tokenAuth) {
        isTokenAuth = tokenAuth;
    }

    /**
     * Like the other credential getters, null whenever no auth holder exists yet.
     */
    public String getTokenAuthKey() {
        String strRet = null;
        if(remoteAuth != null)
            strRet = remoteAuth.getTokenAuthKey();
        return strRet;
    }

    public void setTokenAuthKey(String tokenAuthKey) {
        if(remoteAuth == null)
            remoteAuth = new RemoteLookupAuth();
        remoteAuth.setTokenAuthKey(tokenAuthKey);
    }

    public String getTokenAuthValue() {
        String strRet = null;
        if(remoteAuth != null)
            strRet = remoteAuth.getTokenAuthValue();
        return strRet;
    }

    public void setTokenAuthValue(String tokenAuthValue) {
        if(remoteAuth == null)
            remoteAuth = new RemoteLookupAuth();
        remoteAuth.setTokenAuthValue(tokenAuthValue);
    }

    public RemoteLookupAuth getRemoteAuth() {
        return remoteAuth;
    }

    /**
     * Replaces every stored credential at once; passing null makes all credential getters return
     * null again.
     */
    public void setRemoteAuth(RemoteLookupAuth remoteAuth) {
        this.remoteAuth = remoteAuth;
    }

    // checks the lookup-list to determine if this field is included in the lookup mappings
    public static boolean isFieldInLookup(LookupField dataLookup, String parentKey)
    {
        // Result is true as soon as one mapping's key matches, false when the relevant list is
        // null or empty.
        boolean fieldIsInLookup = false;

        // Remote lookups are checked against remoteFieldMappings; local ones against
        // searchMappings only, never displayMappings.
        if(dataLookup.isRemote())
        {
            if(dataLookup.getRemoteFieldMappings() != null)
            for (LookupRemoteFieldData remoteFieldData : dataLookup.getRemoteFieldMappings())
            {
                String parentKeyParsed = parentKey;
                // Relies on GlobalState holding a current form; the section is found from the
                // field key as passed in.
                Section currentSection = GlobalState.getInstance().currentForm.getFieldSection(parentKey);
                if(currentSection != null && currentSection.isRepeatable() && currentSection.getAppended() != null) {
                    // Strips the repeat suffix, e.g. parentKey "name_2" in a repeatable section
                    // with appended "_2" becomes "name", so copies of a repeated field match the
                    // base key.
                    parentKeyParsed = parentKey.substring(0, parentKey.length()-currentSection.getAppended().length());
                }

                // Comparison ignores case, so "Name" and "name" count as the same key.
                if(remoteFieldData.getFieldKey().equalsIgnoreCase(parentKeyParsed))
                {
                    fieldIsInLookup = true;
                    break;
                }
            }
        }
        else
        {
            if(dataLookup.getSearchMappings() != null)
            {
                for (LookupFieldData fieldData : dataLookup.getSearchMappings())
                {

                    String parentKeyParsed = parentKey;
                    Section currentSection = GlobalState.getInstance().currentForm.getFieldSection(parentKey);
                    if(currentSection != null && currentSection.isRepeatable() && currentSection.getAppended() != null) {
                        parentKeyParsed = parentKey.substring(0, parentKey.length()-currentSection.getAppended().length());
                    }

                    // Same suffix-stripped, case-insensitive match as the remote branch, applied
                    // to search mapping keys.
                    if(fieldData.getFieldKey().equalsIgnoreCase(parentKeyParsed))
                    {
                        fieldIsInLookup = true;
                        break;
                    }
                }
            }
        }

        return fieldIsInLookup;
    }
}
