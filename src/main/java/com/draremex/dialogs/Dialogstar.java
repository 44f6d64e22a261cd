/*
 * Rates the last order with one to five stars and a note, and posts it as JSON to the server's
 * review endpoint. Star clicks set rate and the canSend gate, and the comment watcher recomputes
 * the gate as text changes. The send button posts only while the gate is open. Ratings of one or
 * two stars show a blacklist checkbox whose state is sent. Cancel and a successful send both reset
 * the "StarDialog" preferences and close, so that record no longer points at this order.
 */
package com.draremex.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draremex.client.BuildConfig;
import com.draremex.client.MenuActivity;
import com.draremex.data.Global_vars;
import com.draremex.http.net.OkAsyncPost;
import com.draremex.other.ActivityDialog;

import org.json.JSONObject;

import faeton.drive.R;

public class Dialogstar extends ActivityDialog {

    Global_vars gv;
    EditText edit_comment;
    CheckBox blacklistCheckBox;
    /**
     * Starts at 5 to match the five lit stars drawn in onCreate.
     */
    int rate = 5;
    /**
     * Send gate: open for 4 or 5 stars; for 1 to 3 stars it needs a comment of at least 4
     * characters.
     */
    boolean canSend = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_star);
        Log.e("TEST", "----------> Dialog_new_order");
        gv = (Global_vars) getApplicationContext();

        MenuActivity.writeLastActivity(getBaseContext(), Dialogstar.class);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Touching outside does not dismiss; only the cancel button, the back key or a successful
        // send close it.
        this.setFinishOnTouchOutside(false);
        this.setTitle(getString(R.string.rate_driver));
        TextView textView = findViewById(R.id.textView5);
        textView.setText(gv.get_last_order_adress());
        blacklistCheckBox = findViewById(R.id.checkBox2);
        blacklistCheckBox.setVisibility(View.GONE);

        final ImageView star1 = findViewById(R.id.driver_star1);
        final ImageView star2 = findViewById(R.id.driver_star2);
        final ImageView star3 = findViewById(R.id.driver_star3);
        final ImageView star4 = findViewById(R.id.driver_star4);
        final ImageView star5 = findViewById(R.id.driver_star5);

        edit_comment = findViewById(R.id.edit_comment);

        edit_comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses the rating current at typing time, e.g. rate 2 with "ok!" (3 chars) closes
                // the gate and "okay" opens it.
                if (rate > 3)
                    canSend = true;
                else {
                    canSend = s.length() > 3;
                }
            }
        });

        star1.setImageResource(R.drawable.true_star);
        star2.setImageResource(R.drawable.true_star);
        star3.setImageResource(R.drawable.true_star);
        star4.setImageResource(R.drawable.true_star);
        star5.setImageResource(R.drawable.true_star);

        star1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                star1.setImageResource(R.drawable.true_star);
                star2.setImageResource(R.drawable.false_star1);
                star3.setImageResource(R.drawable.false_star1);
                star4.setImageResource(R.drawable.false_star1);
                star5.setImageResource(R.drawable.false_star1);

                // Only ever clears the gate. With a comment of 4+ characters, canSend is already
                // true on every path, so leaving it alone is correct.
                if (edit_comment.getText().toString().length() < 4)
                    canSend = false;
                rate = 1;
                // The blacklist option is offered only for 1 or 2 stars; stars 3 to 5 hide it
                // again.
                blacklistCheckBox.setVisibility(View.VISIBLE);
            }
        });

        star2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                star1.setImageResource(R.drawable.true_star);
                star2.setImageResource(R.drawable.true_star);
                star3.setImageResource(R.drawable.false_star1);
                star4.setImageResource(R.drawable.false_star1);
                star5.setImageResource(R.drawable.false_star1);
                if (edit_comment.getText().toString().length() < 4)
                    canSend = false;
                rate = 2;
                blacklistCheckBox.setVisibility(View.VISIBLE);
            }
        });

        star3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                star1.setImageResource(R.drawable.true_star);
                star2.setImageResource(R.drawable.true_star);
                star3.setImageResource(R.drawable.true_star);
                star4.setImageResource(R.drawable.false_star1);
                star5.setImageResource(R.drawable.false_star1);
                if (edit_comment.getText().toString().length() < 4)
                    canSend = false;
                rate = 3;
                blacklistCheckBox.setVisibility(View.GONE);
            }
        });

        star4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                star1.setImageResource(R.drawable.true_star);
                star2.setImageResource(R.drawable.true_star);
                star3.setImageResource(R.drawable.true_star);
                star4.setImageResource(R.drawable.true_star);
                star5.setImageResource(R.drawable.false_star1);
                // High ratings open the gate whatever the comment holds.
                canSend = true;
                rate = 4;
                blacklistCheckBox.setVisibility(View.GONE);
            }
        });

        star5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                star1.setImageResource(R.drawable.true_star);
                star2.setImageResource(R.drawable.true_star);
                star3.setImageResource(R.drawable.true_star);
                star4.setImageResource(R.drawable.true_star);
                star5.setImageResource(R.drawable.true_star);
                canSend = true;
                rate = 5;
                blacklistCheckBox.setVisibility(View.GONE);

            }
        });
        final Button rate_send = findViewById(R.id.but_rate);
        rate_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rate != 0) {
                    if (canSend) {
                        sendRate();
                    }else {
                        // A blocked send with a short comment shows a toast asking for a comment
                        // ("Введите комментарий" means "Enter a comment").
                        if (rate < 4) {
                            if(edit_comment.getText().toString().length() < 4)
                                Toast.makeText(Dialogstar.this, "Введите комментарий", Toast.LENGTH_LONG).show();
                        }

                    }
                } else {
                    Toast.makeText(Dialogstar.this, "Поставьте оценку клиенту", Toast.LENGTH_LONG).show();
                }
            }
        });
        Button canc_rate = findViewById(R.id.rate_cancel);
        canc_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel writes the same reset as a successful send but posts nothing, so the
                // rating is dropped.
                SharedPreferences sp = getSharedPreferences("StarDialog", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("id_star_order", "-1");
                editor.putBoolean("isComments", false);
                editor.apply();
                finish();
            }
        });

    }

    public void sendRate() {
        String url = String.format("https://%s/taxi/api/v2/driver/order/" + gv.get_last_order() + "/review", gv.getS_ip_address());
        final OkAsyncPost post = new OkAsyncPost(getApplicationContext(), url);
        post.addHeader("Content-Type", "application/json");
        post.addHeader("Authorization", "Bearer " + gv.getAuthKey());
        post.addHeader("Device", "-1");
        post.addHeader("AppVersion", BuildConfig.VERSION_NAME);
        boolean addToBlackList = false;
        // True only when the rating is below 3 and the box is checked; a box left checked before
        // choosing 3 or more stars is ignored.
        if (rate < 3) {
            if (blacklistCheckBox.isChecked())
                addToBlackList = true;
            else
                addToBlackList = false;
        } else
            addToBlackList = false;
        // JSONObject.quote escapes the trimmed note into a JSON string literal, while the rating
        // and flag go in bare, e.g. {"rating":2,"note":"late","addToBlackList":true}.
        post.addBodyString("{\n" +
                "  \"rating\":" + rate + ",\n" +
                "  \"note\":" + JSONObject.quote(edit_comment.getText().toString().trim()) + ",\n" +
                "  \"addToBlackList\":" + addToBlackList +
                "\n" +
                "}");
        post.doRequest(new OkAsyncPost.CustomCallback() {
            @Override
            public void onFailure(final String value) {
                // On failure the dialog stays open with its state intact, so the user can press
                // send again.
                Toast.makeText(Dialogstar.this, value, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSucess(final String value) {
                // The preferences are cleared only after the server accepts the review.
                SharedPreferences sp = getSharedPreferences("StarDialog", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("id_star_order", "-1");
                editor.putBoolean("isComments", false);
                editor.apply();
                finish();
            }
        });
    }
}
