/*
 * Shows the device's photos in a three-column grid, lets the user pick up to a limit, then returns
 * the chosen file paths to the caller. Intent extras set the limit, the preselected paths, whether
 * photos from other days are shown and whether the hint Snackbar is hidden. The whole extras
 * bundle is passed back with the result. Loading waits for read-storage permission; then
 * GalleryReader runs and calls onPostRead with the items that also fill the adapter. The camera
 * menu saves a new photo to a temp file, and onActivityResult inserts it under today's header and
 * asks the media scanner to index it.
 */
package cc.jalralix.trav.gallery;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cc.jalralix.trav.R;
import cc.jalralix.trav.util.UILoader;
import cc.jalralix.trav.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import world.trav.App;
import world.trav.util.Log;

public class GalleryAct extends AppCompatActivity
implements GalleryReader.Callback, GalleryAdapter.Callback {
    /**
     * Intent extra keys: SELECTED holds preselected paths, MAX_ITEM the selection limit, OFF_DATE
     * whether photos from other days may be shown.
     */
    public final static String SELECTED = "selected";
    public final static String MAX_ITEM = "maxItem";
    public final static String OFF_DATE = "offDate";

    /**
     * bundle that contains additional info related to item that invoked the gallery
     * to be sent back to the class that called it
     */
    private Bundle data;

    /**
     * max number of items to import
     * refer @{link #MAX_ITEM_COUNT}
     */
    private int maxItemCount = 0;

    /**
     * selected items to show when instantiated
     */
    private String[] selectedImages = null;

    /**
     * loads content from camera folder
     */
    private GalleryReader galleryReader;

    /**
     * the adapter loads data to gallery for viewing
     */
    private GalleryAdapter adapter;

    /**
     * the array storing all the images in the camera folder
     */
    private ArrayList<GalleryItem> galleryItems = new ArrayList<>();


    /**
     * the number of items currently selected
     */
    private int selectedItemCount = 0;

    /**
     * maximum number of items to be selected
     */
    public static int MAX_ITEM_COUNT = 5;

    private Toolbar toolbar;


    private RecyclerView galleryView;
    private CoordinatorLayout loadingView;
    private FrameLayout galleryContent;
    private UILoader uiLoader;
    private FloatingActionButton fab;
    private LinearLayout noPhotoLayout;




    /**
     * Whether to allow the photos to be taken from a different day
     */
    private boolean offDateDisplay = false;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);

        // Uses MAX_ITEM_COUNT when the caller sets no limit.
        maxItemCount = getIntent().getIntExtra(MAX_ITEM, MAX_ITEM_COUNT);
        selectedImages = getIntent().getStringArrayExtra(SELECTED);
        offDateDisplay = getIntent().getBooleanExtra(OFF_DATE, false);
        hideSelectMessage = getIntent().getBooleanExtra(HIDE_SELECT_MESSAGE, false);

        // Preselected images count toward the limit. With 5 allowed and 2 preselected, onItemClick
        // accepts only 3 more.
        if(selectedImages != null) {
            selectedItemCount = selectedImages.length;
        }

        // Kept so finishPhotoSelection can copy every incoming extra, including itemPosition, into
        // the result.
        data = getIntent().getExtras();

        // -1 means the caller supplied no itemPosition; this case is only logged here.
        int itemPosition = data != null ? data.getInt("itemPosition",-1) : -1;
        if(itemPosition == -1){
            Log.wtf(App.Companion.getLOG_I(), "in onCreate item position is -1");
        }else{
            Log.i(App.Companion.getLOG_I(), "in onCreate position is " + itemPosition);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return performMenuAction(item);
            }
        });

        noPhotoLayout = (LinearLayout) findViewById(R.id.no_photo);
        noPhotoLayout.setVisibility(View.INVISIBLE);
        loadingView = (CoordinatorLayout) findViewById(R.id.loading_container);
        galleryContent = (FrameLayout) findViewById(R.id.gallery_content);
        // The loader stays visible until onPostRead succeeds, because only that path calls
        // showContent.
        uiLoader = new UILoader(this,loadingView,galleryContent);
        uiLoader.showLoader();

        adapter = new GalleryAdapter(this, this);
        // Multiple pick lets the grid hold several selected photos at once, up to maxItemCount.
        adapter.setMultiplePick(true);

        galleryView = (RecyclerView) findViewById(R.id.gallery_grid);
        GridLayoutManager galleryLayoutManager = new GridLayoutManager(this,3);
        galleryLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 1 takes the whole row, every other type one column
                return adapter.getItemViewType(position) != 1 ? 1 : 3;
            }
        });
        galleryView.setLayoutManager(galleryLayoutManager);
        // 2 pixels of spacing with the outer edges included; the span count must stay equal to the
        // layout manager's 3, or the offsets are computed for the wrong columns.
        galleryView.addItemDecoration(new GridSpacingItemDecoration(3,2,true));
        galleryView.setAdapter(adapter);

        fab = (FloatingActionButton) findViewById(R.id.fab_done);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPhotoSelection();
            }
        });
        // The done button stays hidden until onPostRead finds at least one photo.
        fab.setVisibility(View.GONE);



        // Without read permission the reader does not start here; onRequestPermissionsResult
        // starts it once permission is granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            // When the platform says a rationale is due, the dialog explains it first. Cancelling
            // leaves the loader showing and sends no request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE)){
                Log.i(App.Companion.getLOG_I(), "prompt permission dialog");
                AlertDialog.Builder permissionRequestAlert = new AlertDialog.Builder(this);
                permissionRequestAlert.setMessage(R.string.gallery_permission_request_message)
                        .setTitle(R.string.gallery_permission_title);
                permissionRequestAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestReadPermission();
                    }
                });
                permissionRequestAlert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                permissionRequestAlert.create().show();
            }else{
                requestReadPermission();
            }

        }else{
            // The reader is configured before execute starts the read; onRequestPermissionsResult
            // repeats the same steps.
            galleryReader = new GalleryReader(this);
            galleryReader.setOffDate(offDateDisplay);
            galleryReader.setSelected(selectedImages);
            galleryReader.execute();
        }


    }

    /**
     * The request code lets onRequestPermissionsResult recognise this answer.
     */
    private void requestReadPermission(){
        ActivityCompat.requestPermissions(GalleryAct.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_READ_EXTERNAL_STORAGE);
    }

    /**
     * Static, so it outlives this activity instance within the process and is shared by all
     * instances; it stays null until createImageFile succeeds.
     */
    private static String currentPhotoPath;

    private static final int PERMISSION_READ_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 2;

    /**
     * Handles only the camera item. When an app can take pictures and a file was created, the
     * camera writes its full image to that file through a FileProvider URI, and the result returns
     * in onActivityResult. Returns true for the camera item even when nothing was launched.
     */
    private boolean performMenuAction(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_camera){
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if(takePictureIntent.resolveActivity(getPackageManager()) != null){
                File photoFile = null;
                try{
                    photoFile = createImageFile();
                }catch(IOException e){
                    Log.wtf(App.Companion.getLOG_I(), e.getMessage());
                }
                if(photoFile != null){
                    // The authority string must match a FileProvider registered for the app, or
                    // getUriForFile throws.
                    Uri photoUri = FileProvider.getUriForFile(this,"cc.jalralix.trav.fileprovider",photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(takePictureIntent,REQUEST_IMAGE_CAPTURE);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Creates a uniquely named empty JPEG in the app's folder under the public Pictures directory
     * and records its path in currentPhotoPath. The prefix is JPEG_, then a yyyyMMdd_HHmmss stamp,
     * then an underscore; createTempFile appends its own unique digits and .jpg.
     */
    private File createImageFile() throws IOException {
        // disk access on the main thread is allowed only while the file is created
        StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
        StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(newPolicy);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_"+timeStamp+"_";
        File imageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getString(R.string.trav_image_folder));

        // Creates the folder and any missing parents on first use.
        if(!imageDir.exists()){
            imageDir.mkdirs();
        }

        File imageFile = File.createTempFile(imageFileName,".jpg",imageDir);
        currentPhotoPath = imageFile.getAbsolutePath();
        Log.i(App.Companion.getLOG_I(), "newly created image path " + currentPhotoPath);
        // Puts back the thread policy that was saved before the file work.
        StrictMode.setThreadPolicy(policy);
        return imageFile;
    }





    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only camera results are handled; other request codes are ignored.
        if(requestCode == REQUEST_IMAGE_CAPTURE) {
            if(resultCode != RESULT_OK){
                Log.wtf(App.Companion.getLOG_I(), "Failed result");
                return;
            }
            // Finds the first header with a date. If that header is not today, a today header and
            // the new image are inserted in front of it; otherwise the image goes right after it.
            // Adding the image at i and then the header at i leaves the header first. For example,
            // [H(yesterday), A] becomes [H(today), new, H(yesterday), A]. If no dated header
            // exists, as in an empty list, nothing is inserted.
            if(currentPhotoPath != null){
                for(int i=0;i<galleryItems.size();++i){
                    if(galleryItems.get(i) instanceof GalleryHeader){
                        GalleryHeader h = (GalleryHeader)galleryItems.get(i);
                        if(h.date != null) {
                            String headerDate = Util.getPrettyDate(h.date);
                            String today = Util.getPrettyDate(new Date());
                            // today is not in camera folder, need to add in manually
                            if (!headerDate.equals(today)) {
                                GalleryItem newImage = new GalleryImage();
                                newImage.sdcardPath = currentPhotoPath;
                                galleryItems.add(i, newImage);
                                GalleryHeader h1 = new GalleryHeader(today);
                                galleryItems.add(i, h1);
                                break;
                            /* today is already in camera folder
                            * insert new image right after the header of today */
                            }else{
                                GalleryItem newImage = new GalleryImage();
                                newImage.sdcardPath = currentPhotoPath;
                                galleryItems.add(i+1,newImage);
                                break;
                            }
                        }
                    }
                }
                // Reloads the adapter from the edited list, so both show the same positions.
                adapter.addAll(galleryItems);
                Log.i(App.Companion.getLOG_I(), "Added photo " + currentPhotoPath + " into gallery");
                // Asks the media scanner to index the file so other apps and later gallery reads
                // can see it.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File f = new File(currentPhotoPath);
                Uri photoUri = Uri.fromFile(f);
                mediaScanIntent.setData(photoUri);
                sendBroadcast(mediaScanIntent);
            }else{
                Log.wtf(App.Companion.getLOG_I(), "image doesn't exist ");
            }
        }
    }






    /**
     * Puts the paths of the adapter's selected items under all_path, copies the incoming extras
     * in, returns RESULT_OK and closes. With nothing selected it only shows a Snackbar and stays
     * open. Returns true in both cases.
     */
    private boolean finishPhotoSelection(){
        ArrayList<GalleryItem> selItem = adapter.getSelected();
        String[] allpath = new String[selItem.size()];
        for (int i=0;i<allpath.length;++i) {
            allpath[i] = selItem.get(i).sdcardPath;
        }
        if (allpath.length==0) {
            Snackbar.make(toolbar,"No photo is selected",Snackbar.LENGTH_LONG)
                    .show();
            return true;
        }
        Intent intent = new Intent().putExtra("all_path", allpath);
        if (data != null) {
            intent.putExtras(data);
        }
        if (data == null){
            Log.wtf(App.Companion.getLOG_I(), "bundle data is null");
        }else if(data.getInt("itemPosition",-1) == -1){
            Log.wtf(App.Companion.getLOG_I(), "item position is -1");
        }

        setResult(RESULT_OK, intent);
        finish();
        return true;
    }



    /**
     * The toolbar's up arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Toggles the item at position and keeps selectedItemCount in step. The position must index
     * galleryItems in the order the adapter shows them. With a limit of 5 and 5 selected, tapping
     * a selected item lowers the count to 4, while tapping an unselected one shows the Maximum
     * Snackbar and changes nothing.
     */
    @Override
    public void onItemClick(int position) {
        if(galleryItems.get(position).isSelected){
            galleryItems.get(position).isSelected = false;
            adapter.notifyItemChanged(position);
            --selectedItemCount;
        }else {
            if (selectedItemCount >= maxItemCount) {
                Snackbar.make((CoordinatorLayout)findViewById(R.id.gallery),"Maximum "+maxItemCount+" photos", Snackbar.LENGTH_LONG)
                        .show();
            } else {
                galleryItems.get(position).isSelected = true;
                adapter.notifyItemChanged(position);
                ++selectedItemCount;
            }
        }
    }

    /**
     * The camera menu appears only on devices with a camera; returning false shows no menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            getMenuInflater().inflate(R.menu.gallery_menu,menu);
            return true;
        }else{
            return false;
        }

    }

    /**
     * On failure only a Snackbar is shown, and the loader stays in place. On success the list that
     * was read replaces galleryItems, so clicks and camera inserts work on the same list the
     * adapter received.
     */
    @Override
    public void onPostRead(Boolean success, ArrayList<GalleryItem> galleryItems) {
        if(!success){
            Snackbar.make(toolbar,"Error reading gallery",Snackbar.LENGTH_LONG)
                    .show();
            return;
        }

        uiLoader.showContent();

        this.galleryItems = galleryItems;
        adapter.addAll(this.galleryItems);

        if(galleryItems.isEmpty()){
            noPhotoLayout.setVisibility(View.VISIBLE);
        }else {
            noPhotoLayout.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
            if(!hideSelectMessage){
                Snackbar.make(galleryView,"You may load up to "+maxItemCount+" photo(s)",Snackbar.LENGTH_LONG
                ).show();
            }
        }

    }

    /**
     * If true, hide a Snackbar detailing how many photos can be selected.
     */
    public static final String HIDE_SELECT_MESSAGE = "hideSelectMessage";
    /**
     * Set from HIDE_SELECT_MESSAGE in onCreate and checked in onPostRead.
     */
    private boolean hideSelectMessage;

    /**
     * Starts the gallery read once permission is granted, with the same setup onCreate uses. An
     * empty result array means the request was cancelled; that case and a denial both leave the
     * loader showing, with a Snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission is granted
                    if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        galleryReader = new GalleryReader(this);
                        galleryReader.setOffDate(offDateDisplay);
                        galleryReader.setSelected(selectedImages);
                        galleryReader.execute();
                    }
                } else {
                    Snackbar.make(toolbar,"permission request is denied",Snackbar.LENGTH_LONG)
                            .show();
                }
                return;
            }
        }
    }

    /**
     * Adds spacing around grid items so the gap between neighbouring columns equals spacing. Each
     * item's offsets come from its span index and span size, so full-width items are handled as
     * well.
     */
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration{
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
                        this.spanCount = spanCount;
                        this.spacing = spacing;
                        this.includeEdge = includeEdge;
                }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            // The column and width come from the item's span index and span size in the grid.
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            int column = lp.getSpanIndex();

            // With spanCount 3 and spacing 2, integer division gives left/right offsets of 2/0 for
            // column 0, 2/1 for column 1 and 1/2 for column 2. A full-width item in column 0 gets
            // 2/2.
            if(includeEdge){
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + lp.getSpanSize()) * spacing / spanCount;

                // Top spacing goes to adapter positions 0 to spanCount-1; every item gets bottom
                // spacing.
                if(position < spanCount){
                    outRect.top = spacing;
                }
                outRect.bottom = spacing;
            }else{
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + lp.getSpanSize()) * spacing / spanCount;
                if(position >= spanCount) {
                    outRect.top = spacing;
                }
            }

        }
    }


}
