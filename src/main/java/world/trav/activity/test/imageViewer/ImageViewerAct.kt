/*
 * Test screen whose button opens the app's image viewer with a fixed array of four image URLs.
 */
package world.trav.activity.test.imageViewer

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button

import cc.jalralix.trav.R

class ImageViewerAct : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)

        findViewById<Button>(R.id.button).setOnClickListener {
            // The target is fully qualified because it shares the simple name ImageViewerAct with
            // this class.
            val intent=Intent(this,world.trav.activity.imageViewer.ImageViewerAct::class.java)
            // Paths travel as a String array extra under the viewer's IMAGE_PATHS key; the second
            // and fourth entries are the same URL.
            intent.putExtra(world.trav.activity.imageViewer.ImageViewerAct.IMAGE_PATHS, arrayOf(
                "https://media.example/storage/diary/user1/1/page.1/photo1.png",
                "https://media.example/storage/diary/user1/1/page.2/photo2.jpg",
                "https://media.example/storage/diary/user1/1/photo2.jpg",
                "https://media.example/storage/diary/user1/1/page.2/photo2.jpg"))
            startActivity(intent)

        }
    }
}
