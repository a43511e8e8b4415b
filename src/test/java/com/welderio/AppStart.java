package com.welderio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric playing Android's part and no more: it boots the app from its
 * manifest, starts the launcher activity with the launcher intent, lets the splash's 2.5 s and its
 * ad event pass, follows the intent the splash fires to the home screen, prints what the home
 * screen shows and saves target/home.png. Not a test: run it with `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new IllegalStateException("the splash screen opened nothing");
        }
        Activity home = Robolectric.buildActivity(activityClass(next), next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View root = home.getWindow().getDecorView();
        System.out.println("Screen: " + home.getClass().getSimpleName());
        printSites(root.findViewById(R.id.recycler_view));
        TextView badge = (TextView) root.findViewById(R.id.count_view);
        System.out.println("Badge: " + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "(hidden)"));
        savePng(root, new File("target/home.png"));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void printSites(View view) {
        if (view.getId() == R.id.title && view instanceof TextView) {
            System.out.println("Site: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printSites(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void savePng(View root, File file) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No picture: native graphics could not draw the screen (" + e + ")");
        }
    }
}
