/*
 * Shows a small camera view above a fixed overlay image and, on capture, saves a bitmap copy of
 * the whole container as a JPEG in an app-named folder under the public Pictures directory, then
 * opens it with an image viewer. onStart asks for camera and storage permissions on Android M and
 * later, and init builds the two views only once all are granted. Capture copies the container's
 * drawing cache rather than asking the camera for a photo, and needs a network connection before
 * it proceeds.
 */
package com.raltalix.digivents.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.CustomSurfaceView2;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class OverlaySupereroeActivity extends FragmentActivity{

    private CustomSurfaceView2 mSurfaceView;
    private Button mCaptureButtonLayout;
    private Button mSwitchButtonLayout;
    /**
     * Request code for the permission request in onStart; other codes go to the superclass.
     */
    public static final int CAPTURE_REQUEST_PERMISSION = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_supereroe);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mSurfaceView = null;
        mCaptureButtonLayout = (Button) findViewById(R.id.capture_button_layout);

        ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
        Utility.setAppFont(mContainer, this);

        Evento e = ApplicationData.getEvento();
        String bgCellColor = e.getBgCellColor();
        String cellFontColor;

        // Falls back to the event's general font colour when the cell font colour is empty.
        cellFontColor = e.getCellFontColor();

        if (cellFontColor.isEmpty())
            cellFontColor = e.getFontColor();

        if (!bgCellColor.isEmpty()) {
            int color = Color.parseColor(bgCellColor);
            int aggiustato = Utility.aggiungiAlfa(color, 127);  // 0..255

            GradientDrawable gd = new GradientDrawable();
            // 10 dp converted to pixels with the display density.
            gd.setCornerRadius(10 * Utility.getDensity(this));
            gd.setColor(aggiustato);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mCaptureButtonLayout.setBackground(gd);
            } else {
                mCaptureButtonLayout.setBackgroundDrawable(gd);
            }
        }

        // Always parsed, so the chosen colour must be a string Color.parseColor accepts, or it
        // throws IllegalArgumentException.
        int color = Color.parseColor(cellFontColor);

        Utility.setTextViewColor(mCaptureButtonLayout, color);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runtime permissions exist only from Android M; earlier versions grant them at install,
        // so init runs directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> permissionNeeded = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                permissionNeeded.add(Manifest.permission.CAMERA);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (permissionNeeded.size() > 0) {
                ActivityCompat.requestPermissions(
                        this,
                        permissionNeeded.toArray(new String[]{}),
                        CAPTURE_REQUEST_PERMISSION);
            } else {
                init();
            }
        } else {
            init();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAPTURE_REQUEST_PERMISSION) {
            boolean enableFunctions = grantResults.length > 0; // empty when the request was interrupted

            // Every result must be PERMISSION_GRANTED; the loop stops at the first one that is
            // not, and init is then skipped.
            for (int i = 0; i < permissions.length; i++) {
                enableFunctions = enableFunctions && (grantResults[i] == PackageManager.PERMISSION_GRANTED);

                if (!enableFunctions)
                    break;
            }

            if (enableFunctions)
                init();
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs once, guarded by mSurfaceView. The overlay wraps its content, keeps its aspect ratio
     * through adjustViewBounds and is centred at the top; the camera view is a 100 dp square, e.g.
     * 300 px at density 3, placed the same way. Both go in at index 0, the camera view last, so it
     * becomes the first child and draws beneath the overlay.
     */
    private void init()
    {
        if (mSurfaceView == null) {
            int width_size = RelativeLayout.LayoutParams.WRAP_CONTENT;
            int height_size = RelativeLayout.LayoutParams.WRAP_CONTENT;

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(width_size, height_size);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            ImageView overlay = new ImageView(this);
            overlay.setLayoutParams(rlp);
            overlay.setScaleType(ImageView.ScaleType.FIT_CENTER);
            overlay.setImageResource(R.drawable.supereroe);
            overlay.setAdjustViewBounds(true);

            width_size = Math.round( 100f * Utility.getDensity(this));
            height_size = width_size;

            rlp = new RelativeLayout.LayoutParams(width_size, height_size);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);

            mSurfaceView = new CustomSurfaceView2(this);
            mSurfaceView.setLayoutParams(rlp);

            RelativeLayout surfaceViewLayout = (RelativeLayout) findViewById(R.id.surface_view_layout);
            surfaceViewLayout.addView(overlay, 0);
            surfaceViewLayout.addView(mSurfaceView, 0);
        }
    }


    public void captureWithOverlay(View v)
    {
        if (!IoUtils.isNetworkConnected()) {
            Utility.showAlert(this, getString(R.string.download_error));
        } else {
            RelativeLayout ll = (RelativeLayout) findViewById(R.id.surface_view_layout);
            final Bitmap b;
            // Taken before the capture and used to name the file, as IMG_<millis>.jpg.
            long now = System.currentTimeMillis();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            }

            // Enabling the cache renders the container into a bitmap; createBitmap copies it so
            // the bitmap stays valid after disabling releases the cache.
            ll.setDrawingCacheEnabled(true);
            b = Bitmap.createBitmap(ll.getDrawingCache());
            ll.setDrawingCacheEnabled(false);

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            String pathName = getString(R.string.app_name);

            dir = new File(dir, pathName);

            // mkdirs also creates missing parent folders.
            if (!dir.exists())
                dir.mkdirs();

            String fileName = String.format("IMG_%d.jpg", now);
            File f = new File(dir, fileName);

            try {
                // FileOutputStream creates or truncates the file itself, so this only matters when
                // the file is absent.
                if (!f.exists())
                    f.createNewFile();

                FileOutputStream out = new FileOutputStream(f);
                int quality = 100; // 100 è la qualità massima

                b.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
                out.close();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(f), "image/*");

                startActivity(intent);

            } catch (Exception ex) {
                // Any failure while writing the file or starting the viewer is logged and reported
                // with the download_image_error toast.
                ex.printStackTrace();
                Utility.showToast(this, getString(R.string.download_image_error));
            }

        }
    }

}
