/*
 * Turns a diary's pages into numbered map points and hands them to a callback in one synchronous
 * pass. A page's own place becomes a fixed dot, and places on sub-items of "image" items become
 * move dots. One running label counts every page and every item in order, so a dot's number
 * matches its position in the diary even when some entries have no place.
 */
package cc.jalralix.trav.map;

import android.content.Context;

import cc.jalralix.trav.explore.diary.MobileDiaryJson;
import cc.jalralix.trav.map.DiaryMapData.MapDot;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import world.trav.App;
import world.trav.util.Log;

public class MobileDiaryMapDataAdapter extends DiaryMapDataAdapter {


    private MobileDiaryJson mobileDiaryJson;
    private Context context;
    private Callback callback;

    public MobileDiaryMapDataAdapter(Context context, MobileDiaryJson mobileDiaryJson, Callback callback) {
        this.context = context;
        this.mobileDiaryJson = mobileDiaryJson;
        this.callback = callback;
    }

    @Override
    public void loadDiaryMapData() {
        // Example: page 1 with two items gives the page dot label 1 and the two items labels 2 and
        // 3, so the next page gets label 4.
        int labelNum = 1;

        List<MapDot> fixedMapDots = new ArrayList<>();
        List<MapDot> moveMapDots = new ArrayList<>();
        for (int i = 0; i < mobileDiaryJson.pages.length; i++) {
            MobileDiaryJson.Page page = mobileDiaryJson.pages[i];
            // A page without a place still uses up a label, so later numbers do not shift.
            if (page.place != null && page.place.location != null) {
                MapDot mapDot = MapDot.newMapDot(new LatLng(page.place.location.latitude, page.place.location.longitude), "", labelNum);
                if (page.place.name != null) {
                    mapDot.placeName = page.place.name;
                }

                fixedMapDots.add(mapDot);
            }
            labelNum++;

            if (page.items != null) {
                for (MobileDiaryJson.Item item : page.items) {
                    // Only "image" items add dots, but every item, including non-image ones,
                    // advances the label.
                    if (item.type.equals("image")) {
                        // All sub-items of one item share that item's label.
                        for (MobileDiaryJson.SubItem subItem : item.sub_items) {
                            if (subItem.place != null && subItem.place.location != null) {
                                MapDot mapDot = MapDot.newMapDot(new LatLng(subItem.place.location.latitude, subItem.place.location.longitude), "", labelNum);
                                if (subItem.place.name != null) {
                                    mapDot.placeName = subItem.place.name;
                                }

                                moveMapDots.add(mapDot);
                            }
                        }
                    }
                    labelNum++;
                }
            }


        }
        // Built and delivered on the calling thread before this method returns.
        DiaryMapData diaryMapData = new DiaryMapData(fixedMapDots, moveMapDots);
        Log.i(App.Companion.getLOG_I(), "done reading diary map data");
        callback.onPostRead(diaryMapData);
    }
}
