/*
 * Builds the loading test fragment with a fixed diary id and status in its arguments, then hands
 * it to the base activity's attach method.
 */
package world.trav.activity.test.loadFragment

import android.os.Bundle

import world.trav.uicomponent.base.AppActivity

class LoadFragmentAct : AppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val test = LoadFragmentTest()
        val bundle = Bundle()
        bundle.putString(LoadFragmentTest.DIARY_ID, "123")
        bundle.putString(LoadFragmentTest.DIARY_STATUS, "public")
        test.arguments = bundle

        attach(test)

    }
}
