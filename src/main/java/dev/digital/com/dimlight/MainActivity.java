/*
 * Lets the user turn dimming on and off and choose its strength and colour, keeping both choices
 * in the private "dim" preferences under "SeekBar" (default 50) and "dimColor" (default "black").
 * onCreate first sets each control from the current state, then attaches its listener, so setting
 * the starting values never starts the service or rewrites a preference. After that, each switch,
 * slider or colour change either starts or stops the service or saves a preference at once.
 */
package dev.digital.com.dimlight;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;

/**
 * Turns dimming on and off and writes the "dim" preferences that DrawOverAppsService reads at
 * start and follows while it runs.
 */
public class MainActivity extends Activity {

    SharedPreferences prefPb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The file name and keys must match those that DrawOverAppsService and the tests use, or
        // the two sides would read separate settings.
        prefPb = getSharedPreferences("dim", Context.MODE_PRIVATE);

        // Opened again while dimming runs (as from the notification), the switch shows on, so a
        // tap turns dimming off instead of starting it again.
        Switch dimSwitch = findViewById(R.id.dimSwitch);
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list; the loop only matches by class name, so the
        // switch is checked once the service is found anywhere in it.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(DrawOverAppsService.class.getName())) {
                dimSwitch.setChecked(true);
            }
        }
        // Attached only after the check above, so marking the switch on at startup does not send a
        // second start to a running service.
        dimSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                Intent service = new Intent(MainActivity.this, DrawOverAppsService.class);
                if (!isChecked) {
                    stopService(service);
                } else if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(MainActivity.this)) {
                    // Unchecking calls this listener again with isChecked false, which calls
                    // stopService, and leaves the switch off so the user must tap it again after
                    // granting the permission.
                    button.setChecked(false);
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())));
                } else {
                    startService(service);
                }
            }
        });

        SeekBar seekBar = findViewById(R.id.seekBar);
        // A fresh install shows 50 here.
        seekBar.setProgress(prefPb.getInt("SeekBar", 50));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Every change is saved, whether it comes from the user or from code, and apply
                // writes in the background; the running service picks up each new value.
                prefPb.edit().putInt("SeekBar", progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        // Each colour button's tag is the "dimColor" value that it stands for.
        RadioGroup dimColor = findViewById(R.id.dimColor);
        ((RadioButton) dimColor.findViewWithTag(prefPb.getString("dimColor", "black"))).setChecked(true);
        // Added after the saved button is checked, so restoring the choice does not write the
        // preference back.
        dimColor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The cast needs every button in the group to carry a String tag; the tag text
                // itself is what the service reads as the colour.
                prefPb.edit().putString("dimColor", (String) group.findViewById(checkedId).getTag()).apply();
            }
        });
    }
}
