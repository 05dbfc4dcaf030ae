package world.trav.util

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide

/**
 * Uses Glide to show an image in an ImageView.
 */

object ImageUtils {
    /**
     * Exceptions thrown while starting the load are swallowed, leaving the view unchanged. A null
     * image (a journal without a cover) clears the view.
     */
    fun glideShow(context: Context, view: ImageView, image: Any?) {
        try {
        Glide.with(context)
                .load(image)
                .centerCrop()
                .crossFade()
                .into(view)
        }catch(ex : Exception){
            //suppress the exception
        }
    }

    /**
     * A String argument selects this overload; same crop, fade and swallowed errors, and a null url
     * (a journal published without a cover) clears the view.
     */
    fun glideShow(context: Context, view: ImageView, url: String?) {
        try {

            Glide.with(context)
                    .load(url)
                    .centerCrop()
                    .crossFade()
                    .into(view)

        }catch(ex : Exception){
            //suppress the exception
        }
    }
}
