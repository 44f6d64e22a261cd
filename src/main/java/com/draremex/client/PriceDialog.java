/*
 * Asks for a new price and returns it to the caller as the double extra "NEW_PRICE" with
 * RESULT_OK. The Enter key and the action button both go through setPriceComplete, which hides the
 * keyboard and then parses; empty or unparseable input shows a toast and keeps the dialog open.
 * Back and outside touches are ignored, so a valid price is the way out.
 */
package com.draremex.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

public class PriceDialog  extends ActivityDialog {
    Global_vars gv;
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_dialog);
        setFinishOnTouchOutside(false);
        gv = (Global_vars) getApplicationContext();

        final EditText price = (EditText) findViewById(R.id.price);
        Button send = (Button) findViewById(R.id.action);
        showKeyboard();

        // Only the key-down half of Enter is acted on, so one press submits once; returning true
        // keeps Enter from reaching the field.
        price.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        setPriceComplete(price);
                        return true;
                }
                return false;
            }
        });
        // Float arithmetic here: a setting of 105 gives 14.7 sp, where the integer form used on
        // other screens would give 14.
        price.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14.0f / 100.0f);
        send.setTextSize(TypedValue.COMPLEX_UNIT_SP, gv.getTextSize() * 14.0f / 100.0f);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPriceComplete(price);
            }
        });
    }

    private void setPriceComplete(EditText price) {
        String priceText = price.getText().toString();
        closeKeyboard();
        if (!priceText.isEmpty()) {
            double newPrice;
            try {
                // Accepts forms such as "12.5" or "1e3"; "12,5" throws and falls to the toast.
                newPrice = Double.valueOf(priceText);
            } catch (NumberFormatException e) {
                Toast.makeText(price.getContext(), "Sum is empty or incorrect!", Toast.LENGTH_LONG).show();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putDouble("NEW_PRICE", newPrice);
            setResult(RESULT_OK, new Intent().putExtras(bundle));
            finish();
        } else {
            Toast.makeText(price.getContext(), "Sum is empty or incorrect!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        MenuActivity.writeLastActivity(getBaseContext(), PriceDialog.class);
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here, and onBackPressed below passes it on only when its flag is set.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        }
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up as the dialog opens so the price can be typed at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides using the window's root token, so it works whichever view has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
}
