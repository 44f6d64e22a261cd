/*
 * Collects a cancellation reason for an order and hands it back to the calling activity as a
 * query-string fragment. Intent extras give the order id and an int stage flag, and the flag picks
 * which preset reasons from Global_vars fill the spinner. Those values and the typed text are
 * saved and restored across recreation. Picking a spinner item copies it into the text field,
 * whose watcher keeps mReason current. The confirm button turns mReason and the order id into
 * "&id_order=...&reason=..." under BUNDLE_RESULT with RESULT_OK.
 */
package com.draremex.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.draremex.client.MenuActivity;
import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;
import com.draremex.other.CancelReasons;

import faeton.drive.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class Dialog_order_cancel_reason extends ActivityDialog {
	
	/**
	 * Key of the result extra; its value is an empty string when neither an order id nor a reason
	 * is set.
	 */
	public static final String BUNDLE_RESULT = "REASON_VALUE";
	public static final int REQUEST_CODE_OK = 444;
	Global_vars gv;
	
	/**
	 * Accepted values of the ACTIVITY_FLAG extra; any other int leaves both stage flags false, so
	 * only the hint row is listed and the spinner is hidden.
	 */
	public static final int ACTIVITY_ACCEPT_FLAG = 98;
	public static final int ACTIVITY_WAIT_FLAG = 99;
	public static final String ACTIVITY_FLAG = "CURRENT_ACTIVITY_FLAG";
	public static final String ORDER_FLAG = "CURRENT_ORDER_FLAG";
	
	private String mReason = "";
	private String mOrderId = "";
	private boolean flag_accept = false;
	private boolean flag_wait = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		setContentView(R.layout.dialog_cancel);
		
		// Restored state wins over the intent, so extras are read only on first creation.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("REASON")) mReason = savedInstanceState.getString("REASON");
			if (savedInstanceState.containsKey("FLAG_ACCEPT")) flag_accept = savedInstanceState.getBoolean("FLAG_ACCEPT");
			if (savedInstanceState.containsKey("FLAG_WAIT")) flag_wait = savedInstanceState.getBoolean("FLAG_WAIT");
			if (savedInstanceState.containsKey("ORDER_ID")) mOrderId = savedInstanceState.getString("ORDER_ID");
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				if(extras.containsKey(ACTIVITY_FLAG)){
					// Both flags come from the same int, so at most one can be true.
					flag_accept = extras.getInt(ACTIVITY_FLAG) == ACTIVITY_ACCEPT_FLAG;
					flag_wait = extras.getInt(ACTIVITY_FLAG) == ACTIVITY_WAIT_FLAG;
				}
				if (extras.containsKey(ORDER_FLAG)) mOrderId = extras.getString(ORDER_FLAG, "");
			}
		}
		
		final Spinner spinner = findViewById(R.id.list_reasons);
		final EditText editReason = findViewById(R.id.reason);
	       
		gv = (Global_vars)getApplicationContext();
		// The return value goes straight into setVisibility, so it has to be one of the View
		// visibility constants.
		findViewById(R.id.reasons).setVisibility(gv.getCancelReasons().isCancelReasonsVisible());
		
		if (mReason != null && !mReason.isEmpty()) editReason.setText(mReason);
	
		List<String> list = new ArrayList<>();
        // Row 0 is a hint, not a reason: the adapter below disables it and draws it grey.
        list.add(getString(R.string.reason_hint));		
		for (CancelReasons.Reason value : gv.getCancelReasons().getReasons()) {
			if (flag_accept && value.isOnAccept()) list.add(value.getReason());
			if (flag_wait && value.isOnWait()) list.add(value.getReason());
		}
		
		spinner.setVisibility(list.size() == 1 ? View.GONE : View.VISIBLE);
        // Список остается непустым за счет заглавного хинта, поэтому сам спинер всегда прячется в случае коллекции длиной в единицу
		
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list) {
			@Override
			public boolean isEnabled(int position) {
				return position != 0;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				((TextView) v).setTextColor(position == 0 ? Color.GRAY : Color.BLACK);
				return v;
			}};
		
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_checked);
		spinner.setAdapter(adapter);		
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				// The guard skips the hint row, so the initial selection of row 0 can't overwrite
				// text restored or typed earlier; setText here also fires the watcher, updating
				// mReason.
				if (pos > 0) editReason.setText(adapter.getItem(pos));
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		
		editReason.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// mReason is the only source the confirm button reads, so every edit, typed or
				// copied from the spinner, must pass through here.
				mReason = s.toString();				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		
		final TextView textView = findViewById(R.id.text_cancel);
		// Sizes scale with the global text size as a percentage: a value of 100 gives 20sp for the
		// prompt and 14sp for both buttons.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 20) / 100);
		
		final Button btn_yes = findViewById(R.id.btn_yes);
		btn_yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 14) / 100);

		final Button btn_no = findViewById(R.id.btn_no);
		btn_no.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 14) / 100);

		btn_yes.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				
				boolean reasonEmpty = mReason == null || mReason.isEmpty();
				// Blocks only when reasons are required and none is given; when they are not
				// required, an empty reason still confirms.
				if (!(gv.getCancelReasons().isCancelReasonsAvailable() && reasonEmpty)) {
					
					String params = "";
					params += (mOrderId == null || mOrderId.isEmpty() ? "" : String.format("&id_order=%s", mOrderId));
					// Uri.encode keeps free text from breaking the query, e.g. "late & rude"
					// becomes "late%20%26%20rude".
					params += (mReason == null || mReason.isEmpty() ? "" : String.format("&reason=%s", Uri.encode(mReason)));
					
					setResult(Activity.RESULT_OK, new Intent().putExtra(BUNDLE_RESULT, params));
					finish();
					
				} else {
					Toast.makeText(v.getContext(), R.string.reason_alert, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		btn_no.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// No result is set, so the caller gets RESULT_CANCELED.
				finish();
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putString("REASON", mReason);
		outState.putBoolean("FLAG_ACCEPT", flag_accept);
		outState.putBoolean("FLAG_WAIT", flag_wait);
		outState.putString("ORDER_ID", mOrderId);		
	}
	
	@Override
	public void onResume() {
		MenuActivity.writeLastActivity(getBaseContext(), Dialog_order_cancel_reason.class);
	    super.onResume();
	}
}
