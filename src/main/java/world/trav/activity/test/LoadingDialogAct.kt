/*
 * Shows a loading dialog when the button is tapped and dismisses it about two seconds later, from
 * a background timer that hops back to the UI thread.
 */
package world.trav.activity.test

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import cc.jalralix.trav.R

import kotlinx.android.synthetic.main.activity_test_loading_dialog.*

import cc.jalralix.trav.util.LoadingDialog
import world.trav.util.executor.AppExecutors

class LoadingDialogAct: AppCompatActivity() {

     /**
      * Every tap shares this one dialog instance, so the isAdded checks decide whether to show or
      * dismiss it.
      */
     private val loadingDialog = LoadingDialog()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_loading_dialog)

        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (!loadingDialog.isAdded) loadingDialog.show(supportFragmentManager, "")

                AppExecutors.getInstance().diskIO().execute(object : Runnable {
                    override fun run() {
                        Thread.sleep(2000)
                        // The isAdded check covers a dialog that an earlier tap's timer already
                        // closed: with taps at 0 s and 1 s, the first timer dismisses at 2 s and
                        // the second finds it gone at 3 s. dismissAllowingStateLoss lets the
                        // dismissal go through even after the activity state was saved.
                        runOnUiThread { if (loadingDialog.isAdded) loadingDialog.dismissAllowingStateLoss() }
                    }
                })
            }
        })
    }

}
