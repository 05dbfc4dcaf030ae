/*
 * Shows a simple screen for a notification that carries no extra data. It sets the toolbar as the
 * action bar, uses the title extra from the launching intent as the screen title, and closes
 * itself when the floating button is tapped.
 */
package cc.jalralix.trav.notification;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cc.jalralix.trav.R;

public class NewsAct extends AppCompatActivity {

    public static String TITLE = "title";

    public NewsAct() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        String title = intent.getStringExtra(TITLE);
        // Without the extra, the activity keeps the title it starts with.
        if (title != null) {
            setTitle(title);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewsAct.this.finish();
            }
        });
    }
}
