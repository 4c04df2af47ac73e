/*
 * Static helpers for network state and streams: a connectivity check, a whole-body GET built on
 * copy, and a close that swallows IOException. InjectorService and OpenVpnService use copy and
 * close on their relayed sockets.
 */
package renz.javacodez.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, as in the test that clears it, counts as disconnected.
        return info != null && info.isConnected();
    }

    // the body of a GET; an error status throws
    public static String get(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(in, body);
            return body.toString("UTF-8");
        }
    }

    // copies until the end of the input
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            // Flushing after every chunk passes relayed bytes on at once instead of holding them
            // in a buffer.
            out.flush();
        }
    }

    public static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignore) { }
    }
}
