/*
 * Robolectric tests that drive the Main activity through Start.launch, which writes the config,
 * binds the services and opens Main, then act on its spinners, menu, dialogs, buttons and key
 * events and check views, toasts, started activities and preferences. Main and the tests share the
 * app's default SharedPreferences: tests seed values before launch and read flags after a click.
 * After a click, the main looper is idled or polled with Start.waitFor before asserting, so posted
 * and background work has reached the UI or the store first.
 */
package renz.javacodez.vpn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.StringDecoder.decode;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.CrashHandler;
import unnamed.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Main shows credentials seeded here, so this is the store it reads and writes; it persists
     * across launches within one test.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Asks the adapter to build a fresh view (no recycled view) for the position and reads its
     * text, so the label a user would see is checked rather than the raw item; it assumes that
     * view is a TextView.
     */
    static String entry(Spinner spinner, int position) {
        return ((TextView) spinner.getAdapter().getView(position, null, spinner)).getText().toString();
    }

    @Test
    public void startShowsConfigAndSavedCredentials() throws Exception {
        // commit() writes synchronously, so the credentials are stored before Main's setup reads
        // them.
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

        // With that value replaced by "none", the Direct (HTTP) entry drops out and SSL moves to
        // position 0.
        main = Start.launch(Start.stubConfig().replace("#ffff707a", "none")).get();
        assertEquals(1, main.configSpinner.getCount());
        assertEquals("SSL", entry(main.configSpinner, 0));
    }

    @Test
    public void choiceIsRestoredOnNextStart() throws Exception {
        Main main = Start.launch(Start.stubConfig()).get();
        main.serverSpinner.setSelection(2);
        main.configSpinner.setSelection(1);
        // Lets the selection callbacks run so both choices are saved before the relaunch reads
        // them.
        shadowOf(getMainLooper()).idle();
        main = Start.launch(Start.stubConfig()).get();
        assertEquals(2, main.serverSpinner.getSelectedItemPosition());
        assertEquals(1, main.configSpinner.getSelectedItemPosition());
    }

    @Test
    public void menuRefreshesLogsOutAndCloses() throws Exception {
        Main main = Start.launch(Start.stubConfig()).get();
        // Launch already left its own dialogs showing, so the check below counts only the dialog
        // added by refresh.
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(main).clickMenuItem(R.id.refresh);
        assertEquals(decode(-86565722380816L), ShadowToast.getTextOfLatestToast());
        // The refresh finishes off the main thread, so this polls until a new dialog appears
        // instead of asserting at once.
        Start.waitFor(() -> ShadowDialog.getShownDialogs().size() > dialogs);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

        shadowOf(main).clickMenuItem(R.id.logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Default true means the assertion passes only if false was actually stored.
        assertFalse(prefs.getBoolean(decode(-83675209390608L), true));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The previous Main is finishing, so a fresh instance is needed for the close item.
        main = Start.launch(Start.stubConfig()).get();
        shadowOf(main).clickMenuItem(R.id.close);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backKeyDialogButtonsSetTheirPrefAndFinish() throws Exception {
        // Buttons and preference keys are paired by index; each round launches its own Main.
        int[] buttons = {AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        long[] keys = {-81858438224400L, -81892797962768L};
        for (int i = 0; i < 2; i++) {
            Main main = Start.launch(Start.stubConfig()).get();
            // True means Main consumed the back key and opened a dialog.
            assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(buttons[i]).performClick();
            shadowOf(getMainLooper()).idle();
            // Default false, so only a stored true passes.
            assertTrue(prefs.getBoolean(decode(keys[i]), false));
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void logoutButtonThenLoginOpensMainAgain() throws Exception {
        Main main = Start.launch(Start.stubConfig()).get();
        ViewGroup buttons = (ViewGroup) main.infoText.getParent();
        // The logout button is found by position, the second-to-last sibling of infoText;
        // reordering that layout breaks this lookup.
        buttons.getChildAt(buttons.getChildCount() - 2).performClick();
        assertFalse(prefs.getBoolean(decode(-83675209390608L), true));
        assertTrue(main.isFinishing());

        Intent login = shadowOf(main).getNextStartedActivity();
        // Starting LoginActivity with the intent Main sent keeps its extras.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(prefs.getBoolean(decode(-83675209390608L), false));
        assertEquals(Main.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void expiryShowsNoExpiryOrParsesTheDate() throws Exception {
        Main main = Start.launch(Start.stubConfig()).get();
        main.showExpiry(decode(-83280072399376L));
        assertEquals(decode(-83301547235856L), main.expiryText.getText().toString());

        // Ten days ahead; MONTH is zero-based, hence +1, so January 25 becomes month 2, day 4.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, 10);
        String separator = decode(-83340201941520L);
        main.showExpiry(date.get(Calendar.YEAR) + separator + (date.get(Calendar.MONTH) + 1) + separator
                + date.get(Calendar.DAY_OF_MONTH) + decode(-83331612006928L) + decode(-83323022072336L) + "12:00");
        // the day count's format string is hidden: the text is its tag
        assertEquals(decode(-83348791876112L), main.expiryText.getText().toString());
    }

    @Test
    public void crashHandlerWritesTheTraceAndHandsItOn() throws Exception {
        Throwable[] handed = new Throwable[1];
        // Kept so the finally block restores it and later tests do not inherit the capturing
        // lambda.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handed[0] = ex);
        try {
            Main main = Start.launch(Start.stubConfig()).get();
            RuntimeException crash = new RuntimeException("boom");
            // By now the default is the handler installed during launch, which must write the
            // trace and pass the same throwable on to the lambda set above.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handed[0]);
            String trace = new String(Files.readAllBytes(new File(main.getFilesDir(), CrashHandler.FILE_NAME).toPath()));
            assertTrue(trace.startsWith("java.lang.RuntimeException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
