package com.taltetro.am4aib;

import android.app.Activity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app in Robolectric from its launcher, with the replacement servers running.
 * System properties: seed = a JSON file for the database replacement (optional); account = "uid,email,name" that
 * the sign-in screen signs in (optional; none leaves the sign-in cancelled); png = where the screen is drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRunner.freshBackend();
        String seed = System.getProperty("seed", "");
        if (!seed.isEmpty()) {
            FirebaseDatabase.seedFromFile(seed);
        }
        String account = System.getProperty("account", "");
        if (!account.isEmpty()) {
            String[] a = account.split(",", 3);
            FirebaseAuth.setSignInAccount(a[0], a.length > 1 ? a[1] : "", a.length > 2 ? a[2] : "");
        }
        AppRunner runner = new AppRunner();
        Activity screen = runner.start();
        System.out.println("== screen: " + (screen == null ? "(none)" : screen.getClass().getName()));
        for (String text : runner.screenTexts()) {
            System.out.println("   " + text);
        }
        if (screen != null) {
            String png = System.getProperty("png", "target/screen.png");
            runner.screenshot(png);
            System.out.println("== drawn to " + png);
        }
    }
}
