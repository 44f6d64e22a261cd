package com.draremex.other;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toast with large text (23 sp) for important service messages.
 */
public class CustomToast {

    private static final int TEXT_SIZE_SP = 23;

    private CustomToast() {
    }

    /**
     * Below Android 11 a custom TextView is used. From Android 11 on custom toast views are
     * blocked in the background, so a plain text toast with an AbsoluteSizeSpan is returned.
     */
    @SuppressWarnings("deprecation")
    public static Toast makeText(Context context, CharSequence text, int duration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SpannableStringBuilder span = new SpannableStringBuilder(text);
            span.setSpan(new AbsoluteSizeSpan(TEXT_SIZE_SP, true), 0, span.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return Toast.makeText(context, span, duration);
        }
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xCC000000);
        view.setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        view.setPadding(pad, pad, pad, pad);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }
}
