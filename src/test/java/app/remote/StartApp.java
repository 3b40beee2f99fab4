/*
 * Drives the app as a person would, run by hand and not as part of the test suite. It launches the
 * launcher activity, advances the main looper alongside real time so network threads make
 * progress, taps views by their text, then prints the visible texts of the window and any showing
 * dialog and draws one of them to a PNG. The run helper is shared by every waiting step; find and
 * printTexts walk the view tree depth first.
 */
package app.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldalia.airmirror.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): launches MainActivity as the launcher would, keeps the main looper running for
 * start.seconds while the app talks to the relay named by remote.server, then prints the texts on screen
 * and saves a screenshot under target/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The device's part: its network is up (Robolectric's default network has no internet capability).
        MainScreenTest.online(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume before the looper is advanced.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        run(3);
        // -Dstart.tap=申请激活,... taps the views with those texts in turn, as a person would.
        for (String text : System.getProperty("start.tap", "").split(",")) {
            // Splitting the default empty property gives one empty string, so no taps happen;
            // empty entries such as those in "a,,b" are also skipped.
            if (text.isEmpty()) continue;
            // Only the activity's window is searched, so views inside a dialog cannot be tapped
            // this way.
            View view = find(activity.getWindow().getDecorView(), text);
            System.out.println(view == null ? "no view shows " + text : "tap " + text);
            if (view != null) view.performClick();
            run(2);
        }
        run(Integer.getInteger("start.seconds", 20));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is used only while it is still showing; otherwise the activity's
        // window is captured.
        View root = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        // The flag value 128 is PackageManager.GET_META_DATA, which is needed for metaData to be
        // filled in.
        String role = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 128)
                .metaData.getString("remote_role");
        System.out.println("==== " + activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + " (" + role + ") on screen ====");
        printTexts(activity.getWindow().getDecorView());
        if (root != activity.getWindow().getDecorView()) {
            System.out.println("---- dialog ----");
            printTexts(root);
        }
        // Bitmap.createBitmap rejects a zero width or height, so a view that has not been laid out
        // still gets a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-" + role + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void run(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + 1000L * seconds;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the paused main looper's clock forward 50 ms and runs the tasks due;
            // the real sleep lets background threads work. For example, run(3) makes about 60 such
            // steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static View find(View view, String text) {
        // Only a whole-text match counts, and the first match in depth-first order is returned.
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

    private static void printTexts(View view) {
        // A view that is not VISIBLE hides its whole subtree, so gone or invisible children print
        // nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
