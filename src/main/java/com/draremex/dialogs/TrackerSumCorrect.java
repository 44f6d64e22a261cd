/*
 * Reads a correction sum typed into a dialog and stores it in Global_vars on OK. Cancel closes
 * without touching the stored value.
 */
package com.draremex.dialogs;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.draremex.client.MenuActivity;
import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

import faeton.drive.R;

public class TrackerSumCorrect extends ActivityDialog {

    Global_vars gv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tracker_sum_correct);
        gv = (Global_vars)getApplicationContext();
    }

    public void okClick(View view) {
        EditText edit = findViewById(R.id.editSum);
        try {
            // "12.5" stores 12.5; empty text, "abc" or "12,5" throw NumberFormatException and
            // store 0.0 instead.
            gv.setSumm_correct(Double.parseDouble(edit.getText().toString()));
        }catch (NumberFormatException e){
            gv.setSumm_correct(0.0);
        }
        finish();
    }

    @Override
    public void onResume() {
        MenuActivity.writeLastActivity(getBaseContext(), TrackerSumCorrect.class);
        super.onResume();
    }

    public void cancelClick(View view) {
        finish();
    }
}
