/*
 * Reads every image row from the MediaStore on the disk IO executor and builds a list of images,
 * either grouped under date headers or flat when offDate is true. The list is posted to gallery,
 * and failures are posted to error. In the dated layout, paths already in selectedImage go at the
 * top under a "Selected Images" header. The selected count is kept here so GridFragment can
 * compare it with maxItemCount before each new selection.
 */
package world.trav.activity.gallery.viewModel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.database.Cursor
import android.provider.MediaStore
import cc.jalralix.trav.gallery.GalleryHeader
import cc.jalralix.trav.gallery.GalleryImage
import cc.jalralix.trav.gallery.GalleryItem
import cc.jalralix.trav.util.Util
import world.trav.util.executor.AppExecutors
import java.util.ArrayList
import java.util.Date

class GalleryViewModel(app: Application) : AndroidViewModel(app) {

    private val mutableGallery = MutableLiveData<ArrayList<GalleryItem>>()
    val gallery: LiveData<ArrayList<GalleryItem>>
        get() = mutableGallery

    private val mutableError = MutableLiveData<Exception>()
    val error: LiveData<Exception>
        get() = mutableError

    private val mutableSelectedCount = MutableLiveData<Int>()
    val selectedCount: LiveData<Int>
        get() = mutableSelectedCount

    fun setSelectedCount(value: Int) {
        mutableSelectedCount.postValue(value)
    }

    /**
     * A null count is treated as 0, so the first call posts 1.
     */
    fun increaseSelectedCount() {
        mutableSelectedCount.postValue((mutableSelectedCount.value ?: 0) + 1)
    }

    fun decreaseSelectedCount() {
        // A null count is treated as 1, so a decrease before any count was set posts 0.
        mutableSelectedCount.postValue((mutableSelectedCount.value ?: 1) - 1)
    }

    /**
     * This is the upper bound that GridFragment.onItemClick checks before allowing another
     * selection.
     */
    var maxItemCount = 5
    /**
     * Holds file paths to show as already selected; it is read once per loadGallery run, after the
     * query.
     */
    var selectedImage = arrayOf<String>()

    fun loadGallery(offDate: Boolean) {

        // query the media store on the disk IO thread
        AppExecutors.getInstance().diskIO().execute {
            val gallery = ArrayList<GalleryItem>()

            var cursor: Cursor? = null
            try {
                val projection = arrayOf(MediaStore.MediaColumns.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED)
                // Rows come sorted by _ID ascending, and the reverse after the query puts the
                // highest IDs first.
                cursor = getApplication<Application>().contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns._ID)

                cursor?.also {
                    var listOfAllImages = ArrayList<String?>()
                    var dateAdded = ArrayList<Date>()
                    if (it.count > 0) {
                        while (it.moveToNext()) {
                            val dataColumnIndex = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                            val dateColumnIndex = it.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
                            listOfAllImages.add(it.getString(dataColumnIndex))
                            // DATE_ADDED is in seconds while Date expects milliseconds, hence the
                            // factor of 1000.
                            dateAdded.add(Date(it.getLong(dateColumnIndex) * 1000))
                        }

                        when (offDate) {
                            false -> {

                                // a header is added after each group of images sharing a date;
                                // the list is reversed later so headers end up above their group
                                for (i in 0 until listOfAllImages.size) {

                                    // Neighbours are grouped by comparing their
                                    // Util.getStandardDate results. For dates A, A, B the loop
                                    // appends img0, img1, header A, img2, then header B at the
                                    // last index. After the reverse this reads header B, img2,
                                    // header A, img1, img0.
                                    if (i > 0) {
                                        val dateBefore = dateAdded.get(i - 1)
                                        val dateAfter = dateAdded.get(i)

                                        if (Util.getStandardDate(dateBefore) != Util.getStandardDate(dateAfter)) {
                                            val newHeader = GalleryHeader()
                                            newHeader.date = dateAdded.get(i - 1)
                                            gallery.add(newHeader)
                                        }
                                    }


                                    val displayScreenImage = GalleryImage()
                                    displayScreenImage.sdcardPath = listOfAllImages.get(i)
                                    gallery.add(displayScreenImage)

                                    // Closes the last group. With a single image i is 0, so that
                                    // image gets no header at all.
                                    if (i == listOfAllImages.size - 1 && i > 0) {
                                        val newHeader = GalleryHeader()
                                        newHeader.date = dateAdded.get(i)
                                        gallery.add(newHeader)
                                    }
                                }
                            }

                            else -> {
                                for (i in 0 until listOfAllImages.size) {
                                    val displayScreenImage = GalleryImage()
                                    displayScreenImage.sdcardPath = listOfAllImages.get(i)
                                    gallery.add(displayScreenImage)
                                }
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace();
                // After an error, the list built so far, possibly empty, is still reversed and
                // posted below.
                mutableError.postValue(e)
            } finally {
                cursor?.close()
            }
            
            gallery.reverse()


            var selected = selectedImage
            if (selected.isNotEmpty()) {
                // These are new objects marked selected, separate from any entry with the same
                // path in the main list, so such a path can appear twice.
                var temp = ArrayList<GalleryImage>()
                for (i in 0 until selected.size) {
                    val displayScreenImage = GalleryImage()
                    displayScreenImage.sdcardPath = selected[i]
                    displayScreenImage.isSelected = true
                    temp.add(displayScreenImage)
                }

                when (offDate) {
                    false -> {
                        // In the dated layout the selected images take indices 1 to n, ahead of
                        // every media-store entry.
                        gallery.addAll(0, temp)

                        val header = GalleryHeader("Selected Images")
                        // The header is inserted after the images, so it lands at index 0, above
                        // them.
                        gallery.add(0, header)
                    }
                    else -> {}
                }
            }

            // postValue is called from the IO thread, so observers get the list later on the main
            // thread.
            mutableGallery.postValue(gallery)
        }

    }
}
