/*
 * Loads a stored diary with DiaryReader and turns it into DiaryMapData for the map screen. Each
 * page with a location becomes a route point, and each image sub-item with a location becomes a
 * place point. Every point carries the flat item index of the page or item it came from. Once the
 * whole diary has been walked, the adapter passes the finished data to the callback.
 */
package cc.jalralix.trav.map;

import android.content.Context;

import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.page.ImageItem;
import cc.jalralix.trav.page.Item;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.pageList.DiaryReader;

import java.util.ArrayList;
import java.util.List;

import world.trav.App;
import world.trav.util.Log;

public class LocalDiaryMapDataAdapter extends DiaryMapDataAdapter implements DiaryReader.Callback {

  private Context context;
  private String diaryId;
  private static final int READ_DIARY_REQUEST = 1;
  private DiaryReader diaryReader;

  public LocalDiaryMapDataAdapter(Context context, String diaryId, DiaryMapDataAdapter.Callback callback) {
    this.context = context;
    this.diaryId = diaryId;
    // The callback is the map screen, which is told in onPostRead once the data is built.
    this.callback = callback;
  }

  @Override public void loadDiaryMapData() {
    // The request id is passed back to onPostRead, which does not check it.
    diaryReader = new DiaryReader(READ_DIARY_REQUEST, context, diaryId, this);
    diaryReader.execute();
  }

  @Override public void onPreRead() {

  }

  @Override public void onPostRead(int requestId, Diary diary) {
    // A null diary ends the load without calling the callback, so the map screen gets no data.
    if (diary == null) {
      Log.wtf(App.Companion.getLOG_I(), "diary returned null");
      return;
    }
    List<DiaryMapData.MapDot> route = new ArrayList<>();
    List<DiaryMapData.MapDot> place = new ArrayList<>();
    // Numbering starts at 1, and each page and each item after it takes one index. A first page
    // with two items uses 1, 2 and 3, and the next page starts at 4.
    int itemIndex = 1;
    for (int i = 0; i < diary.getPages().size(); i++) {
      Page page = diary.getPages().get(i);
      if (page.getLocation() != null) {
        DiaryMapData.MapDot mapDot = DiaryMapData.MapDot.newMapDot(page.getLocation().latLng(),
                                                                   "",
                                                                   itemIndex);
        if (page.getLocation().name != null) {
          mapDot.placeName = page.getLocation().name;
        }
        route.add(mapDot);
      }
      // The index moves on for every page, with or without a location, so later numbers stay in
      // line with the page and item layout.
      itemIndex++;
      for (Item item : page.getItemsView()) {
        if (item instanceof ImageItem) {
          // Every sub-item of an image item shares that item's index.
          for (ImageItem.SubItem subItem : ((ImageItem) item).subItem) {
            if (subItem.location != null) {
              DiaryMapData.MapDot mapDot =
                DiaryMapData.MapDot.newMapDot(subItem.location.latLng(), "", itemIndex);
              if (subItem.location.name != null) {
                mapDot.placeName = subItem.location.name;
              }
              place.add(mapDot);
            }
          }
        }
        // The index moves on for every item, whatever its type.
        itemIndex++;
      }
    }
    DiaryMapData diaryMapData = new DiaryMapData(route, place);
    Log.i(App.Companion.getLOG_I(), "done reading diary map data");
    callback.onPostRead(diaryMapData);
  }
}
