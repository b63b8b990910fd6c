/*
 * Turns a double tap on the view into a panic exit, using a GestureDetector fed from onTouchEvent.
 * Each double tap vibrates for 500 ms. Only after setCanClick(true) and setActivity have been
 * called does it also show the message as a toast, push the activity window to full brightness and
 * finish that activity.
 */
package br.com.zalrevio.grampsecurity.components;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;

public class PanicView extends View {

    private GestureDetector gestureDetector;
    private Activity activity;
    private boolean canClick;
    private String message;
    private Vibrator vibrator;

    public PanicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureListener());
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setCanClick(boolean canClick) {
        this.canClick = canClick;
    }


    public void setMessage(String message) {
        this.message = message;
    }


    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return gestureDetector.onTouchEvent(e);
    }


    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true from onDown claims the gesture; without it the detector would not receive
         * the later events it needs to recognise a double tap.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (vibrator != null) {
                vibrator.vibrate(500);
            }

            // The vibration runs whether or not clicking is enabled, so the tap is always felt
            // when a vibrator exists; a blank or null message skips only the toast.
            if (canClick) {
                if (activity != null) {
                    if (StringUtils.isNotBlank(message)) {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }

                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                    activity.getWindow().setAttributes(lp);
                    activity.finish();
                }
            }

            return true;
        }
    }

}
