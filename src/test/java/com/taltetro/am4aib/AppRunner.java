package com.taltetro.am4aib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.ReplacementServers;

/**
 * Runs the app in Robolectric the way a device would: starts each activity the app starts, answers the sign-in
 * screen, hands results back, and lets the main looper and the app's background work run until the screen settles.
 * Used by the start command (StartApp) and the tests.
 */
public class AppRunner {

    public final List<Activity> stack = new ArrayList<>();

    /**
     * Empties the database replacement and the mails, forgets the app's cached user and mail key, signs out, and
     * starts the replacement servers (the app points at them). Tests share one process, so each starts with this.
     */
    public static void freshBackend() {
        FirebaseDatabase.reset();
        ReplacementServers.clearMails();
        AMApp.setAppUser(null);
        AMApp.sparkKey = null;
        mountExternalStorage();
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.setSignInAccount(null, null, null);
        ReplacementServers.start(0);
    }

    /**
     * Mounted external storage holding the public folders (Pictures, Download) as on a device, so files the app
     * saves there are shared through its FileProviders' external-path; one fresh folder per test.
     */
    private static void mountExternalStorage() {
        try {
            Path external = Files.createTempDirectory("am4aib-external");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            ShadowEnvironment.setExternalStorageDirectory(external);
            ShadowEnvironment.setExternalStoragePublicDirectory(external);
            // FileProvider keeps the roots it resolved first for the whole process: let it resolve this test's
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the manifest's launcher activity (Splash) and follows the app until it settles. */
    public Activity start() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
    }

    public Activity launch(Intent intent) {
        open(intent);
        return settle();
    }

    /**
     * Runs the main looper (its clock 50 ms a step, so the app's own delays run) and opens the activities the app
     * starts, until nothing new has started for 1.5 s of the app's time and 0.5 s of real time (max 15 s).
     */
    public Activity settle() {
        long end = System.currentTimeMillis() + 15000, quietSince = System.currentTimeMillis(), quietSteps = 0;
        while (System.currentTimeMillis() < end && (quietSteps < 30 || System.currentTimeMillis() - quietSince < 500)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                open(next);
                quietSince = System.currentTimeMillis();
                quietSteps = 0;
                continue;
            }
            quietSteps++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        stack.removeIf(Activity::isFinishing);
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        Class<? extends Activity> cls;
        try {
            if (intent.getComponent() == null) {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                if (info == null) {
                    return; // another app's screen (share, dial, WhatsApp): nothing to run here
                }
                cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            } else {
                cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity requester = current();
        // a copy: the started intent stays as the app made it, so a result finds its request
        Activity activity = Robolectric.buildActivity(cls, new Intent(intent)).setup().get();
        if (activity.isFinishing()) {
            if (requester != null) {
                try {
                    // finished at once: a screen started for a result (the sign-in) hands it back
                    shadowOf(requester).receiveResult(intent, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                } catch (NullPointerException notStartedForResult) {
                    // a plain start that closed itself
                }
            }
        } else {
            stack.add(activity);
        }
    }

    /** The texts a user sees: the current activity's visible TextViews, then the showing dialog's. */
    public List<String> screenTexts() {
        List<String> texts = new ArrayList<>();
        if (current() != null) {
            collect(current().getWindow().getDecorView(), texts);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the current screen into a PNG (needs Robolectric's native graphics mode). */
    public void screenshot(String file) throws IOException {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
