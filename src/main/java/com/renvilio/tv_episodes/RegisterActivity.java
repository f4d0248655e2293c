/*
 * Collects registration details from a form, posts them to the server in the background, and then
 * either returns the new credentials to the caller or marks the form fields with the errors the
 * server reports. attemptRegister copies the five inputs into fields, hides the form behind a
 * progress view and starts a UserRegisterTask. The task's background step reads those same fields
 * to build a form-encoded POST and parses the JSON reply into a Response. onPostExecute then
 * handles the result on the UI thread. The registerTask field is the only guard against
 * overlapping requests: while it is non-null a new attempt is ignored, and both onPostExecute and
 * onCancelled reset it.
 */
package com.renvilio.tv_episodes;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends ActionBarActivity {
    /**
     * Set to this activity in onCreate so the task's Toast has a Context to use.
     */
    RegisterActivity context;

    /**
     * Snapshot of the form text taken in attemptRegister before the task starts. The background
     * thread reads it to build the request, and onPostExecute reads it to fill the result intent.
     */
    String username;
    String password;
    String firstName;
    String lastName;
    String email;

    Button registerButton;
    EditText usernameView;
    EditText passwordView;
    EditText firstNameView;
    EditText lastNameView;
    EditText emailView;
    ScrollView registerForm;
    LinearLayout registerStatus;

    /**
     * Non-null exactly while a request is in flight. It is cleared in onPostExecute and
     * onCancelled.
     */
    UserRegisterTask registerTask = null;

    /**
     * Checking of the fields is left entirely to the server's reply. This method only clears old
     * error marks, snapshots the text and starts the request.
     */
    void attemptRegister() {
        // A second tap while a request is running does nothing, so at most one task runs at a
        // time.
        if(registerTask != null)
            return;

        // Reset errors.
        usernameView.setError(null);
        passwordView.setError(null);
        firstNameView.setError(null);
        lastNameView.setError(null);
        emailView.setError(null);

        // The text is read here, before execute, so edits made while the request is running do not
        // change what is sent.
        username = usernameView.getText().toString();
        password = passwordView.getText().toString();
        firstName = firstNameView.getText().toString();
        lastName = lastNameView.getText().toString();
        email = emailView.getText().toString();

        // The progress view replaces the form before the task starts, so the button cannot be
        // reached again until showProgress(false) runs.
        showProgress(true);
        registerTask = new UserRegisterTask();
        registerTask.execute((Void) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_register);

        // The views are looked up once here; attemptRegister and the task use these references and
        // assume onCreate has already run.
        registerButton = (Button)findViewById(R.id.register_button);
        usernameView = (EditText)findViewById(R.id.username);
        passwordView = (EditText)findViewById(R.id.password);
        firstNameView = (EditText)findViewById(R.id.first_name);
        lastNameView = (EditText)findViewById(R.id.last_name);
        emailView = (EditText)findViewById(R.id.email);
        registerForm = (ScrollView)findViewById(R.id.register_form);
        registerStatus = (LinearLayout)findViewById(R.id.register_status);


        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the main screen's action menu but hides its refresh and add actions.
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        getSupportActionBar().setTitle(R.string.app_name);
        menu.findItem(R.id.button_refresh).setVisible(false);
        menu.findItem(R.id.button_add).setVisible(false);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Shows the progress UI and hides the register form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views are made VISIBLE first so the fade can be seen; each listener sets the
            // final visibility once its fade ends. With show=true, the status view fades from 0 to
            // 1 and stays visible, while the form fades from 1 to 0 and then becomes GONE.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            registerStatus.setVisibility(View.VISIBLE);
            registerStatus.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    registerStatus.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            registerForm.setVisibility(View.VISIBLE);
            registerForm.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    registerForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            registerStatus.setVisibility(show ? View.VISIBLE : View.GONE);
            registerForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Gson fills these fields by name from the reply's JSON keys success, uid and errors.
     */
    public class Response {
        boolean success;
        long uid;
        List<error> errors = new ArrayList<>();
    }

    /**
     * One server-side complaint: field names the input, and error holds a code such as "too-short"
     * or "already-exists", which onPostExecute matches.
     */
    public class error{
        String error;
        String field;
    }

    /**
     * Runs TryRegister off the UI thread and delivers its Response to onPostExecute; a null result
     * stands for any failure to get a usable reply.
     */
    public class UserRegisterTask extends AsyncTask<Void, Void, Response> {
        private String SITE = "https://tvepisodes.example/";

        /**
         * Builds a form-encoded body. Pairs (username, "a b") and (email, "x@y") give
         * "username=a+b&email=x%40y", because URLEncoder turns a space into + and @ into %40.
         */
        private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
        {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (NameValuePair pair : params)
            {
                // The flag stops a leading "&" from appearing before the first pair.
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }

        /**
         * Posts params to SITE plus path and returns the response body only for HTTP 200. It
         * returns null when username or password is null, when the status is anything else, or
         * when an I/O error occurs.
         */
        private InputStream get_stream_request(String path, List<NameValuePair> params) {
            InputStream stream = null;
            if (password == null || username == null)
                return stream;

            URL url;
            try {
                url = new URL(SITE + path);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setUseCaches(false);
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                // Getting the output stream opens the connection, so the body is written here and
                // the later connect() call has no further effect.
                OutputStream os = c.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(params));
                writer.close();
                os.close();

                c.connect();
                // Reading the status code completes the request; for a non-200 status only a log
                // line is written and the stream stays null.
                int response = c.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK)
                    stream = c.getInputStream();
                else
                    Log.e("SAMES", "INCORRECT RETURN CODE: " + response);

            } catch (MalformedURLException e) {
                Log.e("httptest", Log.getStackTraceString(e));
            } catch (IOException e) {
                Log.e("httptest", Log.getStackTraceString(e));
            }

            return stream;
        }

        /**
         * Sends the five snapshot fields under the keys the server expects and parses the reply;
         * null means the request gave no readable body.
         */
        private Response TryRegister() {
            Gson gson = new Gson();
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("username", username));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("first_name", firstName));
            params.add(new BasicNameValuePair("last_name", lastName));

            InputStream source = get_stream_request("api/register", params);

            Response response = null;
            if (source == null)
                return response;

            Reader reader = new InputStreamReader(source);
            // The reader uses the platform default charset; Gson returns null for an empty body,
            // which onPostExecute treats the same as no connection.
            response = gson.fromJson(reader, Response.class);

            return response;
        }

        @Override
        protected Response doInBackground(Void... params) {
            return TryRegister();
        }

        @Override
        protected void onPostExecute(final Response response) {
            // The guard is cleared first so a new attempt is possible whatever the outcome.
            registerTask = null;
            showProgress(false);

            // A null response covers no connection, a non-200 status and an empty reply alike.
            if (response == null) {
                Toast t = Toast.makeText(context, "Cannot connect to the server! Please check your internet connection!", Toast.LENGTH_SHORT);
                t.show();
            } else if (response.success) {
                // On success the submitted username and password go back to the activity that
                // started this one, through setResult.
                Intent data = new Intent();
                data.putExtra("username", username);
                data.putExtra("password", password);
                RegisterActivity.this.setResult(RESULT_OK, data);
                RegisterActivity.this.finish(); }
            else {
                // Each error sets the message on its own field. Unknown fields or codes are
                // ignored, and a later error for the same field overwrites an earlier one. For
                // first_name, last_name and password, every code gives the same message.
                for(error e : response.errors) {
                    if(e.field.equals("username")) {
                        if(e.error.equals("too-short"))
                            usernameView.setError(getString(R.string.error_username_too_short));
                        else if(e.error.equals("already-exists"))
                            usernameView.setError(getString(R.string.error_username_already_exists));
                    } else if(e.field.equals("email")) {
                        if(e.error.equals("too-short"))
                            emailView.setError(getString(R.string.error_email_too_short));
                        else if(e.error.equals("already-exists"))
                            emailView.setError(getString(R.string.error_email_already_exists));
                    } else if(e.field.equals("first_name"))
                        firstNameView.setError(getString(R.string.error_too_short));
                    else if(e.field.equals("last_name"))
                        lastNameView.setError(getString(R.string.error_too_short));
                    else if(e.field.equals("password"))
                        passwordView.setError(getString(R.string.error_password_too_short));
                }

            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation also clears the guard and restores the form, so registering can be
            // retried.
            registerTask = null;
            showProgress(false);
        }
    }
}
