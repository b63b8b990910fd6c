/*
 * Shows the photo stored at MEDIA/ZALREVIO_PHOTO.jpg in the app's external files directory and
 * returns the user's choice to the caller under the USER_CONFIRM_PHOTO extra. Both buttons set
 * RESULT_OK with true or false and then finish. The toolbar's up button finishes without setting a
 * result, so the caller receives RESULT_CANCELED and no data.
 */
package br.com.zalrevio.grampsecurity.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.zalrevio.grampsecurity.R;

import java.io.File;

public class PhotoCapturePreviewActivity extends ActionBarActivity implements View.OnClickListener {

    /**
     * The extra key that HomeActivity.onActivityResult reads for the photo confirmation.
     */
    public static final String USER_CONFIRM_PHOTO = "USER_CONFIRM_PHOTO";

    private LinearLayout btCancel;
    private LinearLayout btConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_capture_preview_activity);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.photo_capture_preview_activity_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Caminhos
        File file = new File(getExternalFilesDir(null), "MEDIA");
        if (!file.exists()) {
            file.mkdir();
        }
        // The file name is fixed, so the preview shows whatever file currently sits at this path.
        File filePath = new File(file.getPath() + File.separator + "ZALREVIO_PHOTO.jpg");
        Uri fileUri = Uri.fromFile(filePath);

        //Previsão da imagem
        ImageView ivFotoPreview = (ImageView) findViewById(R.id.photo_capture_preview_activity_image_view_foto_preview);
        ivFotoPreview.setImageURI(fileUri);

        //Cancel
        btCancel = (LinearLayout) findViewById(R.id.photo_capture_preview_activity_button_cancel);
        btCancel.setOnClickListener(this);

        //Confirm
        btConfirm = (LinearLayout) findViewById(R.id.photo_capture_preview_activity_button_confirm);
        btConfirm.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up button, enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btCancel.getId()) {
            Intent data = new Intent();
            // Cancelling still returns RESULT_OK; the caller tells the two choices apart only by
            // the boolean extra.
            data.putExtra(USER_CONFIRM_PHOTO, false);
            setResult(RESULT_OK, data);
            finish();

        } else if (v.getId() == btConfirm.getId()) {
            Intent data = new Intent();
            data.putExtra(USER_CONFIRM_PHOTO, true);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
