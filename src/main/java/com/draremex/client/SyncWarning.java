/*
 * Shows a warning screen whose text can quote a period, read from the launching intent, converted
 * to minutes. Its button and the back key both open the system date settings and then end the
 * app's process.
 */
package com.draremex.client;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class SyncWarning extends BaseActivity {

	public static final String BUNDLE_KEY_PERIOD = "PERIOD";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_sync_warning);
		Bundle extras = getIntent().getExtras();
		// Stays 0 when the extra is missing, and then the layout's default warning text is kept. A
		// period of 300 seconds shows as "5" minutes.
		long period = 0;
		if (extras != null && extras.containsKey(BUNDLE_KEY_PERIOD)) {
			period = extras.getLong(BUNDLE_KEY_PERIOD);
		}
		if (period > 0) {
			((TextView) findViewById(R.id.warning)).setText(getString(R.string.warning_time_sync, String.valueOf(TimeUnit.SECONDS.toMinutes(period))));
		}
		findViewById(R.id.fix_time).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doExit();
			}
		});
	}

	/**
	 * Opens the date settings first, then closes every activity of this task on API 16 and up, and
	 * kills the process with System.exit(0), so no screen of this app remains behind the settings
	 * screen.
	 */
	private void doExit() {
		startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			finishAffinity();
		}
		System.exit(0);
	}

	/**
	 * Back is consumed and routed to doExit, so the user cannot go back to the previous screen
	 * from this warning.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
