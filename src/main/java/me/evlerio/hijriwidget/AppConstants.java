package me.evlerio.hijriwidget;

/**
 * Values stored under the "time_format_id" and "time_format_id_widget" preferences.
 */
class AppConstants {

    static final int TIME_FORMAT_12H = PrayerTimeCalculator.TIME_FORMAT_12;
    static final int TIME_FORMAT_24H = PrayerTimeCalculator.TIME_FORMAT_24;
}
