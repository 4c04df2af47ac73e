/*
 * Base class for the app's screens: on creation it stores the application context in
 * ProfileManager's static field, and it gives subclasses a short toast plus read access to the
 * saved config JSON, which getServers reads through getConfig.
 */
package renz.javacodez.vpn;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ProfileManager;
import unnamed.StringDecoder;

public class BaseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProfileManager.context = getApplicationContext();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // the downloaded config file that UpdateTask writes
    public JSONObject getConfig() {
        try {
            File file = new File(getFilesDir(), StringDecoder.decode(-82244985281040L));
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } catch (Exception ex) {
            // A missing file, bad bytes or unparsable JSON all give an empty object, so getServers
            // then throws JSONException for the absent "Servers" array.
            return new JSONObject();
        }
    }

    public JSONArray getServers() throws JSONException {
        return getConfig().getJSONArray("Servers");
    }
}
