/*
 * Shows a static help screen by inflating R.layout.help; it holds no other logic or state.
 */
package cc.jalralix.trav.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import cc.jalralix.trav.R;

public class HelpAct extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);
    }
}
