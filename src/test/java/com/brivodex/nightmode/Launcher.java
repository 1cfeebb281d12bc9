package com.brivodex.nightmode;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: it launches MainActivity in Robolectric, the app's host here, as a phone's
 * launcher does, and prints what its screen then shows. The README's start command runs it; the
 * default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, so the layout is built and shown before it is
        // printed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("Night Mode screen:");
        // The content root holds only the activity's layout, leaving out the window decor.
        print(activity.findViewById(android.R.id.content));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(View view) {
        // A hidden or gone group is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
            return;
        }
        // Views without text fall back to their content description; a missing one prints as an
        // empty quote.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // Only seek bars add their position, as " 255/255" for brightness at start.
        String value = view instanceof SeekBar ? " " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax() : "";
        System.out.println("  " + view.getClass().getSimpleName() + " \"" + (text == null ? "" : text) + "\"" + value
                + (view.isEnabled() ? " enabled" : " disabled"));
    }
}
