/*
 * Converts a Hijri date chosen on three number pickers into a Gregorian date and weekday, using
 * the Umm al-Qura calendar. onCreateView applies the language stored in shared preferences before
 * inflation, so the Hijri month labels built in onViewCreated are localized. setupPickers starts
 * the pickers at today's Hijri date and registers the fragment as their change listener. Pressing
 * the button converts whatever the pickers show at that moment, and each picker change resizes the
 * day picker to the length of the selected Hijri month.
 */
package me.evlerio.hijriwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HijriToGregorianFragment extends Fragment  implements NumberPicker.OnValueChangeListener {

    private NumberPicker numberPicker_d;
    private NumberPicker numberPicker_m;
    private NumberPicker numberPicker_y;
    private TextView textViewGorRes;
    private TextView textViewDayRes;
    private Button button;
    /**
     * Filled only by the click handler, and passed straight on to showDate.
     */
    private int selectedYear;
    private int selectedMonth;
    private int selectedDay;

    /**
     * month is the zero-based picker index, which is passed unchanged to the UmmalquraCalendar
     * constructor.
     */
    private void showDate(int year, int month, int day){
         // UmmalquraCalendar is assigned to a GregorianCalendar variable, so it must be a subclass of
         // it.
         final GregorianCalendar hijriDate=new UmmalquraCalendar(year, month ,day);
         // Starts as a plain Gregorian calendar, then takes the Hijri date's instant, so its
         // fields give the same moment in Gregorian terms.
         final GregorianCalendar calendar=new GregorianCalendar();
         calendar.setTime(hijriDate.getTime());

         final int y_date=calendar.get(Calendar.YEAR);
         // Shifted to 1-based for display, while month_name is still looked up from the zero-based
         // field.
         final int m_date= calendar.get(Calendar.MONTH)+1;
         final int d_date=calendar.get(Calendar.DAY_OF_MONTH);
         final String month_name = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
         String DayName=calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

        // Prints day / month name (number) / year, followed by the localized Gregorian suffix
        // string.
        textViewGorRes.setText(String.format("%s / %s (%s) / %s %s", d_date, month_name, m_date, y_date, getString(R.string.gre_simbol)));
        textViewDayRes.setText(DayName);
    }

    /**
     * Changes the process-wide default locale and the activity's base resources, including layout
     * direction. getString and the display-name lookups in showDate then follow the saved
     * language.
     */
    private void setLocale(String language) {
        final Locale myLocale = new Locale(language);
        Locale.setDefault(myLocale);
        final Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(myLocale);
        config.setLocale(myLocale);
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
    }

    static HijriToGregorianFragment newInstance() {
        return new HijriToGregorianFragment();
    }

    /**
     * Months use indices 0 to 11 with the Hijri labels, and days run from 1 to maxDay.
     * FOCUS_BLOCK_DESCENDANTS stops typed input, so values only change by scrolling.
     */
    private void setupPickers(int year, String[] months_list, int maxDay, int day, int month){

        // The Hijri year range allowed on the picker is 1357 to 1499.
        numberPicker_y.setMaxValue(1499);
        numberPicker_y.setMinValue(1357);
        numberPicker_y.setValue(year);
        numberPicker_y.setWrapSelectorWheel(false);
        numberPicker_y.setOnValueChangedListener(this);
        numberPicker_y.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        numberPicker_m.setMaxValue(months_list.length - 1);
        numberPicker_m.setMinValue(0);
        numberPicker_m.setValue(month);
        numberPicker_m.setDisplayedValues(months_list);
        numberPicker_m.setWrapSelectorWheel(false);
        numberPicker_m.setOnValueChangedListener(this);
        numberPicker_m.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        numberPicker_d.setMaxValue(maxDay);
        numberPicker_d.setMinValue(1);
        numberPicker_d.setValue(day);
        numberPicker_d.setWrapSelectorWheel(false);
        numberPicker_d.setOnValueChangedListener(this);
        numberPicker_d.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);


        // Conversion happens only on a button press, using the values the pickers show at that
        // moment.
        button.setOnClickListener(view -> {
            selectedYear = numberPicker_y.getValue();
            selectedMonth = numberPicker_m.getValue();
            selectedDay = numberPicker_d.getValue();
            showDate(selectedYear,selectedMonth,selectedDay);
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order must match the zero-based month indices that UmmalquraCalendar receives. Each
        // label carries its 1-based number.
        String[] months_list ={getString(R.string.muharram) + " (1)", getString(R.string.safar) + " (2)", getString(R.string.rabi1) + " (3)", getString(R.string.rabi2) + " (4)", getString(R.string.jumada1) + " (5)", getString(R.string.jumada2) + " (6)", getString(R.string.rajab) + " (7)", getString(R.string.shaban) + " (8)", getString(R.string.ramadhan) + " (9)", getString(R.string.shawwal) + " (10)", getString(R.string.thulQ) + " (11)", getString(R.string.thulH) + " (12)"};

        textViewGorRes = view.findViewById(R.id.textViewGorRes);
        textViewDayRes = view.findViewById(R.id.textViewDayRes);
        button= view.findViewById(R.id.button1);
        numberPicker_m = view.findViewById(R.id.numberPicker_m);
        numberPicker_d = view.findViewById(R.id.numberPicker_d);
        numberPicker_y = view.findViewById(R.id.numberPicker_y);

        // A no-argument UmmalquraCalendar holds today's date, which sets the starting year, month
        // and day.
        final UmmalquraCalendar calendar = new UmmalquraCalendar();

        // The day range comes from the month of the same UmmalquraCalendar that supplies the starting
        // values.
        setupPickers(calendar.get(Calendar.YEAR), months_list, calendar.lengthOfMonth(), calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The preference file "app_language_locale" with key "language_locale_code" picks the
        // language. If nothing is stored, the current default language is used.
        final SharedPreferences sharedPreferences= getContext().getSharedPreferences("app_language_locale", Context.MODE_PRIVATE);
        String locale_code = PrefUtils.getString(sharedPreferences,"language_locale_code",Locale.getDefault().getLanguage());
        setLocale(locale_code);
        return inflater.inflate(R.layout.tab_lunar, container, false);
    }

    // Limits the day picker to the length of the selected Hijri month
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
         int m = numberPicker_m.getValue(), y = numberPicker_y.getValue();
         // Month lengths depend on both year and month. When the maximum drops, NumberPicker
         // lowers the selected day to fit.
         numberPicker_d.setMaxValue(UmmalquraCalendar.lengthOfMonth(y,m));
    }
}
