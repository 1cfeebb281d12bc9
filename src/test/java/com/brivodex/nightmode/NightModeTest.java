/*
 * Drives MainActivity, MainService, the two schedule receivers and SettingActivity in Robolectric
 * and checks what each leaves on screen, in preferences, in the window manager, in alarms and in
 * notifications. Before each test, newProcess clears the statics that MainActivity and MainService
 * share. Tests then build the activity with launch and read views through view, text and color.
 * nightModeOn turns night mode on through the switch and builds MainService from the intent that
 * the switch started, so the overlay layers exist for later slider and preset checks.
 */
package com.brivodex.nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class NightModeTest {

    /**
     * The application context; system services, shadows and receiver calls go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Set only by the schedule test; pickTime reads it, so it must be assigned before pickTime
     * runs.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void newProcess() {
        // The app keeps its state in statics, which a new process starts without.
        MainService.state = false;
        MainService.a = MainService.red = MainService.green = MainService.blue = 0;
        MainService.tintLayer = MainService.blackLayer = null;
        MainActivity.noti_State = null;
        // Overlay permission is granted by default, so launch opens no grant screen unless a test
        // revokes it first.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void launch() {
        // setup() runs create, start and resume, so listeners and the grant check have already run
        // when a test reads views.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) activity.findViewById(id);
    }

    /** Night mode on, and MainService made from the intent that the switch starts, as Android does. */
    private MainService nightModeOn() {
        view(R.id.switch1).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        // Flags 0 and start id 1 match the first start command that Android would deliver.
        return Robolectric.buildService(MainService.class, started).create().startCommand(0, 1).get();
    }

    private static int color(View layer) {
        // Layer.setColor sets the view background with setBackgroundColor, so the background is a
        // ColorDrawable; any other background would throw here.
        return ((ColorDrawable) layer.getBackground()).getColor();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void startSetsSlidersAndDisablesControlsUntilNightModeIsOn() {
        // Revoked before launch so that onCreate takes the path that asks for the permission.
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        SeekBar intensity = view(R.id.seekBar), temperature = view(R.id.seekBar2), brightness = view(R.id.seekBar3);
        assertEquals(80, intensity.getMax());
        assertEquals(0, intensity.getProgress());
        assertEquals(100, temperature.getMax());
        assertEquals(255, brightness.getMax());
        // The brightness slider starts at its maximum of 255, while intensity starts at 0.
        assertEquals(255, brightness.getProgress());
        for (int id : new int[] {R.id.button, R.id.button2, R.id.button3, R.id.button4, R.id.seekBar, R.id.seekBar2, R.id.seekBar3}) {
            assertFalse(view(id).isEnabled());
        }
        Intent grant = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        assertEquals("package:com.brivodex.nightmode", grant.getDataString());
        // The grant screen is opened for this app's own package, and a toast reports the refusal.
        assertEquals("Permission not granted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedOverlayOpensNoGrantScreen() {
        launch();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void nightModeSwitchStartsAndStopsTheService() {
        launch();
        view(R.id.switch1).performClick();
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(view(R.id.button2).isEnabled());
        assertTrue(activity.pref.getBoolean("state", false));

        view(R.id.switch1).performClick();
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertFalse(view(R.id.seekBar).isEnabled());
        assertFalse(activity.pref.getBoolean("state", true));
    }

    @Test
    public void serviceLaysTheSavedTintAndRemovesItsLayers() {
        launch();
        view(R.id.switch1).performClick();
        // The colour is written after the switch but before the service is created, so create()
        // reads these values rather than defaults.
        activity.pref.edit().putInt("a", 150).putInt("r", 255).putInt("g", 108).putInt("b", 0).commit();
        MainService service = Robolectric.buildService(MainService.class, shadowOf(activity).getNextStartedService()).create().get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        Layer tintLayer = MainService.tintLayer, blackLayer = MainService.blackLayer;
        assertTrue(windows.getViews().contains(tintLayer) && windows.getViews().contains(blackLayer));
        assertEquals(Color.argb(150, 255, 108, 0), color(tintLayer));

        // The same "msg" extra that the notification's OFF action carries; start id 2 follows the
        // start that create alone never delivered.
        service.onStartCommand(new Intent(service, MainService.class).putExtra("msg", "StopNightMode"), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(MainService.state);
        // Robolectric only records stopSelf, so onDestroy is called by hand to check that both
        // layers leave the window manager.
        service.onDestroy();
        assertFalse(windows.getViews().contains(tintLayer) || windows.getViews().contains(blackLayer));
    }

    @Test
    public void presetsTintAtTheIntensityThatTheSliderSet() {
        launch();
        nightModeOn();
        Object[][] presets = {
                {R.id.button, "3200", "255,255,251"}, {R.id.button2, "1900", "255,132,0"},
                {R.id.button3, "3400", "255,190,0"}, {R.id.button4, "3000", "255,108,0"}};
        // Each preset sets both the temperature label and the RGB label; the expected strings come
        // in pairs.
        for (Object[] preset : presets) {
            view((Integer) preset[0]).performClick();
            assertEquals(preset[1], text(R.id.textView));
            assertEquals(preset[2], text(R.id.textView2));
        }
        view(R.id.button2).performClick();
        // With the intensity slider at 0, the 1900 K preset tints at alpha 128.
        assertEquals(Color.argb(128, 255, 132, 0), color(MainService.tintLayer));

        ((SeekBar) view(R.id.seekBar)).setProgress(20);
        // Moving the intensity slider to 20 recolours the layer at once, at alpha 175, keeping the
        // preset's RGB.
        assertEquals(Color.argb(175, 255, 132, 0), color(MainService.tintLayer));
        ((SeekBar) view(R.id.seekBar)).setProgress(80);
        view(R.id.button2).performClick();
        // At the slider's maximum of 80, pressing the preset again gives alpha 235.
        assertEquals(Color.argb(235, 255, 132, 0), color(MainService.tintLayer));
    }

    @Test
    public void temperatureSliderComputesTheColourOnEachSideOf1900K() {
        launch();
        nightModeOn();
        SeekBar temperature = view(R.id.seekBar2);
        temperature.setProgress(100);
        // Progress 100, the top of the slider, gives 3500 K; progress 0, below, gives 500 K.
        assertEquals("3500", text(R.id.textView));
        assertEquals("255,192,140", text(R.id.textView2));
        assertEquals(Color.argb(128, 255, 192, 140), color(MainService.tintLayer));
        ((SeekBar) view(R.id.seekBar)).setProgress(20);
        // The intensity slider changes only alpha here, as with the presets.
        assertEquals(Color.argb(175, 255, 192, 140), color(MainService.tintLayer));
        temperature.setProgress(0);
        assertEquals("500", text(R.id.textView));
        assertEquals("255,0,0", text(R.id.textView2));
        temperature.setProgress(47);
        // Progress 47 gives the same RGB as the 1900 K preset.
        assertEquals("255,132,0", text(R.id.textView2));
    }

    @Test
    public void brightnessSliderDarkensTheBlackLayer() {
        launch();
        MainService service = nightModeOn();
        ((SeekBar) view(R.id.seekBar3)).setProgress(55);
        // Here the expected alpha 200 equals 255 minus the progress of 55, and the RGB stays
        // black.
        assertEquals(Color.argb(200, 0, 0, 0), color(MainService.blackLayer));
        // Night mode turned off from the notification or the schedule, the open screen's slider still moves.
        service.onDestroy();
        ((SeekBar) view(R.id.seekBar3)).setProgress(0);
    }

    /** Picks a time in a schedule field's dialog, finds the alarm set to the receiver and fires it there. */
    private void pickTime(int field, int hours, Class<? extends BroadcastReceiver> receiver) throws Exception {
        // Clicking the field opens a TimePickerDialog; confirming it with BUTTON_POSITIVE sets the
        // alarm.
        view(field).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Only the hour varies between callers; the minute is always 30.
        dialog.updateTime(hours, 30);
        dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        // The first alarm whose saved intent targets the receiver is checked and fired, and the
        // method returns; if none matches, the test fails.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (fired.getComponent().getClassName().equals(receiver.getName())) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(alarm.getTriggerAtMs());
                assertEquals(hours, at.get(Calendar.HOUR_OF_DAY));
                assertEquals(30, at.get(Calendar.MINUTE));
                // The alarm repeats daily, so the same time holds on later days.
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
                // The receiver is built with its no-argument constructor and called with the
                // application context, as the alarm would.
                receiver.newInstance().onReceive(app, fired);
                return;
            }
        }
        fail("no alarm to " + receiver.getSimpleName());
    }

    @Test
    public void scheduleSetsDailyAlarmsThatStartAndStopNightMode() throws Exception {
        launch();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        view(R.id.switch3).performClick();
        // Both time fields become enabled only once the schedule switch is on.
        assertTrue(view(R.id.textView5).isEnabled() && view(R.id.textView7).isEnabled());

        pickTime(R.id.textView5, 21, StartReciver.class);
        // The start receiver starts MainService through the application context, so the check
        // reads the app's shadow rather than the activity's.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        pickTime(R.id.textView7, 7, StopReciver.class);
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // One alarm each for start and stop, so two in all.
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Switched off on the screen made anew after the settings.
        launch();
        view(R.id.switch3).performClick();
        // The two clicks move the new screen's switch through both states; afterwards the time
        // fields are disabled and both alarms cancelled.
        view(R.id.switch3).performClick();
        assertFalse(view(R.id.textView5).isEnabled());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void receiversIgnoreAnotherCommand() {
        // Each receiver gets the "str" command that belongs to the other, and neither starts nor
        // stops the service.
        new StartReciver().onReceive(app, new Intent().putExtra("str", "stopNightMode"));
        new StopReciver().onReceive(app, new Intent().putExtra("str", "startNightMode"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void notificationSwitchPostsOnAndOffActionsAndCancelsThem() {
        launch();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        view(R.id.switch2).performClick();
        // The notification is posted with id 0 and flagged ongoing.
        Notification notification = shadowOf(nm).getNotification(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("ON", notification.actions[0].title);
        assertEquals("OFF", notification.actions[1].title);
        Intent on = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Intent off = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(MainService.class.getName(), on.getComponent().getClassName());
        assertEquals(MainService.class.getName(), off.getComponent().getClassName());
        // The ON action carries no "msg" check here; only the OFF action is told apart by its
        // "StopNightMode" extra.
        assertEquals("StopNightMode", off.getStringExtra("msg"));

        view(R.id.switch2).performClick();
        // Turning the switch off again cancels the posted notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void settingsIconOpensSettingsAndBackReturns() {
        launch();
        view(R.id.settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // MainActivity finishes itself when it opens the settings, which is why SettingActivity
        // starts it again on back.
        assertTrue(activity.isFinishing());

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
        setting.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(setting.isFinishing());
    }

    @Test
    public void leavingSavesWhatANewActivityAndServiceReadBack() {
        launch();
        nightModeOn();
        view(R.id.button2).performClick();
        view(R.id.switch2).performClick();
        // Pause, stop and destroy run the activity's leaving path, which saves the switches and
        // colour to preferences.
        controller.pause().stop().destroy();

        // Statics are cleared but Robolectric keeps the preferences within a test, as a restarted
        // process would keep them.
        newProcess();
        launch();
        assertTrue(((Switch) view(R.id.switch2)).isChecked());
        // Built without an intent and only created, the service still reads the saved state and
        // colour from preferences.
        Robolectric.buildService(MainService.class).create();
        assertTrue(MainService.state);
        assertEquals(Color.argb(128, 255, 132, 0), color(MainService.tintLayer));

        newProcess();
        launch();
        nightModeOn();
        // Turning night mode on again in a fresh process restores the saved 1900 K tint at alpha
        // 128.
        assertEquals(Color.argb(128, 255, 132, 0), color(MainService.tintLayer));
    }

    @Test
    public void adBannerShowsWithANetworkAndHidesWithout() {
        launch();
        assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
        // The network is removed before the second launch, so the new activity sees no active
        // network and hides the banner.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals(View.GONE, view(R.id.adView).getVisibility());
    }
}
