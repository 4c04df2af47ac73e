/*
 * Robolectric tests of the connect path, from the switch to the tunnel, with a local ServerSocket
 * as the far end. connect plays the framework's part: it hands the injector its start intent,
 * waits for the permission screen, grants consent, starts the VPN service with the intent that
 * screen queued, and waits until the state passes 1. Start.injector and Start.vpn are the service
 * instances the tests drive, and Start.waitFor polls conditions. The tests check the saved
 * settings, the CONNECT line, the status text and the teardown order.
 */
package renz.javacodez.vpn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.StringDecoder.decode;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import renz.openconnect.api.GrantPermissionsActivity;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    Application app = RuntimeEnvironment.getApplication();
    // stand-in for the provider's proxy: answers a CONNECT with 200, then keeps the connection
    ServerSocket farEnd;
    /**
     * Written by the far-end thread and read by the test thread, hence volatile.
     */
    volatile Socket tunnel;
    volatile String request;
    ActivityController<Main> controller;

    @After
    public void stopFarEnd() throws Exception {
        // Closing the listener ends a pending accept, and the static isRunning flag is reset so
        // that the next test starts clean.
        if (farEnd != null) farEnd.close();
        InjectorService.isRunning = false;
    }

    void startFarEnd() throws Exception {
        farEnd = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Serves one connection only: it reads the request line, answers 200 and leaves the socket
        // open, so the tunnel stays up until a test closes one end.
        new Thread(() -> {
            try {
                tunnel = farEnd.accept();
                request = new BufferedReader(new InputStreamReader(tunnel.getInputStream())).readLine();
                tunnel.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
            } catch (Exception ignore) { }
        }).start();
    }

    /**
     * Puts the far end's port into the config text in place of the default port, adds extra keys
     * to the entry ending in "http", then fills both inputs and selects the entry at index 1.
     */
    Main launch(int port) throws Exception {
        // the first config carries its own credentials
        controller = Start.launch(Start.stubConfig().replace("127.0.0.1:8080", "127.0.0.1:" + port)
                .replace("\"http\"}", "\"http\", \"#ffffb390\": 1, \"#ffffb385\": 1, \"#ffffb37b\": \"cfg\", \"#ffffb370\": \"pw\"}"));
        Main main = controller.get();
        main.usernameInput.setText("ann");
        main.passwordInput.setText("secret");
        main.serverSpinner.setSelection(1);
        return main;
    }

    // flips the switch and plays the system's part: starts the injector, the permission screen, the VPN
    Main connect(int port) throws Exception {
        Main main = launch(port);
        main.connectSwitch.performClick();
        // Under Robolectric the click only queues the injector's start intent; passing it here
        // starts listen on its own thread.
        Start.injector.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The permission screen is started only after the injector is listening on another thread,
        // so the test polls for it.
        Start.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent grant = shadowOf(app).getNextStartedActivity();
        assertEquals(main.profile.uuid.toString(), grant.getStringExtra(app.getPackageName() + decode(-84985174415888L)));
        GrantPermissionsActivity permission = Robolectric.buildActivity(GrantPermissionsActivity.class, grant).setup().get();
        // Replays the consent screen returning RESULT_OK, which makes the activity start
        // OpenVpnService and finish.
        shadowOf(permission).receiveResult(shadowOf(permission).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(permission.isFinishing());
        // Uses the service intent that the permission screen queued, so the uuid extra reaches the
        // VPN service as it would in the app.
        Start.vpn.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // connect sets state 1 first, so a state above 1 means the CONNECT reply was handled or
        // the attempt failed.
        Start.waitFor(() -> Start.vpn.getState() > 1);
        return main;
    }

    @Test
    public void refusesWithoutCredentialsOrNetwork() throws Exception {
        // Without the credentials that launch adds, the click is refused with a toast and no
        // service is started.
        Main main = Start.launch(Start.stubConfig()).get();
        main.connectSwitch.performClick();
        assertEquals(decode(-82524158155280L), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Port 1 is never dialled here: credentials are present, so the cleared network info alone
        // has to stop the click.
        main = launch(1);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.connectSwitch.performClick();
        assertEquals(decode(-82657302141456L), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void connectsThroughTheInjectorAndDisconnects() throws Exception {
        startFarEnd();
        Main main = connect(farEnd.getLocalPort());
        AppSettings settings = AppSettings.getInstance(app);
        assertEquals("127.0.0.1:" + farEnd.getLocalPort(), settings.getHost());
        assertEquals("local-1", settings.prefs.getString(decode(-1057218484752L), null));
        assertEquals("http", settings.prefs.getString(decode(-863944956432L), null));
        assertEquals("cfg", settings.prefs.getString(decode(-773750643216L), null));
        assertEquals("pw", settings.prefs.getString(decode(-820995283472L), null));
        assertTrue(InjectorService.isRunning);
        // The injector relays bytes unchanged, so the far end sees exactly the request line
        // OpenVpnService wrote.
        assertEquals("CONNECT " + decode(-82382424234512L) + " HTTP/1.1", request);
        assertEquals(4, Start.vpn.getState());
        assertEquals(decode(-86492707936784L), Start.status(main));
        assertTrue(main.connectSwitch.isChecked());
        assertFalse(main.usernameInput.isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.notice).getVisibility());

        // a recreated screen takes over the VPN's log, and disconnects
        main = controller.recreate().get();
        shadowOf(getMainLooper()).idle();
        assertSame(main, Start.vpn.logListener);
        main.connectSwitch.performClick();
        List<String> statuses = new ArrayList<>();
        // Runs queued main-thread tasks one at a time and records the status after each, so the
        // test can check the order in which status lines appeared, not just the last one.
        while (!shadowOf(getMainLooper()).isIdle()) {
            shadowOf(getMainLooper()).runOneTask();
            statuses.add(Start.status(main));
        }
        int first = statuses.indexOf(decode(-74320770619920L));
        assertTrue(first >= 0 && first < statuses.indexOf(decode(-74458209573392L)));
        assertFalse(InjectorService.isRunning);
        assertEquals(5, Start.vpn.getState());
        assertEquals(decode(-86514182773264L), Start.status(main));
        assertTrue(main.usernameInput.isEnabled());
        // Teardown can finish after the click returns, so the test polls before asserting.
        Start.waitFor(() -> Start.injector.server.isClosed() && Start.injector.sockets.isEmpty());
        assertTrue(Start.injector.server.isClosed());
        // The timeout keeps a tunnel left open from hanging the test, and reading -1 shows that
        // the relay closed its side.
        tunnel.setSoTimeout(5000);
        assertEquals(-1, tunnel.getInputStream().read());
    }

    @Test
    public void farEndClosingOrMissingShowsDisconnected() throws Exception {
        startFarEnd();
        Main main = connect(farEnd.getLocalPort());
        // Closing the far end's socket makes the injector's pipe close the loopback socket too, so
        // connect's read loop ends and state 5 follows.
        tunnel.close();
        Start.waitFor(() -> !main.connectSwitch.isChecked());
        assertEquals(5, Start.vpn.getState());
        assertEquals(decode(-86514182773264L), Start.status(main));
        assertEquals(View.GONE, main.findViewById(R.id.notice).getVisibility());

        // With the listener closed, the injector's dial fails and it closes the client, so
        // OpenVpnService reads no status line and its message ends with "null".
        farEnd.close();
        Main failed = connect(farEnd.getLocalPort());
        Start.waitFor(() -> !failed.connectSwitch.isChecked());
        assertEquals(5, Start.vpn.getState());
        TextView notice = failed.findViewById(R.id.notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("CONNECT refused: null", notice.getText().toString());
    }

    @Test
    public void exitButtonStopsBothAndFinishes() throws Exception {
        startFarEnd();
        Main main = connect(farEnd.getLocalPort());
        ViewGroup buttons = (ViewGroup) main.infoText.getParent();
        // The exit button is the last child of the row that holds infoText.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(AppSettings.getInstance(app).prefs.getBoolean(decode(-86531362642448L), false));
        assertFalse(InjectorService.isRunning);
        assertEquals(5, Start.vpn.getState());
        assertTrue(main.isFinishing());
    }
}
