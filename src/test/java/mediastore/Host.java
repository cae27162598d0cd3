package mediastore;

import android.app.Application;
import android.os.Looper;

import com.musicapp.player.main.core.base.LaunchActivity;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

import app.player.AppBase;
import zby.gpekq.hc.atthrcp.kfjn.ejn.activities.MainActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests: starts the app as Android would, and runs the main looper
 * while a test waits for work done off it.
 */
public final class Host
{
    /** Starts LaunchActivity, the playback service it asks for, and the MainActivity it opens, on screen. */
    public static MainActivity startMainActivity(final Application app) {
        final LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Robolectric.buildService(AppBase.PlayerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launch).getNextStartedActivity()).setup().visible().get();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper every 20 ms, at most tries times, until done holds, and asserts that it does. */
    public static void waitFor(final int tries, final BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
