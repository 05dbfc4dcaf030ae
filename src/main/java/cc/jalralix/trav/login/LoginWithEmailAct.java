/*
 * Email and password sign-in screen. onClick checks the fields, shows a loading dialog and starts
 * SigninWorker, and onPostTask reads the outcome. A completed login finishes the screen with
 * RESULT_OK, which LoginAct treats as logged in. Rejected credentials show an inline message and
 * keep the screen open for another try.
 */
package cc.jalralix.trav.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.util.LoadingDialog;
import cc.jalralix.trav.util.Util;

public class LoginWithEmailAct extends AppCompatActivity implements View.OnClickListener, AppAsyncTask.Callback {
    /**
     * Tags the worker task; onPostTask ignores results that carry any other code.
     */
    private static final int SIGNIN_REQUEST = 1;

    private EditText emailText;
    private EditText passwordText;

    private Button loginButton;
    private TextView loginMessage;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_with_email);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        emailText = (EditText) findViewById(R.id.email);
        passwordText = (EditText) findViewById(R.id.password);
        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(this);

        loginMessage = (TextView) findViewById(R.id.loginMessage);

        emailText.requestFocus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.loginButton:
                // Clears any message left from a previous attempt.
                loginMessage.setText("");
                loginMessage.invalidate();

                // An empty email only moves focus back, with no error text.
                if (emailText.getText().toString().length() == 0) {
                    emailText.requestFocus();
                    return;
                }

                // Only the length is checked here: 6 to 10 characters pass, so a 5-character
                // password such as "abc12" is rejected, and so is an 11-character one.
                if (passwordText.getText().toString().length() < 6 || passwordText.getText().toString().length() > 10) {
                    passwordText.requestFocus();
                    passwordText.setError("6-10 alphanumeric characters");
                    return;
                }

                loadingDialog = new LoadingDialog();
                Bundle args = new Bundle();
                args.putString("loadingMessage", "Signing in...");
                loadingDialog.setArguments(args);
                // The dialog stays up until onPostTask dismisses it or the activity finishes.
                loadingDialog.show(getSupportFragmentManager(), "");

                SigninWorker postLoginWorker = new SigninWorker(this);
                Bundle params = new Bundle();
                params.putString("email", emailText.getText().toString());
                params.putString("password", passwordText.getText().toString());
                postLoginWorker.execute(AppAsyncTask.Param.newInstance(SIGNIN_REQUEST, params, this));
        }
    }


    @Override
    public void onPostTask(int requestCode, boolean success, Bundle result) {
        // success false means the task itself failed. success true with loginStatus 0 means the
        // server refused the credentials. Any other loginStatus is a completed login.
        if (requestCode == SIGNIN_REQUEST) {
            if (!success) {
                if (result.getString("reason") != null) {
                    Util.showDialog(this, "Something went wrong", result.getString("reason"));
                } else {
                    Util.showDialog(this, "Something went wrong", "Please try again");
                }
                loadingDialog.dismiss();
            } else {
                if (result.getInt("loginStatus") == 0) {
                    // A "reason" from the worker is taken as a credential mismatch; without one
                    // the message stays generic.
                    if (result.getString("reason") != null) {
                        loginMessage.setText("Email or password doesn't match");
                    } else {
                        loginMessage.setText("Login failed");
                    }
                    loginMessage.invalidate();
                    loadingDialog.dismiss();
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

}
