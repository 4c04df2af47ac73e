package renz.javacodez.vpn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.StringDecoder.decode;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    static String entry(Spinner spinner, int position) {
        return ((TextView) spinner.getAdapter().getView(position, null, spinner)).getText().toString();
    }

    @Test
    public void startShowsConfigAndSavedCredentials() throws Exception {
        prefs.edit().putString(decode(-3196112198160L), "ann").putString(decode(-3234766903824L), "secret").commit();
        Main main = Start.launch(Start.stubConfig()).get();
        assertEquals(3, main.serverSpinner.getCount());
        assertEquals(decode(-83426101287440L), entry(main.serverSpinner, 0));
        assertEquals("Local 2", entry(main.serverSpinner, 2));
        assertEquals("Direct (HTTP)", entry(main.configSpinner, 0));
        assertEquals("SSL", entry(main.configSpinner, 1));
        assertEquals("Stand-in account: 30 days", main.infoText.getText().toString());
        assertEquals("ann", main.usernameInput.getText().toString());
        assertEquals("secret", main.passwordInput.getText().toString());
    }

    @Test
    public void choiceIsRestoredOnNextStart() throws Exception {
        Main main = Start.launch(Start.stubConfig()).get();
        main.serverSpinner.setSelection(2);
        main.configSpinner.setSelection(1);
        shadowOf(getMainLooper()).idle();
        main = Start.launch(Start.stubConfig()).get();
        assertEquals(2, main.serverSpinner.getSelectedItemPosition());
        assertEquals(1, main.configSpinner.getSelectedItemPosition());
    }
}
