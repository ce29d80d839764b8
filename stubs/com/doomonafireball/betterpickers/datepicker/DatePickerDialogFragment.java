/*
 * Stand-in for the betterpickers library (not served): a dialog fragment showing the platform's
 * DatePickerDialog. The picked date goes to the target fragment or else the activity, whichever
 * implements DatePickerDialogHandler.
 */
package com.doomonafireball.betterpickers.datepicker;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String ARG_STYLE = "style";
    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH = "month";
    private static final String ARG_DAY = "day";
    /**
     * Every date is reported with this fixed reference in this stub. Betterpickers passes the
     * reference that was set on its builder.
     */
    private static final int REFERENCE = -1;

    public interface DatePickerDialogHandler {
        void onDialogDateSet(int reference, int year, int monthOfYear, int dayOfMonth);
    }

    static DatePickerDialogFragment newInstance(int styleResId, int year, int monthOfYear, int dayOfMonth) {
        Bundle args = new Bundle();
        args.putInt(ARG_STYLE, styleResId);
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, monthOfYear);
        args.putInt(ARG_DAY, dayOfMonth);
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new DatePickerDialog(getActivity(), args.getInt(ARG_STYLE), this, args.getInt(ARG_YEAR),
                args.getInt(ARG_MONTH), args.getInt(ARG_DAY));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Object handler = getTargetFragment() instanceof DatePickerDialogHandler ? getTargetFragment() : getActivity();
        if (handler instanceof DatePickerDialogHandler) {
            ((DatePickerDialogHandler) handler).onDialogDateSet(REFERENCE, year, monthOfYear, dayOfMonth);
        }
    }
}
