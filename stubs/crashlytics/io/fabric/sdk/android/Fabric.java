// Stand-in for Fabric's Fabric: with(...) only remembers the kits it was given and logs them;
// nothing is reported anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {
    private static final String TAG = "Fabric";
    private static volatile Fabric instance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = Collections.unmodifiableList(kits);
    }

    public static Fabric with(Context context, Kit... kits) {
        List<Kit> list = new ArrayList<>();
        if (kits != null) list.addAll(Arrays.asList(kits));
        Fabric fabric = new Fabric(list);
        instance = fabric;
        Log.d(TAG, "initialised with " + list.size() + " kit(s)");
        return fabric;
    }

    /** For tests: whether with(...) has been called. */
    public static boolean isInitialized() {
        return instance != null;
    }

    /** For tests: the kits given to the last with(...) call, or an empty list. */
    public static List<Kit> getKits() {
        Fabric fabric = instance;
        return fabric == null ? Collections.<Kit>emptyList() : fabric.kits;
    }
}
