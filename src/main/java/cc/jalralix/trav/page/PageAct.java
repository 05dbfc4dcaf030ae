/*
 * Shows and edits a single page of a diary inside a ViewPager, with a bottom menu bar for adding a
 * location, date, text or photos. Edits are made on the current PageFragment2, either directly or
 * after a round trip through the date picker, LocationAct or GalleryAct; each accepted change then
 * calls notifyPageChanged, which starts a PageWriter for the page and marks the activity result as
 * OK. The bar stays hidden until the fragment reports its data loaded, and results from other
 * screens that arrive before that are held and replayed then. Leaving by back or up returns the
 * page index to the caller.
 */
package cc.jalralix.trav.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cc.jalralix.trav.R;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.gallery.GalleryAct;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.map.LocationAct;
import cc.jalralix.trav.pageList.DiaryWriter;
import cc.jalralix.trav.util.Util;

import java.util.Calendar;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import world.trav.App;
import world.trav.uicomponent.datetimePicker.view.DatePickerFragment2;
import world.trav.util.Log;

public class PageAct extends AppCompatActivity implements PageFragment2.Callback, PageWriter.Callback, DatePickerFragment2.Callback, ViewPager.OnPageChangeListener, DiaryWriter.Callback, ItemMenuFragment.Callback {

    /**
     * Request codes 3 to 6 tell onActivityResult which screen a result came from, so a new code
     * must not reuse them.
     */
    public static final int ADD_PIC_REQUEST = 3;
    public static final int EDIT_PIC_REQUEST = 4;
    public static final String PAGE_INDEX = "pageIndex";
    public static final String DIARY = "diary";
    public static final int ADD_PAGE_LOC_REQUEST = 5;
    /**
     * Cap on photos across all items of one page; addPhoto refuses at this count and
     * getPhotoBalance limits each gallery pick to the remainder.
     */
    public static final int MAX_IMAGE_NO = 20;
    public static final String ITEM_INDEX = "itemIndex";
    private static final String SHOWCASE_ID = "pageShowCase2";

    /**
     * Stays RESULT_CANCELED until notifyPageChanged runs, and is what onBackPressed reports, so
     * the caller can tell whether a save was started.
     */
    private int RETURN_RESULT = RESULT_CANCELED;
    private PageFragmentAdapter pageFragmentAdapter;
    private ViewPager viewPager;
    private Diary diary;
    private int pageIndex;
    private ActionBar ab;
    private LinearLayout addTextMenu;
    private LinearLayout addLocationMenu;
    private LinearLayout addDateMenu;
    private LinearLayout addPhotoMenu;
    private ItemMenuFragment itemMenuFragment;
    private LinearLayout menuBar;
    public static final int ADD_ITEM_LOC_REQUEST = 6;
    /**
     * Item to open on, from the launching intent, -1 when none is given; passed on to the fragment
     * through the adapter.
     */
    private int itemIndex;
    public static final String SUBITEM_INDEX = "subItemIndex";
    public static final String ACTION = "action";
    public static final int ACTION_VIEW = 0;
    public static final int ACTION_EDIT = 1;
    /**
     * ACTION_VIEW or ACTION_EDIT from the intent, also forwarded to the fragment.
     */
    private int action = ACTION_VIEW;
    private PageWriter pageWriter;
    /**
     * Set once the page has been read and shown. A picker result that reaches a recreated screen
     * before that is kept in pendingResult and applied in onDataLoaded.
     */
    private boolean pageShown;
    /**
     * Holds at most one deferred result; a second early result replaces the first.
     */
    private Runnable pendingResult;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_pager);

        diary = getIntent().getParcelableExtra(DIARY);
        // -1 means no index was passed, and the first page is shown.
        pageIndex = getIntent().getIntExtra(PAGE_INDEX, -1);
        itemIndex = getIntent().getIntExtra(ITEM_INDEX, -1);
        action = getIntent().getIntExtra(ACTION, ACTION_VIEW);
        // A menu that was open when the screen was recreated comes back with it and is dismissed
        // through this field.
        itemMenuFragment = (ItemMenuFragment) getSupportFragmentManager().findFragmentByTag("itemMenu");

        Toolbar toolbar = (Toolbar) findViewById(R.id.diaryToolbar);
        setSupportActionBar(toolbar);
        ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("Entry");
        }

        // load pages and set adapter
        pageFragmentAdapter = new PageFragmentAdapter(getSupportFragmentManager());
        // Both values must be set before the pager gets the adapter, because getItem reads them
        // when it builds the fragment.
        pageFragmentAdapter.setItemIndex(itemIndex);
        pageFragmentAdapter.setAction(action);

        // The adapter gets a one-element subList, so the pager holds exactly one page; pageIndex 2
        // yields subList(2, 3), the third page. The diary must have a page at that index, or at
        // least one page when no index is given, or subList throws IndexOutOfBoundsException.
        if (pageIndex != -1) {
            pageFragmentAdapter.setDataset(diary.getPages().subList(pageIndex, pageIndex + 1));
        } else {
            pageFragmentAdapter.setDataset(diary.getPages().subList(0, 1));
        }


        viewPager = (ViewPager) findViewById(R.id.page_pager);
        viewPager.setAdapter(pageFragmentAdapter);
        viewPager.addOnPageChangeListener(this);


        // menu bar starts hidden
        menuBar = (LinearLayout) findViewById(R.id.menuBar);
        // Alpha is zeroed as well as visibility so the first onEditTextFinish fades it in from
        // nothing.
        menuBar.setVisibility(View.GONE);
        menuBar.setAlpha(0f);

        addLocationMenu = (LinearLayout) findViewById(R.id.menu_add_location);
        addLocationMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addLocation();
            }
        });

        addDateMenu = (LinearLayout) findViewById(R.id.menu_add_date);
        addDateMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDate();
            }
        });

        addTextMenu = (LinearLayout) findViewById(R.id.menu_add_text);
        addTextMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addText();
            }
        });

        addPhotoMenu = (LinearLayout) findViewById(R.id.menu_add_photo);
        addPhotoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhoto();
            }
        });
    }

    /**
     * mCurrentFragment is set only in setPrimaryItem, so before the pager has laid out its first
     * page the page fragment is taken from the fragment manager, which restored it.
     */
    private PageFragment2 getCurrentPageFragment() {
        if (pageFragmentAdapter.getCurrentFragment() == null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PageFragment2) return (PageFragment2) fragment;
            }
        }
        return (PageFragment2) pageFragmentAdapter.getCurrentFragment();
    }

    /**
     * Refuses once the page holds MAX_IMAGE_NO photos; otherwise the gallery may return at most
     * getPhotoBalance of them. itemPosition is one past the current item count, so with 3 items it
     * is 4, and onActivityResult expects the same key in the returned extras.
     */
    private void addPhoto() {
        int imageCount = getCurrentPageFragment().getPage().getImageCount();
        if (imageCount >= MAX_IMAGE_NO) {
            Snackbar.make(viewPager, "No more photo can be added. ", Snackbar.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, GalleryAct.class);
        int number = getPhotoBalance(imageCount);
        intent.putExtra("maxItem", number);
        Bundle bundle = new Bundle();
        bundle.putInt("itemPosition", getCurrentPageFragment().getPage().getItemsView().size() + 1);
        intent.putExtras(bundle);
        startActivityForResult(intent, ADD_PIC_REQUEST);
    }

    /**
     * The remainder under MAX_IMAGE_NO, lowered to GalleryAct.MAX_ITEM_COUNT when that is smaller;
     * with 14 photos the remainder is 6. At 20 or more photos the result is zero or negative.
     */
    public static int getPhotoBalance(int imageCount) {
        int tempNo = MAX_IMAGE_NO - imageCount;
        int number = tempNo > GalleryAct.MAX_ITEM_COUNT ? GalleryAct.MAX_ITEM_COUNT : tempNo;
        return number;
    }

    private void addText() {
        Log.i(App.Companion.getLOG_I(), "add text");
        getCurrentPageFragment().addNewText();
    }

    /**
     * Opens the picker on the page's current date; the choice comes back through onDatePicked.
     */
    private void addDate() {
        requestDatePicker(getCurrentPageFragment().getPageDate());
    }


    /**
     * The existing page location, if any, is passed as the location extra; the answer returns
     * under ADD_PAGE_LOC_REQUEST.
     */
    private void addLocation() {
        Intent locationIntent = new Intent(this, LocationAct.class);

        if (getCurrentPageFragment().getPageLocation() != null) {
            locationIntent.putExtra("location", getCurrentPageFragment().getPageLocation());
        }
        startActivityForResult(locationIntent, ADD_PAGE_LOC_REQUEST);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.page_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a fresh PageWriter for the current fragment's page on every change and starts it;
     * RETURN_RESULT is set to OK after starting the write, whatever its outcome.
     */
    @Override
    public void notifyPageChanged() {
        pageWriter = new PageWriter(this, getCurrentPageFragment().getPage(), this);
        pageWriter.execute();

        RETURN_RESULT = RESULT_OK;

    }

    @Override
    public void onPostWrite(int diaryStatus, Boolean b, Bundle bundle) {
        if(!b) Log.wtf(App.Companion.getLOG_I(), "Failed to save diary");
    }

    @Override
    public void requestDatePicker(Date date) {
        DialogFragment newFragment = new DatePickerFragment2();
        Bundle bundle = new Bundle();
        bundle.putParcelable(DatePickerFragment2.Companion.getDATE(), date);
        newFragment.setArguments(bundle);

        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Geotag for a single item: the result arrives under ADD_ITEM_LOC_REQUEST and is applied to
     * the fragment's current item, not to the page.
     */
    @Override
    public void onItemGeoTagClick(Location location) {
        Intent locationIntent = new Intent(this, LocationAct.class);
        if (location != null) {
            locationIntent.putExtra("location", location);
        }
        startActivityForResult(locationIntent, ADD_ITEM_LOC_REQUEST);
    }

    @Override
    public void onItemMenuClick(View root, int position) {
        itemMenuFragment = new ItemMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        itemMenuFragment.setArguments(bundle);

        itemMenuFragment.show(getSupportFragmentManager(), "itemMenu");
    }

    @Override
    public void requestGallery(int itemPosition, int requestCode) {
        int imageCount = getCurrentPageFragment().getPage().getImageCount();

        Intent intent = new Intent(this, GalleryAct.class);
        int number = getPhotoBalance(imageCount);
        intent.putExtra("maxItem", number);


        Bundle bundle = new Bundle();
        bundle.putInt("itemPosition", itemPosition);
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onEditTextStart() {
        menuBar.animate()
                .alpha(0f)
                .setDuration(Util.getConfigShortAnimTime(this))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        menuBar.setVisibility(View.GONE);

                    }
                });

    }

    @Override
    public void onEditTextFinish() {
        // The bar is made VISIBLE before fading in, and setListener(null) removes the hide-on-end
        // listener onEditTextStart installed, so this fade-in's end does not set it GONE.
        Util.hideKeyboard(menuBar);
        menuBar.setVisibility(View.VISIBLE);


        menuBar.animate()
                .alpha(1f)
                .setDuration(Util.getConfigShortAnimTime(this))
                .setListener(null);
    }

    @Override
    public void onDataLoaded() {
        onEditTextFinish();
        showTutor();
        pageShown = true;
        if (pendingResult != null) {
            pendingResult.run();
            pendingResult = null;
        }
    }

    @Override
    public void requestGallery(int itemPosition, String[] selected) {
        int imageCount = getCurrentPageFragment().getPage().getImageCount();

        Intent intent = new Intent(this, GalleryAct.class);
        int number = getPhotoBalance(imageCount);
        intent.putExtra("maxItem", number);
        intent.putExtra("selected", selected);
        Bundle bundle = new Bundle();
        bundle.putInt("itemPosition", itemPosition);
        intent.putExtras(bundle);
        startActivityForResult(intent, EDIT_PIC_REQUEST);
    }


    @Override
    public void onMenuSelected(int selected, Bundle extras) {
        // A missing position defaults to 0, which is rejected along with a real 0, so valid
        // positions start at 1.
        int position = extras.getInt("position", 0);

        if (position == 0) {
            Log.wtf(App.Companion.getLOG_I(), "invalid position");
            return;
        }
        Log.i(App.Companion.getLOG_I(), "position to act on " + position);

        // For position 3, add above inserts at 3 and add below at 4; edit and delete act on 3
        // itself.
        switch (selected) {
            case 0: // edit
                getCurrentPageFragment().editItem(position);

                break;
            case 1: // delete
                getCurrentPageFragment().removeItem(position);
                break;
            case 2: // add above
                getCurrentPageFragment().addNewItem(position);
                Log.i(App.Companion.getLOG_I(), "add item above");
                break;
            case 3: // add below
                getCurrentPageFragment().addNewItem(position + 1);
                Log.i(App.Companion.getLOG_I(), "add item below");
                break;

        }

        // itemMenuFragment is the dialog shown by onItemMenuClick or, after recreation, the one
        // found by tag in onCreate.
        itemMenuFragment.dismiss();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {


    }

    @Override
    public void onPageScrollStateChanged(int state) {


    }

    @Override
    public void onDatePicked(Calendar date, Bundle data) {
        getCurrentPageFragment().setPageDate(Date.newDate(date.getTime()));
        notifyPageChanged();
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(PAGE_INDEX, pageIndex);

        setResult(RETURN_RESULT, returnIntent);
        finish();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The whole call is captured with the same arguments and replayed from onDataLoaded.
        if (!pageShown) {
            pendingResult = new Runnable() {
                @Override
                public void run() {
                    onActivityResult(requestCode, resultCode, data);
                }
            };
            return;
        }
        // From add page location or edit page location
        if (requestCode == ADD_PAGE_LOC_REQUEST && resultCode == RESULT_OK) {
            Location location = data.getParcelableExtra("location");
            if (location == null) {
                Log.wtf(App.Companion.getLOG_I(), "location is null");
                return;
            }
            Log.i(App.Companion.getLOG_I(), "page location " + location.toString());

            getCurrentPageFragment().setPageLocation(location);
            notifyPageChanged();
        }

        // From item geotag
        if (requestCode == ADD_ITEM_LOC_REQUEST && resultCode == RESULT_OK) {
            Location location = data.getParcelableExtra("location");
            if (location == null) {
                Log.wtf(App.Companion.getLOG_I(), "location is null");
                return;
            }
            getCurrentPageFragment().setCurrentItemLocation(location);
            notifyPageChanged();
        }


        // From add page image
        if (requestCode == ADD_PIC_REQUEST && resultCode == RESULT_OK) {
            String[] pathList = data.getStringArrayExtra("all_path");

            Uri[] uriList_compressed = new Uri[pathList.length];
            for (int i = 0; i < pathList.length; i++) {
                uriList_compressed[i] = Uri.parse("file://" + pathList[i]);
            }

            //noinspection ConstantConditions
            Bundle extras = data.getExtras();
            if (extras == null) {
                Log.wtf(App.Companion.getLOG_I(), "item position invalid");
                return;
            }

            // -1 means the position was missing from the result extras, and nothing is added.
            int position = extras.getInt("itemPosition", -1);
            if (position == -1) {
                Log.wtf(App.Companion.getLOG_I(), "item position invalid");
                return;
            }


            // add photo to page
            getCurrentPageFragment().addImages(position, uriList_compressed);
            notifyPageChanged();
        }

        // Edit replaces the photos of the fragment's current item, so no position is read.
        if (requestCode == EDIT_PIC_REQUEST && resultCode == RESULT_OK) {
            String[] pathList = data.getStringArrayExtra("all_path");

            Uri[] uriList_compressed = new Uri[pathList.length];
            for (int i = 0; i < pathList.length; i++) {
                uriList_compressed[i] = Uri.parse("file://" + pathList[i]);
            }

            // replace photos of the current item
            getCurrentPageFragment().setCurrentItemImages(uriList_compressed);
            notifyPageChanged();
        }
    }

    @Override
    public void onPostWrite(Boolean b) {

        if (b == false) {
            Snackbar.make(viewPager, "Save error", Snackbar.LENGTH_LONG).show();

        }

    }

    /**
     * Highlights the location, date and content controls in turn, half a second apart. The
     * sequence is tied to SHOWCASE_ID, which the library uses to remember it was shown, so it
     * plays once per id.
     */
    private void showTutor(){
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(500); // half second between each showcase view

        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, SHOWCASE_ID);

        sequence.setConfig(config);

        sequence.addSequenceItem(addLocationMenu,
                "Tag a place for this entry.", "GOT IT");

        sequence.addSequenceItem(addDateMenu,
                "You may change the entry date.", "GOT IT");

        sequence.addSequenceItem(findViewById(R.id.highlight),
                "You could add multiple text and images in any order. Long tap on the content to edit.", "GOT IT");

        sequence.start();
    }



    /**
     * Pager adapter over the one-page list; it remembers the fragment the pager last made primary,
     * which is how the activity reaches the page being shown.
     */
    public class PageFragmentAdapter extends FragmentStatePagerAdapter {
        private List<Page> pages;
        private Fragment mCurrentFragment;
        private int itemIndex;
        private int action;

        public PageFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            PageFragment2 fragment = new PageFragment2();
            Bundle args = new Bundle();
            args.putParcelable("page", pages.get(position));
            args.putInt("itemIndex", itemIndex);
            args.putInt(ACTION, action);

            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + (position + 1);
        }


        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                mCurrentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }


        public void setDataset(List<Page> pages) {
            this.pages = pages;
        }

        public void setItemIndex(int itemIndex) {
            this.itemIndex = itemIndex;
        }

        public void setAction(int action) {
            this.action = action;
        }
    }
}
