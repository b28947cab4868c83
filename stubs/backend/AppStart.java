/*
 * The start command's host (README: mvn -B -P start): starts the backend replacement, creates the
 * manifest's Application under Robolectric, delivers the launcher intent to SplashActivity, runs
 * the main looper until the app settles, prints each activity and dialog it reached with the
 * visible texts of the last screen, and saves that screen as target/app-start.png.
 */
package backend;

import android.app.Activity;

import com.alroto.handheld.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Backend backend = Backend.get();
        Host host = new Host();
        host.launch(SplashActivity.class, Host.launcherIntent(SplashActivity.class));
        // settled: the splash screen has handed over and nothing new was started for a while
        int quiet = 0;
        Activity last = null;
        long end = System.currentTimeMillis() + 60000;
        while (quiet < 15 && System.currentTimeMillis() < end) {
            host.settle(null, 200);
            Activity now = host.current();
            quiet = now == last && !(now instanceof SplashActivity) ? quiet + 1 : 0;
            last = now;
        }
        System.out.println("backend received:");
        for (String request : backend.received())
            System.out.println("  " + request);
        System.out.print(host.describe());
        if (last != null) {
            File png = new File(System.getProperty("app.start.png", "target/app-start.png"));
            Host.savePng(last.getWindow().getDecorView(), png);
            System.out.println("screen saved: " + png.getAbsolutePath());
        }
    }
}
