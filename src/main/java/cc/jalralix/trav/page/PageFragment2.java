/*
 * Shows a page as a RecyclerView list and edits its text and image items in place. Position 0 of
 * pageItems is a header built from the page date and location, so list position p holds page item
 * p-1, and every write to the page subtracts one. onCreateView reads the page, the target item
 * index and the action from the arguments and starts a PageReader; onPostReadPage builds the list,
 * opens the target item for editing when asked, attaches adapter and layout manager, fades the
 * list in and notifies the host. Adapter callbacks and host calls change both the page, through
 * the ChangeObserver, and pageItems, then notify the adapter. selItemPosition names the item a
 * pending gallery or location result belongs to.
 */
package cc.jalralix.trav.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import world.trav.App;
import world.trav.util.Log;

public class PageFragment2 extends Fragment implements PageReader.EventListener,
        PageFragmentAdapter.Callback, ChangeObserver.Callback {
    /**
     * Argument and saved-state keys; ACTION 0 means only show the page, any other value opens the
     * item at ITEM_INDEX for editing.
     */
    public static final String PAGE_OBJECT = "page";
    public static final String ITEM_INDEX = "itemIndex";
    public static final String ITEM_POSITION = "itemPosition";
    public static final String ACTION = "action";
    private Callback callback;
    private RecyclerView recyclerView;
    private PageFragmentAdapter pageFragmentAdapter;
    private ChangeObserver changeObserver;
    private Page page;
    private List<Item> pageItems;
    private PageLayoutManager pageLayoutManager;
    private PageReader pageReader;
    /**
     * A list position, so one more than the page index it targets.
     */
    private int selItemPosition = -1;  //used for picture loader to identify item is edited/added
    private ProgressBar loadingSpinner;
    /**
     * Page index of the item to show, -1 when absent; scrolling goes to itemIndex+1, so -1 lands
     * on the header.
     */
    private int itemIndex;
    private int action;
    private View rootView;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try {
            // A host that is not a Callback fails here at attach time, with a message naming it.
            callback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement Callback");
        }
        // Created at attach so every page change made later is reported; the outcome returns
        // through onResult.
        changeObserver = new ChangeObserver(this);
    }

    /*
     * Will be called to have fragment instantiate its user interface view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.page, container, false);
        Bundle args = getArguments();
        page = args.getParcelable(PAGE_OBJECT);
        itemIndex = args.getInt(ITEM_INDEX, -1);
        // Without an ACTION argument the page is only shown.
        action = args.getInt(ACTION, 0);
        if (savedInstanceState != null) {
            // Restores the target of a result that may arrive after the screen was recreated.
            selItemPosition = savedInstanceState.getInt(ITEM_POSITION, -1);
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.pageRecyclerView);
        loadingSpinner = (ProgressBar) rootView.findViewById(R.id.loadingSpinner);
        // The reader reports back through onPreReadPage and onPostReadPage.
        pageReader = new PageReader(getActivity(), page, this);
        pageReader.execute();

        return rootView;
    }

    /**
     * The selected position outlives a recreated screen, so a location or image result that
     * returns afterwards still lands on its item.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ITEM_POSITION, selItemPosition);
    }

    @Override
    public void onPreReadPage() {
        // The list is made visible but fully transparent, so the fade in onPostReadPage starts
        // from 0.
        recyclerView.setAlpha(0.0f);
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPostReadPage(Page page) {
        // The read can end after the fragment is detached; resources and views must not be touched
        // then.
        if (getHost() != null) {  // fragment is active
            if (page != null) {
                this.page = page;
            }
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // create a list containing the content of page items and fill up the recyclerview with it
            pageItems = new ArrayList<>();

            // add first item for the page creation date
            if (this.page.getCreationDate() == null)
                this.page.setCreationDate(new Date(), changeObserver);
            // The header shows the formatted creation date and the page location at position 0.
            TextItem item = new TextItem(Util.getStandardDateTime(this.page.getCreationDate()));
            item.setLocation(this.page.getLocation());
            pageItems.add(item);

            //add user pages items and SubItems to pageFragmentAdapter
            //item become editable when recyclerView is loaded with page content
            if (action == 0) { // read page items
                // Page items follow the header, so page item i sits at position i+1.
                pageItems.addAll(this.page.getItemsView());
            } else { // an item is edited

                // selected item should be displayed
                if (this.page.getItemAt(itemIndex) instanceof TextItem) {
                    pageItems.addAll(this.page.getItemsView());
                    EditableTextItem item2 = new EditableTextItem(
                            this.page.getItemAt(itemIndex).getText());
                    // The plain entry is swapped for an editable one at itemIndex+1, e.g. page
                    // item 2 at position 3.
                    pageItems.set(itemIndex+1, item2);

                } else if (this.page.getItemAt(itemIndex) instanceof ImageItem) {
                    pageItems.addAll(this.page.getItemsView());

                    List<String> paths = new ArrayList<>();
                    for (ImageItem.SubItem subItem : ((ImageItem) this.page.getItemAt(itemIndex)).subItem) {
                        paths.add(subItem.uri.getPath());
                    }
                    // The gallery opens with the item's current paths; its result is applied later
                    // by setCurrentItemImages through selItemPosition.
                    selItemPosition = itemIndex + 1;
                    callback.requestGallery(selItemPosition, paths.toArray(new String[paths.size()]));
                }
            }

            pageLayoutManager = new PageLayoutManager(getActivity());
            pageFragmentAdapter = new PageFragmentAdapter(getActivity(), pageItems, this);
            recyclerView.setAdapter(pageFragmentAdapter);
            recyclerView.setLayoutManager(pageLayoutManager);
            // Brings the target item to the top; in read mode itemIndex is -1, giving position 0.
            pageLayoutManager.scrollToPositionWithOffset(itemIndex+1, 0);

            recyclerView.animate()             // display page content slowly
                    .alpha(1.0f)
                    .setDuration(shortAnimTime)
                    .setListener(null);
            loadingSpinner.animate()
                    .alpha(0.0f)
                    .setDuration(shortAnimTime)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loadingSpinner.setVisibility(View.GONE);
                        }
                    });

            // The host is told only after the adapter and layout manager exist, which the public
            // methods below rely on.
            callback.onDataLoaded();
        }
    }

    @Override
    public void onItemMenuClick(View v, int position) {
        // Stores the position so a later image or location result lands on this item; a long click
        // takes the same path.
        selItemPosition = position;
        callback.onItemMenuClick(v, position);
    }

    @Override
    public void onItemLongClick(View v, int position) {
        selItemPosition = position;
        callback.onItemMenuClick(v, position);
    }

    @Override
    public void onItemGeoTagClick(int position, Location loc) {
        // The host picks the location; setCurrentItemLocation applies it to the position stored
        // here.
        selItemPosition = position;
        callback.onItemGeoTagClick(loc);
    }

    @Override
    public void onNewTextItemShow() {
        // Scrolling stays locked while a new text editor is open; save or delete unlocks it.
        pageLayoutManager.setScrollEnabled(false);
    }

    @Override
    public void onNewTextItemDelete(int position) {
        pageItems.remove(position);
        // The range notice rebinds the rows that moved up after the removal.
        pageFragmentAdapter.notifyItemRemoved(position);
        pageFragmentAdapter.notifyItemRangeChanged(position, pageItems.size());
        pageLayoutManager.setScrollEnabled(true);
        callback.onEditTextFinish();
    }

    @Override
    public void onNewTextItemSave(int position, String text) {
        // Empty or null text is ignored; the editor stays open and scrolling stays locked.
        if (text == null || text.length() == 0) return;
        // The new text goes into the page at page index position-1, then the entry becomes plain
        // text.
        page.addItem(position-1, text, changeObserver);
        TextItem item = new TextItem(text);
        pageItems.set(position, item);
        pageFragmentAdapter.notifyItemChanged(position);
        callback.notifyPageChanged();
        pageLayoutManager.setScrollEnabled(true);
        callback.onEditTextFinish();
    }

    @Override
    public void onEditableTextItemDelete(int position, String text) {
        // Leaving an editor without saving shows the given text again; the page is not changed.
        TextItem item = new TextItem(text);
        pageItems.set(position, item);
        pageFragmentAdapter.notifyItemChanged(position);
        pageLayoutManager.setScrollEnabled(true);
        callback.onEditTextFinish();
    }

    @Override
    public void onEditableTextItemSave(int position, String text) {
        TextItem item = new TextItem(text);
        // Replaces page item position-1 with the edited text.
        page.setItem(position-1, item, changeObserver);
        pageItems.set(position, item);
        pageFragmentAdapter.notifyItemChanged(position);
        callback.notifyPageChanged();
        pageLayoutManager.setScrollEnabled(true);
        callback.onEditTextFinish();
    }

    @Override
    public void onEditableTextItemReady(final int position, final TextView textView,
                                        final EditText editText) {
        // Runs after the next layout, so scrolling, visibility and focus apply to the bound row.
        editText.post(new Runnable() {
            @Override
            public void run() {
                pageLayoutManager.scrollToPositionWithOffset(position, 0);
                pageLayoutManager.setScrollEnabled(false);

                textView.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                editText.requestFocus();
                Util.showKeyboard(editText);
                callback.onEditTextStart();
            }
        });
    }

    @Override
    public void onNewItemDelete(int position) {
        pageItems.remove(position);
        pageFragmentAdapter.notifyItemRemoved(position);
        pageFragmentAdapter.notifyItemRangeChanged(position, pageItems.size()-1);
    }

    @Override
    public void onNewTextItemSelected(int position) {
        // Swaps the chosen placeholder for an empty new text editor at the same position.
        NewTextItem item = new NewTextItem("");
        pageItems.set(position, item);
        pageFragmentAdapter.notifyItemChanged(position);
    }

    @Override
    public void onNewImageItemSelected(int position) {
        selItemPosition = position;
        // The host starts an empty pick for this position with request code 3.
        callback.requestGallery(selItemPosition, 3);
    }

    public void addImages(int itemPosition, Uri[] uris) {
        // first insert the images itself
        int itemIndex = itemPosition-1;
        page.addItem(itemIndex, uris, changeObserver);

        // now show the changes in fragment
        ImageItem item = new ImageItem(uris);
        item.setUris(uris);
        item.setLocationFromUri();
        // A position equal to the list size is appended at the end, e.g. size 5 with header and
        // four items gives position 5 and page index 4; any other position replaces the
        // placeholder there.
        if (itemPosition == pageItems.size()) {  //item from footer
            pageItems.add(itemPosition, item);
            pageFragmentAdapter.notifyItemInserted(itemPosition);
            pageFragmentAdapter.notifyItemRangeChanged(itemPosition, pageItems.size() -1);
            pageLayoutManager.scrollToPosition(itemPosition);
        }
        else {
            pageItems.set(itemPosition, item);
            pageFragmentAdapter.notifyItemChanged(itemPosition);
        }
    }

    public void addNewText() {
        NewTextItem item = new NewTextItem("");
        // Appends a new text editor at the end of the list; the page gets the text only on save.
        pageItems.add(item);
        refreshAfterInsert();
    }

    public void addNewItem(int itemPosition){
        NewItem item = new NewItem();
        // The placeholder row lets the user choose text or image, answered by
        // onNewTextItemSelected or onNewImageItemSelected.
        pageItems.add(itemPosition, item);

        pageFragmentAdapter.notifyItemInserted(itemPosition);
        pageFragmentAdapter.notifyItemRangeChanged(itemPosition, pageItems.size()-1);
        pageLayoutManager.scrollToPositionWithOffset(itemPosition, 0);
    }

    public void editItem(int editItemPosition) {
        Log.i(App.Companion.getLOG_I(), "edit item at position " + editItemPosition);

        // A text entry is turned into an editable one in place; an image entry sends its current
        // paths to the gallery.
        if (pageItems.get(editItemPosition) instanceof TextItem) {
            String text = (pageItems.get(editItemPosition)).getText();
            EditableTextItem item = new EditableTextItem(text);
            pageItems.set(editItemPosition, item);
            pageFragmentAdapter.notifyItemChanged(editItemPosition);
        }

        if (pageItems.get(editItemPosition) instanceof ImageItem) {
            // Stored so setCurrentItemImages changes this item when the gallery returns.
            selItemPosition = editItemPosition;  //save editing item for reference
            List<String> paths = new ArrayList<>();
            for (ImageItem.SubItem subItem : ((ImageItem) pageItems.get(editItemPosition)).subItem) {
                paths.add(subItem.uri.getPath());
            }
            callback.requestGallery(selItemPosition, paths.toArray(new String[paths.size()]));
        }
    }

    public void removeItem(int position) {
        Log.i(App.Companion.getLOG_I(), "delete item");
        // Removes page index position-1 first, then the matching list row.
        page.removeItem(position-1, new Observer[]{changeObserver});
        callback.notifyPageChanged();
        pageItems.remove(position);
        pageFragmentAdapter.notifyItemRemoved(position);
        pageFragmentAdapter.notifyItemRangeChanged(position, pageItems.size());
    }

    private void refreshAfterInsert() {
        int lastItemPosition;
        // With an empty list, position 0 is notified.
        if (pageItems.size() == 0) lastItemPosition = 0;
        else lastItemPosition = pageItems.size()-1;
        pageFragmentAdapter.notifyItemInserted(lastItemPosition);
        pageLayoutManager.scrollToPosition(lastItemPosition);
    }

    public Page getPage() { return this.page; }

    public Location getPageLocation() { return page.getLocation(); }

    public void setPageLocation (Location location) {
        page.setLocation(location, changeObserver);

        // setPageDate also tells the host that the page changed.
        if (page.getCreationDate() == null) setPageDate(new Date());

        ((TextItem)pageItems.get(0)).setLocation(location);
        pageFragmentAdapter.notifyItemChanged(0);
    }

    public void setCurrentItemLocation(Location location) {
        Log.i(App.Companion.getLOG_I() + " item location", location.toString());

        // selItemPosition must already point at an image item, e.g. from a geo tag click; position
        // 3 maps to page item 2.
        int itemIndex = selItemPosition - 1;
        ImageItem item = ((ImageItem) page.getItemAt(itemIndex));
        item.setLocation(location);
        page.setItem(itemIndex, item, changeObserver);
        callback.notifyPageChanged();

        ((ImageItem)pageItems.get(selItemPosition)).setLocation(location);

        pageFragmentAdapter.notifyItemChanged(selItemPosition);
    }

    public void setCurrentItemImages(Uri[] uris) {
        Log.i(App.Companion.getLOG_I(), " change item images");

        // change the images in page data structure
        int itemIndex = selItemPosition-1;
        // Same mapping as above: the page item one before the selected position.
        ImageItem item = ((ImageItem) page.getItemAt(itemIndex));
        item.setUris(uris);
        item.setLocationFromUri();
        page.setItem(itemIndex, item, changeObserver);
        callback.notifyPageChanged();

        // change the images in fragment
        ((ImageItem)pageItems.get(selItemPosition)).setUris(uris);
        ((ImageItem)pageItems.get(selItemPosition)).setLocationFromUri();
        pageFragmentAdapter.notifyItemChanged(selItemPosition);
    }

    public Date getPageDate() {
        return page.getCreationDate(); // creation date is always set for page
    }

    public void setPageDate(Date date) {
        page.setCreationDate(date, changeObserver);
        callback.notifyPageChanged();

        // Refreshes the header text with the stored date, then rebinds row 0.
        pageItems.get(0).setText(Util.getStandardDateTime(page.getCreationDate()));
        pageFragmentAdapter.notifyItemChanged(0);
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
     * A LinearLayoutManager whose vertical scrolling can be turned off while a text editor is
     * open.
     */
    public static class PageLayoutManager extends LinearLayoutManager{
        private boolean isScrollEnabled = true;

        public PageLayoutManager(Context context) {
            super(context);
        }

        public void setScrollEnabled(boolean state){
            isScrollEnabled = state;
        }

        @Override
        public boolean canScrollVertically() {
            // Scrolls only when enabled here and allowed by the base manager.
            return isScrollEnabled && super.canScrollVertically();
        }
    }

    /**
     * Must be implemented by the host activity, as onAttach checks.
     */
    public interface Callback {
        void onDataLoaded();
        void requestDatePicker(Date date);
        void notifyPageChanged();
        void requestGallery(int itemPosition, String[] paths);
        void requestGallery(int itemPosition, int requestCode);
        void onItemMenuClick(View v, int position);
        void onItemGeoTagClick(Location loc);
        void onEditTextStart();
        void onEditTextFinish();
    }
}
