/*
 * Downloads the config JSON and compares its version, read under a decoded key, with configValue.
 * The body is written over the file that BaseActivity.getConfig reads only when the versions
 * differ. The listener then gets the new version, or the exception text on any failure; an equal
 * version calls neither method.
 */
package renz.javacodez.vpn;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

import unnamed.StringDecoder;

// fetches the config file; a new version replaces the saved one
public class UpdateTask extends AsyncTask<String, Void, String> {
    public String url, configValue;
    public Listener listener;
    private final Context context;
    private String error;

    public interface Listener {
        void handleLoginResult(String result);
        void showError(String error);
    }

    public UpdateTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            String body = NetworkUtils.get(urls[0]);
            String value = new JSONObject(body).getString(StringDecoder.decode(-85410376178192L));
            if (value.equals(configValue)) return null;
            File file = new File(context.getFilesDir(), StringDecoder.decode(-82244985281040L));
            Files.write(file.toPath(), body.getBytes("UTF-8"));
            return value;
        } catch (Exception ex) {
            // A non-200 status, unparsable JSON or a missing version key all land here, and each
            // of these happens before the write, so the saved file keeps its old contents.
            error = ex.toString();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String newValue) {
        if (error != null) listener.showError(error);
        else if (newValue != null) listener.handleLoginResult(newValue);
    }
}
