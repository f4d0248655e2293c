/*
 * Shows a dialog holding a WebView that loads a remote show-info page for one tvrage id, and lets
 * that page's JavaScript call back into the app through an object named "Android". Those callbacks
 * run on a WebView thread rather than the UI thread, so view work is posted through mHandler. When
 * the page calls addShow, the dialog closes, the optional added marker is revealed, the show is
 * added in the background, and MainActivity.start is called. The context passed in must be a
 * MainActivity, because it is cast to one for inflating and for start.
 */
package com.renvilio.tv_episodes;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

public class RemoteShowInfo
{

    long tvrage_id;
    Context context;
    Handler mHandler;
    AlertDialog.Builder dialog;
    AlertDialog alert;
    ImageView addedView = null;
    View layout;

    public RemoteShowInfo(Context c, long id)
    {
        context = c;
        tvrage_id = id;
        // The Handler is bound to the constructing thread's looper, so this constructor must run
        // on the UI thread for posted view changes to be valid.
        mHandler = new Handler();

        // Set up the webView for displaying Javascript Web App
        WebView mWebView;
        MyApplication myapp = (MyApplication) context.getApplicationContext();
        // The cast requires the caller's context to be a MainActivity.
        layout = ((MainActivity) context).getLayoutInflater().inflate(R.layout.activity_remote_show_info, null);
        mWebView = (WebView) layout.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the methods marked @JavascriptInterface as window.Android.showToast,
        // hideProgressBar and addShow.
        mWebView.addJavascriptInterface(new WebAppInterface(c), "Android");

        mWebView.loadUrl(myapp.api.WEBAPP + "mobile/android12/show-info?tvrage=" + tvrage_id);

        // Set up the dialog
        dialog = new AlertDialog.Builder(c);
        dialog.setView(layout);
        alert = dialog.create();
        alert.show();
    }

    /**
     * Optional view to reveal once the show is added; it should be set before the page's add
     * button is used.
     */
    public void setAddedView(ImageView v)
    {
        this.addedView = v;
    }

    private class AddShowAsync extends AsyncTask<Integer, Void, Boolean>
    {
        protected Boolean doInBackground(Integer... tvrage)
        {
            // The Integer parameter means tvrage_id has already been narrowed to int by addShow. A
            // false result shows no message.
            return MainActivity.api.AddTVRageShow(tvrage[0]);
        }

        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                Toast t = Toast.makeText(context, "Show successfully added!", Toast.LENGTH_SHORT);
                t.show();
            }
        }
    }

    /** Methods exposed to the web page's JavaScript */
    public class WebAppInterface
    {
        Context mContext;

        /** Instantiate the interface and set the context */
        public WebAppInterface(Context c)
        {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast)
        {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        /** Hide the progress bar */
        @JavascriptInterface
        public void hideProgressBar()
        {
            // Posted to the UI thread because this method is called from the WebView's JavaScript
            // thread.
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    layout.findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            });
        }

        /** Add a TV Show from the web page */
        @JavascriptInterface
        public void addShow()
        {
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    alert.cancel();
                    if (addedView != null)
                    {
                        addedView.setVisibility(View.VISIBLE);
                    }

                    // Runs after the dialog is cancelled and the marker is shown; the id is cast
                    // to int to fit AsyncTask's Integer parameter.
                    new AddShowAsync().execute((int) tvrage_id);
                    ((MainActivity) context).start();

                }
            });
        }
    }
}
