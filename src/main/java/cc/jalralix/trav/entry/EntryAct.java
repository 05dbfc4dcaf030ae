/*
 * Lets a user build one or more journal entries (pages) for a diary and then save them. An entry
 * can start from photo suggestions for a date range or from a blank page. Start-up checks the
 * storage read permission, reads the diaries in a background task, picks the target diary and
 * fills the list. Background tasks, date pickers, item menus, address lookups and other activities
 * all report back through callbacks on this activity. Two lists are kept in step: pages holds the
 * Page models that get saved, and entryItems holds the flat rows the adapter shows, where each row
 * carries a pageIndex and, for content rows, an itemIndex into its page. Edits update the row,
 * notify the adapter and mirror the change into the matching Page, so the indices must be shifted
 * whenever rows are inserted or removed.
 */
package cc.jalralix.trav.entry;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.app.Connectivity;
import cc.jalralix.trav.diary.DiariesReader;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.gallery.GalleryAct;
import cc.jalralix.trav.imageViewer.ImageViewer;
import cc.jalralix.trav.map.FetchAddressIS;
import cc.jalralix.trav.map.Location;
import cc.jalralix.trav.map.LocationAct;
import cc.jalralix.trav.page.Date;
import cc.jalralix.trav.page.Item;
import cc.jalralix.trav.page.Page;
import cc.jalralix.trav.page.PageAct;
import cc.jalralix.trav.pageList.DiaryReader;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.util.LoadingDialog;
import cc.jalralix.trav.util.AppRecyclerView;
import cc.jalralix.trav.util.UILoader;
import cc.jalralix.trav.util.Util;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

import world.trav.App;
import world.trav.activity.compose.view.ComposeJournalAct;
import world.trav.uicomponent.datetimePicker.view.DatePickerFragment2;
import world.trav.util.Log;

/**
 * Implements the callback interfaces of the diary readers, the adapter, the background tasks, the
 * date picker, the item menu, the address receiver and the diary-properties dialog, and passes
 * itself to each of them, so their results land in the methods below.
 */
public class EntryAct extends AppCompatActivity implements DiaryReader.Callback, EntryAdapter.Callback,
        AppAsyncTask.Callback, DatePickerFragment2.Callback, ItemMenuFragment.Callback, AddressResultReceiver.Callback,
        DiaryProperties.Callback {
    /**
     * Rows shown by the RecyclerView. The list is handed to EntryAdapter in fillBasicUI and
     * changed in place afterwards, and each change is followed by a notify call on the adapter. A
     * row's position here is what the adapter callbacks and activity results report back as
     * itemPosition.
     */
    private final ArrayList<EntryItem> entryItems = new ArrayList<>();
    /**
     * Page models that saveEntrySuggestion sends to EntrySaveTask. A page's position in this list
     * is the pageIndex that rows in entryItems refer to, so removing a page (onPageRemove) must
     * lower the pageIndex of every later row.
     */
    private final ArrayList<Page> pages = new ArrayList<>();
    /**
     * Request codes that tag background tasks, date-picker picks and started activities, so that
     * onPostTask, onDatePicked and onActivityResult can tell which operation returned; each value
     * is distinct.
     */
    private static final int READ_DAIRY_REQUEST=2;
    private static final int READ_DAIRIES_REQUEST=3;
    private static final int BUILD_ENTRY_SUGGESTION_REQUEST=4;
    private static final int PERMISSION_READ_EXTERNAL_STORAGE=5;
    private static final int ADD_ENTRY_LOC_REQUEST=6;
    private static final int FDATE_REQUEST=7;
    private static final int EDATE_REQUEST=8;
    private static final int ENTRY_DATE_REQUEST=9;
    private static final int EDIT_PIC_REQUEST=10;
    private static final int SET_ITEM_LOC_REQUEST=11;
    private static final int ADD_PIC_REQUEST=12;
    private static final int SAVE_ENTRY_REQUEST=13;
    private static final int BUILD_ENTRY_SUGGESTION_FOR_DATE_REQUEST=14;
    /**
     * Intent extra keys read in onCreate. DIARY_ID limits the screen to that one diary.
     * NEW_JOURNAL makes the journal prepended at index 0 the selection, instead of the last diary
     * read.
     */
    public static final String DIARY_ID="diaryId";
    public static final String NEW_JOURNAL="newJournal";
    /**
     * Bundle keys used to carry the address request id, the row position and the page index
     * through tasks, pickers and activity results, and the ACTION/ACTION_SAVE pair that lets a
     * save resume after the properties dialog.
     */
    private static final String ADDRESS_REQUEST_ID="addressRequestId";
    private static final String ACTION_SAVE="actionSave";
    private static final String ITEM_POSITION ="itemPosition";
    private static final String ACTION ="action";
    private static final String PAGE_INDEX="pageIndex";
    /**
     * Label texts for the three header rows; onLabelActionClick compares a label's text against
     * these, so they also serve as identifiers.
     */
    private static final String ENTRY_SUGGESTION="ENTRY SUGGESTION";
    private static final String ENTRY_OPTION="ENTRY OPTION";
    private static final String NEW_ENTRY="NEW ENTRY";
    private static final String SHOWCASE_ID="entryShowCase7";
    /**
     * StrictMode policies captured in onCreate. requestLocation loosens them before opening
     * LocationAct, and onActivityResult puts them back when SET_ITEM_LOC_REQUEST returns.
     */
    private StrictMode.ThreadPolicy defaultThreadPolicy;
    private StrictMode.VmPolicy defaultVmPolicy;
    private UILoader uiLoader;
    /**
     * Non-null when launched for one existing diary. Then only that diary is loaded, diary
     * switching is disabled in the adapter and a successful save just finishes. When null, a new
     * journal is prepended, and a successful save opens ComposeJournalAct.
     */
    private String receivedDiaryId;
    private boolean newJournal;
    /**
     * diaries and diariesName are filled together in onPostTask, so an index into the chooser
     * built from diariesName is also an index into diaries; selectedDiaryIndex points into both.
     */
    private List<Diary> diaries;
    private List<String> diariesName;
    private int selectedDiaryIndex;
    /**
     * Date range for photo suggestions, copied into optionItem so the option row can display it.
     */
    private Date fromDate;
    private Date toDate;
    private RecyclerView entryRecyclerView;
    private EntryAdapter adapter;
    private PageLayoutManager recyclerLayoutManager;
    private FloatingActionButton fab;
    private ItemMenuFragment itemMenuFragment;
    /**
     * Optional Parcelable "data" extra; when present, the journal prepended in onPostTask takes
     * its name, description, visibility and cover photo from it.
     */
    private NewJournalData newJournalData;
    private EntrySuggestionBuilder entrySuggestionBuilder;
    /**
     * Created on the first text edit and reused afterwards; it is set by onNewTextClick and by
     * onMenuSelected option 4.
     */
    private EditableTextHolder currentEditableText;
    private LoadingDialog loadingDialog;
    private AppBarLayout appbar;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Toolbar toolbar;
    /**
     * The option, loading and label rows are created once and re-added on every rebuild, so their
     * isActionOn flags carry over between rebuilds. onLabelActionClick removes optionLabel and
     * optionItem by object.
     */
    private OptionItem optionItem;
    private LoadingItem loadingItem;
    private AppRecyclerView.LabelWithActionItem entrySuggestionLabel;
    private AppRecyclerView.LabelWithActionItem optionLabel;
    private AppRecyclerView.LabelWithActionItem newEntryLabel;
    private MaterialShowcaseSequence showcaseSequence;


    /**
     * Wires the toolbar, the fab and the list, and shows the loader. It then either asks for the
     * storage permission or starts reading diaries at once; in both cases the list is filled
     * later, through onPostTask.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry);

        appbar=(AppBarLayout)findViewById(R.id.app_bar);
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        // Tapping either the toolbar or the collapsing header opens the name and description
        // dialog for the selected diary.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDiaryPropertiesDialog();
            }
        });
        setSupportActionBar(toolbar);

        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(true);

        collapsingToolbarLayout=(CollapsingToolbarLayout)findViewById(R.id.toolbar_layout);
        // Placeholder title, replaced with the diary name by fillBasicUI.
        collapsingToolbarLayout.setTitle("Loading journals...");
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.entry_diary_name_style);
        collapsingToolbarLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDiaryPropertiesDialog();
            }
        });

        fab=(FloatingActionButton)findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                saveEntrySuggestion();
            }
        });

        // The fab starts fully transparent and is faded in once the list has content, in
        // onOptionClick action 2 and in onPostTask.
        fab.setAlpha(0.0f);

        CoordinatorLayout layout=(CoordinatorLayout)findViewById(R.id.loading_container);
        entryRecyclerView=(RecyclerView)findViewById(R.id.entryRecyclerView);
        // fillBasicUI later replaces this with a PageLayoutManager; scroll locking and
        // scrollToPositionWithOffset go through that later instance, held in
        // recyclerLayoutManager.
        entryRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        uiLoader=new UILoader(EntryAct.this,layout,entryRecyclerView);
        // The loader stays up until fillBasicUI runs or the permission is refused.
        uiLoader.showLoader();

        newEntryLabel=new AppRecyclerView.LabelWithActionItem(NEW_ENTRY,R.drawable.ic_keyboard_arrow_up_black_24dp);
        entrySuggestionLabel=new AppRecyclerView.LabelWithActionItem(ENTRY_SUGGESTION,R.drawable.ic_keyboard_arrow_up_black_24dp);
        optionLabel=new AppRecyclerView.LabelWithActionItem(ENTRY_OPTION,R.drawable.ic_keyboard_arrow_down_black_24dp);
        optionItem=new OptionItem();
        loadingItem=new LoadingItem("loading entry suggestion");

        // Snapshot of the active StrictMode policies. requestLocation builds its looser policies
        // from these, and onActivityResult restores them.
        defaultThreadPolicy=StrictMode.getThreadPolicy();
        defaultVmPolicy=StrictMode.getVmPolicy();

        // The intent extras are read before the permission check, so both paths see them.
        receivedDiaryId=getIntent().getStringExtra(DIARY_ID);
        newJournal=getIntent().getBooleanExtra(NEW_JOURNAL,false);
        // Read as a Parcelable; it stays null when the extra is absent, and the prepended journal
        // then takes the default new-diary name.
        newJournalData=getIntent().getParcelableExtra("data");
        // Without the storage permission, reading is deferred to onRequestPermissionsResult; with
        // it, the diaries are read immediately.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)checkReadPermission();
        else{
            executeReadDiariesRequest();
        }
    }

    private void showDiaryPropertiesDialog(){
        showDiaryPropertiesDialog(null);
    }

    /**
     * Opens the properties dialog for the selected diary. It returns silently while the diaries
     * are not yet read or the index is out of range. additionalData is passed into the dialog's
     * arguments and is handed back to onDoneClick; saveEntrySuggestion uses this to resume a save
     * after the user names a new journal.
     */
    private void showDiaryPropertiesDialog(Bundle additionalData){
        Log.i(App.Companion.getLOG_I(),"collapsing Toolbar layout on click.");
        if(diaries==null){
            return;
        }
        if(selectedDiaryIndex>=diaries.size()){
            return;
        }
        String name=diaries.get(selectedDiaryIndex).getName();
        String desc=diaries.get(selectedDiaryIndex).getDescription();
        DiaryProperties frag =new DiaryProperties();
        Bundle bundle=new Bundle();
        bundle.putString(DiaryProperties.DIARY_NAME,name);
        bundle.putString(DiaryProperties.DIARY_DESCRIPTION,desc);
        if(additionalData!=null){
            bundle.putBundle(DiaryProperties.ADDITIONAL_DATA,additionalData);
        }
        frag.setArguments(bundle);
        frag.show(getSupportFragmentManager(),"");
    }

    /**
     * Applies the edited name and description to the selected diary in memory and to the header
     * title. If the dialog was opened by saveEntrySuggestion with ACTION_SAVE, the save is tried
     * again. It then gets past the new-journal name check unless the name was left at the default.
     */
    @Override
    public void onDoneClick(String name, String description,Bundle additionalData) {
        Log.i(App.Companion.getLOG_I(),"name="+name+", description="+description);
        diaries.get(selectedDiaryIndex).setName(name);
        diaries.get(selectedDiaryIndex).setDescription(description);
        collapsingToolbarLayout.setTitle(name);
        if(additionalData!=null){
            String action=additionalData.getString(ACTION);
            if(action!=null)if(action.equals(ACTION_SAVE)){
                saveEntrySuggestion();
            }
        }
    }

    /**
     * The up arrow goes through onBackPressed, so it also cancels a text edit in progress instead
     * of leaving at once.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return  true;
        }
        return super.onOptionsItemSelected(item);
    }




    /**
     * Builds a showcase of up to three steps on API 23 and later: the action view of row 0, the
     * date view of row 1, and the fab. It runs in a post on the RecyclerView so the rows have been
     * laid out. A row that is not bound yields a null holder and its step is skipped, while the
     * fab step is always added.
     */
    private void showTutor(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            ShowcaseConfig config  = new ShowcaseConfig();
            config.setDelay(500);
            showcaseSequence = new MaterialShowcaseSequence(this, SHOWCASE_ID);
            showcaseSequence.setConfig(config);
            entryRecyclerView.post(new Runnable() {
                @Override public void run() {
                    // In the lists built by onOptionClick(2) and by onPostTask after the first
                    // load, position 0 is a label row and position 1 is the first PageInfoItem.
                    EntryAdapter.ViewHolder opViewHolder=(EntryAdapter.ViewHolder)entryRecyclerView.findViewHolderForLayoutPosition(0);
                    if(opViewHolder!=null)if(opViewHolder.actionView!=null){
                        showcaseSequence.addSequenceItem(opViewHolder.actionView,
                                "Click here for more entry option.",
                                "GOT IT"
                        );
                    }
                    EntryAdapter.ViewHolder dateAndLocViewHolder=(EntryAdapter.ViewHolder)entryRecyclerView.findViewHolderForLayoutPosition(1);
                    if(dateAndLocViewHolder!=null)if(dateAndLocViewHolder.dateView!=null){
                        showcaseSequence.addSequenceItem(dateAndLocViewHolder.dateView,
                                "Tap here to edit entry's location and date. ",
                                "GOT IT"
                        );
                    }

                    showcaseSequence.addSequenceItem(fab,
                            "Click here to finish the entry. ",
                            "GOT IT"
                    );


                    showcaseSequence.start();
                }
            });

        }
    }

    /**
     * Called before a DiaryReader read; nothing changes on screen until onPostRead.
     */
    @Override public void onPreRead() {

    }

    /**
     * Starts DiariesReader with an empty parameter bundle; the result is handled in onPostTask
     * under READ_DAIRIES_REQUEST.
     */
    private void executeReadDiariesRequest(){
        DiariesReader diariesReader =new DiariesReader(this);
        Bundle param=new Bundle();
        AppAsyncTask.Param param2=AppAsyncTask.Param.newInstance(READ_DAIRIES_REQUEST,param,this);
        diariesReader.execute(param2);
    }

    /**
     * Validates the pages and then saves them. With no pages, or with any page that has zero
     * items, a message is shown instead. While the selected diary still carries the default
     * new-diary name, the properties dialog opens first. Otherwise a LoadingDialog is shown and
     * the diary and pages go to EntrySaveTask, whose result arrives in onPostTask.
     */
    private void saveEntrySuggestion(){
        // A lone empty page gets "Nothing to save" rather than the "Some entries are empty"
        // message the loop below would give.
        if(pages.size()==0 || (pages.size()==1 && pages.get(0).getItemsCount()==0)){
            Snackbar.make(toolbar,"Nothing to save",Snackbar.LENGTH_LONG).show();
            return;
        }
        for(Page page:pages){
            if(page.getItemsCount()==0){
                Snackbar.make(toolbar,"Some entries are empty",Snackbar.LENGTH_LONG).show();
                return;
            }
        }
        // Comparing with the string resource is how an unnamed journal is detected: onPostTask
        // creates it with this default name when no newJournalData was passed.
        if(diaries.get(selectedDiaryIndex).getName().equals(getString(R.string.new_diary))){
            Bundle actionSet=new Bundle();
            actionSet.putString(ACTION,ACTION_SAVE);
            showDiaryPropertiesDialog(actionSet);
            return;
        }

        // The dialog is dismissed in onPostTask when the save finishes.
        loadingDialog =new LoadingDialog();
        loadingDialog.show(getSupportFragmentManager(),"");

        EntrySaveTask saveTask=new EntrySaveTask(EntryAct.this);

        Bundle param=new Bundle();
        // The whole pages list is sent, so all entries on screen, suggested ones included, are
        // saved into the single selected diary.
        param.putParcelable("diary",diaries.get(selectedDiaryIndex));
        param.putParcelableArrayList("pages",pages);
        saveTask.execute(AppAsyncTask.Param.newInstance(SAVE_ENTRY_REQUEST,param,this));
    }

    /**
     * Handles a single-diary read. It scans backwards for the last page that has a creation date,
     * falling back to today, and uses that as fromDate with today as toDate. It then asks for
     * suggestions in that range, leaving out the image paths on that page. Example: with 3 pages
     * where page 2 has no date but page 1 has one, i ends at 1 and page 1's images are excluded.
     */
    @Override public void onPostRead(int readType, final Diary param) {
        if(readType==READ_DAIRY_REQUEST){
            if(param==null) {
                Log.wtf(App.Companion.getLOG_I(), "Unable to read journal");
                return;
            }
            fromDate=null;
            int i=param.getPageCount();
            while (fromDate==null && i>0){
                i--;
                fromDate=param.getPage(i).getCreationDate();
            }
            // If no page has a date, i ends at 0, so page 0's images are still passed as the
            // exclusion list while the start date becomes today.
            if(fromDate==null){
                fromDate= Date.newDate(new java.util.Date());
            }
            Log.i(App.Companion.getLOG_I(),"last page creation date "+fromDate.toString());
            ArrayList<String>path=getLastPageImagesUri(param,i);
            toDate=Date.newDate(new java.util.Date());
            optionItem.fromDate=fromDate;
            optionItem.toDate=toDate;
            // Only row 0 is rebound to show the new dates.
            adapter.notifyItemChanged(0);
            executeEntrySuggestionTask(fromDate,toDate,path);
        }
    }

    /**
     * Collects the file path of every sub-image in the page's ImageItems; text items are skipped.
     * It returns an empty list when pageIndex is out of range or the page is null.
     */
    private ArrayList<String>getLastPageImagesUri(Diary diary,int pageIndex){
        ArrayList<String>uriString=new ArrayList<>();
        if(pageIndex>-1 && pageIndex<diary.getPageCount()){
            if(diary.getPage(pageIndex)!=null) for(Item item:diary.getPage(pageIndex).getItemsView()){
                if(item instanceof cc.jalralix.trav.page.ImageItem){
                    for(cc.jalralix.trav.page.ImageItem.SubItem subItem:((cc.jalralix.trav.page.ImageItem)item).subItem){
                        uriString.add(subItem.uri.getPath());
                    }
                }
            }
        }
        return  uriString;
    }

    /**
     * Starts an EntrySuggestionBuilder for the date range. sourceUri holds the paths to leave out
     * and may be null, as onDatePicked passes. The result is handled in onPostTask under
     * BUILD_ENTRY_SUGGESTION_REQUEST.
     */
    private void executeEntrySuggestionTask(Date fromDate,Date toDate,ArrayList<String> sourceUri){
        Bundle param=new Bundle();
        param.putParcelable("startDate",fromDate);
        param.putParcelable("toDate",toDate);
        param.putStringArrayList("imageToExclude",sourceUri);
        entrySuggestionBuilder=new EntrySuggestionBuilder(this);
        AppAsyncTask.Param param2=AppAsyncTask.Param.newInstance(BUILD_ENTRY_SUGGESTION_REQUEST,param,this);
        entrySuggestionBuilder.execute(param2);
    }

    /**
     * Shows an explanation dialog first when the platform reports that a rationale should be
     * shown; otherwise it asks straight away. Cancelling that dialog only replaces the loader with
     * the content, and no diary is read.
     */
    private void checkReadPermission(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(EntryAct.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {

            Log.i(App.Companion.getLOG_I(),"prompt permission dialog");
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setMessage(R.string.gallery_permission_request_message).setTitle(R.string.gallery_permission_title);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    requestReadPermission();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    uiLoader.showContent();
                }
            });
            AlertDialog dialog=builder.create();
            dialog.show();
        } else requestReadPermission();
    }

    private void requestReadPermission(){
        ActivityCompat.requestPermissions(EntryAct.this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                PERMISSION_READ_EXTERNAL_STORAGE);
    }

    /**
     * Dispatches on request code. Each branch returns early when the position or payload is
     * missing, and a result code other than RESULT_OK leaves the lists untouched. Results name
     * their row by ITEM_POSITION, the row's position when the picker was launched, so rows must
     * not have moved in between.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent){
        int pageIndex;
        // Page location from LocationAct: it is stored both on the PageInfoItem row and on the
        // Page that the row's pageIndex points to.
        if(requestCode == ADD_ENTRY_LOC_REQUEST){
            if(resultCode == RESULT_OK) {
                int itemPosition;
                if(intent.getExtras()!=null){
                    itemPosition=intent.getIntExtra(ITEM_POSITION,-1);
                    if(itemPosition==-1){
                        Log.wtf(App.Companion.getLOG_I(),"position is -1");
                        return;
                    }
                    Location location =intent.getParcelableExtra("location");
                    if(location==null){
                        Log.wtf(App.Companion.getLOG_I(),"location is null");
                        return;
                    }
                    ((PageInfoItem)entryItems.get(itemPosition)).location=location;
                    adapter.notifyItemChanged(itemPosition);
                    pageIndex=((PageInfoItem)entryItems.get(itemPosition)).pageIndex;
                    pages.get(pageIndex).setLocation(location);

                } else{
                    Log.wtf(App.Companion.getLOG_I(),"item position invalid");
                    return;
                }
            }
        }

        // New image set from GalleryAct: both the row's image item and the Page item at the same
        // itemIndex get the new URIs and work out their location again from them, keeping row and
        // Page in step.
        if(requestCode == EDIT_PIC_REQUEST) {
            if (resultCode == RESULT_OK) {

                int itemPosition;
                if(intent.getExtras()!=null){
                    itemPosition=intent.getIntExtra(ITEM_POSITION,-1);
                    if(itemPosition==-1){
                        Log.wtf(App.Companion.getLOG_I(),"position is -1");
                        return;
                    }
                    Uri[]uris=ComposeJournalAct.Companion.retrieveSelectedImageUri(intent);
                    ImageItem imageItem=((ImageItem)entryItems.get(itemPosition));
                    imageItem.imageItem.setUris(uris);
                    imageItem.imageItem.setLocationFromUri();
                    adapter.notifyItemChanged(itemPosition);
                    pageIndex=imageItem.pageIndex;
                    int itemIndex=imageItem.itemIndex;
                    cc.jalralix.trav.page.ImageItem pageImageItem=(cc.jalralix.trav.page.ImageItem) pages.get(pageIndex).getItemAt(itemIndex);
                    pageImageItem.setUris(uris);
                    pageImageItem.setLocationFromUri();
                } else{
                    Log.wtf(App.Companion.getLOG_I(),"item position invalid");
                    return;
                }
            }
        }
        // The policies loosened in requestLocation are restored before the result code is checked,
        // so a cancelled pick restores them as well.
        if(requestCode == SET_ITEM_LOC_REQUEST){
            StrictMode.setThreadPolicy(defaultThreadPolicy);
            StrictMode.setVmPolicy(defaultVmPolicy);
            if(resultCode == RESULT_OK) {
                int itemPosition;
                if(intent.getExtras()!=null){
                    itemPosition=intent.getIntExtra(ITEM_POSITION,-1);
                    if(itemPosition==-1){
                        Log.wtf(App.Companion.getLOG_I(),"position is -1");
                        return;
                    }
                    Log.i(App.Companion.getLOG_I(),"location returned");
                    Location location =intent.getParcelableExtra("location");
                    if(location==null){
                        Log.wtf(App.Companion.getLOG_I(),"location is null");
                        return;
                    }
                    Log.i(App.Companion.getLOG_I(),"item location is "+ itemPosition);
                    ImageItem item = (ImageItem) entryItems.get(itemPosition);
                    item.imageItem.setLocation(location);
                    adapter.notifyItemChanged(itemPosition);
                    pageIndex = item.pageIndex;
                    int itemIndex = item.itemIndex;
                    cc.jalralix.trav.page.ImageItem pageImageItem=(cc.jalralix.trav.page.ImageItem) pages.get(pageIndex).getItemAt(itemIndex);
                    pageImageItem.setLocation(location);
                } else{
                    Log.wtf(App.Companion.getLOG_I(),"item position invalid");
                    return;
                }
            }
        }
        // Inserts a new image row at itemPosition, pushing the tapped NewItem or NewMiddleItem
        // down one row. The row's pageIndex comes from the tapped row, and the index inside the
        // page comes from the row above it.
        if(requestCode == ADD_PIC_REQUEST) {
            if (resultCode == RESULT_OK) {
                int itemPosition;
                if(intent.getExtras()!=null){
                    itemPosition=intent.getIntExtra(ITEM_POSITION,-1);
                    if(itemPosition==-1){
                        Log.wtf(App.Companion.getLOG_I(),"position is -1");
                        return;
                    }
                    Uri[]uris=ComposeJournalAct.Companion.retrieveSelectedImageUri(intent);
                    pageIndex=-1;
                    if(entryItems.get(itemPosition)instanceof NewItem) pageIndex=((NewItem)entryItems.get(itemPosition)).pageIndex;
                    if(entryItems.get(itemPosition)instanceof NewMiddleItem) pageIndex=((NewMiddleItem)entryItems.get(itemPosition)).pageIndex;
                    // Index inside the page: one past the previous row's itemIndex when that row
                    // is content. Example: rows [PageInfo, Image(0), NewMiddle, Image(1), New],
                    // tapping NewMiddle at 2: the row above is Image(0), so itemIndex is 1.
                    int itemIndexPrev=itemPosition-1;
                    int itemIndex;
                    if(itemIndexPrev<0){
                        itemIndex=0;
                    } else {
                        if(entryItems.get(itemIndexPrev)instanceof ImageItem || entryItems.get(itemIndexPrev)instanceof TextItem){
                            itemIndex=entryItems.get(itemIndexPrev).itemIndex+1;
                        } else{
                            // Any other previous row, such as the PageInfoItem of an empty page,
                            // puts the image at the end of the page's items.
                            itemIndex=pages.get(pageIndex).getItemsCount();
                        }
                    }
                    Log.i(App.Companion.getLOG_I(),"pageIndex="+pageIndex +", itemIndex="+itemIndex);
                    cc.jalralix.trav.page.ImageItem newPageImageItem=new cc.jalralix.trav.page.ImageItem(uris);
                    newPageImageItem.setLocationFromUri();
                    ImageItem newImageItem=new ImageItem(pageIndex,itemIndex,newPageImageItem);
                    entryItems.add(itemPosition,newImageItem);
                    adapter.notifyItemInserted(itemPosition);
                    adapter.notifyItemRangeChanged(itemPosition,entryItems.size());
                    // The Page gets the same URIs at the same itemIndex as the row inserted above,
                    // keeping the two lists aligned.
                    pages.get(pageIndex).addItem(itemIndex,uris);
                    // Rows after the insert, up to the page's closing NewItem, have their
                    // itemIndex raised by one, matching the shift that addItem made inside the
                    // Page; in the example above, Image(1) becomes index 2.
                    int j=itemPosition+1;
                    while (j<entryItems.size()){
                        if(entryItems.get(j)instanceof NewItem)break;
                        entryItems.get(j).itemIndex++;
                        j++;
                    }
                } else{
                    Log.wtf(App.Companion.getLOG_I(),"item position invalid");
                    return;
                }
            }
        }
    }

    /**
     * Switches the target diary, as chosen in onOptionClick(1), and rebuilds the screen. Current
     * rows and pages are discarded, because fillBasicUI clears entryItems and onOptionClick(2)
     * clears pages.
     */
    private void loadDiaryToEdit(int index){
        selectedDiaryIndex=index;
        Log.i(App.Companion.getLOG_I(),"switch to diary "+diaries.get(selectedDiaryIndex).getName());
        initEntriesSuggestion(diaries.get(selectedDiaryIndex));
    }

    /**
     * When granted, the permission is checked once more before the diaries are read. When refused,
     * or when the result array is empty because the request was interrupted, the loader gives way
     * to the content and no diary is read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        switch (requestCode) {
            case PERMISSION_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if ( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED)executeReadDiariesRequest();
                } else {
                    Snackbar.make(toolbar,"permission request is denied",Snackbar.LENGTH_LONG).show();
                    uiLoader.showContent();
                }
            }
        }
    }

    /**
     * Single sink for the background tasks, branching on request type; each block handles one
     * type.
     */
    @Override
    public void onPostTask(int requestType, boolean success, Bundle data) {
        // The loading dialog is dismissed whether the save worked or not. A journal started here
        // (no diary id) then opens in ComposeJournalAct with the publish flag set. When an
        // existing diary was being edited, the activity just returns RESULT_OK.
        if(requestType==SAVE_ENTRY_REQUEST){
            if(!success){
                Log.i(App.Companion.getLOG_I(),"worker task has failed.");
                loadingDialog.dismiss();
                Snackbar.make(toolbar,"Unable to save the entry",Snackbar.LENGTH_LONG).show();
                return;
            }

            loadingDialog.dismiss();
            if(receivedDiaryId==null){
                Intent intent=new Intent(this, ComposeJournalAct.class);
                intent.putExtra(App.Companion.getDIARY(),diaries.get(selectedDiaryIndex));
                intent.putExtra(ComposeJournalAct.Companion.getPUBLISH_REQUEST(),true);
                startActivity(intent);
                setResult(RESULT_OK);
                finish();
            } else{
                setResult(RESULT_OK);
                finish();
            }
        }

        if(requestType==READ_DAIRIES_REQUEST){
            // On failure only a log line is written and the loader from onCreate stays on screen.
            if(!success){
                Log.i(App.Companion.getLOG_I(),"worker task has failed.");
                return;
            }
            diaries=new ArrayList<>();
            diariesName=new ArrayList<>();
            Diary diary;
            List<Parcelable>readDiaries= data.getParcelableArrayList(DiariesReader.DIARIES);
            // Without a diary id, index 0 holds a new journal, named from newJournalData or with
            // the default new-diary name, followed by every diary read. The chooser shows "Create
            // a new journal" for that default entry.
            if(receivedDiaryId==null){
                if(newJournalData!=null){
                    diary=Diary.createJournal(newJournalData.journalName);
                    diary.setDescription(newJournalData.journalDescription);
                    diary.setCreationDate(new Date());
                    diary.setStatus(newJournalData.visibility);
                    if(newJournalData.coverPhoto!=null) diary.setCoverUri(Util.Uri.getUri(newJournalData.coverPhoto));
                    diariesName.add(newJournalData.journalName);
                }else{
                    diary = Diary.createJournal(getString(R.string.new_diary));
                    diary.setCreationDate(new Date());
                    diariesName.add("Create a new journal");
                }
                // The new journal is tied to the current user only when a profile instance is
                // available.
                if(UserProfile.getInstance(this)!=null){
                    diary.setUserId(UserProfile.getInstance(this).getId());
                }
                diaries.add(diary);
                if(readDiaries!=null)for(Parcelable parcelable:readDiaries){
                    diary=(Diary)parcelable;
                    diariesName.add(diary.getName());
                    diaries.add(diary);
                }
                // Example: 3 diaries read with NEW_JOURNAL false gives 4 entries, and index 3 (the
                // last diary read) is selected; with NEW_JOURNAL true the new journal at index 0
                // is selected.
                if(newJournal){
                    selectedDiaryIndex=0;
                }else {
                    selectedDiaryIndex = diaries.size() - 1;
                }
                initEntriesSuggestion(diaries.get(selectedDiaryIndex));
            }else {
                // With a diary id, only diaries whose id matches are kept.
                if(readDiaries!=null)for(Parcelable parcelable:readDiaries){
                    diary=(Diary)parcelable;
                    if(diary.getId().equals(receivedDiaryId)) {
                        diariesName.add(diary.getName());
                        diaries.add(diary);
                    }
                }

                // When nothing matches, selectedDiaryIndex becomes -1, nothing is initialised and
                // the loader stays on screen.
                selectedDiaryIndex=diaries.size()-1;
                if(selectedDiaryIndex>-1 && selectedDiaryIndex <diaries.size()){
                    initEntriesSuggestion(diaries.get(selectedDiaryIndex));
                }
            }
        }

        // An empty suggestion list falls back to a blank single entry. Otherwise each suggested
        // Page becomes a block of rows: a PageInfoItem, then for each image an ImageItem followed
        // by a NewMiddleItem (or by a NewItem after the last one), then an EntryBottomMenu and an
        // EntryFooter.
        if(requestType==BUILD_ENTRY_SUGGESTION_REQUEST){
            List<Parcelable>entrySuggestion=data.getParcelableArrayList("entrySuggestion");
            if(entrySuggestion!=null)Log.i(App.Companion.getLOG_I(),"entries suggestion number: "+entrySuggestion.size());
            if(entrySuggestion!=null && entrySuggestion.size()==0){
                onOptionClick(2);
                fab.animate().alpha(1.0f).setDuration(Util.getConfigShortAnimTime(this));
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) showTutor();
                return;
            }
            // Removes the last row, which at this point is loadingItem, appended by fillBasicUI or
            // by onDatePicked.
            entryItems.remove(entryItems.size()-1);
            entryItems.add(entrySuggestionLabel);

            // A null suggestion list is not treated as empty: the loading row is still replaced
            // and pages ends up empty, so a save then reports nothing to save.
            pages.clear();
            Page nextPage;
            PageInfoItem toAdd;
            int pageIndex=0;
            if(entrySuggestion!=null)for(Parcelable parcelable:entrySuggestion){

                nextPage=(Page)parcelable;
                // Each suggested page is bound to the selected diary and given the "photowithtext"
                // template id before it is kept.
                nextPage.setDiaryId(diaries.get(selectedDiaryIndex).getId());
                nextPage.setTemplateId("photowithtext");
                pages.add(nextPage);
                toAdd=new PageInfoItem(pageIndex,nextPage.getLocation(),nextPage.getCreationDate());
                // Only when online and the page has coordinates is a place name looked up. The
                // request id, a millisecond timestamp plus the page index, is stored on the row,
                // so onReceiveAddressResult can drop replies whose row has since been rebuilt.
                // entryItems.size() is read before toAdd is added, which is exactly the position
                // toAdd lands at.
                if(Connectivity.isInternetConnected(this) && nextPage.getLocation()!=null){
                    if(nextPage.getLocation().latLng()!=null){
                        String addressRequestId=Util.getCompatMiliDate(new Date()) + String.valueOf(pageIndex);
                        toAdd.addressRequestId = addressRequestId;
                        toAdd.location.name="Auto Setting Place...";
                        retrievePageLocation(pageIndex, entryItems.size(), addressRequestId, nextPage.getLocation());
                    }
                }
                entryItems.add(toAdd);
                int subIndex=0;
                ImageItem newImageItem;
                NewItem newItem;
                NewMiddleItem newMiddleItem;
                for(Item item:nextPage.getItemsView()){
                    if(item instanceof cc.jalralix.trav.page.ImageItem){
                        newImageItem=new ImageItem(pageIndex,subIndex,(cc.jalralix.trav.page.ImageItem)item);
                        entryItems.add(newImageItem);
                        // subIndex counts images only and is compared with the count of all items,
                        // so the closing NewItem follows the last image when every item of the
                        // page is an image.
                        if(subIndex==nextPage.getItemsView().size()-1) {
                            newItem=new NewItem(pageIndex);
                            entryItems.add(newItem);
                        }else {
                            newMiddleItem=new NewMiddleItem(pageIndex);
                            entryItems.add(newMiddleItem);
                        }
                        subIndex++;
                    }
                }
                entryItems.add(new EntryBottomMenu(pageIndex));
                entryItems.add(new EntryFooter(pageIndex));
                pageIndex++;
            }
            // Four EmptyItems pad the end of the list; onPageRemove stops its scan at the first
            // EmptyItem, so they also close the last page's block.
            entryItems.add(new EmptyItem());
            entryItems.add(new EmptyItem());
            entryItems.add(new EmptyItem());
            entryItems.add(new EmptyItem());
            adapter.notifyDataSetChanged();

            fab.animate().alpha(1.0f).setDuration(Util.getConfigShortAnimTime(this));
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) showTutor();
        }


        // Result of "use template" for one page. Only the first suggested Page is used. A null or
        // empty list, or a page without items, shows a notice. If the target page already has
        // items, the user confirms the replacement first.
        if(requestType==BUILD_ENTRY_SUGGESTION_FOR_DATE_REQUEST){
            List<Parcelable>entrySuggestion=data.getParcelableArrayList("entrySuggestion");
            if(entrySuggestion==null){
                Util.showDialog(this,"Template","There is no photo taken on this day");
                return;
            }
            // The page index and row position set in onUseTemplateClick are read back from the
            // task's result bundle.
            final int pageIndex=data.getInt(PAGE_INDEX);
            final int itemPosition=data.getInt(ITEM_POSITION);
            final Page nextPage;
            if(entrySuggestion.size()!=0){
                nextPage=(Page)entrySuggestion.get(0);
                if(nextPage.getItemsView().size()==0){
                    Util.showDialog(this,"Template","There is no photo taken on this day");
                    return;
                }
                nextPage.setDiaryId(diaries.get(selectedDiaryIndex).getId());
                nextPage.setTemplateId("photowithtext");
            } else{
                Util.showDialog(this,"Template","There is no photo taken on this day");
                return;
            }
            // This local list is the target Page's items, not the row list field of the same name.
            List<Item>entryItems=pages.get(pageIndex).getItemsView();
            if(entryItems.size()!=0){
                Util.showYNDialog(this, "Template",
                        "There is content in this entry, do you want to replace it with template?",
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface di, int i) {
                                refreshEntrySuggestion(itemPosition, pageIndex, nextPage);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }else {
                refreshEntrySuggestion(itemPosition, pageIndex, nextPage);
            }
            return;
        }
    }

    /**
     * Replaces one page's content in place. itemPosition is the row "use template" was tapped on,
     * an EntryBottomMenu. Walking back to the PageInfoItem counts the content rows in between;
     * those are removed and the new image rows go in their place. Example: rows [Label, Info,
     * Image, New, BottomMenu] with itemPosition 4: the walk stops at 1, itemDeleteCount is 2,
     * itemPosition becomes 2, and rows 2 and 3 are removed.
     */
    private void refreshEntrySuggestion(int itemPosition,int pageIndex,  Page nextPage){
        // The Page is swapped first; the row edits below only bring entryItems in line with it.
        pages.set(pageIndex, nextPage);
        int j;
        int infoItemIndex=itemPosition-1;
        int itemDeleteCount=0;
        while (infoItemIndex >0){
            if(entryItems.get(infoItemIndex) instanceof PageInfoItem) break;
            itemDeleteCount++;
            itemPosition--;
            infoItemIndex--;
        }
        // Reached only when itemPosition is 0, which starts the walk at -1.
        if(infoItemIndex <0)infoItemIndex =0;
        for(j=0;j<itemDeleteCount;j++){
            entryItems.remove(itemPosition);
        }
        // The address lookup uses the PageInfoItem's row index. The removed and inserted rows all
        // lie after it, so that index stays valid through the edits below.
        if(Connectivity.isInternetConnected(this) && nextPage.getLocation()!=null){
            if(nextPage.getLocation().latLng()!=null){
                String addressRequestId=Util.getCompatMiliDate(new Date()) + String.valueOf(pageIndex);
                PageInfoItem pageInfoItem=(PageInfoItem) entryItems.get(infoItemIndex);
                pageInfoItem.addressRequestId = addressRequestId;
                pageInfoItem.location=nextPage.getLocation();
                pageInfoItem.location.name="Auto Setting Place...";
                adapter.notifyItemChanged(infoItemIndex);
                retrievePageLocation(pageIndex, infoItemIndex, addressRequestId, nextPage.getLocation());
            }
        }
        adapter.notifyItemRangeRemoved(itemPosition,itemDeleteCount);
        adapter.notifyItemRangeChanged(itemPosition, entryItems.size());
        int insertPosition=itemPosition;
        int subIndex=0;
        ImageItem newImageItem;
        NewItem newItem;
        NewMiddleItem newMiddleItem;
        // The rows are rebuilt the same way as in onPostTask: an ImageItem per image, each
        // followed by a NewMiddleItem, or a NewItem after the last one.
        for(Item item:nextPage.getItemsView()){
            if(item instanceof cc.jalralix.trav.page.ImageItem){
                newImageItem=new ImageItem(pageIndex,subIndex,(cc.jalralix.trav.page.ImageItem)item);
                entryItems.add(insertPosition++,newImageItem);
                if(subIndex==nextPage.getItemsView().size()-1) {
                    newItem=new NewItem(pageIndex);
                    entryItems.add(insertPosition++,newItem);
                }else {
                    newMiddleItem=new NewMiddleItem(pageIndex);
                    entryItems.add(insertPosition++,newMiddleItem);
                }
                subIndex++;
            }
        }
        // The inserted count is two rows for each image: the ImageItem and the separator after it.
        adapter.notifyItemRangeInserted(itemPosition,insertPosition-itemPosition);
        adapter.notifyItemRangeChanged(itemPosition,entryItems.size());

        // Brings the replaced page's PageInfoItem to the top of the screen.
        if(infoItemIndex>=0&& infoItemIndex<entryItems.size())recyclerLayoutManager.scrollToPositionWithOffset(infoItemIndex,0);

    }

    /**
     * Starts FetchAddressIS with the coordinates and a receiver that carries the page index, row
     * position and request id. onReceiveAddressResult reads these back from the result to find the
     * row and check it.
     */
    private void retrievePageLocation(int pageIndex,int itemPosition,String addressRequestId, Location location) {
        AddressResultReceiver addressResultReceiver = new AddressResultReceiver(this, new Handler());
        Bundle bundle=new Bundle();
        bundle.putInt(PAGE_INDEX, pageIndex);
        bundle.putInt(ITEM_POSITION, itemPosition);
        bundle.putString(ADDRESS_REQUEST_ID, addressRequestId);
        addressResultReceiver.setData(bundle);

        Intent intent = new Intent(this, FetchAddressIS.class);
        intent.putExtra("receiver", addressResultReceiver);
        intent.putExtra("latlng", location.latLng());
        startService(intent);
    }

    /**
     * Applies a place name only if the reply still matches: the page index and row position are in
     * range, that row is a PageInfoItem, and its addressRequestId equals the one sent. After a
     * rebuild or a shift, a different id (or none) sits at that position, so stale replies are
     * dropped.
     */
    @Override
    public void onReceiveAddressResult(int resultCode, Bundle data){
        // any result code other than 0 is a failure
        if(resultCode!=0){
            String msg=data.getString("msg");
            Log.wtf(App.Companion.getLOG_I(),"failed to get address "+ msg);
            return;
        }
        int pageIndex=data.getInt(PAGE_INDEX);
        Log.i(App.Companion.getLOG_I(),"pageIndex is "+pageIndex);
        int itemPosition=data.getInt(ITEM_POSITION);
        Log.i(App.Companion.getLOG_I(),"address request from itemPosition "+itemPosition);
        String addressRequestId=data.getString(ADDRESS_REQUEST_ID);
        Log.i(App.Companion.getLOG_I(),"address request from request Id "+ addressRequestId);
        if(pageIndex>=pages.size()){
            Log.i(App.Companion.getLOG_I(),"pageIndex is no longer valid for new entries");
            return;
        }
        if(itemPosition>=entryItems.size()){
            Log.i(App.Companion.getLOG_I(),"address request is no longer matching the new entries");
            return;
        }
        if(!(entryItems.get(itemPosition) instanceof PageInfoItem)){
            Log.wtf(App.Companion.getLOG_I(),"entry element is not PageInfoItem");
            return;
        }
        String extractedRequestId=((PageInfoItem)entryItems.get(itemPosition)).addressRequestId;
        if(extractedRequestId==null || !extractedRequestId.equals(addressRequestId)){
            Log.wtf(App.Companion.getLOG_I(),"address request is no longer valid for new entries");
            return;
        }
        // A null location keeps the coordinates but clears the "Auto Setting Place..." placeholder
        // name on both the Page and the row.
        Location location = data.getParcelable("data");
        if (location != null) {
            Log.i(App.Companion.getLOG_I(),"Location query return result: "+location.toString());
            pages.get(pageIndex).setLocation(location);
            ((PageInfoItem)entryItems.get(itemPosition)).location=location;
            adapter.notifyItemChanged(itemPosition);
        }else {
            pages.get(pageIndex).getLocation().name="";
            ((PageInfoItem)entryItems.get(itemPosition)).location.name="";
            adapter.notifyItemChanged(itemPosition);
            Log.i(App.Companion.getLOG_I(),"Location query return no result");
        }
    }

    /**
     * LinearLayoutManager whose vertical scrolling can be switched off. onEditableTextItemReady
     * turns scrolling off during a text edit and restoreUIAfterTextEdit turns it back on;
     * onBackPressed reads the flag to detect an edit in progress.
     */
    private static  class PageLayoutManager extends LinearLayoutManager {
        private boolean isScrollEnabled = true;

        PageLayoutManager(Context context){
            super(context);
        }

        void setScrollEnabled(boolean flag){
            isScrollEnabled = flag;
        }

        @Override
        public boolean canScrollVertically() {
            return isScrollEnabled && super.canScrollVertically();
        }

        /**
         * Same scroll as the parent, plus a log line once the scroll has been requested.
         */
        @Override public void  scrollToPositionWithOffset(int position, int offset){
            super.scrollToPositionWithOffset(position, offset);
            Log.i(App.Companion.getLOG_I(),"done scrolling at position "+ position);
        }
    }

    /**
     * Resets the screen for a diary: the header and a fresh adapter come first, then a blank
     * single entry. Photo suggestions are built only later, from onPostRead or an end-date pick.
     */
    private void initEntriesSuggestion(Diary diary){
        fillBasicUI(diary);
        constructEntrySuggestion();
    }

    /**
     * Both ends of the suggestion range reset to today before the blank entry is built.
     */
    private void constructEntrySuggestion(){
        fromDate=Date.newDate(new java.util.Date());
        toDate=Date.newDate(new java.util.Date());
        optionItem.fromDate=fromDate;
        optionItem.toDate=toDate;
        adapter.notifyItemChanged(0);
        onOptionClick(2);
    }

    /**
     * Shows the content, sets the title and the cover, then installs a new adapter and layout
     * manager. The cover loads through Glide only when its file exists; a missing file shows a
     * broken-image icon, and no cover hides the backdrop.
     */
    private void fillBasicUI( Diary diary){
        uiLoader.showContent();
        Log.i(App.Companion.getLOG_I(),"finish reading diary");
        collapsingToolbarLayout.setTitle(diary.getName());
        ImageView backdrop=(ImageView)findViewById(R.id.backdrop);
        if(diary.getCoverUri()!=null) {
            backdrop.setVisibility(View.VISIBLE);
            File file=new File(diary.getCoverUri().getPath());
            if(file.exists()) {
                try {
                    Glide.with(getApplicationContext())
                            .load(diary.getCoverUri())
                            .centerCrop()
                            .into(backdrop);
                }catch (Exception e){

                }
                int mDuration = Util.getConfigShortAnimTime(this);
                backdrop.animate().alpha(1.0f).setDuration(mDuration);
            }else{
                backdrop.setImageResource(R.drawable.ic_broken_image_white_48dp);
            }
        }else {
            backdrop.setVisibility(View.GONE);
        }

        // The list is reduced to the loading row before the new adapter is created over it.
        entryItems.clear();
        entryItems.add(loadingItem);
        adapter=new EntryAdapter(this,entryItems,this);
        // A screen bound to one diary id cannot switch diaries.
        if(receivedDiaryId!=null){
            adapter.disableChangeDiary();
        }
        entryRecyclerView.setAdapter(adapter);

        // A new PageLayoutManager is created on each call; the stored reference is the one used
        // for scroll locking.
        recyclerLayoutManager =new PageLayoutManager(this);
        entryRecyclerView.setLayoutManager(recyclerLayoutManager);
    }

    /**
     * Action 1 opens the diary chooser; 2 discards all pages and rows and builds one blank page; 3
     * and 4 open the date picker for the start and the end of the suggestion range, answered in
     * onDatePicked under FDATE_REQUEST and EDATE_REQUEST.
     */
    @Override public void onOptionClick(int action) {
        if(action==1){
            // The chooser lists diariesName, so the tapped index "which" is also the index into
            // diaries.
            String[] data=new String[diariesName.size()];
            diariesName.toArray(data);
            AlertDialog.Builder builder= new AlertDialog.Builder(this);
            builder.setTitle(R.string.choose_diary)
                    .setItems(data, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            loadDiaryToEdit(which);
                        }
                    });
            AlertDialog diaryFragment=builder.create();
            diaryFragment.show();
            newEntryLabel.isActionOn=true;
            entrySuggestionLabel.isActionOn=true;
        }

        // A blank entry is a new Page dated today and bound to the selected diary. Its rows are
        // the label, the PageInfoItem with its close button hidden, a NewItem, the bottom menu,
        // the footer and four EmptyItems.
        if(action==2){
            Log.i(App.Companion.getLOG_I(),"clear suggestion");
            pages.clear();
            Page page=Page.newInstance(0);
            page.setDiaryId(diaries.get(selectedDiaryIndex).getId());
            page.setTemplateId("photowithtext");
            page.setCreationDate(new Date());
            pages.add(page);

            entryItems.clear();
            newEntryLabel.isActionOn=true;
            entryItems.add(newEntryLabel);
            PageInfoItem pageInfoItem=new PageInfoItem(0,page.getLocation(),page.getCreationDate());
            pageInfoItem.showCloseButton =false;
            entryItems.add(pageInfoItem);
            NewItem newItem=new NewItem(0);
            entryItems.add(newItem);
            EntryBottomMenu entryBottomMenu=new EntryBottomMenu(0);
            entryItems.add(entryBottomMenu);
            EntryFooter entryFooter=new EntryFooter(0);
            entryItems.add(entryFooter);
            entryItems.add(new EmptyItem());
            entryItems.add(new EmptyItem());
            entryItems.add(new EmptyItem());
            entryItems.add(new EmptyItem());
            adapter.notifyDataSetChanged();

            fab.animate().alpha(1.0f).setDuration(Util.getConfigShortAnimTime(this));
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) showTutor();
        }
        if(action==3){
            Log.i(App.Companion.getLOG_I(),"fdate filter");
            DatePickerFragment2 datePicker =new DatePickerFragment2();
            Bundle bundle=new Bundle();
            bundle.putParcelable(DatePickerFragment2.Companion.getDATE(),fromDate);
            bundle.putInt("request",FDATE_REQUEST);
            datePicker.setArguments(bundle);
            datePicker.show(getSupportFragmentManager(),"datePicker");
        }
        if(action==4){
            Log.i(App.Companion.getLOG_I(),"edate filter");
            DatePickerFragment2 datePicker =new DatePickerFragment2();
            Bundle bundle=new Bundle();
            bundle.putParcelable(DatePickerFragment2.Companion.getDATE(),toDate);
            bundle.putInt("request",EDATE_REQUEST);
            datePicker.setArguments(bundle);
            datePicker.show(getSupportFragmentManager(),"datePicker");
        }
    }

    /**
     * requestLocation acts only when the row is an ImageItem.
     */
    @Override
    public void onItemGeoTagClick(int adapterPosition, Location location) {
        Log.i(App.Companion.getLOG_I(),"item geo tag click");
        requestLocation(adapterPosition);
    }

    /**
     * Picks the menu variant by row type: 1 for a PageInfoItem (with an "Add location" label when
     * it has none), 3 for an ImageItem, 2 for a TextItem and -1 otherwise. The row position
     * travels in the bundle and comes back through onMenuSelected.
     */
    @Override
    public void onItemLongClick(int itemPosition,View itemView) {
        Bundle bundle=new Bundle();
        int menuType=-1;
        if(entryItems.get(itemPosition) instanceof PageInfoItem) {
            menuType=1;
            if(((PageInfoItem)entryItems.get(itemPosition)).location==null){
                bundle.putString("locationText","Add location");
            }
        }
        if(entryItems.get(itemPosition) instanceof ImageItem) menuType=3;
        if(entryItems.get(itemPosition) instanceof TextItem) menuType=2;
        bundle.putInt(ITEM_POSITION,itemPosition);
        bundle.putInt("menuType",menuType);
        itemMenuFragment=new ItemMenuFragment();
        itemMenuFragment.setArguments(bundle);
        itemMenuFragment.show(getSupportFragmentManager(),"itemMenu");
    }

    /**
     * Inserts a NewTextItem input row directly above the tapped NewItem or NewMiddleItem, pushing
     * that row down one. It records the position with text null, so onBackPressed treats the row
     * as a new text and removes it on cancel.
     */
    @Override
    public void onNewTextClick(int itemPosition,View itemView) {
        if(entryItems.get(itemPosition) instanceof NewItem || entryItems.get(itemPosition) instanceof NewMiddleItem){
            int pageIndex=-1;
            if(entryItems.get(itemPosition) instanceof NewItem) pageIndex=((NewItem)entryItems.get(itemPosition)).pageIndex;
            if(entryItems.get(itemPosition) instanceof NewMiddleItem) pageIndex=((NewMiddleItem)entryItems.get(itemPosition)).pageIndex;
            if(pageIndex!=-1){
                entryItems.add(itemPosition,new NewTextItem(pageIndex));
                adapter.notifyItemInserted(itemPosition);
            }
            if(currentEditableText==null) currentEditableText=new EditableTextHolder();
            currentEditableText.itemPosition=itemPosition;
            currentEditableText.text=null;
        }
    }

    /**
     * Opens GalleryAct with a limit from PageAct.getPhotoBalance for the page's current image
     * count. The picked images return as ADD_PIC_REQUEST with the tapped row position, and
     * onActivityResult inserts them there.
     */
    @Override
    public void onNewImageClick(int itemPosition,View itemView) {
        if(entryItems.get(itemPosition) instanceof NewItem || entryItems.get(itemPosition) instanceof NewMiddleItem){
            int pageIndex=-1;
            if(entryItems.get(itemPosition) instanceof NewItem) pageIndex=((NewItem)entryItems.get(itemPosition)).pageIndex;
            if(entryItems.get(itemPosition) instanceof NewMiddleItem) pageIndex=((NewMiddleItem)entryItems.get(itemPosition)).pageIndex;
            if(pageIndex!=-1){
                int balance=pages.get(pageIndex).getImageCount();
                Intent intent=new Intent(this, GalleryAct.class);
                intent.putExtra("maxItem",PageAct.getPhotoBalance(balance));
                Bundle param=new Bundle();
                param.putInt(ITEM_POSITION,itemPosition);
                intent.putExtras(param);
                startActivityForResult(intent, ADD_PIC_REQUEST);
            }
        }
    }

    /**
     * Turns the input row into a TextItem and inserts the text into the Page. The index inside the
     * page comes from the row above: one past an ImageItem or TextItem, 0 right after the
     * PageInfoItem, else the page's item count. Example: rows [Info, Image(0), NewText, NewMiddle,
     * Image(1), New]: the NewText at 2 gets itemIndex 1, and Image(1) is shifted to 2 below.
     */
    @Override
    public void onNewTextSave(int itemPosition,String text) {
        int itemIndexPrev,pageIndex,itemIndex;
        pageIndex=((NewTextItem)entryItems.get(itemPosition)).pageIndex;
        itemIndexPrev=itemPosition-1;
        if(itemIndexPrev<0){
            itemIndex=0;
        } else {
            if(entryItems.get(itemIndexPrev)instanceof ImageItem||entryItems.get(itemIndexPrev)instanceof TextItem){
                itemIndex=entryItems.get(itemIndexPrev).itemIndex+1;
            } else{
                if(entryItems.get(itemIndexPrev)instanceof PageInfoItem){
                    itemIndex=0;
                } else{
                    itemIndex=pages.get(pageIndex).getItemsCount();
                }
            }
        }
        Log.i(App.Companion.getLOG_I(),"pageIndex="+pageIndex +", itemIndex="+itemIndex);
        TextItem newTextItem=new TextItem(pageIndex,itemIndex,text);
        entryItems.set(itemPosition,newTextItem);
        adapter.notifyItemRangeChanged(itemPosition,entryItems.size());
        restoreUIAfterTextEdit();
        pages.get(pageIndex).addItem(itemIndex,text);
        // Later rows up to the page's NewItem move up one index, matching the insertion into the
        // Page.
        int j=itemPosition+1;
        while (j<entryItems.size()){
            if(entryItems.get(j)instanceof NewItem)break;
            entryItems.get(j).itemIndex++;
            j++;
        }
    }

    /**
     * Undoes onEditableTextItemReady: it re-enables scrolling, hides the keyboard and shows the
     * fab again. Clearing the listener stops the earlier fade-out listener from setting the fab to
     * GONE at the end of this fade-in.
     */
    private void restoreUIAfterTextEdit(){
        recyclerLayoutManager.setScrollEnabled(true);
        Util.hideKeyboard(toolbar);
        fab.setVisibility(View.VISIBLE);
        fab.animate().alpha(1.0f).setDuration(Util.getConfigShortAnimTime(getApplicationContext())).setListener(null);
    }

    /**
     * Drops the input row; nothing was added to the Page yet, so only the row list changes.
     */
    @Override
    public void onNewTextCancel(int itemPosition) {
        entryItems.remove(itemPosition);
        adapter.notifyItemRemoved(itemPosition);
        adapter.notifyItemRangeChanged(itemPosition,entryItems.size());
        restoreUIAfterTextEdit();
    }

    /**
     * Work is posted on the EditText so it runs after the current message. It collapses the app
     * bar, pins the row to the top, locks scrolling, fades out and hides the fab, swaps the
     * TextView for the EditText and opens the keyboard.
     */
    @Override
    public void onEditableTextItemReady(final int itemPosition, final TextView textView, final EditText editText) {
        editText.post(new Runnable() {
            @Override
            public void run() {
                appbar.setExpanded(false);
                // The row is scrolled into place before scrolling is locked; once locked, the list
                // keeps this position until restoreUIAfterTextEdit.
                recyclerLayoutManager.scrollToPositionWithOffset(itemPosition, 0);
                recyclerLayoutManager.setScrollEnabled(false);
                fab.animate().alpha(0.0f).setDuration(Util.getConfigShortAnimTime(getApplicationContext())).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        fab.setVisibility(View.GONE);
                    }
                });
                textView.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                editText.requestFocus();
                Util.showKeyboard(editText);
            }
        });
    }

    /**
     * Replaces the editing row with a TextItem at the same page and item indices and writes the
     * new text into the Page item there. No indices shift, because the item count does not change.
     */
    @Override
    public void onEditableTextSave(int itemPosition,String newText) {
        int itemIndex,pageIndex;
        EditableTextItem editableTextItem=(EditableTextItem) entryItems.get(itemPosition);
        pageIndex=editableTextItem.pageIndex;
        itemIndex=editableTextItem.itemIndex;
        TextItem newTextItem=new TextItem(pageIndex,itemIndex,newText);
        entryItems.set(itemPosition,newTextItem);
        adapter.notifyItemChanged(itemPosition);

        restoreUIAfterTextEdit();

        Page page=pages.get(pageIndex);
        page.getItemAt(itemIndex).setText(newText);
    }

    /**
     * Restores a TextItem from the text stored on the editing row; onMenuSelected option 4 built
     * that row from the original TextItem. The Page is left unchanged.
     */
    @Override public void onEditableTextCancel(int itemPosition) {
        int itemIndex,pageIndex;
        String text;
        EditableTextItem editableTextItem=(EditableTextItem) entryItems.get(itemPosition);
        pageIndex=editableTextItem.pageIndex;
        itemIndex=editableTextItem.itemIndex;
        text=editableTextItem.text;
        TextItem newTextItem=new TextItem(pageIndex,itemIndex,text);
        entryItems.set(itemPosition,newTextItem);
        adapter.notifyItemChanged(itemPosition);
        restoreUIAfterTextEdit();
    }

    /**
     * Removes one page's block of rows, starting at itemPosition (its PageInfoItem) and running up
     * to the next PageInfoItem or the first EmptyItem. It then lowers the pageIndex of every
     * following row and removes the Page. Example: pages A and B, with A's rows at 1..5 and B's at
     * 6..10: after removal, B's rows sit at 1..5 with pageIndex 0. With a single page, the screen
     * is reset to a blank entry instead.
     */
    @Override public void onPageRemove(int itemPosition) {
        Log.i(App.Companion.getLOG_I(),"remove page");
        if(pages.size()==1){
            onOptionClick(2);
            return;
        }
        int pageIndex=entryItems.get(itemPosition).pageIndex;
        int itemCount=1;
        int i=itemPosition+1;
        while(i<entryItems.size()){
            if(entryItems.get(i) instanceof EmptyItem)break;
            if(entryItems.get(i) instanceof PageInfoItem) break;
            itemCount++;
            i++;
        }
        int j=0;
        while (j<itemCount){
            entryItems.remove(itemPosition);
            j++;
        }
        i=itemPosition;
        while (i<entryItems.size()){
            entryItems.get(i).pageIndex--;
            i++;
        }
        adapter.notifyItemRangeRemoved(itemPosition,itemCount);
        adapter.notifyItemRangeChanged(itemPosition, entryItems.size());
        // pageIndex is an int, so this removes by position, not by object.
        pages.remove(pageIndex);
    }

    /**
     * Shows the date-range help text in a dialog with a single OK button.
     */
    @Override
    public void onHelpClick() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage(R.string.date_range_info);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }

    /**
     * Opens ImageViewer on the given paths, starting at imagePosition.
     */
    @Override
    public void onItemClick(int imagePosition, String[] imagePath) {
        Intent viewer=new Intent(this, ImageViewer.class);
        viewer.putExtra(ImageViewer.IMAGE_PATHS,imagePath);
        viewer.putExtra("imagePosition",imagePosition);
        startActivity(viewer);
    }

    @Override
    public void onLocationViewClick(int itemPosition) {
        setPageLocation(itemPosition);
    }

    /**
     * Acts only on an EntryBottomMenu row. It asks EntrySuggestionBuilder for a suggestion limited
     * to that page's creation date and passes the page index and row position along, so onPostTask
     * can call refreshEntrySuggestion on the right block.
     */
    @Override public void onUseTemplateClick(int itemPosition) {
        if(entryItems.get(itemPosition) instanceof EntryBottomMenu){
            EntryBottomMenu entryBottomMenu=(EntryBottomMenu)entryItems.get(itemPosition);
            Page page=pages.get(entryBottomMenu.pageIndex);
            Bundle param=new Bundle();
            param.putParcelable("startDate",page.getCreationDate());
            param.putParcelable("toDate",page.getCreationDate());
            param.putInt(PAGE_INDEX,entryBottomMenu.pageIndex);
            param.putInt(ITEM_POSITION,itemPosition);
            entrySuggestionBuilder=new EntrySuggestionBuilder(this);
            AppAsyncTask.Param param2=AppAsyncTask.Param.newInstance(BUILD_ENTRY_SUGGESTION_FOR_DATE_REQUEST,param,EntryAct.this);
            entrySuggestionBuilder.execute(param2);
        }
    }


    @Override
    public void onDateViewClick(int itemPosition) {
        setPageDate(itemPosition);
    }

    /**
     * Toggles the options panel at the top of the list. Tapping the options label removes
     * optionLabel and optionItem; tapping either entry label inserts them at positions 0 and 1.
     * isActionOn on the entry labels is true while the panel is closed.
     */
    @Override
    public void onLabelActionClick(int itemPosition) {
        Log.i(App.Companion.getLOG_I(),"label action on click");
        if(entryItems.get(itemPosition) instanceof AppRecyclerView.LabelWithActionItem){
            Log.i(App.Companion.getLOG_I(),"LabelWithActionItem on click");
            AppRecyclerView.LabelWithActionItem labelWithActionItem=(AppRecyclerView.LabelWithActionItem)entryItems.get(itemPosition);
            if(labelWithActionItem.text.equals(ENTRY_OPTION)){
                entryItems.remove(optionLabel);
                entryItems.remove(optionItem);
                entrySuggestionLabel.isActionOn=true;
                newEntryLabel.isActionOn=true;
                adapter.notifyDataSetChanged();
            }
            if(labelWithActionItem.text.equals(ENTRY_SUGGESTION) || labelWithActionItem.text.equals(NEW_ENTRY) ){
                Log.i(App.Companion.getLOG_I(),"entry suggestion || new entry on click");
                // Inserting optionItem at 0 and then optionLabel at 0 leaves the label above the
                // item.
                entryItems.add(0,optionItem);
                entryItems.add(0,optionLabel);
                entrySuggestionLabel.isActionOn=false;
                newEntryLabel.isActionOn=false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * FDATE updates the start date. EDATE sets the end date, rebuilds the list as the options
     * panel plus the loading row, and asks for suggestions in the range with no exclusions.
     * ENTRY_DATE sets one page's date on both its PageInfoItem row and its Page.
     */
    @Override public void onDatePicked(Calendar time, Bundle bundle) {
        int request=bundle.getInt("request",-1);
        if(request==-1){
            Log.wtf(App.Companion.getLOG_I(),"request is not defined");
            return;
        }
        if(request==FDATE_REQUEST){
            fromDate=Date.newDate(time.getTime());
            // Row 1 holds optionItem only while the options panel is open; otherwise only the
            // field is updated, and it is used at the next end-date pick.
            if(entryItems.size()>1) if(entryItems.get(1) instanceof OptionItem) {
                optionItem.fromDate=fromDate;
                adapter.notifyItemChanged(1);
            }
        }
        if(request==EDATE_REQUEST){
            toDate=Date.newDate(time.getTime());
            if(entryItems.size()>1) if(entryItems.get(1) instanceof OptionItem) {
                optionItem.toDate=toDate;
            }

            // The rows are dropped here, but pages keeps its old contents until the suggestion
            // result arrives in onPostTask.
            entryItems.clear();
            optionLabel.isActionOn=true;
            entryItems.add(optionLabel);
            entryItems.add(optionItem);
            entryItems.add(loadingItem);
            adapter.notifyDataSetChanged();
            executeEntrySuggestionTask(fromDate,toDate,null);
        }
        if(request==ENTRY_DATE_REQUEST){
            int itemPosition=bundle.getInt(ITEM_POSITION,-1);
            if(itemPosition==-1){
                Log.wtf(App.Companion.getLOG_I(),"position -1 returned");
                return;
            }
            Date date=Date.newDate(time.getTime());
            PageInfoItem pageInfoItem=((PageInfoItem)entryItems.get(itemPosition));
            pageInfoItem.date=date;
            adapter.notifyItemChanged(itemPosition);
            pages.get(pageInfoItem.pageIndex).setCreationDate(date);
        }
    }

    /**
     * Closes the menu, then acts on the chosen option for the row: 5 and 6 edit a page's location
     * and date, 2 picks the image set again, 3 sets an image's location, 4 puts a text row into
     * edit mode, and 1 deletes an item.
     */
    @Override
    public void onMenuSelected(int option, Bundle data) {
        itemMenuFragment.dismiss();
        int itemPosition=data.getInt(ITEM_POSITION,-1);
        if(itemPosition==-1){
            Log.wtf(App.Companion.getLOG_I(),"position -1 returned");
            return;
        }
        if(option==5){
            Log.i(App.Companion.getLOG_I(),"edit page location");
            setPageLocation(itemPosition);
        }
        if(option==6){
            Log.i(App.Companion.getLOG_I(),"edit page date");
            setPageDate(itemPosition);
        }
        // GalleryAct opens with the image's current paths preselected; the replacement returns as
        // EDIT_PIC_REQUEST.
        if(option==2){
            List<String> selected=new ArrayList<>();
            ImageItem imageItem=(ImageItem) entryItems.get(itemPosition);
            int pageIndex=imageItem.pageIndex;
            int itemIndex=imageItem.itemIndex;
            cc.jalralix.trav.page.ImageItem pageImageItem=(cc.jalralix.trav.page.ImageItem) pages.get(pageIndex).getItemAt(itemIndex);
            for(cc.jalralix.trav.page.ImageItem.SubItem subItem: pageImageItem.subItem) {
                selected.add(subItem.uri.getPath());
            }
            Intent intent=new Intent(this, GalleryAct.class);
            intent.putExtra("maxItem",PageAct.getPhotoBalance(selected.size()));
            intent.putExtra("selected",selected.toArray(new String[selected.size()]));
            Bundle param=new Bundle();
            param.putInt(ITEM_POSITION,itemPosition);
            intent.putExtras(param);
            startActivityForResult(intent, EDIT_PIC_REQUEST);
        }
        if(option==3){
            requestLocation(itemPosition);
        }
        // The original text is kept in currentEditableText and is non-null here, which is how
        // onBackPressed knows to restore the row rather than delete it.
        if(option==4){
            TextItem textItem=(TextItem)entryItems.get(itemPosition);
            EditableTextItem editableTextItem=new EditableTextItem(textItem.pageIndex,textItem.itemIndex,textItem.text);
            entryItems.set(itemPosition,editableTextItem);
            adapter.notifyItemChanged(itemPosition);
            if(currentEditableText==null) currentEditableText=new EditableTextHolder();
            currentEditableText.itemPosition=itemPosition;
            currentEditableText.text=textItem.text;
        }
        // Deletes the item. It lowers itemIndex for this row and all later rows up to the page's
        // NewItem, removes the row and the Page item, then tidies the separators left behind.
        if(option==1){
            int pageIndex=entryItems.get(itemPosition).pageIndex;
            int itemIndex=entryItems.get(itemPosition).itemIndex;
            int i=itemPosition;
            while(i<entryItems.size()){
                if(entryItems.get(i) instanceof NewItem) break;
                entryItems.get(i).itemIndex--;
                i++;
            }
            entryItems.remove(itemPosition);
            adapter.notifyItemRemoved(itemPosition);
            adapter.notifyItemRangeChanged(itemPosition, entryItems.size());
            pages.get(pageIndex).removeItem(itemIndex);

            // drop separators left directly after the page info item or another separator
            boolean finished;
            // Each pass walks back from itemPosition to the nearest PageInfoItem, returning if
            // there is none, then scans forward through the page's rows. A pass removes one stray
            // separator and repeats; once a pass reaches the NewItem without removing anything,
            // the loop ends.
            do {
                int currentIndex=itemPosition;
                finished=false;
                while(true){
                    if(currentIndex>=entryItems.size() || entryItems.get(currentIndex) instanceof PageInfoItem) break;
                    currentIndex--;
                    if(currentIndex<0){
                        finished=true;
                        break;
                    }
                }

                if(finished) return;

                // Example: deleting Image(0) from [Info, Image0, NewMiddle, Image1, New] leaves a
                // NewMiddle right after Info; the next pass removes it, giving [Info, Image1,
                // New].
                if(entryItems.get(currentIndex) instanceof PageInfoItem && entryItems.get(currentIndex).pageIndex==pageIndex){
                    int startIndex=currentIndex;
                    for(;currentIndex<entryItems.size();currentIndex++){
                        if(entryItems.get(currentIndex) instanceof NewItem){
                            if(currentIndex-startIndex==1 && entryItems.get(startIndex) instanceof NewMiddleItem){
                                entryItems.remove(startIndex);
                                adapter.notifyItemRemoved(startIndex);
                                adapter.notifyItemRangeChanged(startIndex, entryItems.size());
                                break;
                            }
                            finished=true;
                            break;
                        }
                        if(entryItems.get(currentIndex) instanceof NewMiddleItem){
                            if(currentIndex-startIndex==1 && entryItems.get(startIndex) instanceof PageInfoItem){
                                entryItems.remove(currentIndex);
                                adapter.notifyItemRemoved(currentIndex);
                                adapter.notifyItemRangeChanged(currentIndex, entryItems.size());
                                break;
                            }
                            if(currentIndex-startIndex==1 && entryItems.get(startIndex) instanceof NewMiddleItem){
                                entryItems.remove(startIndex);
                                adapter.notifyItemRemoved(startIndex);
                                adapter.notifyItemRangeChanged(startIndex, entryItems.size());
                                break;
                            }
                            startIndex=currentIndex;
                        }
                    }
                }
            } while (!finished);
        }
    }

    /**
     * Acts only on a PageInfoItem row. The picker opens on the row's current date, and the pick
     * returns to onDatePicked under ENTRY_DATE_REQUEST with the row position.
     */
    private void setPageDate(int itemPosition){
        if(entryItems.get(itemPosition) instanceof PageInfoItem){
            PageInfoItem pageInfoItem=(PageInfoItem)entryItems.get(itemPosition);
            DatePickerFragment2 datePicker =new DatePickerFragment2();
            Bundle bundle=new Bundle();
            bundle.putParcelable(DatePickerFragment2.Companion.getDATE(),pageInfoItem.date);
            bundle.putInt("request",ENTRY_DATE_REQUEST);
            bundle.putInt(ITEM_POSITION,itemPosition);
            datePicker.setArguments(bundle);
            datePicker.show(getSupportFragmentManager(),"datePicker");
        }
    }



    /**
     * Acts only on a PageInfoItem row. It opens LocationAct with the current location when there
     * is one; the result returns as ADD_ENTRY_LOC_REQUEST.
     */
    private void setPageLocation(int itemPosition){
        if(entryItems.get(itemPosition) instanceof PageInfoItem) {
            PageInfoItem pageInfoItem=(PageInfoItem)entryItems.get(itemPosition);

            Intent intent=new Intent(this, LocationAct.class);
            if(pageInfoItem.location!=null)intent.putExtra("location",pageInfoItem.location);
            intent.putExtra(ITEM_POSITION,itemPosition);
            startActivityForResult(intent, ADD_ENTRY_LOC_REQUEST);
        }
    }

    /**
     * For an ImageItem row, it loosens StrictMode (the thread policy permits everything, the VM
     * policy only logs) before opening LocationAct with the image's current location. The
     * SET_ITEM_LOC_REQUEST handler restores the saved policies.
     */
    private void requestLocation(int itemPosition) {
        if(entryItems.get(itemPosition) instanceof ImageItem){
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(defaultThreadPolicy).permitAll().build());
            StrictMode.setVmPolicy(
                    new StrictMode.VmPolicy.Builder(defaultVmPolicy)
                            .penaltyLog()
                            .build());
            Log.i(App.Companion.getLOG_I(),"request location position: "+itemPosition);
            ImageItem imageItem= (ImageItem) entryItems.get(itemPosition);
            Location location=imageItem.imageItem.getLocation();

            Intent intent=new Intent(this, LocationAct.class);
            if(location!=null)intent.putExtra("location",location);
            intent.putExtra(ITEM_POSITION,itemPosition);
            startActivityForResult(intent,SET_ITEM_LOC_REQUEST);
        }
    }

    /**
     * While scrolling is locked, a text edit is open, so back cancels it instead of leaving. An
     * existing text is restored to its original; a new input row is removed. Otherwise the
     * activity finishes without calling super.
     */
    @Override public void onBackPressed(){
        Log.i(App.Companion.getLOG_I(),"entryAct back is clicked. ");
        if(recyclerLayoutManager!=null)if(!recyclerLayoutManager.isScrollEnabled){
            if(currentEditableText.text!=null){
                onEditableTextCancel(currentEditableText.itemPosition);
            } else {
                onNewTextCancel(currentEditableText.itemPosition);
            }
            return;
        }
        finish();
    }

    /**
     * text null marks a row added by onNewTextClick; non-null holds the original text of an
     * existing row being edited.
     */
    private class EditableTextHolder{
        public int itemPosition;
        public String text;
    }
}
