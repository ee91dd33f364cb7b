package me.evlerio.hijriwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

/**
 * Options of the Hijri lock-screen notification, opened by the gear beside the lock switch. Each
 * change is saved in "me.evlerio.hijriwidget.lockWidget", where LockWidgetViews,
 * WidgetDateFormatter and NotificationHelper read it, and the notification is posted again.
 */
public class LockWidgetActivity extends AppCompatActivity implements ColorPickerDialogListener {
    static final int BACK_COLOR_DIALOG = 1;
    static final int FONT_COLOR_DIALOG = 2;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_widget_options);
        prefs = getSharedPreferences("me.evlerio.hijriwidget.lockWidget", Context.MODE_PRIVATE);

        // The defaults are the ones LockWidgetViews and WidgetDateFormatter read with.
        bindCheckBox(R.id.lock_opt_gor_date, "l_show_gor_date", true);
        bindCheckBox(R.id.lock_opt_watch, "l_show_watch", true);
        bindCheckBox(R.id.lock_opt_day_name, "l_show_day_name", true);
        bindCheckBox(R.id.lock_opt_24, "l_show_24", false);
        bindCheckBox(R.id.lock_opt_am_pm, "l_show_am_bm", false);
        bindCheckBox(R.id.lock_opt_year, "l_show_year", false);
        bindCheckBox(R.id.lock_opt_ser_month, "l_show_ser_month", false);
        bindCheckBox(R.id.lock_opt_on_notification, "show_widget_on_lock_and_notification", true);

        // The number-only flag wins over the name-only flag, as in WidgetDateFormatter.
        RadioGroup monthGroup = findViewById(R.id.lock_opt_month);
        if (PrefUtils.getBoolean(prefs, "l_show_month_number_only", false)) {
            monthGroup.check(R.id.lock_opt_month_number);
        } else if (PrefUtils.getBoolean(prefs, "l_show_month_name_only", true)) {
            monthGroup.check(R.id.lock_opt_month_name);
        } else {
            monthGroup.check(R.id.lock_opt_month_both);
        }
        monthGroup.setOnCheckedChangeListener((group, checkedId) -> {
            PrefUtils.putBoolean(prefs, "l_show_month_number_only", checkedId == R.id.lock_opt_month_number);
            PrefUtils.putBoolean(prefs, "l_show_month_name_only", checkedId == R.id.lock_opt_month_name);
            repostNotifications();
        });

        findViewById(R.id.lock_opt_back_color).setOnClickListener(v ->
                showColorPicker(BACK_COLOR_DIALOG, PrefUtils.getInt(prefs, "lock_back_color", Color.BLACK)));
        findViewById(R.id.lock_opt_font_color).setOnClickListener(v ->
                showColorPicker(FONT_COLOR_DIALOG, PrefUtils.getInt(prefs, "lock_font_color", Color.WHITE)));
    }

    private void bindCheckBox(int viewId, final String key, boolean defaultValue) {
        CheckBox box = findViewById(viewId);
        box.setChecked(PrefUtils.getBoolean(prefs, key, defaultValue));
        box.setOnCheckedChangeListener((button, isChecked) -> {
            PrefUtils.putBoolean(prefs, key, isChecked);
            repostNotifications();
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
        PrefUtils.putInt(prefs, dialogId == BACK_COLOR_DIALOG ? "lock_back_color" : "lock_font_color", color);
        repostNotifications();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        // nothing to do
    }

    /**
     * Posts the active lock notifications again. The prayer one is included because it also follows
     * "show_widget_on_lock_and_notification"; both are cancelled first, since that option moves a
     * notification to another ID.
     */
    private void repostNotifications() {
        Context context = getApplicationContext();
        if (PrefUtils.getBoolean(getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE), "is_widget_lock_active", false)) {
            NotificationHelper.cancelNotifications(context, false);
            NotificationHelper.showLockNotification(context, false);
        }
        if (PrefUtils.getBoolean(getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE), "is_salat_lock_active", false)) {
            NotificationHelper.cancelNotifications(context, true);
            NotificationHelper.showLockNotification(context, true);
        }
    }
}
