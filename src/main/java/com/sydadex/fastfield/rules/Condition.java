/*
 * Describes one rule condition: a key, the kind of thing the key refers to (KeyType), an
 * evaluation type string and a list of values, read from JSON or passed in directly. KeyType maps
 * the lowercase names used in JSON to enum constants, and getCopy gives an independent condition
 * whose values list can change without touching this one.
 */
package com.sydadex.fastfield.rules;

import com.google.gson.annotations.SerializedName;
import com.sydadex.fastfield.utility.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Condition {

    private static final String TAG = "Condition";

    public enum KeyType {
        @SerializedName("field")
        FIELD("field"),

        @SerializedName("form")
        FORM("form"),

        @SerializedName("user")
        USER("user"),

        @SerializedName("variable")
        VARIABLE("variable");

        private final String keyTypeName;

        KeyType(String keyTypeName) {
            this.keyTypeName = keyTypeName;
        }

        public String keyTypeName() {
            return this.keyTypeName;
        }

        /**
         * Filled by the static block below from each constant's name; get is case-sensitive and
         * returns null for unknown names, so get("Field") is null while get("field") is FIELD.
         */
        private static final Map<String, KeyType> lookup = new HashMap<>();

        static {
            for (KeyType keyType : KeyType.values()) {
                lookup.put(keyType.keyTypeName(), keyType);
            }
        }

        public static KeyType get(String keyTypeName) {
            return lookup.get(keyTypeName);
        }
    }

    private String key;
    private KeyType keyType;
    private String evalType;
    private ArrayList<String> values;

    public Condition(JSONObject conditionJson) {
        try {
            this.key = conditionJson.optString("key");
            this.keyType = KeyType.valueOf(conditionJson.optString("keyType").toUpperCase(Locale.ROOT));
            this.evalType = conditionJson.optString("evalType");
            JSONArray valuesJson = conditionJson.optJSONArray("values");
            if (valuesJson != null) {
                this.values = new ArrayList<>();
                int arraySize = valuesJson.length();
                for (int i = 0; i < arraySize; i++) {
                    this.values.add(valuesJson.optString(i));
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            String errorMsg = String.format("Error loading Condition json, JSON: %s, Exception: %s", conditionJson, e.getMessage());
            Utilities.logError(TAG, errorMsg);
        }
    }

    public Condition(String key, KeyType keyType, String evalType, ArrayList<String> values) {
        this.key = key;
        this.keyType = keyType;
        this.evalType = evalType;
        this.values = values;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getEvalType() {
        return evalType;
    }

    public void setEvalType(String evalType) {
        this.evalType = evalType;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void setValues(ArrayList<String> values) {
        this.values = values;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public void setKeyType(KeyType keyType) {
        this.keyType = keyType;
    }

    public Condition getCopy() {
        // The values list is rebuilt so the copy's list is separate; the strings and the enum are
        // shared, and a null list stays null.
        return new Condition(this.key, this.keyType, this.evalType,
                this.values == null ? null : new ArrayList<>(this.values));
    }
}
