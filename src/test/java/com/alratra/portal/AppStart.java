/*
 * Starts the local SchoolServer and launches MainActivity, signed out or signed in with the
 * app.login and app.password system properties. It then prints every visible text of the first
 * screen and saves a PNG of it. The server call comes first so the URL handler and seeded data are
 * ready before the activity makes any request.
 */
package com.alratra.portal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: MainActivity on its host beside the stand-in server. Prints what the
 * first screen shows and writes a picture of it to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.server();
        String login = System.getProperty("app.login", "");
        // An empty app.login, which is the default, skips signing in and leaves the sign-in form
        // on screen.
        MainActivity activity = login.isEmpty() ? Host.start() : Host.signIn(login, System.getProperty("app.password", ""));
        View root = Host.root(activity);
        System.out.println("---- first screen ----\n" + Host.texts(root) + "\n----------------------");
        // The bitmap takes the decor view's laid-out size, which the configured qualifiers fix at
        // the screen size.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/app-start.png");
    }
}
