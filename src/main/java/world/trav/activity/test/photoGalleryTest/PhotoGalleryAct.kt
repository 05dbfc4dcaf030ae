/*
 * Lets a tester open the gallery picker with a preset selection and see what comes back. Clicking
 * open hands the current `selected` paths to a new GalleryFragment as a string array under
 * "selected" and registers this activity as its callback. onDone then replaces the list with the
 * returned paths, so the next open starts from the last result. Reset empties the list.
 */
package world.trav.activity.test.photoGalleryTest

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button

import cc.jalralix.trav.R

import world.trav.activity.gallery.view.GalleryFragment
import world.trav.util.Log

/**
 * Launch gallery and check behavior
 */
class PhotoGalleryAct: AppCompatActivity(), GalleryFragment.Callback {

    private var selected: ArrayList<String> = arrayListOf(
            "/storage/emulated/0/parallel_intl/0/WhatsApp/Media/WhatsApp Images/IMG-20181129-WA0019.jpg",
            "/storage/emulated/0/DCIM/Camera/IMG_20181129_205358.jpg",
            "/storage/emulated/0/DCIM/Camera/IMG_20181129_205345.jpg")


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_gallery)

        findViewById<Button>(R.id.open).setOnClickListener{

            val fragment = GalleryFragment()
            val bundle = Bundle()
            bundle.putStringArray("selected", selected.toTypedArray())
            fragment.arguments = bundle
            fragment.setCallback(this)
            fragment.show(supportFragmentManager, "photoGallery")
        }

        findViewById<Button>(R.id.reset).setOnClickListener{
            selected.clear()
        }
    }

    override fun onDone(data: Array<String>) {
        for (path in data) {
            Log.i("onDone path: $path")
        }
        // Clearing before adding makes the list equal the returned array, so entries from earlier
        // opens neither linger nor get duplicated.
        selected.clear()
        selected.addAll(data)
    }

    override fun onDelete() {
        Log.i("onDelete photo")
    }


}
