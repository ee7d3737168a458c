/*
 * Launches MainActivity with a MAIN intent, first accepting the privacy policy and setting a
 * station id when the "start.accepted" and "start.station" system properties ask for it. It then
 * waits three seconds of wall time and draws the activity's decor view into a bitmap. It prints
 * the visible texts of the view tree, and when a DialogFragment with a live dialog is found, it
 * dims the picture, draws that dialog centred over it and prints the dialog's texts. The picture
 * is saved as a PNG.
 */
package com.brivalor.stdapp;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start: runs the app from its launcher intent, writes a screenshot to target/start.png and prints the texts
 * on screen. Not a test (the test run skips it); see the README for the command and its settings.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp extends AppTestBase
{
    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the property is set to "true" (ignoring case), so
        // the gate is skipped only with -Dstart.accepted=true.
        if (Boolean.getBoolean("start.accepted")) {
            acceptPrivacyPolicy();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("start.station") != null) {
            intent.putExtra(MainActivity.EXTRA_STATION_ID, System.getProperty("start.station"));
        }
        final MainActivity activity = launch(intent);
        // The condition depends only on the clock, so waitFor acts as a fixed pause: started at
        // time t, it ends once the clock passes t + 3000 ms.
        final long settled = System.currentTimeMillis() + 3000;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > settled;
            }
        });

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window must already be laid out
        // when this runs.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        System.out.println("=== Screen: " + activity.getTitle());
        printTexts(screen);

        DialogFragment dialogFragment = (DialogFragment) findDialog(activity);
        // A DialogFragment can exist before or after its Dialog, so a null dialog is treated like
        // no dialog at all.
        Dialog dialog = (dialogFragment == null) ? null : dialogFragment.getDialog();
        if (dialog != null) {
            View dialogView = dialog.getWindow().getDecorView();
            // Alpha 128 of 255 lays a roughly half-transparent black over the screen already
            // drawn, dimming it behind the dialog.
            canvas.drawARGB(128, 0, 0, 0);
            // Centres the dialog by shifting the canvas by half the size difference: a
            // 300-pixel-wide dialog on a 360-pixel screen starts 30 pixels in.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            System.out.println("=== Dialog: " + dialogFragment.getClass().getSimpleName());
            printTexts(dialogView);
        }

        File file = new File("target/start.png");
        // The relative path resolves against the working directory, and mkdirs creates "target"
        // there if it is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first walk in child order; a view that is not VISIBLE (GONE or INVISIBLE) is skipped
     * together with its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (Boolean.getBoolean("start.tree")) {
            // With "start.tree" set, each visible view also prints its class, its resource entry
            // name when the id is positive, its size and its position relative to its parent.
            System.out.println("  " + view.getClass().getSimpleName() + " " + (view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "") + " " + view.getWidth() + "x" + view.getHeight() + " @" + view.getLeft() + "," + view.getTop());
        }
        // Empty texts are skipped, so only the words a user would see get printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
