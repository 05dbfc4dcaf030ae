/*
 * Shows a full-screen, swipeable gallery of images whose paths arrive as a string array in the
 * launching intent, opening at a requested index. onCreate reads both extras and hands the paths
 * to the pager adapter. The adapter builds one fragment per path and passes the path in its
 * arguments bundle. Each fragment loads its image with Glide into a zoomable PhotoView, or shows a
 * broken-image icon. While swiping, the page transformer shrinks and fades the pages next to the
 * current one.
 */
package world.trav.activity.imageViewer

import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.CircularProgressDrawable
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import cc.jalralix.trav.R
import cc.jalralix.trav.imageViewer.MyViewPager

import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView

import java.io.File

import world.trav.App
import world.trav.util.Log

class ImageViewerAct : AppCompatActivity() {
    private var viewPager: MyViewPager? = null
    private var imageViewAdapter: ImageViewerAdapter? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_viewer2)
        val paths = intent.getStringArrayExtra(IMAGE_PATHS)
        // When the intent carries no position, the gallery opens at the first image.
        val position = intent.getIntExtra(IMAGE_POSITION, 0)
        if (paths == null) {
            Log.wtf(App.LOG_I, "no image paths is defined")
        }
        imageViewAdapter =
                ImageViewerAdapter(supportFragmentManager)
        // The paths must be set before the adapter is attached on the next lines, because getCount
        // dereferences them as soon as the pager asks for a count.
        imageViewAdapter!!.setDataset(paths)
        viewPager = findViewById<MyViewPager>(R.id.vp)
        viewPager!!.adapter = imageViewAdapter
        // This is set after the adapter is attached, so the index refers to pages that already
        // exist.
        viewPager!!.currentItem = position
        viewPager!!.setPageTransformer(true, ZoomOutPageTransformer())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            window.statusBarColor = ContextCompat.getColor(this, R.color.status_bar_black_color)
            val view = window.decorView
            // These flags let the content lay out behind the status bar, and keep that layout from
            // shifting when system bars show or hide.
            val flagsVisible = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            // The black status bar keeps the default light icons; it is set only from API 23, hence the M check.
            view.systemUiVisibility = flagsVisible
        }

    }

    /**
     * A FragmentStatePagerAdapter destroys offscreen page fragments and keeps only their saved
     * state, so each page fragment is rebuilt from its arguments.
     */
    private inner class ImageViewerAdapter(fm: FragmentManager) :
            FragmentStatePagerAdapter(fm) {
        private var paths: Array<String>? = null

        override fun getItem(position: Int): Fragment {
            val fragment = ImageViewerFragment()
            val args = Bundle()
            // The path goes into the arguments bundle so that a fragment recreated by the system
            // can still find it.
            args.putString(ImageViewerFragment.IMAGE_PATH, paths!![position])
            fragment.arguments = args
            return fragment
        }

        override fun getCount(): Int {
            return paths!!.size
        }

        fun setDataset(paths: Array<String>?) {
            this.paths = paths
        }
    }

    class ImageViewerFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val root = inflater.inflate(R.layout.image_viewer_item, container, false)
            val args = arguments
            val imagePath = args!!.getString(IMAGE_PATH)
            val photoView = root.findViewById<PhotoView>(R.id.iv)
            // A path starting with "http" is loaded without any check. Any other path must exist
            // on disk, or the broken-image icon is shown instead.
            if (imagePath != null && isFileExists(imagePath)) {
                try {
                    // spinning progress indicator shown while the image loads
                    val context = activity!!.applicationContext
                    val progressDrawable = CircularProgressDrawable(context)
                    progressDrawable.strokeWidth = 5f
                    progressDrawable.centerRadius = 30f
                    progressDrawable.start()

                    // The progress drawable stays in place until Glide finishes loading into the
                    // PhotoView.
                    Glide.with(activity)
                            .load(imagePath)
                            .crossFade()
                            .placeholder(progressDrawable)
                            .into(photoView)
                } catch (e: Exception) {
                    // A failure here is only logged, and the page is left without the broken-image
                    // icon.
                    Log.i("imageViewer", "exception " + e.message)
                }

            } else {
                photoView.setImageResource(R.drawable.ic_broken_image_white_48dp)
                // CENTER_INSIDE keeps the small icon centred and stops it from being scaled up to
                // fill the page.
                photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
            }
            return root
        }

        companion object {
            val IMAGE_PATH = "imagePath"
        }
    }

    companion object {
        val IMAGE_POSITION = "imagePosition"

        var IMAGE_PATHS = "imagePaths"

        private fun isFileExists(filePath: String): Boolean {
            // The "http" prefix check also matches "https" URLs.
            return filePath.startsWith("http") || File(filePath).exists()
        }
    }

    internal class ZoomOutPageTransformer : ViewPager.PageTransformer {

        override fun transformPage(view: View, position: Float) {
            val pageWidth = view.width
            val pageHeight = view.height

            if (position < -1) { // [-Infinity,-1)
                view.alpha = 0f
            } else if (position <= 1) { // a页滑动至b页 ； a页从 0.0 -1 ；b页从1 ~ 0.0
                // Example: a position of -0.1 gives a scale of 0.9. Any offset of 0.15 or more is
                // clamped to MIN_SCALE, 0.85.
                val scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position))

                val vertMargin = pageHeight * (1 - scaleFactor) / 2
                val horzMargin = pageWidth * (1 - scaleFactor) / 2
                // For a 1000×2000 page at scale 0.9, the margins are 50 horizontal and 100
                // vertical, so translationX is 50 - 50 = 0. Both branches push the shrunken page
                // back toward the middle.
                if (position < 0) {
                    view.translationX = horzMargin - vertMargin / 2
                } else {
                    view.translationX = -horzMargin + vertMargin / 2
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.scaleX = scaleFactor
                view.scaleY = scaleFactor

                // Fade the page relative to its size.
                view.alpha = (MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                        (1 - MIN_SCALE) * (1 - MIN_ALPHA))

            } else { // (1,+Infinity]
                view.alpha = 0f
            }
        }

        companion object {

            private var MIN_SCALE: Float = 0.85f
            private var MIN_ALPHA: Float = 0.5f
        }

    }
}
