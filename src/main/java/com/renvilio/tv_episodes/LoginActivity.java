/*
 * Signs a user in. The typed username and password are checked with the API on a background task;
 * on success they are stored in Settings and MainActivity replaces this screen. The register
 * button opens RegisterActivity for a result, and the credentials it returns are put into the form
 * and sent down the same attemptLogin path. loginTask also acts as a busy flag: while it is
 * non-null, new attempts are ignored, and onPostExecute clears it on the UI thread before showing
 * the result.
 */
package com.renvilio.tv_episodes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class LoginActivity extends ActionBarActivity {
    /**
     * Request code that onActivityResult checks to pick out the registration result.
     */
    static final int REQUEST_REGISTER = 1;

    /**
     * Copied from the fields in attemptLogin and read later by the background task and
     * onPostExecute, so they hold the values as they were when the attempt started.
     */
    String username;
    String password;

    Button signInButton;
    Button registerButton;
    EditText usernameView;
    EditText passwordView;
    ScrollView loginForm;
    LinearLayout loginStatus;

    /**
     * Non-null only while a check is running.
     */
    UserLoginTask loginTask = null;

    void attemptLogin() {
        // A second tap during a running check does nothing.
        if(loginTask != null)
            return;

        // Clears earlier markers, such as the incorrect-password error set by a failed attempt.
        usernameView.setError(null);
        passwordView.setError(null);

        // Whatever is typed, including empty text, is sent to the API as is.
        username = usernameView.getText().toString();
        password = passwordView.getText().toString();

        showProgress(true);
        loginTask = new UserLoginTask();
        // An AsyncTask can be executed only once, so each attempt builds a new task;
        // doInBackground runs off the UI thread.
        loginTask.execute((Void) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        signInButton = (Button)findViewById(R.id.sign_in_button);
        registerButton = (Button)findViewById(R.id.register_button);
        usernameView = (EditText)findViewById(R.id.username);
        passwordView = (EditText)findViewById(R.id.password);
        loginForm = (ScrollView)findViewById(R.id.login_form);
        loginStatus = (LinearLayout)findViewById(R.id.login_status);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class), REQUEST_REGISTER);
            }
        });
    }

    /**
     * A successful registration hands back its username and password, which are signed in at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled registration leaves the form untouched.
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
            usernameView.setText(data.getStringExtra("username"));
            passwordView.setText(data.getStringExtra("password"));
            // If a check is already running, attemptLogin's guard skips this automatic sign-in.
            attemptLogin();
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    private void showProgress(final boolean show) {
        loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks the credentials with the API. Only a good answer stores them and opens MainActivity.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread; the API client is built from the application object, which
            // is cast to MyApplication.
            return new Service_API((MyApplication) getApplicationContext()).CheckCredentials(username, password);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so a new attempt can start after a failure.
            loginTask = null;
            showProgress(false);

            if (success) {
                // The credentials are stored only after the API accepts them.
                new Settings(LoginActivity.this).setLoginInfo(username, password);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing removes the login screen from the back stack, so pressing back in
                // MainActivity does not return here.
                finish();
            } else {
                passwordView.setError(getString(R.string.error_incorrect_password));
                passwordView.requestFocus();
            }
        }
    }
}
