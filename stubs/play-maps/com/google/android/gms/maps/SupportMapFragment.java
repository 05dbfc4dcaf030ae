// Stand-in for Google Maps' SupportMapFragment: a support Fragment that shows a plain, neutral
// FrameLayout instead of map tiles and hands its one GoogleMap to getMapAsync callbacks, posted to
// the main looper once the fragment's view exists.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private static final int BACKGROUND = Color.rgb(0xE5, 0xE3, 0xDF);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final GoogleMap map = new GoogleMap();
    private boolean deliveryPosted;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(BACKGROUND);
        // A plain View takes all the room it is offered, so with wrap_content the placeholder
        // fills the space the way a map surface would, rather than collapsing to nothing.
        View surface = new View(inflater.getContext());
        surface.setBackgroundColor(BACKGROUND);
        view.addView(surface, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        postDelivery();
    }

    /**
     * Hands this fragment's GoogleMap to the callback on the main thread, never from within this
     * call: right after the next main-looper turn if the view exists, otherwise once it is created.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (callback == null) throw new NullPointerException("callback");
        pending.add(callback);
        if (getView() != null) postDelivery();
    }

    private void postDelivery() {
        if (deliveryPosted || pending.isEmpty()) return;
        deliveryPosted = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliveryPosted = false;
                // A view destroyed in the meantime keeps the callbacks waiting for the next view.
                while (getView() != null && !pending.isEmpty()) {
                    pending.remove(0).onMapReady(map);
                }
            }
        });
    }
}
