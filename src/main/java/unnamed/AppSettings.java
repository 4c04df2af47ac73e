/*
 * Wraps the default SharedPreferences. getInstance builds a new wrapper on every call, so
 * instances share data only through the preferences themselves. Setters apply asynchronously, and
 * getters fall back to an empty string.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// the connection settings, in the default preferences
public class AppSettings {
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    private AppSettings(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    // host:port of the far end that the injector relays to
    public void setHost(String host) {
        editor.putString("host", host).apply();
    }

    public String getHost() {
        // Empty when nothing was saved, which makes InjectorService.relay fail when it splits on
        // the colon.
        return prefs.getString("host", "");
    }

    public void setAuthHost(String host) {
        editor.putString("auth_host", host).apply();
    }

    public void setCredentialsEnabled(boolean enabled) {
        editor.putBoolean("credentials_enabled", enabled).apply();
    }

    // saved by Main under these keys
    public String getUsername() {
        return prefs.getString(StringDecoder.decode(-3196112198160L), "");
    }

    public String getPassword() {
        return prefs.getString(StringDecoder.decode(-3234766903824L), "");
    }
}
