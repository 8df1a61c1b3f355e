/*
 * Pairs an AppShareType with a long value and uses such pairs as keys of a map to on/off flags.
 * Gson adapters write and read that map as {"data":[{"type","isOn","value"}]}. The type is written
 * by its enum name and read back with valueOf. The class keeps Object's equals and hashCode, so
 * map keys match only by instance, and two settings with the same type and value are separate
 * entries.
 */
package com.brivora.shoto.feature.smartShare.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AppShareSettings {

    private AppShareType type;
    private long value;

    /**
     * Leaves type null; serializing such a key throws NullPointerException at getType().name().
     */
    public AppShareSettings(){}

    public AppShareSettings(AppShareType type, long value) {
        this.type = type;
        this.value = value;
    }

    /**
     * One entry per AppShareType, each with value 0 and switched off.
     */
    public static HashMap<AppShareSettings, Boolean> getDefault() {
        HashMap<AppShareSettings, Boolean> appShareSettings = new HashMap<>();
        appShareSettings.put(new AppShareSettings(AppShareType.QUALITY, 0), false);
        appShareSettings.put(new AppShareSettings(AppShareType.LINK, 0), false);
        appShareSettings.put(new AppShareSettings(AppShareType.TIMED, 0), false);
        appShareSettings.put(new AppShareSettings(AppShareType.PUBLIC, 0), false);
        appShareSettings.put(new AppShareSettings(AppShareType.RAW, 0), false);
        return appShareSettings;
    }

    public AppShareType getType() {
        return type;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public static class MapDeserializer implements JsonDeserializer<Map<AppShareSettings, Boolean>> {
        @Override
        public Map<AppShareSettings, Boolean> deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            Map<AppShareSettings, Boolean> settings = new HashMap<>();
            // The root must be an object with a "data" array, and each element needs type, value
            // and isOn. A missing field makes get return null, so the following call throws. An
            // unknown type name makes valueOf throw IllegalArgumentException.
            JsonArray dataArray = json.getAsJsonObject().get("data").getAsJsonArray();
            for (JsonElement jsonElement : dataArray) {
                String appShareType = jsonElement.getAsJsonObject().get("type").getAsString();
                long value = jsonElement.getAsJsonObject().get("value").getAsLong();
                boolean isOn = jsonElement.getAsJsonObject().get("isOn").getAsBoolean();
                settings.put(new AppShareSettings(AppShareType.valueOf(appShareType), value), isOn);
            }
            return settings;
        }
    }

    public static class MapSerializer implements JsonSerializer<Map<AppShareSettings, Boolean>> {
        @Override
        public JsonElement serialize(Map<AppShareSettings, Boolean> src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            JsonArray dataArray = new JsonArray();
            for (Map.Entry<AppShareSettings, Boolean> e : src.entrySet()) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("type", e.getKey().getType().name());
                jsonObject.addProperty("isOn", e.getValue());
                jsonObject.addProperty("value", e.getKey().getValue());
                dataArray.add(jsonObject);
            }
            object.add("data", dataArray);
            return object;
        }
    }

}
