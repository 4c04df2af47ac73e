/*
 * Shared Robolectric setup for the Main tests, plus one test that renders Main to an image. launch
 * writes the config file, creates both services and registers their binders so Main's bindService
 * calls reach them, then opens Main and waits for its startup dialogs. The static fields hold the
 * most recent services and are replaced on every launch.
 */
package renz.javacodez.vpn;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import renz.openconnect.core.OpenVpnService;
import unnamed.StringDecoder;

// The start: Android's part under Robolectric. Run by name: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Set on each launch; a test sees only the instances from its latest launch.
     */
    static InjectorService injector;
    static OpenVpnService vpn;

    static String stubConfig() throws Exception {
        // Relative path, so tests must run from the project directory.
        return new String(Files.readAllBytes(Paths.get("stubs/config.json")), "UTF-8");
    }

    // saves the config where UpdateTask saves it, gives bindService both services, opens Main
    static ActivityController<Main> launch(String config) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written before Main is built, so its setup finds the config.
        Files.write(new File(app.getFilesDir(), StringDecoder.decode(-82244985281040L)).toPath(), config.getBytes("UTF-8"));
        injector = Robolectric.buildService(InjectorService.class).create().get();
        vpn = Robolectric.buildService(OpenVpnService.class).create().get();
        // onBind(null) returns each service's binder, which Robolectric hands to Main when it
        // binds an intent for that class.
        bind(app, InjectorService.class, injector.onBind(null));
        bind(app, OpenVpnService.class, vpn.onBind(null));
        // Counted before setup so the wait below measures only the two new dialogs.
        int dialogs = ShadowDialog.getShownDialogs().size();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        // the start's two update checks (hidden URL) end in their error dialogs
        waitFor(() -> ShadowDialog.getShownDialogs().size() >= dialogs + 2);
        shadowOf(app).clearStartedServices(); // bindService records its intents there too
        return controller;
    }

    static void bind(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    // background threads are real: idle the main looper until done, 10 s at most
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so a met condition returns at once; on
        // timeout nothing fails, and the caller's assertion reports it.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        // One last idle runs anything posted after the final check.
        shadowOf(getMainLooper()).idle();
    }

    static String status(Main main) {
        return ((TextView) main.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        Main main = launch(stubConfig()).get();
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the class
        // lets the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written to target/main.png, overwriting any previous image.
        try (FileOutputStream out = new FileOutputStream("target/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("status: " + status(main));
        for (Spinner spinner : new Spinner[]{main.serverSpinner, main.configSpinner}) {
            for (int i = 0; i < spinner.getCount(); i++) {
                // Prints every entry of both spinners using the same adapter-view lookup as
                // MainTest.entry.
                System.out.println((spinner == main.serverSpinner ? "server: " : "config: ")
                        + ((TextView) spinner.getAdapter().getView(i, null, spinner)).getText());
            }
        }
    }
}
