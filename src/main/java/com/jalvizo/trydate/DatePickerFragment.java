/*
 * Date dialog that edits the year, mon and day fields of whichever General or Account object the
 * caller assigned, checking general first. It writes the picked date into the activity's TextView
 * with id six, formatted in the app's local date format.
 */
package com.jalvizo.trydate;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    General general = null;
    Account account = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatePickerDialog dialog;

        // A year of 0 means no date has been set yet.
        if ((this.general != null && this.general.year == 0) || (this.account != null && this.account.year == 0)) {
            // Default the picker to today's date 21 years ago
            final Calendar c = Calendar.getInstance();
            // Calendar months are 0-based, matching what DatePickerDialog expects.
            int y = c.get(Calendar.YEAR) - 21, m = c.get(Calendar.MONTH), d = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            dialog = new DatePickerDialog(getActivity(),this,y,m,d);
        } else {
            if (this.general != null) {
                dialog = new DatePickerDialog(getActivity(),this,this.general.year,this.general.mon,this.general.day);
            } else {
                dialog = new DatePickerDialog(getActivity(),this,this.account.year,this.account.mon,this.account.day);
            }
        }

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int y, int m, int d) {
        Activity act = getActivity();

        if (this.general != null) {
            this.general.year = y;
            this.general.mon = m;
            this.general.day = d;
        } else if (this.account != null) {
            this.account.year = y;
            this.account.mon = m;
            this.account.day = d;
        }

        DateFormat dateFormat = ((AppDelegate) act.getApplication()).formatLocalDate(act);

        try {
            TextView dTxt = (TextView) act.findViewById(R.id.six);
            SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");

            // The month is made 1-based for the yyyy-MM-dd parse: m 2 and d 7 give the text y-3-7,
            // which is parsed as the seventh of March and then printed in the local format.
            dTxt.setText(dateFormat.format(ymd.parse("" + y + "-" + (m + 1) + "-" + d)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
