/*
 * Activity that sets its layout and puts FragmentLevel1 into main_activity. replace runs on every
 * onCreate, so a new FragmentLevel1 takes the container each time.
 */
package world.trav.activity.test.viewModel.nestedFragment

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import cc.jalralix.trav.R

class ViewModelTest2Act : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_model_test2)
        supportFragmentManager.beginTransaction()
                .replace(R.id.main_activity, FragmentLevel1())
                .commit()
    }

}
