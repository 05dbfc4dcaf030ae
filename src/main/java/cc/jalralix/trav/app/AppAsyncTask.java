/*
 * Groups a request code, a data Bundle and a Callback into one Param object for background work.
 * onPostTask hands back a request code, a status flag and a result Bundle, so one listener can
 * tell several requests apart.
 */
package cc.jalralix.trav.app;

import android.os.Bundle;

public interface AppAsyncTask {
    class Param {
        public int requestCode;
        public Bundle data;
        public Callback callback;

        public static Param newInstance(int requestCode, Bundle data, Callback callback) {
            Param param = new Param();
            param.requestCode = requestCode;
            param.data = data;
            param.callback = callback;

            return param;
        }
    }

    interface Callback {
        void onPostTask(int requestCode, boolean status, Bundle data);
    }
}
