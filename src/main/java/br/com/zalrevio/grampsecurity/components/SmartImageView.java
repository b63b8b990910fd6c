package br.com.zalrevio.grampsecurity.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can also show a picture loaded from a URL.
 */
public class SmartImageView extends ImageView {

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call starts its own thread; when calls overlap, the last load to finish is shown.
     */
    public void setImageUrl(String url, SmartImageTask.OnCompleteListener onCompleteListener) {
        new Thread(new SmartImageTask(this, url, onCompleteListener)).start();
    }
}
