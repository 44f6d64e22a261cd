/*
 * Shows an SOS prompt built from a slash-separated string kept in Global_vars. Confirming marks
 * the SOS click, stores the second segment as a "&call_position=" parameter and opens MapForm.
 * Declining or pressing back just closes. With no stored string the screen closes at once.
 */
package com.draremex.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.draremex.client.MapForm;
import com.draremex.client.MenuActivity;
import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

import faeton.drive.R;

public class Dialog_sos extends ActivityDialog {

    Global_vars gv;
    String[] message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sos_dialog);

        gv = (Global_vars) getApplicationContext();
        // An empty string means nothing to show; finishing and returning here also keeps the split
        // below from running with too few segments.
        if(gv.getCall_sos().isEmpty()) {
            finish();
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // At least two segments are needed: for "a/b", message[1] is "b", used both in the title
        // and in the call position.
        message = gv.getCall_sos().split("/");
        this.setTitle(message[1] + getString(R.string.t_ask_for_help));

        TextView sosText = findViewById(R.id.textSOS);
        sosText.setText(R.string.t_ask_help);

    }

    ////////обработчики нажатий клавиш
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the dialog like the No button, leaving Global_vars untouched.
        if ( keyCode==KeyEvent.KEYCODE_BACK )
             {
                finish();
               return true;
         }

        return super.onKeyDown(keyCode, event);
    }

    public void btnSosYes(View v) {
        gv.set_click_sos(true);
        gv.setCall_position("&call_position="+message[1]);
        Intent intent = new Intent(getApplicationContext(), MapForm.class);
        // The activity is started from the application context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplication().startActivity(intent);
        finish();
    }

    @Override
    public void onResume() {
        MenuActivity.writeLastActivity(getBaseContext(), Dialog_sos.class);
        super.onResume();
    }

    public void btnSosNo(View v) {
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
