package me.evlerio.hijriwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

/**
 * Options of the prayer lock-screen notification, opened by the gear beside the prayer lock switch
 * and by the prayer setup. Each change is saved in "me.evlerio.hijriwidget.SalatTimeWidget", where
 * LockWidgetViews and PrayerTimeUtils read it, and the notification is posted again.
 */
public class SalatTimeLockOptions extends AppCompatActivity implements ColorPickerDialogListener {
    static final int BACK_COLOR_DIALOG = 1;
    static final int FONT_COLOR_DIALOG = 2;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salat_lock_options);
        prefs = getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);

        // The defaults are the ones LockWidgetViews reads with.
        bindCheckBox(R.id.s_lock_opt_hijri, "salat_show_hijri_on_lock", true);
        bindCheckBox(R.id.s_lock_opt_watch, "salat_l_show_watch", true);
        bindCheckBox(R.id.s_lock_opt_24, "salat_l_show_24", false);
        bindCheckBox(R.id.s_lock_opt_am_pm, "salat_l_show_am_bm", false);
        bindCheckBox(R.id.s_lock_opt_icons, "salat_show_photo_on_lock", true);

        findViewById(R.id.s_lock_opt_back_color).setOnClickListener(v ->
                showColorPicker(BACK_COLOR_DIALOG, PrefUtils.getInt(prefs, "salat_lock_background_color", Color.BLACK)));
        findViewById(R.id.s_lock_opt_font_color).setOnClickListener(v ->
                showColorPicker(FONT_COLOR_DIALOG, PrefUtils.getInt(prefs, "salat_lock_font_color", Color.WHITE)));
    }

    private void bindCheckBox(int viewId, final String key, boolean defaultValue) {
        CheckBox box = findViewById(viewId);
        box.setChecked(PrefUtils.getBoolean(prefs, key, defaultValue));
        box.setOnCheckedChangeListener((button, isChecked) -> {
            PrefUtils.putBoolean(prefs, key, isChecked);
            if (viewId == R.id.s_lock_opt_24) {
                // The next prayer's time on the lock follows the clock's format.
                PrefUtils.putInt(prefs, "time_format_id", isChecked ? PrayerTimeCalculator.TIME_FORMAT_24 : PrayerTimeCalculator.TIME_FORMAT_12);
            }
            repostNotification();
        });
    }

    private void showColorPicker(int dialogId, int color) {
        ColorPickerDialog.newBuilder()
                .setDialogId(dialogId)
                .setColor(color)
                .show(this);
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        PrefUtils.putInt(prefs, dialogId == BACK_COLOR_DIALOG ? "salat_lock_background_color" : "salat_lock_font_color", color);
        repostNotification();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        // nothing to do
    }

    private void repostNotification() {
        if (PrefUtils.getBoolean(prefs, "is_salat_lock_active", false)) {
            NotificationHelper.showLockNotification(getApplicationContext(), true);
        }
    }
}
