/*
 * Builds one shared Gson that reads and writes pages, with custom handling for item lists, dates
 * and Uris. The instance is created on the first getInstance call and reused afterwards, so both
 * page readers parse with the same adapters. Item lists are customised only on the way in; writing
 * them uses Gson's default reflection.
 */
package cc.jalralix.trav.page;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PageGson {
    private static Gson gson;

    public static Gson getInstance() {
        if (gson == null) {
            // The item-list adapter applies only where the declared type is exactly
            // ArrayList<Item>, which this token captures.
            Type itemListType = new TypeToken<ArrayList<Item>>(){}.getType();
            GsonBuilder gsonBuilder = new GsonBuilder()
                    .registerTypeAdapter(itemListType, new GsonItemListAdapter())
                    .registerTypeAdapter(Date.class, new GsonDateAdapter())
                    .registerTypeAdapter(Uri.class, new GsonUriAdapter());
            gson = gsonBuilder.create();
        }
        return gson;
    }

    /**
     * Chooses each element's concrete class from its "type" field: "image" gives ImageItem, while
     * "text", any other value or no field at all gives TextItem. The value must be an array of
     * JSON objects, or the getAs calls throw.
     */
    public static class GsonItemListAdapter implements JsonDeserializer<ArrayList<Item>> {
        @Override
        public ArrayList<Item> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            ArrayList<Item> arrayList = new ArrayList<>();
            for (JsonElement element : json.getAsJsonArray()) {
                Class itemClass;
                JsonElement typeElement = element.getAsJsonObject().get("type");
                if (typeElement == null) {
                    itemClass = TextItem.class;
                } else {
                    switch (typeElement.getAsString()) {
                        case "text": itemClass = TextItem.class; break;
                        case "image": itemClass = ImageItem.class; break;
                        default: itemClass = TextItem.class; break;
                    }
                }
                Item item = context.deserialize(element, itemClass);
                arrayList.add(item);
            }
            return arrayList;
        }
    }

    public static class GsonUriAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {
        @Override
        public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Round-trips a Uri through its string form.
            return Uri.parse(json.getAsString());
        }

        @Override
        public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.toString());
        }
    }

    public static class GsonDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
        /**
         * Fixed pattern with no zone set, so values are written and read in the device's default
         * time zone and locale.
         */
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(formatter.format(src));
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                // Any parse failure, including a null or non-string element, is swallowed and
                // yields new Date() instead of an error.
                return Date.newDate(formatter.parse(json.getAsString()));
            } catch (Exception ignored) { }
            return new Date();
        }
    }
}
