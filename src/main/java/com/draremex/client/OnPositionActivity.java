/*
 * Asks the user to confirm being on position for an order, with the list index and order id taken
 * from the launch extras. Yes hands both, with the shared state, to OrderContentUtil and returns
 * RESULT_OK; no closes with no result set, which the caller receives as cancelled. Text scales
 * with the text size setting, 20 % for the prompt and 14 % for the buttons, so a setting of 150
 * gives 30 sp and 21 sp.
 */
package com.draremex.client;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.other.OrderContentUtil;

public class OnPositionActivity extends BaseActivity{

	public static final int REQUEST_CODE_OK = 102;
	Global_vars gv;
	int id_list = 0;
	String id_order_select = "0";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		setContentView(R.layout.on_position);
		gv = (Global_vars) getApplicationContext();
		Bundle bundle = getIntent().getExtras();
		// With no extras the defaults 0 and "0" remain; with extras but no order id key, getString
		// yields null.
		if(bundle!=null)
		{
			id_list = bundle.getInt("id_list");
			id_order_select = bundle.getString("id_order_select");			
		}
		/* Поулчаем вид, к которому будем применять стиль */
		View v = findViewById (R.id.text_on_position);
		((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize()*20/100);

		Button btn_yes = (Button) findViewById(R.id.btn_on_position_yes);
		btn_yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize () * 14 / 100);
		Button btn_no = (Button) findViewById(R.id.btn_on_position_no);
		btn_no.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize () * 14 / 100);

		// Light style swaps both buttons to the white drawables with grey text.
		if (gv.getStyle_light() == 1)
		{
			btn_yes.setBackgroundResource(R.drawable.button_style_w_yes);
			btn_yes.setTextColor(Color.parseColor("#686a6b"));
			btn_no.setBackgroundResource(R.drawable.button_style_w_no);
			btn_no.setTextColor(Color.parseColor("#686a6b"));
		}
	}
	@Override
	protected void onResume() {
		MenuActivity.writeLastActivity(getBaseContext(), OnPositionActivity.class);
		super.onResume();
	}

	public void btn_yes(View v)
	{
		new OrderContentUtil(this).setOnPosition(gv, id_list, id_order_select);
		setResult(RESULT_OK);
		finish();
	}
	public void btn_no(View v)
	{
		finish();
	}
}
