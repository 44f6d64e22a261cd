/*
 * Asks the user to confirm an SOS; yes stores the SOS query fragment in the shared globals and
 * closes, and no just closes.
 */
package com.draremex.client;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draremex.data.Global_vars;

public class SosActivity extends BaseActivity {

    Global_vars gv;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sos);

        gv = ((Global_vars)getApplicationContext());

        TextView text_t_ask_sos = (TextView)findViewById(R.id.text_t_ask_sos);
        // Sizes scale with the user's text-size setting taken as a percentage: a setting of 100
        // gives 20sp for the question and 14sp for each button.
        text_t_ask_sos.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 20 / 100);

        Button btn_yes = (Button)findViewById(R.id.btn_yes);
        btn_yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);

        Button btn_no = (Button)findViewById(R.id.btn_no);
        btn_no.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14 / 100);
    }

    public void btn_yes(View v){
        gv.setURL_sos("&set_sos=1");
        finish();
    }

    public void btn_no(View v){
        finish();
    }
}
