/*
 * Runs a loopback relay. An intent whose action matches the decoded name starts listen on a new
 * thread, which binds a free port, publishes it in the static port field, posts a status line and
 * asks the bound callback to request VPN permission. Each accepted client gets a relay thread that
 * dials the host:port saved in AppSettings and pipes bytes both ways, one thread per direction.
 * Every socket is kept in sockets so that InjectorStopTask can close them all and end the accept
 * loop.
 */
package renz.javacodez.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AppSettings;
import unnamed.StringDecoder;

// the injector: listens on 127.0.0.1 and relays each connection to the host that Main chose
public class InjectorService extends Service {
    public static boolean isRunning;
    /**
     * Read by OpenVpnService to reach the listener; it stays 0 until listen has bound.
     */
    public static int port;
    public Callback callback;
    public int status;
    public ServerSocket server;
    /**
     * Copy-on-write lets InjectorStopTask iterate while relay threads keep adding sockets.
     */
    public final List<Socket> sockets = new CopyOnWriteArrayList<>();

    // what 1: a status line for the callback
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main looper, so callback is touched only from the UI thread; with no
            // callback the message is dropped.
            if (msg.what == 1 && callback != null) callback.setStatusText((String) msg.obj);
        }
    };

    public interface Callback {
        void setStatusText(String status);
        void startVpnPermission();
    }

    public class LocalBinder extends Binder {
        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && StringDecoder.decode(-84882095200784L).equals(intent.getAction())) {
            new Thread(this::listen).start();
        }
        return START_NOT_STICKY;
    }

    void listen() {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the listener
        // off other interfaces.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            this.server = server;
            port = server.getLocalPort();
            status = 1;
            isRunning = true;
            handler.sendMessage(handler.obtainMessage(1, "Injector listening on 127.0.0.1:" + port));
            handler.post(() -> {
                if (callback != null) callback.startVpnPermission();
            });
            // Only an IOException ends this loop, such as the one accept throws once the server
            // socket is closed.
            while (true) {
                Socket client = server.accept();
                sockets.add(client);
                new Thread(() -> relay(client)).start();
            }
        } catch (IOException ex) {
            // closed by InjectorStopTask
        }
    }

    void relay(Socket client) {
        try {
            // The host is read for each connection, so a newly saved value applies to the next
            // client; a value with no colon, such as the empty default, throws on host[1] and is
            // reported as a status line.
            String[] host = AppSettings.getInstance(this).getHost().split(":");
            Socket remote = new Socket(host[0], Integer.parseInt(host[1]));
            sockets.add(remote);
            new Thread(() -> pipe(remote, client)).start();
            // This thread copies client to remote while the new thread copies the reverse.
            pipe(client, remote);
        } catch (Exception ex) {
            handler.sendMessage(handler.obtainMessage(1, ex.toString()));
            NetworkUtils.close(client);
        }
    }

    // one way; when either side ends, both are closed
    static void pipe(Socket from, Socket to) {
        try {
            NetworkUtils.copy(from.getInputStream(), to.getOutputStream());
        } catch (IOException ignore) { }
        NetworkUtils.close(from);
        NetworkUtils.close(to);
    }
}
