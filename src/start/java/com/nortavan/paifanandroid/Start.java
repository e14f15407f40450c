/*
 * Runs the real app under Robolectric the way a device would. It starts the launcher activity,
 * lets the main looper run its delayed work, then builds whichever activity that one asked to
 * start. It polls until a feed card title appears, prints the activity, tabs, shown fragment,
 * titles and any open dialog, and saves the screen as a PNG.
 */
package com.nortavan.paifanandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric: launches the launcher activity as the launcher does,
 * follows the intent it starts, lets the home feed load from the stub service, then prints what
 * the screen shows and writes a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // The launcher activity is read from the manifest and loaded by class name, so it is not
        // fixed in this code.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Robolectric's paused looper advances two seconds of virtual time here, so a delayed
        // start from the launcher activity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Robolectric only records a started intent, so the next activity has to be built here
        // from that intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        List<String> titles = new ArrayList<>();
        // The loop waits at most 200 × 50 ms, about ten seconds of real time. Real sleeps let
        // background loading finish, and idle runs the callbacks it posted. The loop stops as soon
        // as one title is found.
        for (int i = 0; i < 200 && titles.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            collect(main.getWindow().getDecorView(), R.id.article_card_title, titles);
        }

        System.out.println("activity: " + main.getClass().getSimpleName());
        List<String> tabs = new ArrayList<>();
        // NO_ID collects every shown text under the bottom bar, not one id.
        collect(main.findViewById(R.id.bottomLayout), View.NO_ID, tabs);
        System.out.println("tabs: " + tabs + ", showing: "
                + main.getFragmentManager().findFragmentById(R.id.content).getClass().getSimpleName());
        System.out.println("articles: " + titles);
        // The latest dialog may come from any activity, so it is printed only while it is still
        // showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }

        View screen = main.getWindow().getDecorView();
        // The bitmap is sized from the laid-out decor view, whose size comes from the
        // w360dp-h780dp qualifiers; the NATIVE graphics mode gives real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        // The target directory has to exist already, or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
    }

    private static void collect(View view, int id, List<String> out) {
        // Visits views depth-first in child order. isShown is false when the view or any ancestor
        // is not visible.
        if (view instanceof TextView && view.isShown() && (id == View.NO_ID || view.getId() == id)) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }
}
