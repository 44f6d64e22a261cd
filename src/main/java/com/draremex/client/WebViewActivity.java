/*
 * Shows a web screen at full brightness that loads a URI passed in the launching intent. After the
 * activity is recreated, it restores the saved page instead. With neither available it shows a
 * toast and finishes. A JavaScript bridge lets the page close the screen.
 */
package com.draremex.client;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.draremex.viewcustom.CustomWebView;

public class WebViewActivity extends BaseActivity {
	
	public static final String BUNDLE_PARAMS = "_PREPARED_URI_PARAMS";

	private CustomWebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_activity);

		// 255 maps to a screenBrightness of 1.0f, the maximum this window can request.
		setActivityBrightness(getWindow(), 255);

		Bundle extras = getIntent().getExtras();
		Uri params = null;
		if (extras != null && extras.containsKey(BUNDLE_PARAMS)){
			params = extras.getParcelable(BUNDLE_PARAMS);
		}
		
		mWebView = (CustomWebView) findViewById(R.id.webview);
		// The page (loaded or restored) can call MobileDevice.backToWork() to close this screen.
		mWebView.addJavascriptInterface(new WebAppInterface(this), "MobileDevice");

		// Saved state takes priority over the intent URI, so a recreated screen keeps its current
		// page instead of reloading the first one.
		if (savedInstanceState != null) {  // Восстановить из сохраненного и выйти
			mWebView.restoreState(savedInstanceState);
			return;
		}
		else if (params!=null && params.toString()!=null){ // load URL
			mWebView.loadUrl(params.toString());
		}
		else{ // ничего не загружаем
			// Neither saved state nor a URI is present, so the screen warns the user and closes at
			// once.
			Toast.makeText(getApplicationContext(), R.string.parameters_alert, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the web view's history so the restore branch in onCreate can use it.
		mWebView.saveState(outState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
    /** Sets the Activity brightness level. */
    private void setActivityBrightness(Window window,int nLevel) {
        // Clamps the level to 0..255 before scaling, so 300 becomes 255 (1.0f) and 128 gives about
        // 0.502f.
        if(0 > nLevel)
            nLevel = 0;
        else if(255 < nLevel)
            nLevel = 255;
        WindowManager.LayoutParams  layoutParams = window.getAttributes();
        layoutParams.screenBrightness = nLevel / 255.0f;
        window.setAttributes(layoutParams);
    }
    
    
    public class WebAppInterface {
        Activity mActivity;

        WebAppInterface(Activity c) {
            mActivity = c;
        }

        @JavascriptInterface
        public void backToWork(){
        	// Finishes the activity passed in the constructor, the same one that registered this
        	// bridge.
        	if (mActivity != null){
        		mActivity.finish();
        	}
        }
    }


		
}
