package me.evlerio.hijriwidget;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;

/**
 * This is the options screen for the salat widget. It previews the widget with the saved settings,
 * stores each change in "me.evlerio.hijriwidget.SalatTimeWidget" and broadcasts a widget update
 * after it.
 */
public class SalatTimeWidgetOptions extends AppCompatActivity implements ColorPickerDialogListener {
    // is started from Activity or not
    private boolean fromActivity = false;
    private Switch autoRefreshSwitch;
    private LinearLayout mainLayout;
    private CircleImageView backColorCircle, fontColorCircle;
    private CheckBox backgroundCheckBox;
    private TextView hijriDateText, nextSalatText,trySalatText;
    private TextClock timeClock, amPmClock;
    private ImageView azanIcon, countdownIcon, backgroundPreview,refreshIcon;

    private void showBackgroundColorPicker() {
        // pick default color from shared preferences
        SharedPreferences prefarences = getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
        // The default black must match the one used in onCreate, so the picker opens on the color
        // the preview shows.
        int defaultColor = PrefUtils.getInt(prefarences,"salat_widget_background_color", Color.BLACK);
        // create color picker dialog
        ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
        builder.setDialogType(ColorPickerDialog.TYPE_CUSTOM);
        builder.setAllowPresets(false);
        builder.setDialogTitle(R.string.select_color);
        builder.setShowColorShades(false);
        // This id is compared in onColorSelected to route the chosen color to the background.
        builder.setDialogId(92_010); /// id to catch what dialog was clicked
        builder.setColor(defaultColor);
        builder.setShowAlphaSlider(true);
        builder.show(SalatTimeWidgetOptions.this);
    }

    /**
     * On Android 7.0 and later the stored flag follows the outcome. It is false without storage
     * permission, true once permission exists, and back to false if the wallpaper can't be read.
     * Before 7.0 the flag is always false, yet the preview still shows the wallpaper when it can
     * be loaded.
     */
    private void updateWallpaperPreview() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // android 7.0, nougat
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // permission is denied, update background mode to white background
                backgroundPreview.setImageResource(R.drawable.background_preview);
                saveWallpaperState(false);
            } else {
                // get wallpaper
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                // The flag is stored as true before the drawable is read, so the catch below can
                // revert it if reading fails.
                saveWallpaperState(true);
                try {
                    Drawable wallpaperDrawable = wallpaperManager.getDrawable();
                    backgroundPreview.setImageDrawable(wallpaperDrawable);
                } catch (Exception e) {
                    // if can't get wallpaper
                    saveWallpaperState(false);
                    backgroundPreview.setImageResource(R.drawable.background_preview);
                }
            }

        } else {
            // get wallpaper for pre nougat versions
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
            // Before 7.0 wallpaper mode stays off. The checkbox is hidden there, and this only
            // affects the preview image.
            saveWallpaperState(false);
            Drawable wallpaperDrawable;
            try {
                wallpaperDrawable = wallpaperManager.getDrawable();
                backgroundPreview.setImageDrawable(wallpaperDrawable);
            } catch (Exception e) {
                e.printStackTrace();
                backgroundPreview.setImageResource(R.drawable.background_preview);
            }
        }

    }

    private void showFontColorPicker() {
        // get default color
        SharedPreferences prefarences = getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
        // The default white must match the font default read in onCreate.
        int default_color = PrefUtils.getInt(prefarences,"salat_widget_font_color", Color.WHITE);
        // create dialog
        ColorPickerDialog.Builder builder = ColorPickerDialog.newBuilder();
        builder.setDialogType(ColorPickerDialog.TYPE_CUSTOM);
        builder.setAllowPresets(false);
        builder.setDialogTitle(R.string.select_color);
        builder.setShowColorShades(false);
        // This id is not compared anywhere, and it reaches the font branch only because it differs
        // from 92_010.
        builder.setDialogId(92_020); /// id to catch what dialog was clicked
        builder.setColor(default_color);
        builder.setShowAlphaSlider(false);
        builder.show(SalatTimeWidgetOptions.this);

    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        SharedPreferences prefarence = getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
        // Any id other than 92_010 falls into the font branch, so the ids passed to the pickers
        // must stay in step with this check.
        if (dialogId == 92_010) {
            // background
            applyColorToViews(color, true); // true for background
            // save color to shared preference
            PrefUtils.putInt(prefarence, "salat_widget_background_color", color);
        } else {
            // font
            applyColorToViews(color, false); // false for fonts
            // save color to shared preference
            PrefUtils.putInt(prefarence, "salat_widget_font_color", color);
        }
        // update widget
        sendWidgetUpdate();
    }

    @Override
    public void onDialogDismissed(int dialogId) {
        // do nothing
    }

    // used in computeAdSize method
    private FrameLayout adContainer;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // change language to one saved in shared preference
        SharedPreferences preferencesLocale = getSharedPreferences("app_language_locale", Context.MODE_PRIVATE);
        // When no language was saved, the device's current language is used.
        String curr_locale = PrefUtils.getString(preferencesLocale,"language_locale_code", Locale.getDefault().getLanguage());

            // This must run before setContentView so the inflated layout and its strings use the
            // saved language and its layout direction.
            applyLanguage(curr_locale);

        setContentView(R.layout.activity_salat_widget_options);
        Toolbar myToolbar = findViewById(R.id.toolbar_salat_widget_option);
        setSupportActionBar(myToolbar);
        Bundle extras = getIntent().getExtras();
        // set default value to false
        fromActivity = false;
        if (extras != null) {
            // read whether this screen was started from an activity
            fromActivity = extras.getBoolean("from_activity",false);
        }
        // if it is not started from an activity, put App logo on title
        if (!fromActivity) {
            myToolbar.setLogo(R.mipmap.ic_toolbar);
        } else {
            if(getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
            myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        adContainer = findViewById(R.id.adview_salat_widget_option);
        // get adview height
        SharedPreferences preferences = getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        // default height is zero
        adContainer.getLayoutParams().height = PrefUtils.getInt(preferences, "key_adview_height", 0);
        // create ad view
        final String ad_unitId = getString(R.string.admob_adbar_salat_config);
        // The load is posted so it runs after the container has been laid out. computeAdSize can
        // then read a real width, and it falls back to the screen width if the width is still 0.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd(ad_unitId);
            }
        });
        // widget settings preference
        SharedPreferences sharedPreferences = getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget",Context.MODE_PRIVATE);
        mainLayout = findViewById(R.id.sw_main_layout);
        backgroundCheckBox = findViewById(R.id.sw_bg_chkbx);
        backgroundPreview = findViewById(R.id.sw_bg_pic_preview);
        // On 7.0 and later the checkbox reflects the saved flag, and the wallpaper is loaded only
        // when both the permission and the flag are present. Before 7.0 the checkbox is hidden,
        // the flag is forced to false and the preview still tries the wallpaper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            backgroundCheckBox.bringToFront();
            // check if user selected to get background as wallpaper
            backgroundCheckBox.setChecked(isWallpaperEnabled());
            // check if runtime permission is given and if user checked the checkbox
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // check if wallpaper should be used
                if (isWallpaperEnabled()) {
                    // update preview wallpaper
                    updateWallpaperPreview();
                }
            }

        } else {
            // hide checkbox
            backgroundCheckBox.setVisibility(View.GONE);
            // set checkbox to false (pre-nougat versions)
            saveWallpaperState(false);
            // update preview
            updateWallpaperPreview();
        }

        // change backgroundpreview to wallpaper if checked
        backgroundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking the box without permission starts a request and still saves true right
                // away, through the save call after this if/else. onRequestPermissionsResult later
                // stores the real outcome.
                if (isChecked) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // re-check permission again, it may be changed from App info
                        ActivityCompat.requestPermissions(SalatTimeWidgetOptions.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    } else {
                        // update preview wallpaper
                        updateWallpaperPreview();
                    }

                } else {
                    // white background
                    backgroundPreview.setImageResource(R.drawable.background_preview);
                }
                // save user selection
                saveWallpaperState(isChecked);
            }
        });




        autoRefreshSwitch = findViewById(R.id.sw_salat_auto_refresh);

        Button back_color_button = findViewById(R.id.sw_back_color_button);

        Button font_color_button = findViewById(R.id.sw_font_color_button);
        backColorCircle = findViewById(R.id.sw_back_color);
        fontColorCircle = findViewById(R.id.sw_font_color);
        hijriDateText = findViewById(R.id.sw_hijri_date);
        timeClock = findViewById(R.id.sw_time_tv);
        amPmClock = findViewById(R.id.sw_time_am_pm);
        nextSalatText = findViewById(R.id.sw_next_salat);
        trySalatText = findViewById(R.id.sw_try_salat);
        azanIcon = findViewById(R.id.sw_azan_time_iv);
        countdownIcon = findViewById(R.id.sw_countdown_iv);
        CheckBox hijriDateState = findViewById(R.id.sw_salat_show_hijri_date);
        CheckBox clockState = findViewById(R.id.sw_show_watch);
        CheckBox clockFormatState24 = findViewById(R.id.sw_use24format);
        CheckBox clockFormatStateAmPm = findViewById(R.id.sw_ambm_format);
        CheckBox imagesState = findViewById(R.id.sw_show_images);
        refreshIcon = findViewById(R.id.sw_refresh_iv);
        // read user saved preferences
        autoRefreshSwitch.setChecked(PrefUtils.getBoolean(sharedPreferences, "salat_auto_refresh_is_active", false));
        // These defaults decide the preview on first run, before anything is saved. The colors
        // below default to a black background and white text.
        hijriDateState.setChecked(PrefUtils.getBoolean(sharedPreferences, "salat_show_hijri_on_widget", true));
        clockState.setChecked(PrefUtils.getBoolean(sharedPreferences, "salat_widget_show_watch", true));
        clockFormatState24.setChecked(PrefUtils.getBoolean(sharedPreferences, "salat_widget_show_24", false));
        clockFormatStateAmPm.setChecked(PrefUtils.getBoolean(sharedPreferences, "salat_widget_show_am_bm", false));
        imagesState.setChecked(PrefUtils.getBoolean(sharedPreferences, "salat_show_photo_on_widget", true));
        // background and font colors are default or user choise
        int default_back_color = PrefUtils.getInt(sharedPreferences,"salat_widget_background_color", Color.BLACK);
        int default_font_color = PrefUtils.getInt(sharedPreferences, "salat_widget_font_color", Color.WHITE);
        // The text is element 1, a comma, then element 0, so the returned array needs at least two
        // entries.
        nextSalatText.setText(PrayerTimeUtils.getNextSalatDisplayWidget(this)[1] + ", " + PrayerTimeUtils.getNextSalatDisplayWidget(this)[0]);
        trySalatText.setText(PrayerTimeUtils.getTimeToNextPrayer(this));
        hijriDateText.setText(DateText.hijriText(this,false,false,false));
        // set background and font colors
        applyColorToViews(default_back_color, true);
        applyColorToViews(default_font_color, false);
        // check auto refresh state
        if (autoRefreshSwitch.isChecked()) {
            refreshIcon.setVisibility(View.GONE);
        } else {
            refreshIcon.setVisibility(View.VISIBLE);
        }
        // check if want to appear or disappear on widget
        if (hijriDateState.isChecked()) {
            hijriDateText.setVisibility(View.VISIBLE);
        } else {
            hijriDateText.setVisibility(View.GONE);
        }
        // check if want to appear or disappear on widget
        if (clockState.isChecked()) {
            timeClock.setVisibility(View.VISIBLE);
        } else {
            timeClock.setVisibility(View.GONE);
            // As the clock box's listener does: no AM/PM box or label without the clock.
            clockFormatStateAmPm.setEnabled(false);
        }


        // The two blocks below both set the clock, and the second one decides the final state.
        // When both "salat_widget_show_24" and "salat_widget_show_am_bm" are saved as true, the
        // first block unchecks the AM/PM box. The box listeners are attached further down, so this
        // unchecking neither saves the change nor broadcasts an update. The preview then shows
        // 24-hour format with the AM/PM label hidden, while the stored AM/PM flag stays true.
        if (clockFormatState24.isChecked()) {
            amPmClock.setVisibility(View.GONE);
            // Both patterns are set, so the chosen style holds in the device's 12- and 24-hour
            // modes. The newline puts hours above minutes, so at 14:05 "HH\nmm" shows "14"
            // over "05" and "hh\nmm" shows "02" over "05".
            timeClock.setFormat12Hour("HH\nmm");
            timeClock.setFormat24Hour("HH\nmm");
            clockFormatStateAmPm.setChecked(false);
        } else {
            timeClock.setFormat12Hour("hh\nmm");
            timeClock.setFormat24Hour("hh\nmm");
            if (clockFormatStateAmPm.isChecked()) {
                amPmClock.setVisibility(View.VISIBLE);
            } else {
                amPmClock.setVisibility(View.GONE);
            }
        }

        if (clockFormatStateAmPm.isChecked() && clockState.isChecked()) {
            amPmClock.setVisibility(View.VISIBLE);
            timeClock.setFormat12Hour("hh\nmm");
            timeClock.setFormat24Hour("hh\nmm");
        } else {
            amPmClock.setVisibility(View.GONE);
            if (clockFormatState24.isChecked()) {
                timeClock.setFormat12Hour("HH\nmm");
                timeClock.setFormat24Hour("HH\nmm");
            } else {
                timeClock.setFormat12Hour("hh\nmm");
                timeClock.setFormat24Hour("hh\nmm");
            }
        }


        if (imagesState.isChecked()) {
            azanIcon.setVisibility(View.VISIBLE);
            countdownIcon.setVisibility(View.VISIBLE);
        } else {
            azanIcon.setVisibility(View.GONE);
            countdownIcon.setVisibility(View.GONE);
        }
        // background color 
        back_color_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundColorPicker();
            }
        });
        // background circle
        backColorCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundColorPicker();
            }
        });
        // font color
        font_color_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontColorPicker();
            }
        });
        // font circle
        fontColorCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontColorPicker();
            }
        });
        // auto refresh switch
        autoRefreshSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    // show warning dialog to user
                    showAutoRefreshDialog();
                } else {
                    refreshIcon.setVisibility(View.VISIBLE);
                    // save user choice to shared pref
                    PrefUtils.putBoolean(sharedPreferences, "salat_auto_refresh_is_active", false);
                    //  send broadcast to update widget
                    sendWidgetUpdate();
                }
            }
        });

        // hijri date checkbox
        hijriDateState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (hijriDateState.isChecked()) {
                    hijriDateText.setVisibility(View.VISIBLE);
                } else {
                    hijriDateText.setVisibility(View.GONE);
                }
                // save state
                PrefUtils.putBoolean(sharedPreferences,"salat_show_hijri_on_widget", isChecked);
                // update widget
                sendWidgetUpdate();
            }
        });
        // clock text
        clockState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Hiding the clock disables the AM/PM box and hides its label, but the saved AM/PM
                // choice is kept. Showing the clock again restores the label from that box.
                if (isChecked) {
                    timeClock.setVisibility(View.VISIBLE);
                    clockFormatStateAmPm.setEnabled(true);
                    if (clockFormatStateAmPm.isChecked()) {
                        amPmClock.setVisibility(View.VISIBLE);
                    } else {
                        amPmClock.setVisibility(View.GONE);
                    }
                } else {
                    timeClock.setVisibility(View.GONE);
                    clockFormatStateAmPm.setEnabled(false);
                    amPmClock.setVisibility(View.GONE);
                }
                // save state
                PrefUtils.putBoolean(sharedPreferences,"salat_widget_show_watch", isChecked);
                // update widget
                sendWidgetUpdate();
            }
        });
        // clock format 24 hour
        clockFormatState24.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking 24-hour unchecks AM/PM. The AM/PM listener then also saves false and
                // broadcasts an update, in addition to the save and broadcast at the end of this
                // method.
                if (isChecked) {
                    // set widget time format to 24 because user choise
                    PrefUtils.putInt(sharedPreferences, "time_format_id_widget", PrayerTimeCalculator.TIME_FORMAT_24);
                    amPmClock.setVisibility(View.GONE);
                    timeClock.setFormat12Hour("HH\nmm");
                    timeClock.setFormat24Hour("HH\nmm");
                    clockFormatStateAmPm.setChecked(false);
                } else {
                    // set widget time format to 12 because user choise
                    PrefUtils.putInt(sharedPreferences, "time_format_id_widget", PrayerTimeCalculator.TIME_FORMAT_12);
                    timeClock.setFormat12Hour("hh\nmm");
                    timeClock.setFormat24Hour("hh\nmm");
                    if (clockFormatStateAmPm.isChecked()) {
                        amPmClock.setVisibility(View.VISIBLE);
                    } else {
                        amPmClock.setVisibility(View.GONE);
                    }
                }
                // save state
                PrefUtils.putBoolean(sharedPreferences,"salat_widget_show_24", isChecked);
                // change next salat's time text from 12 to 24 or vice verca
                nextSalatText.setText(PrayerTimeUtils.getNextSalatDisplayWidget(SalatTimeWidgetOptions.this)[1] + ", " + PrayerTimeUtils.getNextSalatDisplayWidget(SalatTimeWidgetOptions.this)[0]);
                // update widget
                sendWidgetUpdate();
            }
        });
        // clock am pm format
        clockFormatStateAmPm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking AM/PM clears the 24-hour box. That box's listener then stores
                // TIME_FORMAT_12 and switches the clock pattern, so after a user click the two
                // boxes are never both checked.
                if (isChecked) {
                    // display am/pm on clock
                    amPmClock.setVisibility(View.VISIBLE);
                    // set clock on 12 format mode
                    clockFormatState24.setChecked(false);
                } else {
                    // hide am/pm on clock
                    amPmClock.setVisibility(View.GONE);
                }
                // save state
                PrefUtils.putBoolean(sharedPreferences,"salat_widget_show_am_bm", isChecked);
                // update widget
                sendWidgetUpdate();
            }
        });
        // show images
        imagesState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    azanIcon.setVisibility(View.VISIBLE);
                    countdownIcon.setVisibility(View.VISIBLE);
                } else {
                    azanIcon.setVisibility(View.GONE);
                    countdownIcon.setVisibility(View.GONE);
                }
                // save state
                PrefUtils.putBoolean(sharedPreferences,"salat_show_photo_on_widget", isChecked);
                // update widget
                sendWidgetUpdate();
            }
        });
    }

    /**
     * This is an explicit broadcast to SalatTimeWidget with the update action. It carries no
     * widget ids.
     */
    private void sendWidgetUpdate() {
        Intent updateIntent = new Intent(this, SalatTimeWidget.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        sendBroadcast(updateIntent);
    }

    /**
     * The flag picks the target: true tints the background circle and the layout, and false tints
     * the font circle, every text and every icon.
     */
    private void applyColorToViews(int color, boolean isBackground) {
        if (isBackground) {
            backColorCircle.setColorFilter(color);
            mainLayout.setBackgroundColor(color);
        } else {
            fontColorCircle.setColorFilter(color);
            hijriDateText.setTextColor(color);
            timeClock.setTextColor(color);
            amPmClock.setTextColor(color);
            nextSalatText.setTextColor(color);
            trySalatText.setTextColor(color);
            azanIcon.setColorFilter(color);
            countdownIcon.setColorFilter(color);
            refreshIcon.setColorFilter(color);
        }
    }

    private void showAutoRefreshDialog() {
        // need Context to get saved shared preferences user choices
        final SharedPreferences sharedPreferences = getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this ,R.style.AlertDialogTheme);
        builder.setIcon(getResources().getDrawable(R.drawable.ic_warning_black_24dp));
        builder.setMessage(getString(R.string.battery_usage_alert));
        // Back or an outside tap would leave the switch on with the setting off, so OK or Cancel it is.
        builder.setCancelable(false);
            // dialog button if user selected OK choice
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // hide refresh icon
                refreshIcon.setVisibility(View.GONE);
                // save user choice to shared pref
                PrefUtils.putBoolean(sharedPreferences, "salat_auto_refresh_is_active", true);
                autoRefreshSwitch.setChecked(true);
                //  send broadcast to update widget
                sendWidgetUpdate();
            }
        });
        // dialog button if user selected No choice
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                autoRefreshSwitch.setChecked(false);
                // save user choice to shared pref
                PrefUtils.putBoolean(sharedPreferences, "salat_auto_refresh_is_active",false);
                //  send broadcast to update widget
                sendWidgetUpdate();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * This dialog can't be dismissed by tapping outside it, so the user must choose. OK opens the
     * app details screen, and cancel stores the wallpaper flag as false.
     */
    private void showStorageDeniedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this ,R.style.AlertDialogTheme);
        builder.setCancelable(false);
        builder.setIcon(getResources().getDrawable(R.drawable.ic_warning_black_24dp));
        builder.setMessage(R.string.go_to_permission_storage_msg);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // go to App info
                openAppSettings();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // update background mode (user denied it)
                saveWallpaperState(false);
            }
        });


        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * OK requests the permission again with the same request code, so the answer comes back to
     * onRequestPermissionsResult.
     */
    private void showWallpaperPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this ,R.style.AlertDialogTheme);
        builder.setIcon(getResources().getDrawable(R.drawable.ic_warning_black_24dp));
        builder.setMessage(R.string.access_wallpaper);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(SalatTimeWidgetOptions.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveWallpaperState(false);
                // update background mode (user denied it)
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The request code 1055 is checked in onActivityResult.
     */
    private void openAppSettings() {
        Intent appInfoIntent = new Intent();
        appInfoIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appInfoIntent.setData(Uri.fromParts("package", getPackageName(), null));
        // pass request code to know once come back, which this request was
        startActivityForResult(appInfoIntent, 1055);
    }

    /**
     * The container width in pixels is converted to dp for the adaptive size. For example, 1080 px
     * at density 2.75 gives 392 dp, because the cast truncates.
     */
    private AdSize computeAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();
        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Old views are removed first, so loading again replaces the banner instead of stacking a
     * second one.
     */
    private void loadBannerAd(String add_unit_id) {
        adView = new AdView(this);
        adView.setAdUnitId(add_unit_id);
        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = computeAdSize();
        adView.setAdSize(adSize);
        SharedPreferences preferences = getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        // normal ads
        AdRequest request;
        // default value is true
        if (PrefUtils.getBoolean(preferences, "is_eu_ad_personalized", true)) {
            request = new AdRequest.Builder().build();
        } else {
            // create none personolized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            request = new AdRequest.Builder()

                    .addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class, extras)
                    .build();
        }
        // ad request
        adView.loadAd(request);
    }

    /**
     * Called when leaving the activity
     */
    @Override
    public void onPause() {
        // adView is created only once the posted runnable has run, so it can still be null here.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Called when returning to the activity
     */
    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Both permission requests use this code, and onRequestPermissionsResult handles only this
     * one.
     */
    private final static int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1775;

    /**
     * The wallpaper flag lives in "com.example.hijriwidget", not in the widget's
     * "me.evlerio.hijriwidget.SalatTimeWidget" file. isWallpaperEnabled reads the same key.
     * Changing the checkbox runs its change listener whenever the state actually changes, and that
     * listener writes the same flag again.
     */
    private void saveWallpaperState(boolean state) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.hijriwidget",Context.MODE_PRIVATE);
        // set checkbox state
        backgroundCheckBox.setChecked(state);
        // save state
        PrefUtils.putBoolean(sharedPreferences, "item_salat", state);
    }

    private boolean isWallpaperEnabled() {
        SharedPreferences preferences = getSharedPreferences("com.example.hijriwidget", Context.MODE_PRIVATE);
        // default value is false
        return PrefUtils.getBoolean(preferences, "item_salat", false);
    }


    /**
     * A cancelled request gives an empty grantResults array, which counts as a denial here. If the
     * platform wants a rationale, the rationale dialog asks again with the same request code.
     * Otherwise "first_time_salat" starts as true, so the first such denial only clears the
     * wallpaper flag. Each later denial without a rationale also offers the app settings screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    updateWallpaperPreview();
                    // update checkbox state and save it
                    saveWallpaperState(true);
                } else {
                    // This returns false both before the permission was ever requested and after
                    // the user chose not to be asked again. The "first_time_salat" flag below is
                    // what tells these two cases apart.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // show explain message
                        showWallpaperPermissionRationale();
                    } else {
                        // first time check or user select never ask again
                        SharedPreferences sharedPreferences = getSharedPreferences("com.example.hijriwidget",Context.MODE_PRIVATE);
                        // check if user selected to guide him to app info
                        if (!PrefUtils.getBoolean(sharedPreferences, "first_time_salat", true)) {
                            // guide user if user pressed never ask again
                            showStorageDeniedDialog();
                        }
                        // update background mode (user denied it)
                        saveWallpaperState(false);
                        // save user choice for storage permission
                        PrefUtils.putBoolean(sharedPreferences,"first_time_salat", false);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from app settings the permission is checked again, since the user may have
        // granted or revoked it there, and the flag and preview are updated to match.
        if (requestCode == 1055) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                saveWallpaperState(false);
            } else {
                updateWallpaperPreview();
                saveWallpaperState(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The transition is chosen after finishing, using the animation pair that matches the
        // current language direction.
        super.onBackPressed();
        // check language direction to get right animation between activities
        if (getResources().getBoolean(R.bool.is_right_to_left)) {
            overridePendingTransition(R.anim.enter, R.anim.enter2);
        } else {
            overridePendingTransition(R.anim.exit, R.anim.exit2);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each item starts its screen and then still falls through to the superclass result.
            case R.id.calendar_config_id:
                Intent configIntent = new Intent(this, MainConfigActivity.class);
                startActivity(configIntent);
                break;
            case R.id.action_tutorial:
                Intent tutorialIntent = new Intent(this, FixProblemsActivity.class);
                startActivity(tutorialIntent);
                break;
            case R.id.action_settings:
                Intent aboutIntent = new Intent(this, AboutSection.class);
                startActivity(aboutIntent);
                break;
            case R.id.menu_item_share:
                // share app link
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                String url = "https://play.google.com/store/apps/details?id=me.evlerio.hijriwidget";
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu depends on fromActivity. It is cleared and inflated again on every prepare
        // call, which returns the result of onCreateOptionsMenu.
        menu.clear();
        if(fromActivity){
            getMenuInflater().inflate(R.menu.menu_frist, menu);
        }else
            getMenuInflater().inflate(R.menu.menu_convert, menu);
        return super.onCreateOptionsMenu(menu);
    }


    /**
     * This sets both the process default locale and the base context's resource configuration.
     * Setting the layout direction from the locale mirrors the layout for right-to-left languages.
     */
    void applyLanguage(String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        android.content.res.Configuration config = getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }
}
