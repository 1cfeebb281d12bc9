package com.brivodex.nightmode;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

public class SettingActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // MainActivity finished itself when it opened this screen, so it is started again; it
        // then loads its listeners and preferences anew.
        startActivity(new Intent(SettingActivity.this, MainActivity.class));
        // Finished so this screen does not stay under the new MainActivity.
        finish();
    }
}
