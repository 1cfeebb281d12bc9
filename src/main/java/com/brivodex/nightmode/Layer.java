package com.brivodex.nightmode;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * One full-screen overlay of MainService: the tint or the black brightness layer.
 */
public class Layer extends View {

    public Layer(Context context) {
        super(context);
    }

    // Fills the whole view with the colour of alpha a and red, green, blue r, g, b.
    public void setColor(int a, int r, int g, int b) {
        // Color.argb packs without clamping, so each part must stay within 0 to 255.
        setBackgroundColor(Color.argb(a, r, g, b));
    }
}
