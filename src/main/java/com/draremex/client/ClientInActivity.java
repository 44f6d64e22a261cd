/*
 * Confirmation screen for the client having come out: Yes calls
 * OrderContentUtil.setClientInAfterWait on the shared Global_vars and finishes with RESULT_OK. No
 * finishes without setting a result, so the caller receives RESULT_CANCELED.
 */
package com.draremex.client;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.other.OrderContentUtil;

public class ClientInActivity extends BaseActivity {

	Global_vars gv;

    public static final int REQUEST_CODE_OK = 103;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.client_in_message);

        gv = (Global_vars)getApplicationContext();

        TextView text = (TextView) findViewById(R.id.text_client_in_message);
        // Scaled from the global text-size percentage; for example, 100 gives 20sp for the message
        // and 14sp for the buttons.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (20*gv.getTextSize()/100));
        Button yesBtn = (Button) findViewById(R.id.btn_yes);
        yesBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, (14*gv.getTextSize()/100));
        Button noBtn = (Button) findViewById(R.id.btn_no);
        noBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, (14*gv.getTextSize()/100));
	}

    @Override
    public void onResume() {
        MenuActivity.writeLastActivity(getBaseContext(), ClientInActivity.class);
        super.onResume();
    }

    public void btn_yes(View v){
        new OrderContentUtil(this).setClientInAfterWait(gv);
        setResult(RESULT_OK);
        finish();
    }

    public void btn_no(View v){
    	finish();
    }
	
	
}
