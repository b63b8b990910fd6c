/*
 * Shows a three-second countdown, then opens PanicActivity and finishes the activity that showed
 * the dialog, unless the user presses cancel first. The constructor starts the countdown at once
 * through startTime. Its worker thread sleeps one second per step and posts each label update, and
 * the final launch, to the main looper. onClick interrupts that thread.
 */
package br.com.zalrevio.grampsecurity.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import br.com.zalrevio.grampsecurity.R;
import br.com.zalrevio.grampsecurity.activity.PanicActivity;

public class PanicAlertDialog extends Dialog implements View.OnClickListener {

    private Button btCancel;
    private TextView tvTime;
    private Activity activity;
    private Thread timeThread;
    private int sec = 3;

    public PanicAlertDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.panic_alert_dialog);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;

        getWindow().setAttributes(lp);

        // Back cannot close the dialog, so only the button can stop the countdown.
        setCancelable(false);
        this.activity = activity;

        btCancel = (Button) findViewById(R.id.panic_alert_dialog_button);
        btCancel.setTransformationMethod(null);
        btCancel.setOnClickListener(this);
        tvTime = (TextView) findViewById(R.id.panic_alert_dialog_text_view_time);
        tvTime.setTransformationMethod(null);
        startTime();
    }

    public void startTime() {
        try {
            timeThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        sec = 3;
                        // Three sleeps of 1000 ms each. After each one the label is set from sec
                        // with a leading 0, and the launch is posted about three seconds after the
                        // dialog opens.
                        while (sec > 0) {
                            Thread.sleep(1000);
                            Handler mainHandler = new Handler(activity.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tvTime.setText("0" + sec);
                                }
                            });
                            sec--;
                        }

                        // Reached only if the loop ends without an interrupt. An interrupt during
                        // sleep jumps to the empty catch, so neither dismiss nor the launch
                        // happens.
                        Handler mainStopHandler = new Handler(activity.getMainLooper());
                        mainStopHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                                // PanicActivity is started before the current activity is
                                // finished, so the panic screen takes its place.
                                activity.startActivity(new Intent(activity, PanicActivity.class));
                                activity.finish();
                            }
                        });

                    } catch (InterruptedException ie) {
                    }
                }
            });

            timeThread.start();
        } catch (Exception e) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btCancel.getId()) {
            // Interrupting the worker while it sleeps cancels the launch; the dialog then closes
            // and the activity stays open.
            timeThread.interrupt();
            dismiss();
        }
    }
}
