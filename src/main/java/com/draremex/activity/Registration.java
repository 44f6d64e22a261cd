/*
 * Lets the user type a promo code and returns it to the calling activity as a RESULT_OK extra
 * under BUNDLE_RESULT. The TextWatcher keeps mPromoCode in step with the field, and that value is
 * saved and restored across recreation. Two paths finish with the code: the Enter key, which reads
 * the field directly, and the action button, which reads mPromoCode. Both first store "--" through
 * setS_ip_address on the shared Global_vars. The registration button opens BuildConfig.REGURL;
 * while that is null, the click does nothing.
 */
package com.draremex.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.draremex.client.BuildConfig;
import com.draremex.data.Global_vars;

import faeton.drive.R;

public class Registration extends Activity implements View.OnClickListener, TextWatcher {

    /**
     * Key under which the entered promo code is put into the result Intent.
     */
    public static final String BUNDLE_RESULT = "EnterPromocodeActivityResult";
    /**
     * Optional boolean extra: true shows the registration button and false hides it. If it is
     * absent, the layout's own visibility stays.
     */
    public static final String BUNDLE_REG_AVAILABLE = "REG_AVAILABLE";
    public static final int REQUEST_CODE_OK = 8888;
    /**
     * Mirror of the promo field's text, written on every change by onTextChanged.
     */
    private String mPromoCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        findViewById(R.id.close).setOnClickListener(this);
        final EditText editText = (EditText) findViewById(R.id.promo);
        // The watcher is attached before the saved code is put back, so the restoring setText also
        // refills mPromoCode through onTextChanged.
        editText.addTextChangedListener(this);
        if (savedInstanceState != null && savedInstanceState.containsKey("CURRENT_PROMO")) {
            mPromoCode = savedInstanceState.getString("CURRENT_PROMO");
            if (mPromoCode != null && !mPromoCode.isEmpty()) {
                editText.setText(mPromoCode);
            }
        }
        editText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int code, KeyEvent event) {
                // Only key-down is handled; the matching key-up returns false and passes through.
                if (event.getAction() != KeyEvent.ACTION_DOWN)
                    return false;

                if ((code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) {
                    if (editText.getText().toString() != null && !editText.getText().toString().isEmpty()) {
                        ((Global_vars) getApplicationContext()).setS_ip_address("--");
                        setResult(RESULT_OK,
                                new Intent().putExtra(BUNDLE_RESULT, editText.getText().toString()));
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.s_enter_promocode), Toast.LENGTH_SHORT).show();
                    }
                    // Enter is consumed even when the field is empty, so it never falls through to
                    // default handling.
                    return true;
                } else {
                    return false;
                }
            }
        });
        Button regView = findViewById(R.id.registration);
        regView.setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(BUNDLE_REG_AVAILABLE)) {
            regView.setVisibility(bundle.getBoolean(BUNDLE_REG_AVAILABLE) ? View.VISIBLE : View.GONE);
        }
        findViewById(R.id.action).setOnClickListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        // An empty or null code is not saved, so onCreate finds no CURRENT_PROMO key and leaves
        // the field blank.
        if (mPromoCode != null && !mPromoCode.isEmpty()) {
            save.putString("CURRENT_PROMO", mPromoCode);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.registration:
                // openUrl ignores a null or empty URL, so with REGURL null this click opens
                // nothing.
                openUrl(BuildConfig.REGURL);
                break;
            case R.id.action:
                if (mPromoCode != null && !mPromoCode.isEmpty()) {
                    ((Global_vars) getApplicationContext()).setS_ip_address("--");
                    setResult(RESULT_OK,
                            new Intent().putExtra(BUNDLE_RESULT, mPromoCode));
                    finish();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.s_enter_promocode), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }


    private void openUrl(String url) {
        if (url != null && !url.isEmpty()) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit replaces the whole value; for example, typing "AB" then deleting the B leaves
        // mPromoCode as "A".
        mPromoCode = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
