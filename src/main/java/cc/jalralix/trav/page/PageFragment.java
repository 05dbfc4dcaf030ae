/*
 * Shows a page loaded by a PageReader behind a loading spinner, with a main floating button that
 * opens four add-content buttons for text, pictures, date and location. onAttach requires the host
 * activity to implement Callback and creates the ChangeObserver through which every page change is
 * reported. onCreateView takes the page from the arguments and starts the reader; onPostReadPage
 * adopts the loaded page and fades the spinner out. The picture and location buttons start
 * GalleryAct or LocationAct for a result, and onActivityResult applies the returned paths or
 * location to the page by request code, keeping the page within MAX_IMAGE_NO images.
 */
package cc.jalralix.trav.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import cc.jalralix.trav.R;
import cc.jalralix.trav.gallery.GalleryAct;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.map.LocationAct;

import world.trav.App;
import world.trav.util.Log;

public class PageFragment extends Fragment implements PageReader.EventListener, ChangeObserver.Callback {
    /**
     * Argument key for the Parcelable page read in onCreateView.
     */
    public static final String ARG_OBJECT = "object";
    public static final String ARG_INDEX = "app";
    /**
     * Request codes given to startActivityForResult and matched one by one in onActivityResult to
     * pick how the result is applied.
     */
    public static final int ADD_PIC_REQUEST = 3;
    public static final int EDIT_PIC_REQUEST = 4;
    public static final int ADD_PAGE_LOC_REQUEST = 5;
    public static final int ADD_ITEM_LOC_REQUEST = 6;
    public static final int ADD_SUBITEM_LOC_REQUEST = 7;
    /**
     * Cap on the total images of a page; a pick that would pass it is refused whole and explained
     * in a Snackbar.
     */
    private static final int MAX_IMAGE_NO = 20;
    private FloatingActionButton fabText, fabPic, fabDate, fabGeo, fab;
    private Callback actCallback;
    private PageReader pageReader;
    private ChangeObserver changeObserver;
    private Page page;
    /**
     * INITIAL means the four add buttons are hidden; ADD_CONTENT means they are shown.
     */
    private FabState fabState = FabState.INITIAL;
    /**
     * Read as a page item index, not a list position, by the EDIT_PIC_REQUEST and
     * ADD_ITEM_LOC_REQUEST branches of onActivityResult.
     */
    private int selItemIndex = -1;  //used for picture loader to identify item is edited/added
    private ProgressBar loadingSpinner;

    // Will be called once fragment is associated with activity
    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that is not a Callback fails here at attach time, with a message naming it,
            // instead of later at the first callback.
            actCallback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callback");
        }
        // Created at attach, before onCreateView, so every later page change has an observer; its
        // outcome comes back through onResult.
        changeObserver = new ChangeObserver(this);
    }

    // Will be called to have fragment instantiate its user interface view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.page_old, container, false);
        Bundle args = getArguments();
        // The creator must supply arguments holding ARG_OBJECT; this page is used until
        // onPostReadPage hands over the loaded one.
        page = args.getParcelable(ARG_OBJECT);

        fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFab();
            }
        });

        fabText = (FloatingActionButton) rootView.findViewById(R.id.fabText);
        fabText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addText();
            }
        });
        fabPic = (FloatingActionButton) rootView.findViewById(R.id.fabPic);
        fabPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPic();
            }
        });
        fabDate = (FloatingActionButton) rootView.findViewById(R.id.fabDate);
        fabDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPageDate();
            }
        });
        fabGeo = (FloatingActionButton) rootView.findViewById(R.id.fabGeo);
        fabGeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPageLocation();
            }
        });

        loadingSpinner = (ProgressBar) rootView.findViewById(R.id.loadingSpinner);

        // The reader calls back through this fragment as its EventListener, ending in
        // onPostReadPage.
        pageReader = new PageReader(getActivity(), page, this);
        pageReader.execute();

        return rootView;
    }

    @Override
    public void onPreReadPage() {

    }

    @Override
    public void onPostReadPage(Page page) {
        // The read can finish after the fragment is detached; getResources and the views below
        // must not be touched then.
        if (getHost() != null) {  // fragment is active
            // A null result keeps the page taken from the arguments.
            if (page != null) {
                this.page = page;
            }

            // Decide animation parameters.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Fade the spinner, then set it GONE at the end so it no longer takes layout space.
            loadingSpinner.animate()
                    .alpha(0.0f)
                    .setDuration(shortAnimTime)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loadingSpinner.setVisibility(View.GONE);
                        }
                    });
        }
    }

    private enum FabState { INITIAL, ADD_CONTENT }

    /**
     * Every add button calls this first, so the add buttons collapse before their action runs.
     */
    private void toggleFab() {
        if (fabState == FabState.INITIAL) {
            fabState = FabState.ADD_CONTENT;
            fabText.setVisibility(View.VISIBLE);
            fabPic.setVisibility(View.VISIBLE);
            fabDate.setVisibility(View.VISIBLE);
            fabGeo.setVisibility(View.VISIBLE);

        } else if (fabState == FabState.ADD_CONTENT) {
            fabState = FabState.INITIAL;
            fabText.setVisibility(View.GONE);
            fabPic.setVisibility(View.GONE);
            fabDate.setVisibility(View.GONE);
            fabGeo.setVisibility(View.GONE);
        }
    }

    /**
     * Collapses the add buttons and hides the main button; the page is not changed here.
     */
    private void addText() {
        toggleFab();
        fab.setVisibility(View.GONE);
    }

    private void addPic() {
        toggleFab();
        // The gallery returns its picks under ADD_PIC_REQUEST as absolute paths in the "all_path"
        // extra.
        Intent intent = new Intent(getActivity(), GalleryAct.class);
        startActivityForResult(intent, ADD_PIC_REQUEST);
    }

    private void addPageLocation() {
        toggleFab();
        addPageLocWithoutFAB();
    }

    /**
     * An existing page location is passed as the "location" extra so the picker can open on it;
     * the choice returns under ADD_PAGE_LOC_REQUEST.
     */
    private void addPageLocWithoutFAB() {
        Intent intent = new Intent(getActivity(), LocationAct.class);
        if (page.getLocation() != null) intent.putExtra("location", page.getLocation());
        startActivityForResult(intent, ADD_PAGE_LOC_REQUEST);
    }

    private void addPageDate() {
        toggleFab();
        // Picking the date is left to the host, which receives the current creation date, possibly
        // null.
        actCallback.requestDatePicker(page.getCreationDate());
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code has its own branch; a result that is not RESULT_OK changes nothing.
        if (requestCode == ADD_PIC_REQUEST) {
            Activity activity = getActivity();
            if (resultCode == activity.RESULT_OK) {

                String[] images = data.getStringArrayExtra("all_path");

                Uri[] uris = new Uri[images.length];
                // convert absolute path to file path uri
                for (int i=0; i<images.length; i++) {
                    uris[i] = Uri.parse("file://" + images[i]);
                }

                // Example: a page with 18 images and 3 picks gives 21 > 20, so delta is 2, the
                // Snackbar says "You may load 2 more", and none of the 3 are added.
                if (page.getImageCount() + uris.length > MAX_IMAGE_NO) {
                    int delta = MAX_IMAGE_NO - page.getImageCount();
                    Snackbar.make(fab, "max " + MAX_IMAGE_NO + " per post. " +
                            "You may load " + delta + " more",
                            Snackbar.LENGTH_LONG).show();
                }
                else {
                    // All picks become one new image item on the page, reported through the change
                    // observer.
                    page.addItem(uris, changeObserver);
                }
            }
        }
        if (requestCode == EDIT_PIC_REQUEST) {
            Activity activity = getActivity();
            if (resultCode == activity.RESULT_OK) {

                String[] images = data.getStringArrayExtra("all_path");
                Uri[] uris = new Uri[images.length];
                // convert absolute path to file path uri
                for (int i=0; i<images.length; i++) {
                    uris[i] = Uri.parse("file://" + images[i]);
                }

                // The cast requires the item at selItemIndex to be an ImageItem.
                ImageItem item = ((ImageItem)page.getItemAt(selItemIndex));
                // Example: 19 images on the page, 4 of them in this item, 6 picked: 19 + 6 - 4 =
                // 21 > 20, and delta is 20 - 19 + 4 = 5.
                if (page.getImageCount() + uris.length - item.subItem.size() > MAX_IMAGE_NO) {
                    // the edited item's own images are replaced, so they count as free slots
                    int delta = Math.abs(MAX_IMAGE_NO - page.getImageCount() + item.subItem.size());
                    Snackbar.make(fab, "max " + MAX_IMAGE_NO + " per post. " +
                            "You may load " + delta + " more",
                            Snackbar.LENGTH_LONG).show();
                } else {
                    // The item's images are replaced in place, then the item is written back at
                    // the same index so the change is reported.
                    item.setUris(uris);
                    page.setItem(selItemIndex, item, changeObserver);
                }
            }
        }
        if (requestCode == ADD_PAGE_LOC_REQUEST) {
            Activity activity = getActivity();
            if (resultCode == activity.RESULT_OK) {
                Location loc = data.getParcelableExtra("location");
                if (loc == null)
                    Log.wtf(App.Companion.getLOG_I(), "location is null");
                else {
                    Log.i(App.Companion.getLOG_I(), "page location " + loc.toString());
                    page.setLocation(loc, changeObserver);
                    // A location set before any date also sets the creation date to now.
                    if (page.getCreationDate() == null) page.setCreationDate(new Date(), changeObserver);
                }
            }
        }
        if (requestCode == ADD_ITEM_LOC_REQUEST) {
            Activity activity = getActivity();
            if (resultCode == activity.RESULT_OK) {
                Location loc = data.getParcelableExtra("location");
                if (loc == null)
                    Log.wtf(App.Companion.getLOG_I(), "location is null");
                else {
                    Log.i(App.Companion.getLOG_I() + " item location", loc.toString());
                    // The item location goes to the item at selItemIndex, which must be an
                    // ImageItem.
                    ImageItem item = ((ImageItem) page.getItemAt(selItemIndex));
                    item.setLocation(loc);
                    page.setItem(selItemIndex, item, changeObserver);
                }
            }
        }
        if (requestCode == ADD_SUBITEM_LOC_REQUEST) {
            Activity activity = getActivity();
            if (resultCode == activity.RESULT_OK) {
                Location loc = data.getParcelableExtra("location");
                if (loc == null)
                    Log.wtf(App.Companion.getLOG_I(), "location is null");
                else {
                    // Here the target comes from the result extras, not from a field; -1 marks an
                    // extra that was not sent.
                    int itemIndex = data.getIntExtra("itemIndex", -1);
                    int subIndex = data.getIntExtra("subItemIndex", -1);
                    if (itemIndex != -1 && subIndex != -1) {
                        Log.i(App.Companion.getLOG_I() + " subitem loc", loc.toString());
                        ImageItem item = ((ImageItem) page.getItemAt(itemIndex));
                        ImageItem.SubItem subItem = item.subItem.get(subIndex);
                        // The sub item is changed in place; setItem then writes the whole item
                        // back so the change is reported.
                        subItem.location = loc;
                        page.setItem(itemIndex, item, changeObserver);
                    } else {
                        Log.wtf(App.Companion.getLOG_I(), "itemIndex/subIndex is undefined.");
                    }
                }
            }
        }
    }

    @Override
    public void onResult(boolean status, String str) {
        // Only failures are logged; a null message is logged as empty text.
        if (!status) {
            if (str == null) str = "";
            Log.wtf(App.Companion.getLOG_I(), "failed to write change file. " + str);
        }
    }

    /**
     * Must be implemented by the host activity, as onAttach checks.
     */
    public interface Callback {
        void requestDatePicker(Date date);
        void notifyPageChanged();
    }
}
