/*
 * Base class for the Robolectric tests. Before each test it restores the app's static fields,
 * starts the local shop server and the proxy, builds a Phone, and writes the preferences the app
 * reads at start. After each test the servers are stopped. Subclasses drive screens through phone,
 * read and change server data through shop, and use prefs(), text() and pullToRefresh as
 * shortcuts.
 */
package app.zalvodor.starhome;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import device.Phone;
import server.ShopStore;
import server.StandIns;

/**
 * The tests' start: a fresh process, the stand-in servers on loopback, a phone, and the app's preferences as after
 * a licence check made today (Lokasi at the shop stand-in), so that tests begin behind the check.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The app's classes that keep process-wide statics (settings, the open database, the cart). */
    private static final Class<?>[] PROCESS_STATE = {AppSettings.class, BaseActivity.class,
            BaseFragment.class, BaseListActivity.class, ServiceAlarmSet.class, DisplayUtil.class};
    /**
     * Every non-final static of PROCESS_STATE as first seen. It is captured once per JVM, before
     * any test changes it, and its insertion order is kept for the restore.
     */
    private static Map<Field, Object> initialSettings;

    protected Phone phone;
    protected ShopStore shop;

    @Before
    public void startBehindTheLicenceCheck() throws Exception {
        // The restore comes first, so no static left by an earlier test, such as an open database
        // or settings, leaks into this test's startup.
        resetSettings();
        StandIns.startShop(0);
        StandIns.startProxy();
        shop = StandIns.shopStore();
        phone = new Phone();
        // commit rather than apply writes the values before the first activity reads them. The
        // date format is yyyy-MM-dd in the default time zone.
        prefs().edit()
                .putString("Lokasi", StandIns.shopLocation())
                .putString("ClientUpdate_TglDevice", new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                .commit();
    }

    @After
    public void stopServers() {
        StandIns.stop();
    }

    protected String text(int id) {
        return phone.app.getString(id);
    }

    /** Drags the list down from its top; the layout's own listener is then told, as at the end of its spinner animation; the caller lets the load run. */
    protected void pullToRefresh(int layoutId) throws Exception {
        SwipeRefreshLayout layout = phone.top().findViewById(layoutId);
        // All events share t as their down time, and each move is stamped t plus its y. The drag
        // runs from y 20 to 400 in steps of 20 over 400 ms, far enough to pass the refresh
        // threshold.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 20) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(layout.isRefreshing());
        // mListener is private to SwipeRefreshLayout, so it is read by reflection and called
        // directly, as the layout would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    protected SharedPreferences prefs() {
        // Client_Kontro is the private preferences file holding the app's settings; the default
        // preferences are a separate file.
        return phone.app.getSharedPreferences("Client_Kontro", Context.MODE_PRIVATE);
    }

    /** Each test is a fresh process: the statics get back the values they had at first. */
    private static void resetSettings() throws IllegalAccessException {
        // The first call captures the values; every call, the first included, then writes the
        // captured values back.
        if (initialSettings == null) {
            initialSettings = new LinkedHashMap<>();
            for (Class<?> cls : PROCESS_STATE) {
                for (Field field : cls.getDeclaredFields()) {
                    // Final statics are skipped because Field.set refuses them even after
                    // setAccessible.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        initialSettings.put(field, field.get(null));
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> setting : initialSettings.entrySet()) {
            setting.getKey().set(null, setting.getValue());
        }
    }
}
