/*
 * Stand-in for the betterpickers library (not served): sets up and shows a
 * DatePickerDialogFragment, which hands the picking to the platform's DatePickerDialog.
 */
package com.doomonafireball.betterpickers.datepicker;

import android.support.v4.app.FragmentManager;

import java.util.Calendar;

public class DatePickerBuilder {
    private static final String TAG = "date_dialog";

    private FragmentManager mManager;
    private int mStyleResId;
    private final Calendar mDate = Calendar.getInstance();

    public DatePickerBuilder setFragmentManager(FragmentManager manager) {
        mManager = manager;
        return this;
    }

    public DatePickerBuilder setStyleResId(int styleResId) {
        mStyleResId = styleResId;
        return this;
    }

    public DatePickerBuilder setYear(int year) {
        mDate.set(Calendar.YEAR, year);
        return this;
    }

    public DatePickerBuilder setMonthOfYear(int monthOfYear) {
        mDate.set(Calendar.MONTH, monthOfYear);
        return this;
    }

    public DatePickerBuilder setDayOfMonth(int dayOfMonth) {
        mDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return this;
    }

    /**
     * No check here that the fragment manager and style were set. Betterpickers logs an error and
     * shows nothing when either is missing.
     */
    public void show() {
        DatePickerDialogFragment.newInstance(mStyleResId, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH),
                mDate.get(Calendar.DAY_OF_MONTH)).show(mManager, TAG);
    }
}
