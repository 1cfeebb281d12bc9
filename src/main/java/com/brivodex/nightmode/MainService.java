package com.brivodex.nightmode;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class MainService extends Service {

    public static Resources res;
    public static Layer tintLayer, blackLayer;
    public static boolean state;
    SharedPreferences pref;
    public static int a, red, green, blue;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        res = getResources();

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include system bar areas; status and navigation heights are then added so
        // the overlay reaches past them.
        display.getRealMetrics(dm);
        int h = dm.heightPixels;
        h += getStatusHeight();
        h += getNavigationHeight();

        // The layers ignore focus and touch so input still reaches the apps underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                h, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT);

        // Both layers, the tint and the black brightness layer, are static so the activity
        // can drive them directly.
        tintLayer = new Layer(this);
        blackLayer = new Layer(this);
        pref = getSharedPreferences(MainActivity.PREF_NAME, MODE_PRIVATE);
        a = pref.getInt("a", 128);
        red = pref.getInt("r", 0);
        green = pref.getInt("g", 0);
        blue = pref.getInt("b", 0);
        // Defaults to true, since a service being created means night mode is on.
        state = pref.getBoolean("state", true);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
            // Fills the activity's static flag from the service side; on 24+ this stays in line
            // with the activity's @RequiresApi N.
            MainActivity.noti_State = pref.getBoolean("notiState", false);
        }
        setRGB(a, red, green, blue);

        manager.addView(tintLayer, params);
        manager.addView(blackLayer, params);
    }

    public static void setRGB(int a, int r, int g, int b) {
        // Before onCreate, tintLayer is null; the call throws and is swallowed, so the values stay stored
        // but nothing is drawn.
        try {
            MainService.a = a;
            red = r;
            green = g;
            blue = b;
            tintLayer.setVisibility(View.VISIBLE);
            tintLayer.setColor(MainService.a, red, green, blue);
        } catch (Exception E) {

        }
    }

    /**
     * Like setRGB, this draws nothing once the service has stopped and blackLayer is null.
     */
    public static void bright(int a, int r, int g, int b) {
        if (blackLayer == null) return;
        blackLayer.setVisibility(View.VISIBLE);
        blackLayer.setColor(a, r, g, b);
    }

    @Override
    public void onDestroy() {

        // blackLayer is only removed when tintLayer is non-null; both are always added together in onCreate.
        if (tintLayer != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(tintLayer);
            tintLayer = null;
            if (blackLayer != null) {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(blackLayer);
                blackLayer = null;
            }
        }
        super.onDestroy();
    }

    public int getStatusHeight() {
        // Falls back to 25dp when the platform dimension is absent.
        int statusHeight = -1;
        // getting status bar height by resourceId
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusHeight = res.getDimensionPixelSize(resourceId);
        } else {
            // getting status bar height by its traditional height value
            statusHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, res.getDisplayMetrics());
        }
        return statusHeight;
    }

    // Get the height of Navigation Bar
    public int getNavigationHeight() {
        int navigationHeight = -1;
        // getting navigation bar height by resourceId
        int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navigationHeight = res.getDimensionPixelSize(resourceId);
        } else {
            // getting navigation bar height by its traditional height
            navigationHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, res.getDisplayMetrics());
        }
        return navigationHeight;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            if (intent.getExtras() != null) {
                Bundle bundle = intent.getExtras();

                // A missing "msg" key throws here; the catch then leaves state unchanged.
                if (bundle.get("msg").equals("StopNightMode"))
                {
                    // stopSelf ends the service, and onDestroy removes the overlay layers.
                    stopSelf();
                    state = false;
                }else {
                    state = true;
                }
            } else {
                state = true;
            }
        } catch (Exception e) {

        }

        // START_STICKY asks the system to restart the service with a null intent;
        // intent.getExtras() then throws and the catch swallows it.
        return START_STICKY;
    }
}
