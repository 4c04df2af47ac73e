/*
 * onStartCommand looks up the profile by the uuid extra, reads its server address and runs connect
 * on a new thread. connect opens a socket to the injector's loopback port, sends CONNECT, checks
 * the reply and then blocks reading until the connection ends. Each step goes through setState,
 * which records the state at once but logs its name and notifies the registered connectors later,
 * on the main thread. stopVpn sets state 5 before closing the socket that connect is reading.
 */
package renz.openconnect.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import renz.javacodez.vpn.InjectorService;
import renz.javacodez.vpn.NetworkUtils;
import unnamed.ProfileManager;
import unnamed.StringDecoder;
import unnamed.VpnLog;
import unnamed.VpnProfile;

// Opens the profile's tunnel through the injector with an HTTP CONNECT and holds it.
// No tun device and no OpenConnect engine here: the tunnel is that connection.
public class OpenVpnService extends VpnService {
    public String[] stateNames = {"Idle", "Connecting", "Authenticating", "Configuring", "Connected", "Disconnected", "Reconnecting"};
    public VpnLog vpnLog = new VpnLog();
    public InjectorService.Callback logListener;
    final List<VpnConnector> connectors = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because connect's thread writes these while stopVpn and getState are called from
     * other threads.
     */
    private volatile int state;
    private volatile Socket tunnel;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public int getState() {
        return state;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or unknown uuid gives a null profile and throws here; an address that was
        // never saved becomes an empty string.
        VpnProfile profile = ProfileManager.profiles.get(intent.getStringExtra(getPackageName() + StringDecoder.decode(-84985174415888L)));
        String address = profile.prefs.getString("server_address", "");
        new Thread(() -> connect(address)).start();
        return START_NOT_STICKY;
    }

    void connect(String address) {
        String error = null;
        setState(1, null);
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), InjectorService.port)) {
            tunnel = socket;
            socket.getOutputStream().write(("CONNECT " + address + " HTTP/1.1\r\n\r\n").getBytes("UTF-8"));
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String reply = in.readLine();
            // Accepts any HTTP version with status 200 and optional reason text; a connection
            // closed before a reply gives null, which counts as refused.
            if (reply == null || !reply.matches("HTTP/\\S+ 200( .*)?")) throw new IOException("CONNECT refused: " + reply);
            // Skips header lines up to the blank one; the first check covers the status line
            // already read.
            for (String header = reply; header != null && !header.isEmpty(); header = in.readLine()) { }
            setState(4, null);
            while (in.read() != -1) { }
        } catch (IOException ex) {
            error = ex.getMessage();
        }
        // After stopVpn the state is already 5, so the error from the closed socket is not
        // reported a second time.
        if (state != 5) setState(5, error);
    }

    public void stopVpn() {
        setState(5, null);
        if (tunnel != null) NetworkUtils.close(tunnel);
    }

    // each change goes to the bound connectors on the main thread; a failure also as an error
    void setState(int newState, String error) {
        state = newState;
        handler.post(() -> {
            vpnLog.add(stateNames[newState]);
            // Iterating over a copy lets a connector call stop, and so leave the list, during
            // onUpdate.
            for (VpnConnector connector : new ArrayList<>(connectors)) {
                connector.onUpdate(this);
                if (error != null) connector.onError(error);
            }
        });
    }
}
