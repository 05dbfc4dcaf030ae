/*
 * Collects a name, description, cover photo and visibility for a new journal, then returns them to
 * the caller as a NewJournalData result. The cover photo comes from GalleryAct, which is launched
 * for a result. Its path is kept in selectedCover and shown in the backdrop, and the reset button
 * puts the default backdrop back. Visibility is picked in VisibilityBottomSheet, which calls back
 * into onVisibilityClick. Saving can start from the floating button or the done menu item, and it
 * checks all three required inputs before finishing with RESULT_OK.
 */
package cc.jalralix.trav.entry;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cc.jalralix.trav.R;
import cc.jalralix.trav.gallery.GalleryAct;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.util.Util;

import com.bumptech.glide.Glide;

import java.util.Arrays;
import java.util.Date;

import world.trav.App;
import world.trav.activity.compose.view.ComposeJournalAct;
import world.trav.util.Log;

public class NewJournalAct extends AppCompatActivity
        implements VisibilityBottomSheet.Callback {

  /**
   * Request code that onActivityResult checks to recognise the gallery's cover-photo result.
   */
  private static final int COVER_PHOTO_REQUEST = 1;
  private EditText journalName;
  private EditText journalDescription;
  private ImageView backdrop;
  private ImageView resetCoverView;
  /**
   * Path of the chosen cover photo. It is null until the gallery returns one, and the reset button
   * sets it back to null; saveJournalDetail will not save while it is null or empty.
   */
  private String selectedCover;
  private ImageView visibilityView;
  /**
   * Starts as public, so a journal saved without opening the sheet is public; onVisibilityClick
   * replaces it.
   */
  private String visibility = NewJournalData.VISIBILITY_PUBLIC;
  /**
   * Kept so onVisibilityClick can dismiss the sheet after a choice; a new sheet is built each time
   * the menu opens.
   */
  private VisibilityBottomSheet visibilityBottomSheet;
  /**
   * Duration used to fade the reset button in and out.
   */
  private int animTime;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.new_journal);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    final ActionBar ab = getSupportActionBar();
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
    }
    animTime = Util.getConfigShortAnimTime(this);

    backdrop = (ImageView) findViewById(R.id.backdrop);
    // Image load failures are swallowed so a missing backdrop never stops the screen from opening.
    try {
      Glide.with(this)
          .load(R.drawable.backdrop)
          .centerCrop()
          .crossFade()
          .into(backdrop);
    } catch (Exception e) {
      // ignore image load failure
    }

    TextView journalDate = (TextView) findViewById(R.id.journalDate);
    journalDate.setText(Util.getPrettyDate(new Date()));

    ImageView profilePicture = (ImageView) findViewById(R.id.profilePicture);
    String profileImagePath =
        UserProfile.getInstance(NewJournalAct.this).getLocalProfileImage();
    // The profile picture is loaded only when a local image path exists; otherwise the view keeps
    // what the layout gives it.
    if (profileImagePath != null) {
      try {
        Glide.with(this)
            .load(profileImagePath)
            .centerCrop()
            .crossFade()
            .into(profilePicture);
      } catch (Exception e) {
        // ignore image load failure
      }
    }
    TextView profileName = (TextView) findViewById(R.id.profileName);
    String name = UserProfile.getInstance(NewJournalAct.this).getName();
    profileName.setText(name);

    // The camera icon and its caption both open the gallery.
    ImageView dropBack = (ImageView) findViewById(R.id.cameraView);
    TextView dropBackMessage = (TextView) findViewById(R.id.cameraText);
    dropBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        setDropBack();
      }
    });
    dropBackMessage.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        setDropBack();
      }
    });
    resetCoverView = (ImageView) findViewById(R.id.resetCoverView);
    // The reset button starts fully transparent but still takes clicks; it fades in only after a
    // cover is picked.
    resetCoverView.setAlpha(0f);
    resetCoverView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Clearing selectedCover means saveJournalDetail will ask for a new cover before it saves.
        selectedCover = null;
        try {
          Glide.with(NewJournalAct.this)
              .load(R.drawable.backdrop)
              .centerCrop()
              .crossFade()
              .into(backdrop);
        } catch (Exception ex) {
          // ignore image load failure
        }
        resetCoverView.animate()
            .alpha(0f)
            .setDuration(animTime);
      }
    });

    FloatingActionButton nextButton = (FloatingActionButton) findViewById(R.id.nextButton);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        saveJournalDetail();
      }
    });

    journalName = (EditText) findViewById(R.id.journalName);
    journalDescription = (EditText) findViewById(R.id.descriptionView);

    visibilityView = (ImageView) findViewById(R.id.visibilityView);
    TextView visibilityText = (TextView) findViewById(R.id.visibilityText);
    // The icon and its label both open the visibility sheet.
    visibilityView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showVisibilityMenu();
      }
    });
    visibilityText.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        showVisibilityMenu();
      }
    });
  }

  /**
   * Passes the current visibility so the sheet can highlight the active option.
   */
  private void showVisibilityMenu() {
    visibilityBottomSheet = new VisibilityBottomSheet();
    Bundle data = new Bundle();
    data.putString(VisibilityBottomSheet.VISIBILITY, visibility);
    visibilityBottomSheet.setArguments(data);
    visibilityBottomSheet.show(getSupportFragmentManager(), "visibilityMenu");
  }

  /**
   * Checks run in order: name, then description, then cover. The first failure shows a toast and
   * returns without finishing; for example, a name of "  " trims to empty and stops at the first
   * check. Only when all three pass is the result intent set and the activity closed.
   */
  private void saveJournalDetail() {
    String journalNameString = journalName.getText().toString().trim();
    if (journalNameString.length() == 0) {
      Toast.makeText(this, "Journal need a name", Toast.LENGTH_SHORT).show();
      return;
    }
    String descriptionString = journalDescription.getText().toString().trim();
    if (descriptionString.length() == 0) {
      Toast.makeText(this, "Describe the journal a bit", Toast.LENGTH_SHORT).show();
      return;
    }
    if (selectedCover == null || selectedCover.length() == 0) {
      Toast.makeText(this, "Add a cover photo for your journal", Toast.LENGTH_SHORT).show();
      return;
    }
    Intent data = new Intent();
    NewJournalData journal =
        new NewJournalData(journalNameString, descriptionString, selectedCover);
    // Visibility is set after construction because the constructor takes only the three required
    // fields.
    journal.visibility = visibility;
    data.putExtra(NewJournalData.DATA, journal);
    setResult(RESULT_OK, data);
    finish();
  }

  private void setDropBack() {
    // The extras ask the gallery for one item and no select message. The result comes back to
    // onActivityResult under COVER_PHOTO_REQUEST.
    Intent launchGallery = new Intent(NewJournalAct.this, GalleryAct.class);
    launchGallery.putExtra("maxItem", 1);
    launchGallery.putExtra("hideSelectMessage", true);
    startActivityForResult(launchGallery, COVER_PHOTO_REQUEST);
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == COVER_PHOTO_REQUEST && resultCode == RESULT_OK) {
      String[] coverPhotoPath = ComposeJournalAct.Companion.retrieveSelectedImagePath(data);
      Log.i(App.Companion.getLOG_I(), "cover photo path " + Arrays.toString(coverPhotoPath));
      // Only the first returned path is used as the cover.
      selectedCover = coverPhotoPath[0];
      try {
        Glide.with(this)
            .load(coverPhotoPath[0])
            .crossFade()
            .centerCrop()
            .into(backdrop);
      } catch (Exception e) {
        // ignore image load failure
      }
      // Fades the reset button in so the user can go back to the default backdrop.
      resetCoverView.animate()
          .alpha(1f)
          .setDuration(animTime);
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.journal_menu, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The done item runs the same checked save as the floating button. The up arrow acts like back
    // and leaves without setting a result.
    if (id == R.id.action_done) {
      saveJournalDetail();
      return true;
    } else if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Stores the choice, switches the icon to a globe for public or a lock for private, and closes
   * the sheet. Any other string is stored but leaves the icon as it was.
   */
  @Override public void onVisibilityClick(String visibility) {
    this.visibility = visibility;
    if (visibility.equals(NewJournalData.VISIBILITY_PUBLIC)) {
      visibilityView.setImageResource(R.drawable.ic_public_24px);
    }
    if (visibility.equals(NewJournalData.VISIBILITY_PRIVATE)) {
      visibilityView.setImageResource(R.drawable.ic_lock_24px);
    }
    if (visibilityBottomSheet != null) {
      visibilityBottomSheet.dismiss();
    }
  }
}
