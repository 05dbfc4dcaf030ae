/*
 * Settings screen that shows the auto-upload switch and the app version name, and keeps the stored
 * flag and the scheduled upload job in step. Flipping the switch saves the new value in
 * AppSettings, then schedules or cancels the job through App. Below API 23 the auto-upload row is
 * hidden.
 */
package cc.jalralix.trav.settings;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import cc.jalralix.trav.R;

import world.trav.App;

public class SettingsAct extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    private Toolbar toolbar;

    private AppSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        settings = AppSettings.getInstance(this);
        Switch autoUploadSwitch = findViewById(R.id.auto_upload_switch);
        // From API 23 up, the switch mirrors the stored flag; below that, the whole autoPublish
        // row is removed from view.
        if (Build.VERSION.SDK_INT >= 23) {
            if (settings.getAutoUpload()) {
                autoUploadSwitch.setChecked(true);
            } else {
                autoUploadSwitch.setChecked(false);
            }
        } else {
            findViewById(R.id.autoPublish).setVisibility(View.GONE);
        }

        TextView versionTextView = findViewById(R.id.version_value);

        versionTextView.setText(App.Companion.getVersionName());

        // The listener is attached after the initial setChecked, so restoring the saved state does
        // not fire onCheckedChanged and reschedule or cancel the job.
        autoUploadSwitch.setOnCheckedChangeListener(this);

    }

    /**
     * Only the auto-upload switch is handled; the flag is saved before the job is scheduled or
     * cancelled.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView.getId() == R.id.auto_upload_switch) {
            settings.setAutoUpload(isChecked);
            if (isChecked) {
                App.Companion.scheduleUploadDiaryJob(this);
            } else {
                App.Companion.cancelUploadDiaryJob(this);
            }
        }
    }

    /**
     * The toolbar up arrow behaves like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
