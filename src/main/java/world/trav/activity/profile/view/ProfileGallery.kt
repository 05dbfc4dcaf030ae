/*
 * Sets up the shared gallery for a single pick with the delete button hidden. It wraps the
 * caller's done callback so that the chosen photo is first stored as the profile image. The
 * resized copy is written next to the new profile image path and then renamed onto it.
 */
package world.trav.activity.profile.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import cc.jalralix.trav.R
import cc.jalralix.trav.profile.ProfileFile
import cc.jalralix.trav.profile.UserProfile
import cc.jalralix.trav.util.Util

import java.io.File
import java.io.IOException

import world.trav.App
import world.trav.activity.gallery.view.GalleryBaseFragment
import world.trav.util.Log

/**
 * Picks one photo for the profile: a resized copy goes into the profile folder and becomes the
 * profile's local image before OnDoneCallback gets its path.
 */
class ProfileGallery : GalleryBaseFragment() {

    interface OnDoneCallback {
        fun onDone(photoPath: String)
    }

    /**
     * Set at construction, so every instance starts limited to one item.
     */
    init {
        val b = Bundle()
        b.putInt(MAX_ITEM, 1)
        b.putBoolean(OFF_DATE, true)
        this.arguments = b
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        v?.findViewById<ImageView>(R.id.btnDelete)?.visibility = View.GONE
        return v
    }

    fun setOnDoneClick(callback: OnDoneCallback) {
        setOnDoneClick(object : GalleryBaseFragment.OnDoneCallback {
            override fun onClick(data: Array<String>) {
                val c = context
                if (data.isEmpty() || c == null) return
                val profileImage = ProfileFile.getNewProfileImage(c)
                try {
                    // 400 is the longest side in pixels. A 3000x2000 photo is sampled down by 4 to
                    // 750x500, then scaled to 400x267.
                    val resized = Util.createResizedImage(c, profileImage.parentFile, File(data[0]), 400)
                    // If the rename fails, neither the profile nor the callback is updated.
                    if (resized.renameTo(profileImage)) {
                        UserProfile.getInstance(c).localProfileImage = profileImage.path
                        callback.onDone(profileImage.path)
                    }
                } catch (e: IOException) {
                    Log.wtf(App.LOG_I, "unable to create resized image")
                }
            }
        })
    }
}
