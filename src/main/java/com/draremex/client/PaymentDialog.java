/*
 * Shows an order's payment screen: the sum with its currency, a QR code of the payment URL, and
 * buttons to pay in cash or have a link sent by SMS. While visible, a background thread polls the
 * shared state every second and, once no payment is needed, posts to a main-looper handler that
 * marks the order paid and closes, with or without a confirmation. The shared state is the static
 * OrderActivity.gv, which initView assigns in onCreate before onStart starts the poller. Back is
 * refused while polling runs, and the cash and SMS choices each pass a yes/no dialog before
 * setting the payment parameter and closing.
 */
package com.draremex.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draremex.data.Global_vars;
import com.draremex.other.ActivityDialog;

import java.lang.ref.WeakReference;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.glxn.qrgen.android.QRCode;
import net.glxn.qrgen.core.image.ImageType;

public class PaymentDialog extends ActivityDialog implements View.OnClickListener {
    private static final int THREAD_MSG_CHECK_PAYMENT_STATUS = 130;
    public static final String BUNDLE_KEY_URL = "ORDER_URL";
    public static final String BUNDLE_KEY_SUM = "ORDER_SUM";
    public static final String BUNDLE_KEY_CUR = "ORDER_CURRENCY";
    public static final String BUNDLE_KEY_SMS_VISIBLE = "SMS_BUTTON_IS_AVAILABLE";
    public static final String BUNDLE_KEY_WAIT_CASH_PAYMENT = "ORDER_WAIT_CASH_PAYMENT";

    private Thread mThread;
    /**
     * Volatile because the poller and the UI thread both read and clear it; true means polling
     * still runs and back is refused.
     */
    private volatile boolean mLoopFlag;
    /**
     * Saved so the disabled SMS state after choosing cash survives recreation.
     */
    private boolean mEnabledSMSButton;
    /**
     * When true, choosing cash only sets the payment parameter and the paid status is left to the
     * poller.
     */
    private boolean mWaitCashPayment;
    /**
     * Decides whether the poller's finish shows a confirmation; choosing cash turns it off,
     * choosing SMS turns it on.
     */
    private boolean mShowPayConfirmMessage;

    private ManageHandler mHandler;

    public PaymentDialog() {
        mLoopFlag = true;
        mEnabledSMSButton = true;
        mWaitCashPayment = false;
        mShowPayConfirmMessage = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_dialog);
        // Outside touches are ignored so the dialog stays until payment is detected or a choice is
        // made.
        setFinishOnTouchOutside(false);

        // Bound to the main looper so the poller's message is handled on the UI thread.
        mHandler = new ManageHandler(getMainLooper(), this);

        // Must run before onStart, as it sets the shared state the poller and the buttons read.
        initView();

        Bundle arg = getIntent().getExtras();
        if (arg != null) {
            if (arg.containsKey(BUNDLE_KEY_WAIT_CASH_PAYMENT)) {
                mWaitCashPayment = arg.getBoolean(BUNDLE_KEY_WAIT_CASH_PAYMENT);
            }

            String cur_str = "";
            if (arg.containsKey(BUNDLE_KEY_CUR)) {
                cur_str = arg.getString(BUNDLE_KEY_CUR);
            }

            if (arg.containsKey(BUNDLE_KEY_SUM)) {
                String sum = arg.getString(BUNDLE_KEY_SUM);
                if (sum != null && !sum.isEmpty()) {
                    String sum_payment_template = "<big>%s</big>,<small>%s</small>&nbsp<small><small>%s</small></small>";
                    // Splits the amount into whole and fractional parts. Example: "12.5" formats
                    // as "12.50", its decimal separator becomes "," ("12,50") and it splits into
                    // "12" and "50". A non-numeric sum makes parseFloat throw.
                    String[] sum_arr = String.format(Locale.getDefault(), "%.2f", Float.parseFloat(sum))
                            .replace(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator(), ',')
                            .split(",");
                    // Whole part in big text, cents small and currency smaller: "12.5" with "USD"
                    // renders as 12,50 USD in three sizes.
                    String tmp_sum_str = String.format(Locale.getDefault(),
                            sum_payment_template,
                            sum_arr[0],
                            sum_arr[1],
                            cur_str);
                    TextView tv = (TextView) findViewById(R.id.sum_payment);
                    tv.setText(Html.fromHtml(tmp_sum_str), TextView.BufferType.SPANNABLE);
                }
            }

            LinearLayout layout = (LinearLayout)findViewById(R.id.qrcode_layout);

            // Without this key the SMS button and phone field keep their layout visibility.
            if (arg.containsKey(BUNDLE_KEY_SMS_VISIBLE)) {
                boolean smsVisibility = arg.getBoolean(BUNDLE_KEY_SMS_VISIBLE);
                findViewById(R.id.pay_by_sms).setVisibility(smsVisibility ? View.VISIBLE : View.GONE);
                findViewById(R.id.phone).setVisibility(smsVisibility ? View.VISIBLE : View.GONE);
            }

            if (arg.containsKey(BUNDLE_KEY_URL)) {
                String url = arg.getString(BUNDLE_KEY_URL);
                if (url != null && !url.isEmpty()) {
                    setQRCode(url);
                } else {
                    layout.setVisibility(View.GONE);
                    findViewById(R.id.LL_Dialog).setMinimumHeight(0);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        if (bundle == null) {
            return;
        }
        // Reapplies the saved SMS state to both the button and the phone field.
        if (bundle.containsKey("ENABLED_SMS_BUTTON")) {
            mEnabledSMSButton = bundle.getBoolean("ENABLED_SMS_BUTTON");
            findViewById(R.id.pay_by_sms).setEnabled(mEnabledSMSButton);
            findViewById(R.id.phone).setEnabled(mEnabledSMSButton);
        }
        if (bundle.containsKey("NEED_ANSWER_FROM_SERVER")) {
            mWaitCashPayment = bundle.getBoolean("NEED_ANSWER_FROM_SERVER");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys differ from the launch extra names; onRestoreInstanceState reads them back
        // with the same literals.
        outState.putBoolean("ENABLED_SMS_BUTTON", mEnabledSMSButton);
        outState.putBoolean("NEED_ANSWER_FROM_SERVER", mWaitCashPayment);
    }

    private void setQRCode(String url) {
        if (url == null || url.isEmpty())
            return;
        // Encodes the whole URL into a 400 by 400 pixel PNG bitmap via QRGen; a null bitmap leaves
        // the image view unchanged.
        Bitmap myBitmap = QRCode.from(url).to(ImageType.PNG).withSize(400, 400).bitmap();
        if (myBitmap == null)
            return;

        ImageView myImage = (ImageView) findViewById(R.id.qrcode);
        myImage.setImageBitmap(myBitmap);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new thread on each start, since a thread runs only once; the flag is set again so
        // polling resumes after onStop cleared it.
        mThread = new Thread(getCheckPaymentStatus(OrderActivity.gv));
        mLoopFlag = true;
        mThread.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the flag ends the loop, and the interrupt ends it at once, so a quick restart
        // in onStart leaves one loop running.
        mLoopFlag = false;
        if (mThread != null && !mThread.isInterrupted()) {
            mThread.interrupt();
        }
    }

    private void initView() {
        OrderActivity.gv = (Global_vars) getApplicationContext();
        Button buttonCash = (Button) findViewById(R.id.pay_by_cash);
        // Hidden when isOnlyVisa reports true, leaving SMS as the only choice.
        buttonCash.setVisibility(OrderActivity.gv.isOnlyVisa() ? View.GONE : View.VISIBLE);
        buttonCash.setOnClickListener(this);

        findViewById(R.id.pay_by_sms).setOnClickListener(this);

        setMakeBeautiful(OrderActivity.gv);
    }

    @Override
    public void onBackPressed() {
        // Back only shows the waiting toast while polling; it works once payment is detected or
        // polling has stopped.
        if (mLoopFlag) {
            Toast.makeText(this, R.string.pay_waiting, Toast.LENGTH_LONG).show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the poller before the activity goes away; the handler's weak reference covers a
        // message already queued.
        mLoopFlag = false;
        if (mThread != null && !mThread.isInterrupted()) {
            mThread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_by_cash:
                getAlertQuestion(R.string.payment_by_cash, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cash disables SMS and suppresses the poller's confirmation, since the
                        // screen closes right here.
                        mEnabledSMSButton = false;
                        mShowPayConfirmMessage = false;
                        findViewById(R.id.pay_by_sms).setEnabled(mEnabledSMSButton);
                        OrderActivity.gv.setPaymentQueryParameter(Global_vars.Payment.CASH);
                        // Without a required server answer, cash counts as paid at once; otherwise
                        // the paid status is left for the poller.
                        if (!mWaitCashPayment) {
                            OrderActivity.gv.setPaymentStatus(Global_vars.Pay.PAID);
                        }
                        finish();
                    }
                });
                break;
            case R.id.pay_by_sms:
                getAlertQuestion(R.string.payment_send_by_sms, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        mShowPayConfirmMessage = true;
                        // The phone field text is passed as entered, empty included.
                        String param = ((EditText) findViewById(R.id.phone)).getText().toString();
                        OrderActivity.gv.setPaymentQueryParameter(Global_vars.Payment.SMSLINK, param);
                        finish();
                    }
                });
                break;
        }
    }

    private void getAlertQuestion(int idMessage, DialogInterface.OnClickListener clickListener) {
        // Yes runs the given listener; no has none, so it only dismisses and the screen stays.
        new AlertDialog.Builder(this)
                .setTitle(R.string.pay_waiting)
                .setMessage(idMessage)
                .setPositiveButton(R.string.btn_yes, clickListener)
                .setNegativeButton(R.string.btn_no, null)
                .create().show();
    }

    private Runnable getCheckPaymentStatus(final Global_vars gv) {
        return new Runnable() {
            public void run() {
                // The check comes before the sleep, so the first poll is immediate; after posting,
                // the cleared flag ends the loop, so each thread posts at most once.
                while (mLoopFlag) {
                    if (!gv.isNeedPayment()) {
                        mLoopFlag = false;
                        mHandler.obtainMessage(THREAD_MSG_CHECK_PAYMENT_STATUS).sendToTarget();
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt from onStop or onDestroy ends the thread during its sleep.
                        return;
                    }
                }
            }
        };
    }

    /**
     * Always marks the order paid. Passing true shows a confirmation before closing, and false
     * (or a screen already finishing) closes at once.
     */
    private void setFinish(boolean flag) {
        // Set before any dialog, so the paid status holds even if the confirmation is never
        // dismissed.
        OrderActivity.gv.setPaymentStatus(Global_vars.Pay.PAID);
        if (!flag || isFinishing()) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.pay_waiting)
                .setMessage(R.string.pay_order_was_pay)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                .create().show();
    }

    private void setMakeBeautiful(Global_vars gv) {
        // Light style gives a white background and dark text for the title and sum.
        if (gv.getStyle_light() == 1) {
            findViewById(R.id.LL_Dialog).setBackgroundResource(R.drawable.background_white);
            int colorFont = Color.parseColor("#282828");
            ((TextView)findViewById(R.id.title)).setTextColor(colorFont);
            ((TextView)findViewById(R.id.sum_payment)).setTextColor(colorFont);
        }
    }

    /**
     * Static with a weak reference so a queued message doesn't keep the activity alive; if it is
     * gone, the message is dropped.
     */
    private static class ManageHandler extends Handler {
        private WeakReference<PaymentDialog> manageThreadWeakReference;

        private ManageHandler(Looper looper, PaymentDialog manageable) {
            super(looper);
            manageThreadWeakReference = new WeakReference<>(manageable);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PaymentDialog reference = manageThreadWeakReference.get();
            if (reference != null) {
                switch (msg.what) {
                    case THREAD_MSG_CHECK_PAYMENT_STATUS:
                        // Reads the confirm flag at delivery time, so an earlier cash choice
                        // closes without a dialog.
                        reference.setFinish(reference.mShowPayConfirmMessage);
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
