/*
 * Shows the image at the launching intent's data Uri, decoded at reduced size, and lets the user
 * accept or reject it by returning RESULT_OK or RESULT_CANCELED to the caller before finishing.
 * The confirm and cancel button layouts take their background and text colors from the event held
 * in ApplicationData, so an event must be loaded before this screen opens.
 */
package com.raltalix.digivents.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;

public class PreviewImageWithOverlayActivity extends FragmentActivity {
    public static final int ACTION_PREVIEW_IMAGE = 1001;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_image_preview);

        ImageView imagePreview = (ImageView) findViewById(R.id.image_preview);
        LinearLayout layoutConfirmButton = (LinearLayout) findViewById(R.id.layout_confirm_button);
        LinearLayout layoutCancelButton = (LinearLayout) findViewById(R.id.layout_cancel_button);

        Uri uri = getIntent().getData();
        // The path comes from uri.getPath(), so the data must be a file Uri. decodeFile returns
        // null on an unreadable file, which leaves the preview empty. The image is sampled down
        // to about the screen's size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass: with inJustDecodeBounds set, decodeFile fills only outWidth and outHeight
        // and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), options);
        // Integer ratios of image size to screen size, the larger one winning and clamped to at
        // least 1: a 4000x3000 image on a 1080x1920 screen gives max(3, 1) = 3, while an image
        // smaller than the screen gives 0, raised to 1.
        options.inSampleSize = Math.max(1, Math.max(options.outWidth / getResources().getDisplayMetrics().widthPixels,
                options.outHeight / getResources().getDisplayMetrics().heightPixels));
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeFile(uri.getPath(), options);

        imagePreview.setImageBitmap(bmp);

        Evento e = ApplicationData.getEvento();
        String hexBgCellColor = e.getBgCellColor();
        String hexCellFontColor;
        // An empty cell font color falls back to the event's general font color.
        if(e.getCellFontColor().isEmpty()) {
            hexCellFontColor = e.getFontColor();
        } else {
            hexCellFontColor = e.getCellFontColor();
        }

        // With no cell background the layouts keep their own backgrounds; otherwise both share one
        // rounded drawable whose 5 radius is scaled by the screen density.
        if (!hexBgCellColor.isEmpty())
        {

            int decBgCellColor = Color.parseColor(hexBgCellColor);
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(5.0F * Utility.getDensity(this));
            gd.setColor(decBgCellColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                layoutConfirmButton.setBackground(gd);
                layoutCancelButton.setBackground(gd);
            } else {
                layoutConfirmButton.setBackgroundDrawable(gd);
                layoutCancelButton.setBackgroundDrawable(gd);
            }
        }

        // Color.parseColor throws IllegalArgumentException when the chosen string is not a color,
        // including when it is empty.
        int decCellFontColor = Color.parseColor(hexCellFontColor);
        Utility.setViewGroupTextColor(layoutConfirmButton, decCellFontColor);
        Utility.setViewGroupTextColor(layoutCancelButton, decCellFontColor);
    }

    public void actionAcceptImage(View v) {
        setResult(RESULT_OK);
        finish();
    }

    public void actionDeleteImage(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

}
