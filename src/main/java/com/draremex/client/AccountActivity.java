/*
 * Shows the driver's account: a balance heading and a list of account entries, with a dialog of
 * payment links. A background thread wakes every second and posts to a Handler on the UI thread.
 * Each tick takes any new account info and balance out of the shared Global_vars, renders them and
 * sets them back to null, so each server response is drawn once. The same tick restarts the
 * background service when it goes quiet and opens an order-accept dialog when an assigned order is
 * flagged. onDestroy clears the active flag and interrupts the thread to end the ticks.
 */
package com.draremex.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draremex.data.Global_vars;
import com.draremex.dialogs.Dialog_order_accept;
import com.draremex.dialogs.Dialog_order_accept_adv;
import com.draremex.other.PayLink;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AccountActivity extends BaseActivity {

	Global_vars gv;
	Thread timer;
	/**
	 * Loop condition for the ticker thread; onDestroy sets it false so the loop exits after its
	 * current sleep.
	 */
	boolean active = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_layout);

		gv = (Global_vars) getApplicationContext();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		findViewById(R.id.pay_sys).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPaymentSystems(v.getContext(), gv).show();
			}
		});

		if (gv.getStyle_light() == 1) {
			LinearLayout LL_Account = (LinearLayout) findViewById(R.id.LL_Account);
			LL_Account.setBackgroundResource(R.drawable.background_white);
			TextView textAccount = (TextView) findViewById(R.id.textAccount);
			textAccount.setTextColor(Color.BLACK);
		}

		ListView listAccount = (ListView) findViewById(R.id.listAccount);
		listAccount.setAdapter(new LocalAdapter(this));

		clearOrderHideSet();

		// Created in onCreate on the UI thread, so handleMessage runs there and may touch views
		// even though the ticker thread sends the messages.
		handelr = new Handler() {
			public void handleMessage(Message msg) {
				checkAndUpdate(listAccount);
				check_service();
			}
		};

		// Ticks the UI handler once a second while the activity is alive
		timer = new Thread(new Runnable() {

			public void run() {
				while (active) {
					try {
						TimeUnit.SECONDS.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					handelr.sendEmptyMessage(0);
				}
			}
		});
		timer.start();

		// Sets the query fragment that requests account info; the results come back through
		// Global_vars and are read on each tick.
		gv.setURL_get_account_info("&get_account_info=1");

		if (gv.getWork_service() == 0) {
			startService(new Intent(this, ServiceAction.class));
		}
		TextView acc = (TextView) findViewById(R.id.textAccount);
		// Text size is a percentage of the global setting; for example, a setting of 100 gives
		// 22sp.
		acc.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 22 / 100);

	}

	private void clearOrderHideSet() {
		// Drops the saved "ordersHide" entry each time this screen is created; commit writes it
		// synchronously.
		SharedPreferences preferences = getSharedPreferences("ORDERS_HIDE_PREF_NAME", MODE_PRIVATE);
		preferences.edit().remove("ordersHide").commit();
	}

	// Restarts the background service if it has not reported for over 10 seconds
	private void check_service() {
		if (gv.getWork_application() == 1) {
			if (System.currentTimeMillis() - gv.getTime_service() > 10000) {
				Intent intent = new Intent(this, ServiceAction.class);
				stopService(intent);
				intent = new Intent(this, ServiceAction.class);
				startService(intent);
				// Resetting the timestamp stops the next ticks from restarting the service again
				// before another 10 seconds pass.
				gv.setTime_service(System.currentTimeMillis());
			}
		}
	}

	@Override
	public void onResume() {
		MenuActivity.writeLastActivity(getBaseContext(), AccountActivity.class);
		super.onResume();
	}

	private void checkAndUpdate(ListView listAccount) {

		// The payment button appears only when the pay-service list is non-empty, and it is
		// rechecked every tick.
		findViewById(R.id.pay_sys).setVisibility(gv.getTaxiPayService().isEmpty() ? View.GONE : View.VISIBLE);

		updateAccountList(listAccount, gv.getAccount_info());

		// Consumed after drawing; the list keeps its last rows until a new response arrives, since
		// a null input leaves it untouched.
		gv.setAccount_info(null);

		if (gv.getAccount_balance() != null) {
			TextView acc = (TextView) findViewById(R.id.textAccount);
			DecimalFormat format = new DecimalFormat("#.##");
			// "#.##" keeps at most two decimals; for example, "123.456" becomes "123.46", and a
			// trailing ".00" is dropped. The replace below turns a locale decimal comma into a
			// dot.
			String val = format.format(Double.parseDouble(gv.getAccount_balance()[0][0]));
			acc.setText(String.format("%s  %s", getString(R.string.t_account), val.replace(",", ".")));

			gv.setAccount_balance(null);
		}

		check_my_order();

	}

	private void check_my_order() {
		if (gv.getOrder_assigned() != null && gv.getUpdate_http() && gv.getAssign_order_dialog_type() == 0) {
			// Cleared before the dialog opens, so the following one-second ticks do not open it
			// again until update_http is set true once more.
			gv.setUpdate_http(false);
			// The advanced dialog is chosen when column 13 of the first order row is "1" or
			// auto-calculated arrival time is "t". A row with 13 or fewer columns, or a null
			// column 13, always gets the plain dialog.
			if (gv.getOrder_assigned()[0].length > 13 && gv.getOrder_assigned()[0][13] != null)
				if (gv.getOrder_assigned()[0][13].equals("1") || gv.getAuto_calc_time_arriving().equals("t"))
					startActivity(new Intent(AccountActivity.this, Dialog_order_accept_adv.class)
							.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				else
					startActivity(new Intent(AccountActivity.this, Dialog_order_accept.class)
							.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			else
				startActivity(new Intent(AccountActivity.this, Dialog_order_accept.class)
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));

		}
	}

	private void updateAccountList(ListView listAccount, String[][] account_info) {
		if (account_info == null) {
			return;
		}

		List<Model> listData = new ArrayList<>();

		// Each row needs at least three columns. For example, {"Fare","12.5","Trip","note"} gives
		// "Fare  [12.5]" and "Trip\n[note]"; without a fourth column, the second line is just
		// "Trip".
		for (final String[] x : account_info) {

			String first = String.format("%s  [%s]", x[0], x[1]);

			StringBuilder sb = new StringBuilder(x[2]);

			if (x.length > 3 && x[3] != null && x[3].length() > 0) {
				sb.append(String.format("\n[%s]", x[3]));
			}
			String second = sb.toString();
			listData.add(new Model(first, second));
		}

		int layout = gv.getStyle_light() == 1 ? R.layout.list_item_pay_white : R.layout.list_item_pay;

		((LocalAdapter) listAccount.getAdapter()).setDataChanged(listData, layout);
		listAccount.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onDestroy() {
		active = false;
		// Interrupting cuts the one-second sleep short so the thread can see active false sooner.
		if (!(timer == null))
			if (!timer.isInterrupted())
				timer.interrupt();
		super.onDestroy();
	}

	Handler handelr;

	private AlertDialog.Builder showPaymentSystems(Context context, Global_vars gv) {
		int layout = gv.getStyle_light() == 1 ? R.layout.list_pay_item : R.layout.list_pay_item_black;
		// The light style uses list_pay_item and the dark style uses list_pay_item_black.
		ListAdapter listAdapter = new PayLink.Adapter(this, gv.getTaxiPayService(), layout);
		return new AlertDialog.Builder(context)
				.setTitle(gv.getTaxiServiceName())
				.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
				.setAdapter(listAdapter, (dialog, item) -> {
					PayLink payLink = (PayLink) listAdapter.getItem(item);
					// The dialog stays open when the chosen item has no link.
					if (payLink != null && payLink.getLink() != null) {
						startActivity(new Intent(Intent.ACTION_VIEW, payLink.getLink()));
						dialog.dismiss();
					}
				});
	}

	private class Model {
		private String firstLine;
		private String secondLine;

		/**
		 * Takes exactly the first two values as its two lines, so fewer than two arguments would
		 * throw.
		 */
		Model(String... val) {
			this.firstLine = val[0];
			this.secondLine = val[1];
		}

		String getFirst() {
			return firstLine;
		}
		String getSecond() {
			return secondLine;
		}
	}

	private class LocalAdapter extends BaseAdapter {

		/**
		 * Null until the first setDataChanged; getCount reports 0 then, so getView is never asked
		 * for a row before mRes is set.
		 */
		private List<Model> mList;
		private LayoutInflater mInflater;
		private int mRes;

		LocalAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		void setDataChanged(List<Model> data, int res) {
			// Copies the incoming list, so later changes to the caller's list do not alter the
			// rows shown.
			mList = new ArrayList<>(data);
			mRes = res;
			notifyDataSetChanged();
		}

		void setDataChanged() {
			mList = new ArrayList<>();
			notifyDataSetChanged();
		}

		public List<Model> getData() {
			return mList;
		}

		public boolean isNull() {
			return (mList == null || mList.isEmpty());
		}

		@Override
		public int getCount() {
			return (mList != null && !mList.isEmpty()) ? mList.size() : 0;
		}

		@Override
		public Model getItem(int position) {
			int list_size = getCount();
			if (list_size <= 0 || position >= list_size)
				return null;
			else
				return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				// Inflates whichever layout the last setDataChanged supplied, light or dark, and
				// caches the two TextViews in a ViewHolder for recycled rows.
				convertView = mInflater.inflate(mRes, parent, false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Model item = mList.get(position);
			if (viewHolder != null && item != null) {
				setViewText(viewHolder.mFirstLine, item);
				setViewText(viewHolder.mSecondLine, item);
			}

			return convertView;
		}

		private void setViewText(TextView v, Model item) {
			// Chooses the text by the view's id: text11 gets the first line at 23% of the global
			// size, and text22 gets the second at 20%.
			switch (v.getId()) {
				case R.id.text11: {
					v.setText(item.getFirst());
					v.setTextSize(TypedValue.COMPLEX_UNIT_SP, (23 * gv.getTextSize() / 100));
					break;
				}
				case R.id.text22: {
					v.setText(item.getSecond());
					v.setTextSize(TypedValue.COMPLEX_UNIT_SP, (20 * gv.getTextSize() / 100));
					break;
				}
			}
		}

		class ViewHolder {
			TextView mFirstLine;
			TextView mSecondLine;

			ViewHolder(final View view) {
				mFirstLine = (TextView) view.findViewById(R.id.text11);
				mSecondLine = (TextView) view.findViewById(R.id.text22);
			}
		}
	}
}
