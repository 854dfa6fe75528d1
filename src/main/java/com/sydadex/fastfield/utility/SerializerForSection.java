/*
 * Gson serializer for Field whose body matches SerializerForField, so both produce identical JSON
 * without subFormPages or subFormJson.
 */
package com.sydadex.fastfield.utility;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.sydadex.fastfield.fieldmodels.Field;

import java.lang.reflect.Type;

public class SerializerForSection implements JsonSerializer<Field> {

    public JsonElement serialize(Field src, Type typeOfSrc, JsonSerializationContext context){
        Gson gson = new Gson();
        JsonObject jsonObject = (JsonObject) gson.toJsonTree(src);
        // Removing an absent key, as when default Gson omitted a null member, leaves the object
        // unchanged.
        jsonObject.remove("subFormPages");
        jsonObject.remove("subFormJson");
        return jsonObject;
    }
}
