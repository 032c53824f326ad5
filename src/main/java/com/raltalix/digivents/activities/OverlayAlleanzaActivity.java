/*
 * Shows a camera preview with an overlay image on top, takes a photo, lets a preview activity
 * accept or reject it, and on acceptance posts both returned image files. onStart asks for camera
 * and storage permissions on Android M and later and calls init only once all are held, so
 * mSurfaceView stays null until then and the capture and switch actions do nothing.
 * captureWithOverlay keeps the two files in mBitmapFileOrg and mBitmapFileOve while the preview
 * runs, and onActivityResult then uploads or deletes them. Each upload hands the file to
 * TransferHandler for an S3 transfer while a background task adds a wall post pointing at the same
 * object key.
 */
package com.raltalix.digivents.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.CustomSurfaceView;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.dto.WallPost;
import com.raltalix.digivents.services.ServiceFactory;
import com.raltalix.digivents.services.ServiceResponse;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class OverlayAlleanzaActivity extends FragmentActivity {

    private TransferHandler mTransferHandler;
    private CustomSurfaceView mSurfaceView;
    private Button mCaptureButtonLayout;
    private Button mSwitchButtonLayout;
    /**
     * Request code for the permission request in onStart; onRequestPermissionsResult acts only on
     * this code and passes any other to the superclass.
     */
    public static final int CAPTURE_REQUEST_PERMISSION = 1;

    /**
     * Files from the last capture, held across the preview activity so onActivityResult can upload
     * or delete them; deletion also resets them to null.
     */
    private File mBitmapFileOrg;
    private File mBitmapFileOve;

    /**
     * Runs only when the network is up and ApplicationData.ID_USER() is non-zero, otherwise it
     * just shows the download_error toast. The post URL is built from the same folder and file
     * name that TransferHandler uses as the S3 key, so the post points where the upload lands.
     * With end true the task closes the activity once its post has completed; onActivityResult
     * passes true only on the second of its two calls.
     */
    private void saveAndUploadImage(File bitmapFile, boolean end){
        if (IoUtils.isNetworkConnected() && ApplicationData.ID_USER() != 0) {
            String PICTURE_URL = "https://s3-eu-west-1.amazonaws.com/digivents/Foto/MostraLaTuaImpronta/" + bitmapFile.getName();
            final WallPost post = new WallPost();
            post.setID_E(ApplicationData.ID_EVENTO());
            post.setID_U(ApplicationData.ID_USER());
            // ID_W is fixed at 105 for every post made here.
            post.setID_W(105L);
            post.setURL(PICTURE_URL);
            // Final copies so the anonymous task can read them.
            final File f = bitmapFile;
            final boolean finish = end;

            AsyncTask<WallPost, Boolean, Boolean> asyncTask = new AsyncTask<WallPost, Boolean, Boolean>() {

                private ProgressDialog progress;

                @Override
                protected void onPreExecute() {
                    // Shown on the UI thread before the background work and dismissed in
                    // onPostExecute whatever the outcome.
                    progress = ProgressDialog.show(OverlayAlleanzaActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
                }

                @Override
                protected Boolean doInBackground(WallPost... params) {
                    Boolean res = false;

                    try {
                        // The S3 upload does not run on this thread: the message carries the file
                        // to TransferHandler, which starts it on the main thread, and the post
                        // request below does not wait for the transfer.
                        Message msg = mTransferHandler.obtainMessage();
                        msg.obj = f;

                        msg.sendToTarget();

                        Call<ServiceResponse<WallPost>> call;
                        Response<ServiceResponse<WallPost>> response;

                        call = ServiceFactory.getApiService().addPostWithImage(params[0]);

                        // execute runs the request synchronously on this background thread; the
                        // post counts as made only when the response body's error field is null.
                        response = call.execute();
                        ServiceResponse<WallPost> sr = response.body();
                        res = (sr.error == null);
                    }
                    catch (Exception ex) {
                    }

                    // Any exception, including one from a response with no body, leaves res false,
                    // so onPostExecute shows the error toast.
                    return res;
                }

                @Override
                protected void onPostExecute(Boolean posted) {
                    progress.dismiss();
                    // The media scanner broadcast is sent whether or not the post succeeded, so
                    // the local file is indexed either way.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(f));
                    sendBroadcast(mediaScanIntent);
                    if (!posted)
                        Utility.showToast(OverlayAlleanzaActivity.this, getString(R.string.download_error));

                    if (finish)
                        finish();
                }
            };
            asyncTask.execute(post);
        }
        else {
            Utility.showToast(OverlayAlleanzaActivity.this, getString(R.string.download_error));
        }
    }

    /**
     * Builds the camera view once; the null guard turns later calls from onStart and
     * onRequestPermissionsResult into no-ops. The container gets the full screen width and a
     * height of width / 0.75, e.g. 1080 px wide gives round(1440.0) = 1440 px, centred vertically.
     * The overlay is then sized to half that height, with its width scaled by the drawable's
     * short-to-long side ratio.
     */
    private void init() {
        if (mSurfaceView == null) {
            RelativeLayout surfaceViewLayout = (RelativeLayout) findViewById(R.id.surface_view_layout);

            ImageView overlay = (ImageView) findViewById(R.id.overlay_image);

            DisplayMetrics metrics = getResources().getDisplayMetrics();

            int layout_width = metrics.widthPixels;
            int layout_height = Math.round((float)layout_width / (3f/4f));

            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(layout_width, layout_height);
            rlp.addRule(RelativeLayout.CENTER_VERTICAL);
            surfaceViewLayout.setLayoutParams(rlp);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds fills only outWidth and outHeight without allocating the bitmap.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeResource(this.getResources(), R.drawable.maschera_dito, options);
            float imageHeight = options.outHeight;
            float imageWidth = options.outWidth;
            // Always the shorter side over the longer, so the ratio is at most 1 whatever the
            // drawable's orientation; e.g. 600 x 800 gives 0.75.
            float ratioImage = imageHeight < imageWidth ? imageHeight / imageWidth : imageWidth / imageHeight;
            // Rounds to five decimal places: 0.6666666 becomes 66667, and after the division
            // 0.66667.
            float imageRatio = Math.round(ratioImage * 100000f);
            imageRatio = imageRatio / 100000f;

            // e.g. a 1440 px container gives a 720 px tall overlay, and with ratio 0.75 a width of
            // 540 px.
            int imageHeightLay = Math.round((float)layout_height * 0.5f);
            overlay.getLayoutParams().height = imageHeightLay;
            overlay.getLayoutParams().width  = Math.round((float)imageHeightLay * imageRatio);
            mSurfaceView = new CustomSurfaceView(this);
            // Index 0 makes the camera view the first child, drawn beneath the overlay and the
            // layout's other children.
            surfaceViewLayout.addView(mSurfaceView, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_alleanza);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mSurfaceView = null;
        mBitmapFileOrg = null;
        mBitmapFileOve = null;
        mCaptureButtonLayout = (Button) findViewById(R.id.capture_button_layout);
        mSwitchButtonLayout = (Button) findViewById(R.id.switch_button_layout);
        // The no-argument Handler binds to the looper of the thread creating it, here the main
        // thread, so every upload it starts begins there.
        mTransferHandler = new TransferHandler();

        ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
        Utility.setAppFont(mContainer, this);

        // Button colours come from the current event; the cell font colour falls back to the
        // general font colour when empty.
        Evento e = ApplicationData.getEvento();
        String bgCellColor = e.getBgCellColor();
        String cellFontColor;

        if (e.getCellFontColor().isEmpty())
            cellFontColor = e.getFontColor();
        else
            cellFontColor = e.getCellFontColor();

        // The button background is only replaced when the event sets a cell background colour.
        if (!bgCellColor.isEmpty()) {
            int color = Color.parseColor(bgCellColor);
            int aggiustato = Utility.aggiungiAlfa(color, 127);  // 0..255

            GradientDrawable gd = new GradientDrawable();
            // 10 dp converted to pixels with the display density; one drawable is shared by both
            // buttons.
            gd.setCornerRadius(10 * Utility.getDensity(this));
            gd.setColor(aggiustato);

            // setBackground exists only from API 16; older versions use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mCaptureButtonLayout.setBackground(gd);
                mSwitchButtonLayout.setBackground(gd);
            } else {
                mCaptureButtonLayout.setBackgroundDrawable(gd);
                mSwitchButtonLayout.setBackgroundDrawable(gd);
            }
        }

        // Unlike the background, the text colour is always parsed, so cellFontColor must hold a
        // string Color.parseColor accepts, such as #RRGGBB, or it throws IllegalArgumentException.
        int color = Color.parseColor(cellFontColor);

        Utility.setTextViewColor(mCaptureButtonLayout, color);
        Utility.setTextViewColor(mSwitchButtonLayout, color);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runtime permissions exist only from Android M; earlier versions grant them at install,
        // so init runs straight away.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            List<String> permissionNeeded = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                permissionNeeded.add(Manifest.permission.CAMERA);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                permissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            // Only permissions still missing are requested, and init then waits for
            // onRequestPermissionsResult.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The preview started by captureWithOverlay has returned.
        if (requestCode == PreviewImageWithOverlayActivity.ACTION_PREVIEW_IMAGE) {

            // On acceptance both files are uploaded and the second call closes the activity; any
            // other result, such as RESULT_CANCELED from a back press, deletes the files from the
            // device.
            if (resultCode == RESULT_OK) {
                saveAndUploadImage(mBitmapFileOrg, false);
                saveAndUploadImage(mBitmapFileOve, true);
            }
            else {

                if ((mBitmapFileOrg != null) && (mBitmapFileOrg.exists())) {
                    mBitmapFileOrg.delete();
                    mBitmapFileOrg = null;
                }

                if ((mBitmapFileOve != null) && (mBitmapFileOve.exists())) {
                    mBitmapFileOve.delete();
                    mBitmapFileOve = null;
                }
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAPTURE_REQUEST_PERMISSION) {
            boolean enableFunctions = grantResults.length > 0;

            for (int i = 0; i < permissions.length; i++) {
                // init runs only if every requested permission was granted. An empty result, as
                // delivered when the request is interrupted, leaves this false, so init waits.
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
     * Checks the network before taking the picture, so a missing connection is reported before the
     * preview; saveAndUploadImage checks again at upload time.
     */
    public void captureWithOverlay(View v) {
        if (!IoUtils.isNetworkConnected()) {
            Utility.showAlert(this, getString(R.string.download_error));
        } else if (mSurfaceView != null) { // null until init, which waits for the permissions
            mSurfaceView.takePicture(this, new CustomSurfaceView.PhotoTaken() {
                @Override
                public void done(final File org, File withOverlay) {
                    mBitmapFileOrg = org;
                    mBitmapFileOve = withOverlay;

                    Intent i = new Intent(OverlayAlleanzaActivity.this, PreviewImageWithOverlayActivity.class);
                    i.setData(Uri.fromFile(withOverlay));
                    startActivityForResult(i, PreviewImageWithOverlayActivity.ACTION_PREVIEW_IMAGE);
                }
            });
        }
    }

    /**
     * Does nothing until init has created the surface view.
     */
    public void actionSwitchCamera(View v) {
        if (mSurfaceView != null)
            mSurfaceView.switchCamera();
    }

    /**
     * Each message carries a File uploaded under the Foto/MostraLaTuaImpronta/ prefix plus its
     * name, the key that saveAndUploadImage writes into the post URL.
     */
    class TransferHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Sending to AmazonS3
            File f = (File) msg.obj;

            // A new credentials provider, client and TransferUtility are built for each message
            // rather than shared.
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    getApplicationContext(),
                    "YOUR_IDENTITY_POOL_ID", // Identity Pool ID
                    Regions.EU_WEST_1 // Region
            );

            AmazonS3Client s3 = new AmazonS3Client(credentialsProvider);
            TransferUtility transferUtility = new TransferUtility(s3, getApplicationContext());
            Log.i("S3", "start " + f.getName());
            // upload returns at once and the transfer continues in the background; the listener
            // below only logs state, progress and errors, and nothing reports them back to the
            // activity or the post.
            TransferObserver observer = transferUtility.upload(
                    "digivents",        /* The bucket to upload to */
                    "Foto/MostraLaTuaImpronta/" + f.getName(),/* The key for the uploaded object */
                    f        /* The file where the data to upload exists */
            );

            observer.setTransferListener(new TransferListener() {

                @Override
                public void onStateChanged(int id, TransferState state) {
                    Log.i("S3", id + ": " + state.name());
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.i("S3", id + ": " + bytesCurrent + "/" + bytesTotal);
                }

                @Override
                public void onError(int id, Exception ex) {
                    Log.i("S3", id + ": " + ex.toString());
                }

            });
        }

    }

}
