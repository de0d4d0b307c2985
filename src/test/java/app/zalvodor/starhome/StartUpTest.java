package app.zalvodor.starhome;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest extends AppTest {

    @Test
    public void withNoUserTheStartSyncsAndOpensTheLoginScreen() {
        phone.start(ActivitySplashScreenWallpaper.class);
        System.out.println(phone.top().getClass() + "\n" + phone.screen());
        assertEquals(ActivityUserLogin.class, phone.top().getClass());
    }
}
