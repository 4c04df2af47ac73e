/*
 * Robolectric tests of the two HTTP fetches against a JDK HttpServer on loopback. They check that
 * UpdateTask saves and applies only a changed version and reports failures in a dialog, and that
 * the notice shows only for a non-empty body. serve installs a handler that returns the current
 * code and body fields, and a static URL handler sends https requests to the same server.
 */
package renz.javacodez.vpn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.StringDecoder.decode;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    /**
     * Static because the URL handler factory can be set only once per JVM and reads this port on
     * every request.
     */
    static volatile int noticePort;
    HttpServer server;
    volatile int code = 200;
    volatile String body = "";

    static {
        // the notice URL is fixed in Main: its https fetches go to this test's server
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // getFile keeps both path and query; other protocols get null from the factory and
                // keep their default handlers.
                return new URL("http://127.0.0.1:" + noticePort + url.getFile()).openConnection();
            }
        });
    }

    String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // A length of -1 tells HttpServer that no body follows, so writing the empty array
            // adds nothing.
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        noticePort = server.getAddress().getPort();
        return "http://127.0.0.1:" + noticePort + "/";
    }

    @After
    public void stop() {
        noticePort = 0;
        if (server != null) server.stop(0);
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // as Main.fetchServerList builds it, with this test's url
    static UpdateTask update(Main main, String url) throws Exception {
        UpdateTask task = new UpdateTask(main);
        task.url = url;
        // The version comes from the saved config, so a response carrying that same version is
        // ignored.
        task.configValue = main.getConfig().getString(decode(-85410376178192L));
        task.listener = main;
        task.execute(task.url);
        // AsyncTask sets FINISHED only after onPostExecute, so polling for that status waits for
        // the listener calls.
        Start.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return task;
    }

    @Test
    public void updateSavesANewVersionOnly() throws Exception {
        Main main = Start.launch(Start.stubConfig()).get();
        String url = serve();
        // Only the info text changes while the version stays the same, so this first update must
        // leave the saved config untouched.
        body = Start.stubConfig().replace("Stand-in account: 30 days", "Renewed");
        update(main, url);
        assertEquals("Stand-in account: 30 days", main.getConfig().getString(decode(-82472618547728L)));

        // Changing the quoted 1 to 2 makes the version differ, so this update is saved and Main
        // shows the new info text and server name.
        body = body.replace("\"1\"", "\"2\"").replace("Local 2", "Local 3");
        update(main, url);
        assertEquals("Renewed", main.infoText.getText().toString());
        assertEquals("Local 3", MainTest.entry(main.serverSpinner, 2));
        assertEquals(decode(-85444735916560L), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateFailuresReachTheErrorDialog() throws Exception {
        Main main = Start.launch(Start.stubConfig()).get();
        String url = serve();
        // With a 500 status, openStream throws an IOException whose message includes the code.
        code = 500;
        update(main, url);
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("500"));
        code = 200;
        // Parsing fails in the JSONObject constructor, so the dialog carries the JSONException
        // text.
        body = "not json";
        update(main, url);
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("JSONException"));
    }

    static Dialog shown(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (message(dialog).equals(message)) return dialog;
        }
        return null;
    }

    @Test
    public void noticeShowsANonEmptyBodyAndOkClosesIt() throws Exception {
        serve();
        Start.launch(Start.stubConfig()); // fetches the notice before its second update check
        // An empty body gives show false, so no dialog with an empty message should exist.
        assertNull(shown(""));

        body = "Maintenance tonight";
        Start.launch(Start.stubConfig());
        // The notice arrives asynchronously, so the test polls the shown dialogs for its text.
        Start.waitFor(() -> shown(body) != null);
        Dialog notice = shown(body);
        ((androidx.appcompat.app.AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dismissal from the OK click run before the check.
        shadowOf(getMainLooper()).idle();
        assertFalse(notice.isShowing());
    }
}
