/*
 * Gson serializer for Field that writes the object with a fresh default Gson, then drops the
 * subFormPages and subFormJson members.
 */
package com.sydadex.fastfield.utility;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.sydadex.fastfield.fieldmodels.Field;

import java.lang.reflect.Type;

public class SerializerForField implements JsonSerializer<Field> {

    public JsonElement serialize(Field src, Type typeOfSrc, JsonSerializationContext context) {
        Gson gson = new Gson();
        // Using context here would re-enter this serializer and recurse.
        JsonObject jsonObject = (JsonObject) gson.toJsonTree(src);
        jsonObject.remove("subFormPages");
        jsonObject.remove("subFormJson");
        return jsonObject;
    }
}
