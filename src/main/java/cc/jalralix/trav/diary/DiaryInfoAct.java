/*
 * Lets the user edit a diary's name, description and public or private status, and saves the edits
 * on leaving. onCreate takes the diary id and list index from the starting intent and starts an
 * asynchronous DiaryReader, and onPostRead fills the fields once the diary arrives. onBackPressed
 * compares the fields with the loaded diary, starts a DiaryWriter only if something changed, and
 * returns RESULT_OK with the index and id so the caller can refresh that entry in its list.
 * onCheckedChanged keeps the two radio buttons mutually exclusive.
 */
package cc.jalralix.trav.diary;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import cc.jalralix.trav.R;
import cc.jalralix.trav.pageList.DiaryWriter;

/**
 * This act will need to take in a diary
 * And the fields can be edited.
 * When it's final, will FInish the current activity
 * Caller will be able to read the new edited Diary
 */
public class DiaryInfoAct extends AppCompatActivity implements
        DiaryReader.Callback, CompoundButton.OnCheckedChangeListener,
        DiaryWriter.Callback {

    /**
     * Intent extra key for the diary id; the same key carries the id back in the result intent.
     */
    public static final String DIARY_ID = "diaryId";

    /**
     * The requestCode
     */
    public static final int UPDATE_DIARY_INFO_REQUEST = 1;

    /**
     * The position of the diary in the diary list
     */
    public static final String INDEX = "index";

    private EditText etName;

    private EditText etDesc;

    private RadioButton radPublic;

    private RadioButton radPrivate;

    private Toolbar toolbar;

    private String diaryId = null;

    /**
     * The position in the diary list.
     */
    private int index = -1;

    /**
     * Stays null until onPostRead receives a diary, and while it is null onBackPressed saves
     * nothing.
     */
    private Diary diary;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diary_info);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        diaryId = null;
        index = -1;
        // Extras are preferred; savedInstanceState is consulted only when there is no intent at
        // all.
        if (intent != null) {
            diaryId = intent.getStringExtra(DIARY_ID);
            index = intent.getIntExtra(INDEX, -1);
        } else if (savedInstanceState != null) {
            diaryId = savedInstanceState.getString(DIARY_ID);
            index = savedInstanceState.getInt(INDEX, -1);
        }
        // Returns before the views and listeners are set up, so diary stays null and onBackPressed
        // only finishes.
        if (diaryId == null || index == -1) {
            Snackbar.make(toolbar, "Error reading diary", Snackbar.LENGTH_LONG).show();
            return;
        }

        etName = findViewById(R.id.et_diaryName);
        etDesc = findViewById(R.id.et_desc);
        radPublic = findViewById(R.id.public_visibility);
        radPrivate = findViewById(R.id.private_visibility);
        radPublic.setOnCheckedChangeListener(this);
        radPrivate.setOnCheckedChangeListener(this);
        // Loading runs asynchronously, and the fields are filled later in onPostRead.
        new DiaryReader(this, diaryId, this).execute();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (diary != null) {
            Boolean diaryChanged = false;
            String privacy = diary.getStatus();
            if (radPublic.isChecked()) {
                diary.setStatus(Diary.STATUS_PUBLIC);
                // A null status counts as public, so choosing public for a diary with no status is
                // not a change, while choosing private for it is.
                if (privacy != null && (! privacy.equals(Diary.STATUS_PUBLIC))) {
                    diaryChanged = true;
                }
            } else {
                diary.setStatus(Diary.STATUS_PRIVATE);
                if (privacy == null ||(! privacy.equals(Diary.STATUS_PRIVATE))) {
                    diaryChanged = true;
                }
            }
            // The entered name is trimmed only for the comparison: with the name "Trip", the text
            // "Trip " counts as unchanged, but a changed name is stored untrimmed.
            if (! etName.getText().toString().trim().equals(diary.getName())) {
                diary.setName(etName.getText().toString());
                diaryChanged = true;
            }
            // A null description is compared as empty text, so leaving the field empty is not a
            // change.
            if (! etDesc.getText().toString().equals(diary.getDescription() == null ? "" : diary.getDescription())) {
                diary.setDescription(etDesc.getText().toString());
                diaryChanged = true;
            }
            if (diaryChanged) {
                // The write runs in the background while the activity finishes at once, and
                // onPostWrite ignores the outcome. When nothing changed no result is set, so the
                // caller gets the default RESULT_CANCELED.
                new DiaryWriter(this, diary, UPDATE_DIARY_INFO_REQUEST).execute();
                Intent intent = new Intent();
                intent.putExtra(INDEX, index);
                intent.putExtra(DIARY_ID, diaryId);
                setResult(RESULT_OK, intent);
            }
        }
        finish();
    }

    @Override
    public void onPostRead(int requestCode, Diary diary) {
        if (diary == null) {
            Snackbar.make(toolbar, "Error reading diary", Snackbar.LENGTH_LONG).show();
            return;
        }
        this.diary = diary;
        etName.setText(diary.getName());
        etDesc.setText(diary.getDescription());
        String privacy = diary.getStatus();
        if (privacy == null) {
            // by default, all diaries are public
            radPublic.setChecked(true);
            radPrivate.setChecked(false);
        } else if (privacy.equals(Diary.STATUS_PRIVATE)) {
            radPublic.setChecked(false);
            radPrivate.setChecked(true);
        } else {
            radPublic.setChecked(true);
            radPrivate.setChecked(false);
        }
    }

    @Override
    public void onPreRead() {}

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // keep exactly one of the two visibility buttons checked
        if (buttonView.getId() == R.id.public_visibility) {
            if (isChecked) {
                // The listener is removed while the other button is unchecked so that this handler
                // is not called again for it; for example, tapping private while public is checked
                // just clears public.
                radPrivate.setOnCheckedChangeListener(null);
                radPrivate.setChecked(false);
                radPrivate.setOnCheckedChangeListener(this);
            } else {
                // Unchecking the checked button directly re-checks it, so one of the two always
                // stays selected.
                radPublic.setChecked(true);
            }
        }
        if (buttonView.getId() == R.id.private_visibility) {
            if (isChecked) {
                radPublic.setOnCheckedChangeListener(null);
                radPublic.setChecked(false);
                radPublic.setOnCheckedChangeListener(this);
            } else {
                radPrivate.setChecked(true);
            }
        }
    }

    @Override
    public void onPostWrite(int requestCode, Boolean success, Bundle data) {}
}
