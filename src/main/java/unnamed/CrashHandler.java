/*
 * Captures the default handler in place at construction. Each uncaught exception's trace
 * overwrites crash.txt in the app's files directory and is then passed on to that captured
 * handler.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

// writes an uncaught exception's stack trace to a file, then hands it on
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String FILE_NAME = "crash.txt";
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try (PrintWriter out = new PrintWriter(new File(context.getFilesDir(), FILE_NAME))) {
            ex.printStackTrace(out);
        } catch (IOException ignore) { }
        // Reached even when writing the file failed, so the earlier handler still runs.
        if (previous != null) previous.uncaughtException(thread, ex);
    }
}
