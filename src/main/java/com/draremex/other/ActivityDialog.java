/*
 * Base for activities shown as dialogs: setContentView keeps the screen on, sets the content, then
 * sizes the window to a percentage of the display width taken from a resource, with wrapped
 * height.
 */
package com.draremex.other;

import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.draremex.client.BaseActivity;

import faeton.drive.R;

public abstract class ActivityDialog extends BaseActivity {
	private int windowMinWidthMajor(int percent){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Integer math: 80 percent of 1080 pixels gives 864.
		return (percent)*(dm.widthPixels) / 100;
	}

	@Override
	public void setContentView(int layoutResID) {
		final Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.setContentView(layoutResID);
		window.setLayout(windowMinWidthMajor(getResources().getInteger(R.integer.minWidthMajor)),
				WindowManager.LayoutParams.WRAP_CONTENT);
	}
}
