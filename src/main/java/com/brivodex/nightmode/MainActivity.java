/*
 * Tints the screen through MainService's overlay layers. onCreate restores the saved colour from
 * the "pref" preferences, then wires switches, preset buttons and sliders that each compute an
 * alpha and colour and push them into MainService's static setters. save() writes those
 * MainService statics back, so the service and a later launch read the same values. The night-mode
 * switch starts and stops the service, and the schedule switch sets or cancels two daily alarms
 * handled by StartReciver and StopReciver. The notification switch posts an ongoing notification
 * whose ON and OFF actions start the service. setProgress and checkButton run before any listener
 * is attached, so restoring the widgets fires no handlers.
 */
package com.brivodex.nightmode;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

@RequiresApi(api = Build.VERSION_CODES.N)
public class MainActivity extends AppCompatActivity {

    //Widgets
    Button candleLight, sunLight, dawn, incandescent;
    Switch schedule,nightMode, notification;
    SeekBar colorTemp, brightness, intensity;
    TextView rgb, color_temp, start, stop;
    ImageView settings;
    LinearLayout linearLayout;

    //AlarmManager

    AlarmManager alarmManager, alarmManager2;

    /**
     * These hold the last picked start and stop times. They begin at the moment the screen is
     * created and give the time dialogs their initial hour and minute.
     */
    Calendar myCalendar1 = Calendar.getInstance();
    Calendar myCalendar2 = Calendar.getInstance();
    /**
     * These are set when a time is picked. The schedule switch looks them up again before
     * cancelling.
     */
    PendingIntent pendingIntent, pendingIntent2;

    //Variables
    public int a;
    public int r;
    public int g;
    public int b;
    /**
     * This is the intensity offset above alpha 128. It stays 0 until the intensity slider moves,
     * so until then the presets use alpha 128.
     */
    public int prog=0;
    public int c;
    public static final String PREF_NAME = "pref";

    /**
     * MainService.onCreate also loads this from the same "notiState" key. It is non-null once
     * onCreate here has read it.
     */
    public static Boolean noti_State;

    NotificationManager nm;
    Intent intent;
    public SharedPreferences pref;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sample);
        // A missing overlay permission opens the system settings page. Any exception here is shown
        // as a toast instead of ending onCreate.
        try {
            checkDrawOverlaysPermission();
        } catch (Exception E) {
            Toast.makeText(getApplication(), E.getMessage(), Toast.LENGTH_LONG).show();
        }

        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        // When a key is absent the defaults are alpha 128 and colour 0,0,0.
        a = pref.getInt("a", 128);
        r = pref.getInt("r", 0);
        g = pref.getInt("g", 0);
        b = pref.getInt("b", 0);
        c = pref.getInt("c", 0);
        // A new process starts the service's colour at 0; it takes the saved one, which save() writes back.
        MainService.setRGB(a, r, g, b);
        noti_State = pref.getBoolean("notiState", false);

        nightMode = (Switch)findViewById(R.id.switch1);
        notification = (Switch) findViewById(R.id.switch2);
        color_temp = (TextView) findViewById(R.id.textView);
        rgb = (TextView) findViewById(R.id.textView2);
        intensity = (SeekBar) findViewById(R.id.seekBar);
        brightness = (SeekBar)findViewById(R.id.seekBar3);
        colorTemp = (SeekBar)findViewById(R.id.seekBar2);

        candleLight = (Button)findViewById(R.id.button2);
        dawn = (Button)findViewById(R.id.button3);
        sunLight = (Button)findViewById(R.id.button);
        incandescent = (Button)findViewById(R.id.button4);

        schedule = (Switch)findViewById(R.id.switch3);
        start = (TextView)findViewById(R.id.textView5);
        stop = (TextView)findViewById(R.id.textView7);
        settings = (ImageView)findViewById(R.id.settings);
        linearLayout =(LinearLayout)findViewById(R.id.sample_linear);

        mAdView = (AdView)findViewById(R.id.adView);

        //check wheather internet is available else hide the banner ad

        if (isNetworkAvailable()){

            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.loadAd(adRequest);

        }else {

            // With no connected network the banner is removed from the layout and the content gets
            // an 8 px bottom padding instead.
            mAdView.setVisibility(View.GONE);
            linearLayout.setPadding(0,0,0,8);

        }

        // This one explicit intent is reused for every startService and stopService call from the
        // night-mode switch.
        intent = new Intent(this, MainService.class);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager2 = (AlarmManager) getSystemService(ALARM_SERVICE);

        // This runs before any listener below is attached, so setting slider ranges and positions
        // neither recolours the overlay nor saves.
        setProgress();
        // The switch listeners do not exist yet, so checking nightMode or notification here only
        // shows the state. It neither starts the service nor reposts the notification.
        checkButton();

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this,SettingActivity.class));
                // This instance is finished, so the next visit runs onCreate again and reloads the
                // values from the preferences.
                finish();

            }
        });

        TimePickerDialog.OnTimeSetListener startTimeSet =new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hours, int mins) {
                // For example, picking 06:30 at 22:00 gives today at 06:30:00. That is before now,
                // so the check below moves it one day ahead.
                myCalendar1.setTimeInMillis(System.currentTimeMillis());
                myCalendar1.set(Calendar.HOUR_OF_DAY,hours);
                myCalendar1.set(Calendar.MINUTE,mins);
                myCalendar1.set(Calendar.SECOND,0);
                if (myCalendar1.before(Calendar.getInstance())) myCalendar1.add(Calendar.DATE, 1);

                Intent alarmIntent = new Intent(MainActivity.this,StartReciver.class);
                alarmIntent.putExtra("str","startNightMode");
                // This uses request code 0 and no flags. The StartReciver component tells it apart
                // from the stop alarm's PendingIntent. Extras are not part of PendingIntent
                // matching, so the schedule switch can find it later with a plain intent.
                pendingIntent = PendingIntent.getBroadcast(MainActivity.this,0,alarmIntent,0);

                // Fires first at the picked time of day (seconds zeroed), tomorrow if it has passed
                // today, then every INTERVAL_DAY.
                alarmManager.setRepeating(AlarmManager.RTC,myCalendar1.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pendingIntent);

            }
        };

        // This takes the same steps as startTimeSet, but for the stop time, StopReciver and the
        // extra "stopNightMode".
        TimePickerDialog.OnTimeSetListener stopTimeSet =new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hours, int mins) {
                myCalendar2.setTimeInMillis(System.currentTimeMillis());
                myCalendar2.set(Calendar.HOUR_OF_DAY,hours);
                myCalendar2.set(Calendar.MINUTE,mins);
                myCalendar2.set(Calendar.SECOND,0);
                if (myCalendar2.before(Calendar.getInstance())) myCalendar2.add(Calendar.DATE, 1);

                Intent alarmIntent = new Intent(MainActivity.this,StopReciver.class);
                alarmIntent.putExtra("str","stopNightMode");

                pendingIntent2 = PendingIntent.getBroadcast(MainActivity.this,0,alarmIntent,0);
                alarmManager2.setRepeating(AlarmManager.RTC,myCalendar2.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pendingIntent2);

            }
        };


        nightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                try {
                    // state becomes true before the service starts and false only after it is
                    // stopped. Each branch then saves, which writes MainService.state under
                    // "state".
                    if (ischecked) {
                        MainService.state = true;
                        enableWidgets();
                        startService(intent);
                        save();
                    } else {

                        stopService(intent);
                        disableWidgets();
                        MainService.state = false;
                        save();
                    }
                }catch (Exception e)
                {
                    // Any exception in either branch leads back to the overlay permission check.
                    checkDrawOverlaysPermission();
                }


            }
        });



        candleLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               r = 255;
                g = 132;
                b = 0;
                // Moving colorTemp fires its listener, which shows and applies an alpha-128 colour
                // for 500 + 47*30 = 1910 K. The setRGB after it then replaces that with the preset
                // colour, and the text below replaces the listener's RGB text, so this order
                // matters.
                colorTemp.setProgress(47);
                // 128 + prog is the alpha that the intensity slider set, or 128 before it moved.
                MainService.setRGB(128 + prog, r, g, b);
                color_temp.setText(String.valueOf(1900));
                rgb.setText((String.valueOf(r)) + "," + (String.valueOf(g)) + "," + (String.valueOf(b)));
                save();

            }
        });

        dawn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               r = 255;
               g = 190;
               b = 0;
                // This follows the same order as candleLight: progress 97 (500 + 97*30 = 3410 K)
                // comes first, and the preset colour 255,190,0 wins last.
                colorTemp.setProgress(97);
                MainService.setRGB(128+prog, r, g, b);
                color_temp.setText(String.valueOf(3400));
                colorTemp.setProgress(97);
                rgb.setText(String.valueOf(r+","+String.valueOf(g)+","+String.valueOf(b)));
                save();

            }
        });

        sunLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               r = 255;
                g = 255;
                b = 251;
                // Progress 90 maps to 500 + 90*30 = 3200 K. The preset colour then overrides the
                // computed one.
                colorTemp.setProgress(90);
                MainService.setRGB(128+prog, r, g, b);
                color_temp.setText(String.valueOf(3200));
                rgb.setText((String.valueOf(r)) + "," + (String.valueOf(g)) + "," + (String.valueOf(b)));
                save();
            }
        });

        incandescent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                r = 255;
                g = 108;
                b = 0;
                // Progress 83 gives 2990 K in the slider's listener before the preset colour
                // replaces it.
                colorTemp.setProgress(83);
                MainService.setRGB(128+prog, r, g, b);
                color_temp.setText(String.valueOf(3000));
                rgb.setText((String.valueOf(r)) + "," + (String.valueOf(g)) + "," + (String.valueOf(b)));
                save();
            }
        });

        intensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Progress 0..80 (max set in setProgress) maps to alpha 155..235; e.g. progress 20
                // gives 175. prog keeps the part above 128, which the presets add to 128.
                prog = i+27;
                // The colour is the one on the screen now, from a preset or the temperature slider.
                MainService.setRGB(128+prog,MainService.red,MainService.green,MainService.blue);
                // This saves on every progress step, including each step while dragging.
                save();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        schedule.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the switch on only makes the two labels tappable. No alarm exists until
                // a time is picked in a dialog.
                if (b)
                {
                  start.setEnabled(true);
                  stop.setEnabled(true);

                  // The labels go back to these placeholders each time the switch is turned on.
                  start.setText("Time1");
                  stop.setText("Time2");


                  start.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          // The dialog opens in 24-hour mode at the last picked time, or at the
                          // creation time if none was picked.
                          new TimePickerDialog(MainActivity.this,startTimeSet,myCalendar1.get(Calendar.HOUR_OF_DAY),
                                  myCalendar1.get(Calendar.MINUTE),true).show();
                      }
                  });

                  stop.setOnClickListener(new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          new TimePickerDialog(MainActivity.this,stopTimeSet,myCalendar2.get(Calendar.HOUR_OF_DAY),
                                                myCalendar2.get(Calendar.MINUTE),true).show();
                      }
                  });

                } else
                {
                   start.setEnabled(false);
                   stop.setEnabled(false);
                   // Alarms exist only once a time was picked, maybe on an earlier instance of this
                   // screen, so they are looked up again; FLAG_NO_CREATE gives null if there are none.
                   pendingIntent = PendingIntent.getBroadcast(MainActivity.this,0,new Intent(MainActivity.this,StartReciver.class),PendingIntent.FLAG_NO_CREATE);
                   pendingIntent2 = PendingIntent.getBroadcast(MainActivity.this,0,new Intent(MainActivity.this,StopReciver.class),PendingIntent.FLAG_NO_CREATE);
                   if (pendingIntent != null) {
                       alarmManager.cancel(pendingIntent);
                   }
                   if (pendingIntent2 != null) {
                       alarmManager2.cancel(pendingIntent2);
                   }

                }

            }
        });

        colorTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress 0..100 maps linearly to 500..3500 K in 30 K steps. For example,
                // progress 50 gives 2000 K.
                color_temp.setText(String.valueOf((i*30)+500));
                rgbfromcolortemperature((i*30)+500);
                // This saves the values that rgbfromcolortemperature has just pushed into
                // MainService, including alpha 128.
                save();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                // Alpha is inverted here. Progress 255, the start value, gives a transparent black
                // layer, and progress 0 gives a fully opaque one. bright draws nothing while the
                // service is not running.
                MainService.bright(255-i,0,0,0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning the switch on reposts notification id 0, and turning it off cancels it.
                // Both only change noti_State in memory until the next save().
                if (b) {
                    showNoti();
                } else {
                    hideNoti();
                }
            }
        });

    }

    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

        // This is null when there is no active network, which counts as offline.
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }


    @Override
    protected void onPause() {
        // This persists the current MainService values whenever the screen leaves the foreground.
        save();
        super.onPause();
    }

    /**
     * This follows the static MainService.state rather than the saved "state" key. In a process
     * where the service has not been created yet, it is false and the screen shows night mode off.
     * The notification switch is only ever checked here, never unchecked.
     */
    public void checkButton() {
        if (MainService.state == true) {
            nightMode.setChecked(true);
            enableWidgets();

        } else {
            nightMode.setChecked(false);
            disableWidgets();
        }

        if (noti_State == true) {
            notification.setChecked(true);
        }
    }

    public void save() {
        // save() writes MainService's statics rather than this activity's a, r, g, b fields, so
        // what is stored is the colour last pushed to the service. commit writes synchronously.
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("a", MainService.a);
        editor.putInt("r", MainService.red);
        editor.putInt("g", MainService.green);
        editor.putInt("b", MainService.blue);
        editor.putBoolean("state", MainService.state);
        editor.putBoolean("notiState",noti_State);
        editor.commit();
    }

    public void showNoti() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(MainActivity.this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        Intent start = new Intent(MainActivity.this, MainService.class);
        start.setAction("StartNightMode");
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Both actions target MainService with request code 0, and their different actions keep
        // them as separate PendingIntents. Only OFF carries the "msg" extra, which
        // MainService.onStartCommand checks to stop itself. ON has no extras, so it sets state to
        // true.
        PendingIntent pendingIntentOn = PendingIntent.getService(MainActivity.this, 0, start, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent stop = new Intent(MainActivity.this, MainService.class);
        stop.setAction("StopNightMode");
        stop.putExtra("msg","StopNightMode");

        PendingIntent pendingIntentOff = PendingIntent.getService(MainActivity.this, 0, stop, PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification is ongoing, so it cannot be swiped away. Its id 0 is the one hideNoti
        // cancels.
        builder.setOngoing(true);
        builder.setContentText("Turn ON/OFF");
        builder.setContentTitle("NIGHT MODE");
        builder.setColor(0x08ADD8E6);
        builder.addAction(R.mipmap.ic_launcher,"ON",pendingIntentOn)
                .addAction(R.mipmap.ic_launcher,"OFF",pendingIntentOff);


        noti_State = true;

        nm.notify(0, builder.build());

    }

    public void hideNoti() {
        // This cancels notification id 0, the one posted by showNoti.
        nm.cancel(0);

        noti_State = false;
    }

    void enableWidgets() {
        candleLight.setEnabled(true);
        sunLight.setEnabled(true);
        dawn.setEnabled(true);
        incandescent.setEnabled(true);
        intensity.setEnabled(true);
        colorTemp.setEnabled(true);
        brightness.setEnabled(true);

    }

    /**
     * This also disables start and stop, which enableWidgets does not re-enable. They become
     * enabled again only when the schedule switch is turned on.
     */
    void disableWidgets() {

        candleLight.setEnabled(false);
        sunLight.setEnabled(false);
        dawn.setEnabled(false);
        incandescent.setEnabled(false);
        intensity.setEnabled(false);
        colorTemp.setEnabled(false);
        brightness.setEnabled(false);
        start.setEnabled(false);
        stop.setEnabled(false);


    }

    /**
     * This turns a colour temperature into RGB, with separate curves per channel split at 6600 K
     * (66 after dividing by 100). Each channel is clamped to 0..255. For example, at 3500 K red is
     * 255, green is 99.47·ln 35 − 161.12 ≈ 192, and blue is 138.52·ln 25 − 305.04 ≈ 140.
     */
    void rgbfromcolortemperature(int kelvin)
    {
        double temperature=kelvin;
        double red;
        double green;
        double blue;

        temperature /= 100;

        //Calculate red
        if( temperature <= 66 )
            red = 255;
        else {
            red = temperature - 60;
            red = 329.698727446 * (Math.pow(red, -0.1332047592));
            if ( red < 0 )
                red = 0;
            if ( red > 255 )
                red = 255;
        }


        //Calculate green
        if( temperature <= 66 ) {
            green = temperature;
            green = 99.4708025861 * Math.log(green) - 161.1195681661;
            if ( green < 0 )
                green = 0;
            if ( green > 255 )
                green = 255;
        } else {
            green = temperature - 60;
            green = 288.1221695283 * (Math.pow(green, -0.0755148492));
            if ( green < 0 )
                green = 0;
            if ( green > 255 )
                green = 255;
        }

        //calculate blue
        if( temperature >= 66 )
            blue = 255;
        else if( temperature < 19 )
            blue = 0;
        else {
            blue = temperature - 10;
            blue = 138.5177312231 * Math.log(blue) - 305.0447927307;
            if ( blue < 0 )
                blue = 0;
            if ( blue > 255 )
                blue = 255;
        }

        // The (int) casts truncate, so 192.5 shows as 192.
        rgb.setText(String.valueOf((int)red)+","+String.valueOf((int)green)+","+String.valueOf((int)blue));
        // Alpha is fixed at 128 here, so moving the temperature slider drops any intensity set
        // earlier.
        MainService.setRGB(128,(int)red,(int)green,(int)blue);

    }

   public void checkDrawOverlaysPermission() {

            // The permission is checked only on API 23 and above. Without it, a toast is shown and
            // the system page for this package's overlay permission opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    // send user to the device settings
                    Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    Toast.makeText(getApplicationContext(), "Permission not granted", Toast.LENGTH_LONG).show();
                    startActivity(myIntent);
                }
            }


    }
    /**
     * The ranges are intensity 0..80, temperature 0..100 and brightness 0..255. Brightness starts
     * at 255, which the brightness listener would turn into a transparent black layer.
     */
    public void setProgress()
    {
        intensity.setMax(80);
        intensity.setProgress(0);

        colorTemp.setMax(100);
        colorTemp.setProgress(0);

        brightness.setMax(255);
        brightness.setKeyProgressIncrement(1);
        brightness.setProgress(255);
    }


}
