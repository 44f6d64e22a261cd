/*
 * Runs a polling loop on its own thread and talks to the rest of the app only through the shared
 * Global_vars and the handler it is given. Each pass builds the whole GET query from gv state:
 * credentials, position, and the head entry of each pending-command queue. The reply goes to the
 * handler as message what=0. The caller starts the thread and stops it with set_do_action(false).
 */
package com.draremex.http;

import android.location.Location;
import android.os.Handler;

import com.draremex.client.BuildConfig;
import com.draremex.data.Global_vars;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Polls the dispatch server: every gv.getHttp_timer() ms it sends the login, the position and the
 * pending commands, and posts the reply text (null on failure) to the handler.
 */
public class GetHTTPdata extends Thread {
	private final Handler handler;
	private final Global_vars gv;
	/**
	 * Volatile so the loop sees a stop set from another thread.
	 */
	private volatile boolean do_action = true;

	public GetHTTPdata(Handler handler, Global_vars gv) {
		this.handler = handler;
		this.gv = gv;
	}

	/**
	 * Every call interrupts the thread, and an interrupt during the sleep makes run return
	 * whatever value was passed.
	 */
	public void set_do_action(boolean do_action) {
		this.do_action = do_action;
		interrupt();
	}

	@Override
	public void run() {
		while (do_action) {
			// While updates are off, no request is made but the loop still sleeps, so polling
			// resumes within one interval.
			if (gv.getUpdate_http()) {
				String reply = poll();
				// Checked again because a stop may arrive during the request; a late reply is then
				// dropped.
				if (do_action)
					handler.sendMessage(handler.obtainMessage(0, reply));
			}
			try {
				Thread.sleep(gv.getHttp_timer());
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private String poll() {
		try {
			String address = gv.getS_ip_address_active();
			if (address == null || address.equals(""))
				address = gv.getS_ip_address();
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + address + "/taxi/driver.php?" + query()).openConnection();
			c.setConnectTimeout(4000);
			c.setReadTimeout(4000);
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0; )
					out.write(b, 0, n);
				return out.toString("UTF-8");
			} finally {
				c.disconnect();
			}
		} catch (Exception e) {
			// Any failure gives null, including a bad address, a timeout, or a null login or key
			// passed to URLEncoder.
			return null;
		}
	}

	private String query() throws Exception {
		Location l = gv.getLast_location();
		StringBuilder q = new StringBuilder();
		q.append("login=").append(URLEncoder.encode(gv.getS_login(), "UTF-8"))
				.append("&pass=").append(URLEncoder.encode(gv.getS_pass(), "UTF-8"))
				.append("&key=").append(URLEncoder.encode(gv.getS_key(), "UTF-8"))
				.append("&lat=").append(gv.getLatitude())
				.append("&lon=").append(gv.getLongitude())
				.append("&sat=").append(gv.getSatelit_fix())
				.append("&speed=").append(l == null ? 0 : Math.round(l.getSpeed() * 3.6))
				.append("&azimuth=").append(l == null ? 0 : Math.round(l.getBearing()))
				.append("&ver=" + BuildConfig.VERSION_NAME);
		// Each fragment already begins with "&" and is appended as is; null means nothing is
		// pending.
		for (String s : new String[]{gv.getURL_login_id(), gv.getURL_login(), gv.getURL_get_setup(),
				gv.getURL_set_work_status(), gv.getURL_message(), gv.getURL_sos(), gv.getURL_set_car_line(),
				gv.getURL_set_phone_to_client(), gv.getURL_get_account_info(), gv.getURL_get_cars_position(),
				gv.getURL_get_car_line_areas(), gv.getURL_sector_info(), gv.getQueryForPaymentStatus(),
				gv.getPaymentQuery(), gv.getURL_set_order_list()[0]}) {
			if (s != null)
				q.append(s);
		}
		// Only slot 0 of each queue is sent, and its tag goes along as take_key or left_key.
		String take = gv.getURL_take_order_list()[0];
		if (take != null)
			q.append(take).append("&take_key=").append(gv.getURL_take_order_id_list()[0]);
		String left = gv.getURL_left_order()[0];
		if (left != null)
			q.append(left).append("&left_key=").append(gv.getURL_left_order_id()[0]);
		if (gv.getURL_set_auction()[0] != null)
			q.append(gv.getURL_set_auction()[0]);
		return q.toString();
	}
}
