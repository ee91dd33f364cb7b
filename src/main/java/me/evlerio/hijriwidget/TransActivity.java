package me.evlerio.hijriwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.util.Locale;

/**
 * Colour and size screen of the digital widget, opened from HijriAppWidgetConfigureActivity.
 * Writes the three values HijriAppWidget reads from the "me.evlerio.hijriwidget" file:
 * new_back_color_t_ (background ARGB), new_clock_color (text colour) and new_font_size (a px
 * offset added to the text sizes). Each change is saved and the widget is sent an update.
 */
public class TransActivity extends AppCompatActivity implements ColorPickerDialogListener {

    private static final int BACK_COLOR_DIALOG_ID = 1;
    private static final int TEXT_COLOR_DIALOG_ID = 2;
    // One tap on smaller or larger moves the offset by this many px.
    private static final float FONT_SIZE_STEP = 2f;

    private SharedPreferences prefs;
    private TextView fontSizeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans);
        prefs = getSharedPreferences("me.evlerio.hijriwidget", MODE_PRIVATE);
        fontSizeText = findViewById(R.id.trans_font_size);
        showFontSize();

        // The defaults are the widget's own: a transparent background and white text.
        findViewById(R.id.trans_back_color).setOnClickListener(v -> showColorPicker(BACK_COLOR_DIALOG_ID,
                R.string.trans_back_color, PrefUtils.getInt(prefs, "new_back_color_t_", Color.TRANSPARENT)));
        findViewById(R.id.trans_text_color).setOnClickListener(v -> showColorPicker(TEXT_COLOR_DIALOG_ID,
                R.string.trans_text_color, PrefUtils.getInt(prefs, "new_clock_color", Color.WHITE)));
        findViewById(R.id.trans_font_smaller).setOnClickListener(v -> changeFontSize(-FONT_SIZE_STEP));
        findViewById(R.id.trans_font_larger).setOnClickListener(v -> changeFontSize(FONT_SIZE_STEP));
    }

    private void showColorPicker(int dialogId, int title, int color) {
        ColorPickerDialog.newBuilder()
                .setDialogId(dialogId)
                .setDialogTitle(title)
                .setColor(color)
                .setShowAlphaSlider(true)
                .show(this);
    }

    private void changeFontSize(float step) {
        PrefUtils.putFloat(prefs, "new_font_size", PrefUtils.getFloat(prefs, "new_font_size", 0) + step);
        showFontSize();
        sendWidgetUpdate();
    }

    private void showFontSize() {
        fontSizeText.setText(String.format(Locale.getDefault(), "%+.0f",
                PrefUtils.getFloat(prefs, "new_font_size", 0)));
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        PrefUtils.putInt(prefs, dialogId == BACK_COLOR_DIALOG_ID ? "new_back_color_t_" : "new_clock_color", color);
        sendWidgetUpdate();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
    }

    // Carries no widget ids: HijriAppWidget.onReceive rebuilds every placed instance.
    private void sendWidgetUpdate() {
        sendBroadcast(new Intent(getApplicationContext(), HijriAppWidget.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
    }
}
