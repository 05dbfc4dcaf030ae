package cc.jalralix.trav.map;

import android.os.Bundle;

import cc.jalralix.trav.util.LoadingDialog;

/**
 * Loading dialog shown while LocationAct waits for a GPS fix.
 */
public class LoadingGPSFragment extends LoadingDialog {

    public LoadingGPSFragment() {
        Bundle args = new Bundle();
        args.putString(LOADING_MESSAGE, "Getting your location...");
        setArguments(args);
    }
}
