package com.draremex.dialogs;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.draremex.client.MenuActivity;
import com.draremex.client.ServiceAction;
import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;
import com.draremex.pojo.classes.NewJsonOrder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import faeton.drive.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * The driver accepts or refuses the order the dispatcher assigned (gv.getOrder_assigned()[0]).
 * Accept queues "&take_order=1&minutes=m…", refuse "&take_order=5…" into the take-order queue.
 * The callers switch HTTP updates off before starting it; every way out switches them on again.
 * The plain dialog asks for the arrival minutes (gv.getButton()); see Dialog_order_accept_adv.
 */
public class Dialog_order_accept extends ActivityDialog {

	/** Order shown and its auto-close time, kept when the dialog is re-created for the same order. */
	private static String sOrderId = null;
	private static long sCloseAt = 0;

	private static final int[] MINUTE_BUTTONS = {R.id.btn_min_0, R.id.btn_min_1, R.id.btn_min_2, R.id.btn_min_3};

	Global_vars gv;
	/** Copy of the assigned row: polls may replace or clear gv's row while the dialog is open. */
	private String[] order;
	private boolean closed = false;
	private final Handler handler = new Handler();
	private MediaPlayer mp;

	private final Runnable repeatSound = new Runnable() {
		public void run() {
			play_sound();
			handler.postDelayed(this, 10000);
		}
	};

	private final Runnable autoClose = new Runnable() {
		public void run() {
			gv.setOrder_assigned(null);
			close();
		}
	};

	/** True for Dialog_order_accept_adv: accept without choosing the minutes. */
	protected boolean isAdvanced() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_order_accept);
		setFinishOnTouchOutside(false);
		gv = (Global_vars) getApplicationContext();

		if (!loadOrder()) {
			close();
			return;
		}

		// With the minutes required (or in the plain dialog) the minute buttons accept; otherwise
		// one accept button. Missing or non-numeric minute values hide their button.
		boolean askMinutes = !isAdvanced() || gv.isArrivalTimeRequired();
		int shown = 0;
		String[] minutes = gv.getButton();
		for (int i = 0; i < MINUTE_BUTTONS.length; i++) {
			Button b = findViewById(MINUTE_BUTTONS[i]);
			final int m = askMinutes && minutes != null && i < minutes.length ? parseMinutes(minutes[i]) : -1;
			if (m < 0) {
				b.setVisibility(View.GONE);
				continue;
			}
			shown++;
			b.setText(m + getString(R.string.btn_ok_min));
			b.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 14) / 100);
			b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					accept(m);
				}
			});
		}
		findViewById(R.id.accept_minutes).setVisibility(shown > 0 ? View.VISIBLE : View.GONE);

		Button btn_yes = findViewById(R.id.btn_yes);
		btn_yes.setVisibility(shown > 0 ? View.GONE : View.VISIBLE);
		btn_yes.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 14) / 100);
		btn_yes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				accept(0);
			}
		});

		Button btn_no = findViewById(R.id.btn_no);
		btn_no.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 14) / 100);
		btn_no.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refuse();
			}
		});

		showOrder();
		handler.postDelayed(repeatSound, 10000);
	}

	/**
	 * Started again (REORDER_TO_FRONT) while open: a different assigned order replaces the shown
	 * one; the same order keeps its timer.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		String[][] oa = gv.getOrder_assigned();
		if (oa != null && oa.length > 0 && oa[0] != null && oa[0].length > 0 && !oa[0][0].equals(order[0])) {
			loadOrder();
			showOrder();
		}
	}

	/** Copies the assigned row and (re)arms the auto-close. False when there is no row. */
	private boolean loadOrder() {
		String[][] oa = gv.getOrder_assigned();
		if (oa == null || oa.length == 0 || oa[0] == null || oa[0].length == 0 || oa[0][0] == null)
			return false;
		order = oa[0].clone();
		long now = System.currentTimeMillis();
		if (!order[0].equals(sOrderId) || sCloseAt <= now) {
			sOrderId = order[0];
			sCloseAt = gv.getReset_order() > 0 ? now + gv.getReset_order() * 1000L : 0;
		}
		handler.removeCallbacks(autoClose);
		if (sCloseAt > 0) handler.postDelayed(autoClose, sCloseAt - now);
		return true;
	}

	private void showOrder() {
		TextView title = findViewById(R.id.accept_title);
		title.setText(R.string.t_you_assing_to_order);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 20) / 100);
		TextView info = findViewById(R.id.accept_info);
		info.setText(orderInfo(order));
		info.setTextSize(TypedValue.COMPLEX_UNIT_SP, (gv.getTextSize() * 18) / 100);
	}

	/** "&take_order=1&minutes=m…"; m = 0 when no minutes were chosen (the server sets the time). */
	private void accept(int m) {
		if (closed) return;
		if (queue("&take_order=1&minutes=" + m + "&id_order=" + order[0] + "&tzt=" + gv.getTZtimeEncode())) {
			gv.setNew_order(true);
			// 0 lets ServiceAction take the arrival deadline from my_order column 26.
			gv.setTime_go_to_client(m > 0 ? System.currentTimeMillis() + m * 60000L : 0L);
		}
		gv.setOrder_assigned(null);
		close();
	}

	private void refuse() {
		if (closed) return;
		queue("&take_order=5&id_order=" + order[0] + "&tzt=" + gv.getTZtimeEncode());
		gv.setOrder_assigned(null);
		close();
	}

	/** Puts the command into the first free slot of the take-order queue with a random tag 0..998. */
	private boolean queue(String query) {
		String[] list = gv.getURL_take_order_list();
		String[] ids = gv.getURL_take_order_id_list();
		int i = 0;
		while (i < list.length && list[i] != null) i++;
		if (i >= list.length || i >= ids.length) return false;
		ids[i] = String.valueOf(new Random().nextInt(999));
		list[i] = query;
		return true;
	}

	/** Every way out switches HTTP updates on again. */
	private void close() {
		closed = true;
		sOrderId = null;
		handler.removeCallbacksAndMessages(null);
		gv.setUpdate_http(true);
		finish();
	}

	private static int parseMinutes(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static String cell(String[] o, int i) {
		return o.length > i && o[i] != null ? o[i] : "";
	}

	/** Same content as ServiceAction.get_ordder_info(), null-safe. */
	private String orderInfo(String[] o) {
		StringBuilder s = new StringBuilder(route(o));
		if (!cell(o, 2).isEmpty()) s.append("\n").append(o[2]);

		String[][] tarif = gv.getTarif_list();
		if (tarif != null && tarif.length > 1) {
			try {
				String name = tarif[Integer.parseInt(cell(o, 5).trim())][0];
				s.append("\n").append(getString(R.string.t_tariff)).append(" ").append(name);
			} catch (RuntimeException e) {
				// no or unknown tariff index
			}
		}
		if (!cell(o, 9).isEmpty()) s.append("\n").append(getString(R.string.btn_sector)).append(":").append(o[9]);

		try {
			double lat = Double.parseDouble(cell(o, 10));
			double lon = Double.parseDouble(cell(o, 11));
			if (lat != 0 && lon != 0 && gv.getLatitude_last() != 0 && gv.getLongitude_last() != 0) {
				double m = ServiceAction.gps2m(lat, lon, gv.getLatitude_last(), gv.getLongitude_last());
				s.append("\n").append(getString(R.string.t_distance)).append(":")
						.append(Math.round(m / 100) / 10.0).append(" ").append(getString(R.string.t_km));
			}
		} catch (RuntimeException e) {
			// no coordinates
		}

		if (Boolean.TRUE.equals(gv.getS_display_my_cost())) {
			try {
				if (Double.parseDouble(cell(o, 12)) != 0)
					s.append("\n").append(getString(R.string.t_order_price)).append(":").append(o[12]).append(" ").append(gv.getS_unit());
			} catch (RuntimeException e) {
				// no price
			}
			String km = cell(o, 14);
			if (!km.isEmpty() && !km.equals("0"))
				s.append("\n").append(getString(R.string.t_distance_to_job)).append(":").append(km).append(getString(R.string.t_km));
		}

		if (!cell(o, 15).isEmpty() && !gv.getTariff_add_list().isEmpty()) {
			StringBuilder adds = new StringBuilder();
			for (String id : o[15].split(",")) {
				for (Global_vars.AddRate rate : gv.getTariff_add_list()) {
					if (id.trim().equals(rate.getId())) {
						if (adds.length() > 0) adds.append(", ");
						adds.append(rate.getName());
					}
				}
			}
			if (adds.length() > 0) s.append("\n(").append(adds).append(")");
		}
		if (cell(o, 8).equals("1")) s.append("\n").append(getString(R.string.t_bn));

		String time = cell(o, 4);
		if (!time.isEmpty()) {
			try {
				Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
				s.append("\n").append(getString(R.string.t_predication)).append(":")
						.append(new SimpleDateFormat("HH:mm").format(date));
			} catch (Exception e) {
				// not a date
			}
		}
		if (!cell(o, 3).isEmpty()) s.append("\n").append(o[3]);
		if (!time.isEmpty()) s.append("\n").append(time);
		return s.toString();
	}

	/** First - last point of the JSON points (column 20), else column 1. */
	private static String route(String[] o) {
		String json = cell(o, 20);
		if (!json.isEmpty()) {
			try {
				List<NewJsonOrder> points = new Gson().fromJson(json, new TypeToken<List<NewJsonOrder>>() {}.getType());
				if (points != null && !points.isEmpty()) {
					String r = point(points.get(0));
					if (points.size() > 1) r += " - " + point(points.get(points.size() - 1));
					return r;
				}
			} catch (RuntimeException e) {
				// not JSON: fall back to column 1
			}
		}
		return cell(o, 1);
	}

	private static String point(NewJsonOrder p) {
		String main = p.getMain() == null ? "" : p.getMain();
		String second = p.getSecondary();
		return second == null || second.isEmpty() || second.equals("null") ? main : main + ", " + second;
	}

	/** Sound 2 ("orders apply"): ordersapply.mp3 in the sound folder, else the chosen raw sound. */
	private void play_sound() {
		try {
			if (mp != null) {
				if (mp.isPlaying()) mp.stop();
				mp.release();
				mp = null;
			}
			File file = new File(gv.getS_sound_path(), "ordersapply.mp3");
			if (file.exists()) {
				mp = MediaPlayer.create(this, Uri.fromFile(file));
			} else if (gv.getSound_list().size() > 1) {
				mp = MediaPlayer.create(this, gv.getSound_list().get(1));
			}
			if (mp != null) mp.start();
		} catch (Exception e) {
			// no sound
		}
	}

	/** Back does nothing: the driver has to answer, or the dialog times out. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onResume() {
		MenuActivity.writeLastActivity(getBaseContext(), getClass());
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		if (mp != null) {
			mp.release();
			mp = null;
		}
		// Also when closed from outside (e.g. OrderActivity restarted with CLEAR_TOP): the callers
		// re-open the dialog while the order is still assigned. Not on rotation.
		if (!isChangingConfigurations()) gv.setUpdate_http(true);
		super.onDestroy();
	}
}
