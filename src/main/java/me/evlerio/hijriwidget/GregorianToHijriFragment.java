/*
 * Converts a Gregorian date chosen on three number pickers into an Umm al-Qura Hijri date and
 * shows it as text plus a weekday name. onCreateView first applies the language stored in shared
 * preferences, so the month labels built later in onViewCreated use that locale. onViewCreated
 * finds the views and calls setupPickers, which starts the pickers at today's date and makes the
 * fragment their change listener. When the button is pressed, the current picker values are read
 * and passed to showDate; any picker change resizes the day range through onValueChange.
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
import java.util.Objects;

public class GregorianToHijriFragment extends Fragment implements NumberPicker.OnValueChangeListener {
    private NumberPicker numberPicker_d;
    private NumberPicker numberPicker_m;
    private NumberPicker numberPicker_y;
    private TextView textViewLunRes;
    private TextView textViewDayRes;
    /**
     * Written only by the button's click handler, just before showDate is called with the same
     * values.
     */
    private int selectedDay;
    private int selectedMonth;
    private int selectedYear;
    private Button button;

    /**
     * month is the zero-based picker index, which GregorianCalendar also uses, so no shift is
     * needed here. The Gregorian date is turned into a single instant, and the Hijri fields are
     * read back from that instant.
     */
    private void showDate(int year, int month, int day, Context context){
        final GregorianCalendar gregorianCalendar=new GregorianCalendar(year,month,day);
        final UmmalquraCalendar calendarioIslamico=new UmmalquraCalendar();
        calendarioIslamico.setTime(gregorianCalendar.getTime());

        final int hYear=calendarioIslamico.get(Calendar.YEAR);
        final int hMonth=calendarioIslamico.get(Calendar.MONTH);
        final int hDay=calendarioIslamico.get(Calendar.DAY_OF_MONTH);
        final String hi_month = HijriDateHelper.getMonthName(hMonth, context);
        final String  hi_DayName= calendarioIslamico.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

        // Calendar.MONTH is zero-based, so the number in brackets adds 1. Month index 8 prints as
        // "(9)", which matches the labels in the month picker.
        textViewLunRes.setText(String.format("%s / %s (%s) / %s %s", hDay,  hi_month, hMonth+1 , hYear , getString(R.string.hij_simbol)));
        textViewDayRes.setText(hi_DayName);
    }

    /**
     * Replaces the JVM default locale and updates the activity's base resources, including layout
     * direction. The later getString calls and display-name lookups that use Locale.getDefault
     * therefore follow the chosen language.
     */
    private void setLocale(String language) {
            final Locale myLocale = new Locale(language);
            Locale.setDefault(myLocale);
            final Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
            config.setLayoutDirection(myLocale);
            config.setLocale(myLocale);
            getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
        }

    static GregorianToHijriFragment newInstance() {
        return new GregorianToHijriFragment();
    }

    /**
     * Builds a label such as "<month name> (3)" for index 2, using the current default locale.
     */
    private String monthName(int month){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, month);
        // Without day 1, today's day could overflow a shorter month: on the 31st, index 1
        // (February) would resolve to March and return the wrong name.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " (" + (month+1) + ")";
    }

    /**
     * Gregorian years run from 1900 to 2076, months use indices 0 to 11 with the labels from
     * months_list, and days run from 1 to maxDay. The context is captured by the click handler and
     * later passed to HijriDateHelper.
     */
    private void setupPickers(int year, String[] months_list, int maxDay, int day, int month, Context context){

        numberPicker_y.setMaxValue(2076);
        numberPicker_y.setMinValue(1900);
        numberPicker_y.setValue(year);
        numberPicker_y.setWrapSelectorWheel(false);
        numberPicker_y.setOnValueChangedListener(this);
        // Blocks focus on the picker's inner text field, so values can only be changed by
        // scrolling and not by typing.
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

        // Picker values are read only when the button is pressed, so scrolling alone never updates
        // the result.
        button.setOnClickListener(view -> {
            selectedYear = numberPicker_y.getValue();
            selectedMonth = numberPicker_m.getValue();
            selectedDay = numberPicker_d.getValue();
            showDate(selectedYear, selectedMonth, selectedDay, context);
        });


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Today's date supplies the starting year, month, day and the length of the current month
        // for the day picker.
        final Calendar calendar = Calendar.getInstance();
        String[] months_list = new String[12];
        for (int i =0; i < 12; i++){
            months_list[i]= monthName(i);
        }


        textViewLunRes = view.findViewById(R.id.textViewLunRes);
        textViewDayRes = view.findViewById(R.id.textViewDayRes);
        button= view.findViewById(R.id.button1);
        numberPicker_m = view.findViewById(R.id.numberPicker_m);
        numberPicker_y = view.findViewById(R.id.numberPicker_y);
        numberPicker_d = view.findViewById(R.id.numberPicker_d);

        // Throws NullPointerException if the fragment is not attached to an activity.
        setupPickers(calendar.get(Calendar.YEAR), months_list, calendar.getActualMaximum(Calendar.DATE), calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), Objects.requireNonNull(getActivity()).getApplicationContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before onViewCreated, so the stored language is applied before any labels are
        // built. If nothing is stored, the current default language is used.
        final SharedPreferences sharedPreferences= getContext().getSharedPreferences("app_language_locale", Context.MODE_PRIVATE);
        String locale_code = PrefUtils.getString(sharedPreferences,"language_locale_code",Locale.getDefault().getLanguage());
        setLocale(locale_code);
        return inflater.inflate(R.layout.tab_gre, container, false);
    }

    // Limits the day picker to the length of the selected month
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        int m = numberPicker_m.getValue(), y = numberPicker_y.getValue();
        Calendar calendar = Calendar.getInstance();
        // Day is set to 1 so the month length is measured for the selected month. On the 31st,
        // choosing index 1 of 2024 would otherwise resolve to March and give 31 days instead of
        // 29.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, m);
        calendar.set(Calendar.YEAR, y);

        // When the new maximum is lower, NumberPicker lowers the current day value to match it.
        numberPicker_d.setMaxValue(calendar.getActualMaximum(Calendar.DATE));
    }
}
