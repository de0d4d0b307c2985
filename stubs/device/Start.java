// The start, as a phone would run the app (part of the device stand-in): starts the stand-in
// servers on loopback, then the launcher activity under Robolectric on the Phone, and shows what
// the screen then holds, as text and as a picture (target/start.png).
package device;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.zalvodor.starhome.ActivitySplashScreenWallpaper;
import server.StandIns;

public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.graphicsMode", "NATIVE");
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            StandIns.startShop(0);
            StandIns.startProxy();
            try {
                Phone phone = new Phone();
                phone.start(ActivitySplashScreenWallpaper.class);
                System.out.println("=== " + phone.top().getClass().getSimpleName() + " ===");
                System.out.print(phone.screen());
                phone.screenshot(new File("target/start.png"));
                System.out.println("=== picture: target/start.png ===");
            } finally {
                StandIns.stop();
            }
        }
    }
}
