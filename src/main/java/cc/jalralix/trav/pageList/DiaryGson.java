/*
 * Builds one shared Gson for reading and writing a diary index file, created on the first
 * getInstance call and reused afterward. Its adapters store a page list as only the page ids,
 * dates as text in the form yyyy-MM-dd HH:mm:ss, and Uri values as their string form. Full page
 * content is kept elsewhere, so a list read back holds bare Page objects carrying just an id,
 * which DiaryReader then fills from the per-page files.
 */
package cc.jalralix.trav.pageList;

import android.net.Uri;

import cc.jalralix.trav.page.Date;
import cc.jalralix.trav.page.Page;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class DiaryGson {

  private static Gson gson;

  public static Gson getInstance() {
    // The TypeToken captures the generic type List<Page>, so the adapter is registered for that
    // exact type rather than for List in general.
    if (gson == null) {
      Type gsonPageList = new TypeToken<List<Page>>() {
      }.getType();

      GsonBuilder gsonBuilder = new GsonBuilder();
      gsonBuilder.registerTypeAdapter(gsonPageList, new GsonPageListAdapter());
      gsonBuilder.registerTypeAdapter(Date.class, new GsonDateAdapter());
      gsonBuilder.registerTypeAdapter(Uri.class, new GsonUriAdapter());
      gson = gsonBuilder.create();
    }

    return gson;
  }

  /**
   * Custom JSON adapter for list of pages
   */
  public static class GsonPageListAdapter implements JsonSerializer<List<Page>>, JsonDeserializer<List<Page>> {

    @Override
    public JsonElement serialize(List<Page> src, Type typeOfSrc, JsonSerializationContext context) {

      JsonArray jsonArray = new JsonArray();
      for (Page page : src) {
        JsonObject pageObj = new JsonObject();
        // Only the id is written, so the names, items and status of each page are not stored in
        // this file.
        pageObj.addProperty("id", page.getId());
        jsonArray.add(pageObj);
      }

      return jsonArray;
    }

    @Override
    public List<Page> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws com.google.gson.JsonParseException {

      JsonArray pageArray = json.getAsJsonArray();
      List<Page> resultPages = new ArrayList<>();

      int index = 0;
      for (JsonElement jsonElement : pageArray) {
        String pageID;
        // An entry without an id gets a running counter as its id: entries {id:7},{},{} give ids
        // 7, 0 and 1, because index counts only the id-less entries.
        if (jsonElement.getAsJsonObject().get("id") != null) {
          // has ID
          pageID = jsonElement.getAsJsonObject().get("id").getAsString();
        } else {
          // no ID
          pageID = String.valueOf(index);
          index++;
        }

        Page page = new Page();
        page.setId(pageID);
        resultPages.add(page);
      }

      return resultPages;
    }
  }

  /**
   * Custom DATE adapter
   */
  public static class GsonDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc,
                                 JsonSerializationContext context) {

      return new JsonPrimitive(formatter.format(src));
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT,
                            JsonDeserializationContext context) throws JsonParseException {

      // Any failure, including text in another pattern, is swallowed and falls back to new Date(),
      // so a bad date value does not abort reading the diary.
      try {
        return Date.newDate(formatter.parse(json.getAsString()));
      } catch (Exception ignored) {
      }
      return new Date();
    }
  }

  public static class GsonUriAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {


    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
      return Uri.parse(json.getAsString());
    }

    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
      return new JsonPrimitive(src.toString());
    }
  }
}
