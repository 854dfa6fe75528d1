/*
 * Gson fills this nested Result, Data, Form and FormJson tree by matching JSON keys to public
 * field names; unmatched keys are ignored and absent ones stay null.
 */
package com.sydadex.fastfield.utility;

import com.google.gson.Gson;

/**
 * Simple GSON parsing helpers.
 */
public class ParseUtil {

    public static Result parseFormListFields(String jsonObject) {
        return new Gson().fromJson(jsonObject, Result.class);
    }

    static public class Result {
        public String code;
        public Data data;
    }

    static public class Data {
        public Form form;
    }

    static public class Form {
        public FormJson formJson;
    }

    static public class FormJson {
        /**
         * Boxed Integer lets a missing number stay null instead of becoming 0.
         */
        public Integer formId;
        public String formName;
        public Integer version;
        public Integer accountId;
        public String updatedAt;
        public String formThumbnailFileName;
    }

}
