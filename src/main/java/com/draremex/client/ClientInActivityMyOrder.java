/*
 * Confirms that the client is in for a specific order chosen from a list. The order's id and its
 * list position arrive as Intent extras. Yes passes both to OrderContentUtil.setClientIn along
 * with the shared Global_vars and finishes with RESULT_OK. No finishes with the default
 * RESULT_CANCELED.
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

public class ClientInActivityMyOrder extends BaseActivity {

    Global_vars gv;

    /**
     * Default "0" is used only when the Intent has no extras at all; if extras exist but lack this
     * key, getString makes the field null.
     */
    String id_order_select="0";
    /**
     * Stays 0 when the id_list extra is absent, because Bundle.getInt defaults to 0.
     */
    int id_list=0;

    public static final int REQUEST_CODE_OK = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.client_in_message);

        gv = (Global_vars)getApplicationContext();

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            id_list=extras.getInt("id_list");
            id_order_select=extras.getString("id_order_select");
        }

        TextView text = (TextView) findViewById(R.id.text_client_in_message);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, (20*gv.getTextSize()/100));
        Button yesBtn = (Button) findViewById(R.id.btn_yes);
        yesBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, (14*gv.getTextSize()/100));
        Button noBtn = (Button) findViewById(R.id.btn_no);
        noBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, (14*gv.getTextSize()/100));
    }

    @Override
    protected void onResume() {
        MenuActivity.writeLastActivity(getBaseContext(), ClientInActivityMyOrder.class);
        super.onResume();
    }

    public void btn_yes(View v){
        // Sends the values captured from the extras in onCreate, so they must be present in the
        // starting Intent for the right order to be updated.
        new OrderContentUtil(this).setClientIn(gv,id_list,id_order_select);
        setResult(RESULT_OK);
        finish();

    }

    public void btn_no(View v){
        finish();
    }


}
