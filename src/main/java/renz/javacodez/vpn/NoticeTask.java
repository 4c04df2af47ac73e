/*
 * Fetches urls[0] off the main thread and passes the body to listener as the title; listener must
 * be set before execute, because onPostExecute calls it without a null check.
 */
package renz.javacodez.vpn;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

// fetches the notice; an empty or failed fetch shows none
public class NoticeTask extends AsyncTask<String, Void, String> {
    public Listener listener;

    public interface Listener {
        void onResult(boolean show, String title);
    }

    public NoticeTask(Context context) { }

    @Override
    protected String doInBackground(String... urls) {
        try {
            return NetworkUtils.get(urls[0]);
        } catch (IOException ex) {
            return "";
        }
    }

    @Override
    protected void onPostExecute(String body) {
        listener.onResult(!body.isEmpty(), body);
    }
}
