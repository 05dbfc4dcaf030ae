/*
 * Tapping the button opens the journal map fragment as a dialog for one fixed diary id, passed in
 * the fragment's arguments under the key diaryId.
 */
package world.trav.activity.test.map

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button

import cc.jalralix.trav.R

import world.trav.activity.map.journalMap.view.MapFragment

class MapAct : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)

        val button = findViewById<Button>(R.id.button6)
        button.setOnClickListener {
            val fragment = MapFragment()
            val bundle = Bundle()
            // The key is a literal here, with the same value as LoadFragmentTest.DIARY_ID.
            bundle.putString("diaryId", "181113214406")
            fragment.arguments = bundle
            fragment.show(supportFragmentManager, "")
        }
    }

}
