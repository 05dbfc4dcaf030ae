package cc.jalralix.trav.notification;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Gson for the notification files; a Notification's data Bundle is stored as a JSON object of strings.
 */
public class NotificationGson {

    private static Gson gson;

    public static Gson getInstance() {
        if (gson == null) {
            gson = new GsonBuilder().registerTypeAdapter(Bundle.class, new GsonBundleAdapter()).create();
        }
        return gson;
    }

    /**
     * Push data pairs are strings, so each bundle value is written with its string form and read
     * back as a string.
     */
    public static class GsonBundleAdapter implements JsonSerializer<Bundle>, JsonDeserializer<Bundle> {
        @Override
        public JsonElement serialize(Bundle src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            for (String key : src.keySet()) {
                Object value = src.get(key);
                object.addProperty(key, value == null ? null : value.toString());
            }
            return object;
        }

        @Override
        public Bundle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
            }
            return bundle;
        }
    }
}
