package me.evlerio.hijriwidget;

/**
 * Ids the Salat widget setup stores for the calculation method, the Asr shadow rule and the
 * high-latitude rule; they are the ids PrayerTimeCalculator takes.
 */
class SalatConstants {

    static final int JAFARI = 0;
    static final int KARACHI = 1;
    static final int ISNA = 2;
    static final int MWL = 3;
    static final int MAKKAH = PrayerTimeCalculator.MAKKAH;
    static final int EGYPT = 5;
    static final int CUSTOM = PrayerTimeCalculator.CUSTOM;
    static final int TEHRAN = 7;
    static final int INDONESIA = 8;
    static final int BAHRAIN_QATAR = 9;
    static final int RUSSIA = 10;
    static final int KUWAIT = 11;
    static final int GERMANY = 12;
    static final int SOUTH_AFRICA = 13;
    static final int UOIF = 14;
    static final int MOROCCO = 15;

    /** Asr when a shadow exceeds its noon length by once (Shafii) or twice (Hanafi) the height. */
    static final int SHAFII = 0;
    static final int HANAFI = 1;

    /** High-latitude rules for Fajr and Isha. */
    static final int ANGLE_NONE = 0;
    static final int MID_NIGHT = 1;
    static final int ONE_SEVENTH = 2;
    static final int ANGLE_BASED = 3;
}
