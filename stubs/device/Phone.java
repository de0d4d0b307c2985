// Stand-in for the device: Robolectric only records what the app asks of the system (activities
// and services started, alarms set, results). This class plays the system's part for the start
// and the tests: it starts what was recorded, runs services, returns results, lets time pass, and
// reads the screen as text or as a PNG picture. A small API serves tests and tries: start an
// activity, tap a view, type into a field, press back, pick a menu item, read the screen, fire
// the alarms set, read the notifications posted.
package device;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Phone {
    /** Delayed work on the main thread further off than this is left for advance(). */
    private static final Duration WAIT_LIMIT = Duration.ofSeconds(15);

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> requests = new ArrayList<>();
    /** The intents the app sent to other apps (they have no component of this app), in order. */
    public final List<Intent> elsewhere = new ArrayList<>();

    public Phone() {
        // Background tasks run on the main thread a moment later, after the screen has drawn, as
        // when they wait for the network on a device; settle() waits for them and their results.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Handler(Looper.getMainLooper()).postDelayed(task, 50));
        ShadowAlarmManager.setAutoSchedule(true);
    }

    /** Starts an activity as the launcher would, and runs until the screen is still. */
    public Activity start(Class<? extends Activity> activity) {
        return start(new Intent(app, activity));
    }

    public Activity start(Intent intent) {
        open(intent, null);
        settle();
        return top();
    }

    /** The activity on top, or null once every activity has finished. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The dialog on top of the screen, if one shows (a dialog of an activity under the top one is hidden by it). */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && (!(owner instanceof Activity) || owner == top())) return shown.get(i);
        }
        return null;
    }

    /** Runs the main thread, services, started activities and results until nothing is left. */
    public void settle() {
        // The 500-round cap hands control back to the test when work keeps rescheduling itself,
        // where a device's main loop would simply run on.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (step()) continue;
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            long wait = next.toMillis() - android.os.SystemClock.uptimeMillis();
            if (next.isZero() || wait > WAIT_LIMIT.toMillis()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(wait, 1)));
        }
    }

    /** Lets time pass (alarms fire as it does), then runs until the screen is still. */
    public void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    private boolean step() {
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            runService(service);
            return true;
        }
        ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
        if (next != null) {
            shadowOf(app).getNextStartedActivity(); // Robolectric logs each start in a second list too: keep the two in step
            open(next.intent, next.requestCode >= 0 ? top() : null);
            return true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                close(i);
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Activity caller) {
        Activity below = top();
        // Implicit intents are never resolved, even ones this app's own filters would match on a
        // device; only an explicit component opens a screen here.
        if (intent.getComponent() == null) {
            // Another app's screen (store, browser, dialer): the system would open it; it is only recorded.
            elsewhere.add(intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The screen below is paused and stopped before the new one is created; Android pauses
            // it, creates and resumes the new one, and only then stops the old one.
            if (below != null && !below.isFinishing()) stack.get(stack.size() - 1).pause().stop();
            // Only this flag is acted on; other flags and manifest launch modes such as singleTop
            // always push a new instance here.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) stack.remove(0).destroy();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            requests.add(caller == null ? null : intent);
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No such activity: " + intent, e);
        }
    }

    private void close(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Intent request = requests.remove(index);
        ShadowActivity finished = shadowOf(controller.get());
        // The finished screen is destroyed before the one below restarts; Android resumes the one
        // below first and stops and destroys the finished one afterwards.
        controller.pause().stop().destroy();
        if (index > 0 && index == stack.size()) {
            ActivityController<? extends Activity> below = stack.get(index - 1);
            if (request != null) {
                shadowOf(below.get()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
            }
            if (!below.get().isFinishing()) below.restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // onHandleIntent runs here on the calling thread, not on the worker thread Android
                // gives an IntentService.
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
            } else {
                // Each start builds a new Service and runs onCreate again, and none is ever
                // destroyed; Android keeps one running instance and only repeats onStartCommand.
                Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No such service: " + intent, e);
        }
    }

    /** Fires the app's next scheduled alarm as the system does when its time comes; false when none is set. */
    public boolean fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) return false;
        alarms.fireAlarm(next);
        settle();
        return true;
    }

    /** The posted notifications, each as its texts one a line: title, text, inbox lines, summary. */
    public List<String> notifications() {
        List<String> posted = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            StringBuilder out = new StringBuilder();
            for (String key : new String[]{Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_TEXT_LINES, Notification.EXTRA_SUMMARY_TEXT}) {
                Object value = n.extras.get(key);
                CharSequence[] texts = value instanceof CharSequence[] ? (CharSequence[]) value : new CharSequence[]{(CharSequence) value};
                for (CharSequence text : texts) if (text != null) out.append(text).append('\n');
            }
            posted.add(out.toString());
        }
        return posted;
    }

    /** Sends a system broadcast (for example BOOT_COMPLETED) to the app's receivers. */
    public void broadcast(String action) {
        // Sent as if by the app itself; a device refuses protected actions such as BOOT_COMPLETED
        // from apps, but Robolectric delivers them.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        settle();
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null) return dialog.getWindow().getDecorView();
        return top() == null ? null : top().getWindow().getDecorView();
    }

    /** Taps the view with this id, in the dialog on top if one shows, else in the activity. */
    public void tap(int id) {
        View view = root().findViewById(id);
        if (view == null) throw new IllegalStateException("No view " + id + " on the screen:\n" + screen());
        // performClick runs the listener even for a disabled view, which a finger on a device
        // could not trigger.
        view.performClick();
        settle();
    }

    /** Taps the shown view whose text is this one. */
    public void tap(String text) {
        View view = find(root(), text);
        if (view == null) throw new IllegalStateException("No \"" + text + "\" on the screen:\n" + screen());
        while (!view.isClickable() && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            if (parent instanceof android.widget.AdapterView || parent instanceof android.support.v7.widget.RecyclerView) break;
            view = parent;
        }
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    private static View find(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the field with this id. */
    public void type(int id, String text) {
        TextView field = root().findViewById(id);
        if (field == null) throw new IllegalStateException("No field " + id + " on the screen:\n" + screen());
        // The whole text is replaced in one call, with no focus, keyboard or key events, so
        // watchers see one change instead of one per character.
        field.setText(text);
        settle();
    }

    /** Presses back: on the dialog on top if one shows, else on the activity. */
    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.onBackPressed();
        else top().onBackPressed();
        settle();
    }

    /** Picks an options-menu item of the activity on top. */
    public void menu(int itemId) {
        shadowOf(top()).clickMenuItem(itemId);
        settle();
    }

    /** The texts on the screen, one a line: the activity's, then the dialog's on top. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (top() != null) texts(top().getWindow().getDecorView(), out);
        Dialog dialog = dialog();
        if (dialog != null) {
            out.append("--- dialog ---\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    /** Writes what the screen shows, the dialog on top drawn over the activity, as a PNG file. */
    public void screenshot(File file) throws IOException {
        View screen = top().getWindow().getDecorView();
        int width = Math.max(screen.getWidth(), 1), height = Math.max(screen.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View view = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate(Math.max(0, (width - view.getWidth()) / 2f), Math.max(0, (height - view.getHeight()) / 2f));
            view.draw(canvas);
            canvas.restore();
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
