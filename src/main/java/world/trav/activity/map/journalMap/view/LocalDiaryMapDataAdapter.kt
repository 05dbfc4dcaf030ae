/*
 * Reads a locally stored diary by id and turns its pages into map dots. loadDiaryMapData starts a
 * DiaryReader with this adapter as its callback. When reading ends, onPostRead walks every page in
 * order, building route dots from page locations and place dots from located image sub-items. It
 * then hands one DiaryMapData to the callback given at construction.
 */
package world.trav.activity.map.journalMap.view

import android.content.Context

import cc.jalralix.trav.diary.Diary
import cc.jalralix.trav.map.DiaryMapData
import cc.jalralix.trav.map.DiaryMapDataAdapter
import cc.jalralix.trav.page.ImageItem
import cc.jalralix.trav.pageList.DiaryReader

import world.trav.App
import world.trav.util.Log

class LocalDiaryMapDataAdapter(private val context: Context, private val diaryId: String, callback: DiaryMapDataAdapter.Callback) : DiaryMapDataAdapter(), DiaryReader.Callback {

    private lateinit var diaryReader: DiaryReader

    init {
        this.callback = callback
    }

    override fun loadDiaryMapData() {
        diaryReader = DiaryReader(READ_DIARY_REQUEST, context, diaryId, this)
        diaryReader.execute()
    }

    override fun onPreRead() {

    }

    override fun onPostRead(requestCode: Int, diary: Diary?) {
        // A null diary is only logged, so the callback never hears back from this load.
        if (diary == null) {
            Log.wtf(App.LOG_I, "diary returned null")
            return
        }

        val route = ArrayList<DiaryMapData.MapDot>()
        val place = ArrayList<DiaryMapData.MapDot>()

        for (i in diary.pages.indices) {
            val page = diary.pages[i]
            val pageLocation = page.location

            // add a dot if location has a lat/lng
            if (pageLocation != null) {
                // The dot keeps its page index, so a dot from the third page carries 2.
                val mapDot = DiaryMapData.MapDot.newMapDot(pageLocation.latLng(), "", i)
                // The place name is set only when the location has one.
                pageLocation.name?.let {
                    mapDot.placeName = pageLocation.name
                }

                route.add(mapDot)
            }

            // add image locations
            for (item in page.itemsView) {
                if (item is ImageItem) {
                    // Each located sub-item becomes its own place dot, and all of them share the
                    // page's index.
                    for (subItem in item.subItem) {
                        val subItemLoc = subItem.location
                        if (subItemLoc != null) {
                            val mapDot = DiaryMapData.MapDot.newMapDot(subItemLoc.latLng(), "", i)
                            subItemLoc.name?.let {
                                mapDot.placeName = subItemLoc.name
                            }
                            place.add(mapDot)
                        }
                    }
                }
            }
        }

        val data = DiaryMapData(route, place)
        Log.i(App.LOG_I, "done reading diary map data")
        callback.onPostRead(data)
    }

    companion object {
            /**
             * This request code is passed to DiaryReader, and onPostRead ignores the code it gets
             * back.
             */
            private var READ_DIARY_REQUEST = 1
    }
}
