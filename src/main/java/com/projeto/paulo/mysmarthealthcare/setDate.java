/*
 * Listens for clicks on a text field and opens a date picker on today's date. It writes the picked
 * day back into that same field as dd/MM/yyyy.
 */
package com.projeto.paulo.mysmarthealthcare;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;

/**
 * Opens a date picker when the field is clicked and writes the chosen date as dd/MM/yyyy.
 */
public class setDate implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private final EditText editText;
    private final Context context;

    public setDate(EditText editText, Context context) {
        this.editText = editText;
        this.context = context;
        editText.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The dialog always opens on today's date; it does not read the date already in the field.
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(context, this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The picker's month counts from 0, hence the plus one: year 2026, month 11, day 21 is
        // written as "21/12/2026". Locale.US keeps the digits ASCII.
        editText.setText(String.format(Locale.US, "%02d/%02d/%04d", dayOfMonth, month + 1, year));
    }
}
