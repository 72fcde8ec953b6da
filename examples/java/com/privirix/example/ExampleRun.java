/*
 * Drives ExampleActivity through a whole session in one test. It starts a local backend and builds
 * the activity. It then accepts the welcome dialog, grants whatever permissions it asked for, logs
 * in as a guest and logs out. Between steps, idle pumps the main looper so the SDK's posted
 * callbacks get delivered. The finally block stops the backend even when a step throws.
 */
package com.privirix.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import com.privirix.qcsdk.abroad.fragment.WelcomeFragmentDialog;
import com.privirix.qcsdk.stub.backend.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the example game under Robolectric, with the backend stand-in, and plays the player's
 * part: agree to the privacy terms, log in as a guest, log out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
public class ExampleRun {
    @Test
    public void play() throws Exception {
        StubBackend backend = StubBackend.start(443);
        try {
            ExampleActivity game = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            idle(1);
            // The tag is the one showWelcome passes when it shows the dialog, so this finds the
            // dialog that checkPrivacy opened.
            WelcomeFragmentDialog welcome = (WelcomeFragmentDialog) game.getFragmentManager().findFragmentByTag("WelcomeFragmentDialog");
            System.out.println("player: agrees to the terms");
            welcome.okButton.performClick();
            // Robolectric records the permission request as a started activity, and its extra
            // holds the names asked for. They are granted and reported back to the dialog as if
            // the player had allowed them.
            String[] asked = shadowOf(game).getNextStartedActivity().getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(game.getApplication()).grantPermissions(asked);
            welcome.onRequestPermissionsResult(2021, asked, new int[]{PackageManager.PERMISSION_GRANTED});
            idle(3);
            System.out.println("player: logs in as a guest");
            game.login("guest");
            idle(3);
            System.out.println("player: logs out");
            game.logout();
            idle(1);
        } finally {
            backend.stop();
        }
    }

    /** Lets the SDK's background requests answer for a while. */
    private static void idle(int seconds) throws InterruptedException {
        // Each second is twenty rounds of 50 ms. Each round runs the main looper's queued tasks,
        // then sleeps so background threads can post more; for example, idle(3) gives sixty
        // rounds.
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
