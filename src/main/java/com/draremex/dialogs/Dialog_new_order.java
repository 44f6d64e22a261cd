package com.draremex.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.draremex.client.MenuActivity;
import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

import faeton.drive.R;

/**
 * Shows a new free order (or pre-order) announced by ServiceAction. Extras: "order_id" = INDEX
 * into gv.getOrder_list(), or gv.getPr_order_list() when "is_advanced" is true. Take queues
 * "&set_order=1&id_order=<id>" (after a confirmation unless gv.getD_take_order_confirm() is "f",
 * as in OrderActivity); Close finishes. Closes itself after gv.getNew_order_window_delay() ms.
 */
public class Dialog_new_order extends ActivityDialog {

	public static final String EXTRA_ORDER_INDEX = "order_id";
	public static final String EXTRA_ADVANCED = "is_advanced";

	Global_vars gv;
	/** Id and route of the shown order, copied because the lists are replaced on every poll. */
	private String orderId;
	private String route;
	private AlertDialog confirm;
	private final Handler handler = new Handler();

	private final Runnable autoClose = new Runnable() {
		public void run() {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_new_order);
		setFinishOnTouchOutside(false);
		gv = (Global_vars) getApplicationContext();

		Button btn_yes = findViewById(R.id.btn_yes);
		btn_yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 14) / 100);
		btn_yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				take();
			}
		});
		Button btn_no = findViewById(R.id.btn_no);
		btn_no.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 14) / 100);
		btn_no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		show(getIntent());
	}

	/** SINGLE_TOP|CLEAR_TOP reuses the open dialog for the next new order. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (confirm != null && confirm.isShowing()) confirm.dismiss();
		show(intent);
	}

	private void show(Intent intent) {
		boolean advanced = intent.getBooleanExtra(EXTRA_ADVANCED, false);
		int index = intent.getIntExtra(EXTRA_ORDER_INDEX, -1);
		String[][] list = advanced ? gv.getPr_order_list() : gv.getOrder_list();
		if (list == null || index < 0 || index >= list.length || list[index] == null
				|| list[index].length < 3 || list[index][0] == null) {
			// A stale index: keep the order already shown, if any.
			if (orderId == null) finish();
			return;
		}
		String[] o = list[index];
		orderId = o[0];
		route = cell(o, 2);
		if (!cell(o, 3).isEmpty()) route += " - " + o[3];
		String text = route;
		if (!cell(o, 4).isEmpty()) text += "\n" + o[4];
		if (!cell(o, 5).isEmpty()) text += "\n" + o[5];

		TextView title = findViewById(R.id.new_order_title);
		title.setText(advanced ? R.string.t_new_rsrvd_order : R.string.t_new_order);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 20) / 100);
		TextView info = findViewById(R.id.new_order_info);
		info.setText(text);
		info.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 18) / 100);

		// A delay of 0 (or less) keeps the window until the driver closes it.
		handler.removeCallbacks(autoClose);
		if (gv.getNew_order_window_delay() > 0) handler.postDelayed(autoClose, gv.getNew_order_window_delay());
	}

	private static String cell(String[] o, int i) {
		return o.length > i && o[i] != null ? o[i] : "";
	}

	private void take() {
		if (gv.getD_take_order_confirm().equals("f")) {
			queueTake();
			return;
		}
		// The window stays open while the driver confirms.
		handler.removeCallbacks(autoClose);
		confirm = new AlertDialog.Builder(this)
				.setTitle(R.string.t_ask_get_order)
				.setMessage(route)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						queueTake();
					}
				})
				.setNegativeButton(R.string.btn_no, null)
				.create();
		confirm.show();
	}

	/** "&set_order=1&id_order=<id>" into the first free slot of gv.getURL_set_order_list(). */
	private void queueTake() {
		String[] list = gv.getURL_set_order_list();
		int i = 0;
		while (i < list.length && list[i] != null) i++;
		if (i < list.length) {
			list[i] = "&set_order=1&id_order=" + orderId;
			Toast.makeText(getApplicationContext(), getString(R.string.t_responded_order) + "\n" + route,
					Toast.LENGTH_LONG).show();
		}
		finish();
	}

	@Override
	public void onResume() {
		MenuActivity.writeLastActivity(getBaseContext(), Dialog_new_order.class);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (confirm != null && confirm.isShowing()) confirm.dismiss();
		super.onDestroy();
	}
}
