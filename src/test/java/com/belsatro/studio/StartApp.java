package com.belsatro.studio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.TestHost;
import com.belsatro.sdk.R;
import com.belsatro.studio.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command: {@code mvn -B test -Dtest=StartApp [-Dlink=belsatro://...]}. Starts the server stand-in and
 * the app from its launcher, accepts the start consent, starts the activities the splash started, prints what
 * opened and writes target/start-screen.png of the screen shown. A link goes to the splash as the launch extra
 * internal_url, which opens its screen above the start screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.startServer();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("link") != null) {
            launch.putExtra("internal_url", System.getProperty("link"));
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        System.out.println("opened " + describe(launch));

        // The splash asks for the start consent (for a result), then starts its screens at once and finishes.
        List<Intent> started = new ArrayList<>();
        while (started.isEmpty()) {
            TestHost.waitFor("the splash to start a screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
            if (!splash.isFinishing()) {
                Intent consent = shadowOf(splash).getNextStartedActivity();
                System.out.println("asked " + describe(consent) + ": accepted");
                shadowOf(splash).receiveResult(consent, Activity.RESULT_OK, null);
                continue;
            }
            for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
        }

        // Android shows the last one started, above the others.
        ActivityController<? extends Activity> shown = null;
        for (Intent intent : started) {
            if (shown != null) {
                shown.pause().stop();
            }
            shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            FragmentActivity screen = (FragmentActivity) shown.get();
            Fragment[] content = new Fragment[1];
            View container = screen.findViewById(R.id.belsatro_screen_content_container);
            TestHost.waitFor("the screen's content", () -> (content[0] = screen.getSupportFragmentManager()
                    .findFragmentById(R.id.belsatro_screen_content_container)) != null && content[0].isResumed()
                    && !screen.findViewById(R.id.belsatro_screen_loading_spinner).isShown() && container.getAlpha() == 1f);
            Toolbar toolbar = screen.findViewById(R.id.belsatro_toolbar);
            System.out.println("opened " + describe(intent) + ": " + content[0].getClass().getSimpleName()
                    + (toolbar.isShown() && toolbar.getTitle() != null ? ", title \"" + toolbar.getTitle() + "\"" : ""));
        }
        // A few frames, so that rows bound after the content arrived are laid out and drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screenshot(shown.get().getWindow().getDecorView(), "target/start-screen.png");
    }

    private static String describe(Intent intent) {
        String what = intent.getStringExtra("intent_screen_key") != null ? "screen " + intent.getStringExtra("intent_screen_key")
                : intent.getStringExtra("intent_internal_url");
        return intent.getComponent().getClassName().replaceAll(".*\\.", "") + (what != null ? " (" + what + ")" : "");
    }

    private static void screenshot(View view, String file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file);
    }
}
