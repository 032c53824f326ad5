/*
 * Turns the camera flash on, as a steady torch or a blinking light, for an object read from
 * ApplicationData, and shows its message beside an on/off switch. onCreate reads duration,
 * frequency, message and URL from the first matching object; once the camera permission is held,
 * readConfiguration asks the URL whether the flash is enabled. accendi starts a worker thread that
 * either holds the torch open or toggles it, and schedules spegni after the duration; spegni
 * releases the steady torch and ends the blinking. MyStateCallback and
 * MyCameraCaptureSessionStateCallback build a camera2 torch request on the smallest output size.
 */
package com.raltalix.digivents.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.TipoOggetto;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class FlashActivity extends DeaActivity {
	private int mDuration;
	private int mFrequency;
	private String mMessage;
	private String mUrl;
	private boolean mAcceso;
	private boolean mFlash;
	private TextView mFlashText;
	private Switch mFlashSwitch;
	private Camera mCamera;
	private Handler mHandler;
	private volatile int mRun; // the switch-on whose blink loop may run; an older loop ends
	private final Semaphore mBlinkCamera = new Semaphore(1); // one blink loop holds the camera at a time

	
	private static final int PERMISSION_REQUEST_CODE = 101;
	
	
	/**
	 * accendi posts this with mDuration as the delay and spegni removes it, so a manual switch-off
	 * cancels the pending automatic one.
	 */
	private Runnable mSpegniFlash = new Runnable() {
		public void run() {
			spegni();
		}
	};
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_flash);
		
		long idTipoOggetto = getIntent().getLongExtra("IdTipoOggetto", 0);
		
		
		TipoOggetto to = ApplicationData.findTipoOggettoById(idTipoOggetto);
		List<Map<String, Object>> oggetti = to.getOggetti();

		for (int i = 0; i < oggetti.size(); i++) {
			// The map value is compared with a boxed Long through equals, so an id stored as an
			// Integer, for instance, does not match.
			if (!oggetti.get(i).get("IdTipoOggetto").equals(idTipoOggetto))
				continue;

			// DURATION and FREQUENCY are in seconds; FREQUENCY 2 gives 2000 ms, so the blink loop
			// stays lit 1000 ms and dark 1000 ms. FREQUENCY 0 means a steady torch, and DURATION 0
			// means no automatic switch-off.
			mDuration = Integer.parseInt(oggetti.get(i).get("DURATION").toString()) * 1000;
			mFrequency = Integer.parseInt(oggetti.get(i).get("FREQUENCY").toString()) * 1000;
			mMessage = oggetti.get(i).get("MESSAGE").toString();
			mUrl = oggetti.get(i).get("URL").toString();
			
			break;
		}
		
		mHandler = new Handler();
		mFlashText = (TextView) findViewById(R.id.flash_text);
		mFlashSwitch = (Switch) findViewById(R.id.flash_switch);
		// The switch stays disabled until readConfiguration reports that the URL enables the
		// flash.
		mFlashSwitch.setEnabled(false);
		mFlashText.setText(mMessage);
		mFlashText.setKeepScreenOn(true);
		mFlashSwitch.setOnCheckedChangeListener(mChangeListener);
		ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
		Utility.setAppFont(mContainer, this);
		
		// Before Android M the permission is granted at install, so the configuration is read at
		// once; from M on it is read here only if already granted, otherwise from
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int perm = checkSelfPermission(Manifest.permission.CAMERA);
			if (perm == PackageManager.PERMISSION_GRANTED) {
				readConfiguration();
			} else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				Utility.showToast(this, "Il permesso è richiesto per l'accensione del flash");
				// The request waits 2000 ms so the rationale toast shows before the system dialog.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							requestPermissions(new String[] {Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}, 2000);
			} else {
				requestPermissions(new String[] {Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
			}
		} else {
			readConfiguration();
		}
	}
	
	@Override
	protected void onStop() {
		// Turns the flash off when the activity stops, releasing the steady torch and ending any
		// blink loop.
		spegni();
		super.onStop();
	}
	
	@SuppressWarnings("deprecation")
	private int getBackCameraId() {
	    // Falls back to camera 0 when no back-facing camera is found, for example on a device with
	    // only a front camera.
	    int cameraId = 0;
	    int numberOfCameras = Camera.getNumberOfCameras();
	    for (int i = 0; i < numberOfCameras; i++) {
	        Camera.CameraInfo info = new Camera.CameraInfo();
	        Camera.getCameraInfo(i, info);
	        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	            cameraId = i;
	            break;
	        }
	    }
	    return cameraId;
	}
	
	private void readConfiguration() {
		new AsyncTask<Void, Boolean, Boolean>() {
			private ProgressDialog progress;
			@Override
			protected void onPreExecute() {
				progress = ProgressDialog.show(FlashActivity.this,
						FlashActivity.this.getResources().getString(R.string.app_name), 
						FlashActivity.this.getResources().getString(R.string.download_data));
			}
			@Override
			protected Boolean doInBackground(Void... params) {
				Boolean b = false;
				// An empty URL, no network, a failed call, bad JSON or a missing status all give
				// false; only a JSON body with status 1 enables the flash.
				if (mUrl == null || mUrl.isEmpty()) {
					b = false;
				} else if (!IoUtils.isNetworkConnected()) {
					b = false;
				} else {
					try {
						OkHttpClient client = new OkHttpClient();
						 Request request = new Request.Builder()
					     .url(mUrl)
					     .build();
					    Response response = client.newCall(request).execute();
					    String strJson = response.body().string();
    					JSONObject json = new JSONObject(strJson);
    					if (json.has("status")) {
    						b = json.getInt("status") == 1 ? true : false;
    					} else {
    						b = false;
    					}
					} catch (Exception e) {
						b = false;
					}
				}
				
				return b;
			}

			@Override
			protected void onPostExecute(Boolean enabled) {
				mFlashSwitch.setEnabled(enabled);
				// With an enabled configuration the flash turns on straight away, without the user
				// touching the switch.
				if (enabled)
					accendi();
				progress.dismiss();
			}
		}.execute();
	}
	
	void accendi() {
		// Each call takes a new run number; a blink loop from an earlier call sees mRun change and
		// stops after its current cycle.
		final int run = ++mRun;
		new Thread(
				new Runnable() {					
					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						// Steady mode keeps the opened back camera in mCamera so spegni can stop
						// and release it.
						if (mFrequency == 0) {
							mCamera = Camera.open(getBackCameraId());
							Camera.Parameters p = mCamera.getParameters();
							p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							mCamera.setParameters(p);
							mCamera.startPreview();
						} else {
							Camera cam;
							Camera.Parameters p;
							// spegni clears mFlash, so the loop runs until switch-off or until a
							// newer accendi changes mRun.
							mFlash = true;
							while(mFlash && run == mRun) {
								// A newer loop waits here until an older one has released the
								// camera, so the two never hold it at the same time; Camera.open
								// with no id opens the first back-facing camera.
								mBlinkCamera.acquireUninterruptibly();
								cam = Camera.open();
								p = cam.getParameters();
								p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
								cam.setParameters(p);
								cam.startPreview();
								try {
									Thread.sleep(mFrequency / 2);
								} catch (Exception e) {}
								// The camera is released at the end of each lit half, so nothing
								// holds it during the dark half.
								cam.stopPreview();
								cam.release();
								mBlinkCamera.release();
								try {
									Thread.sleep(mFrequency / 2);
								} catch (Exception e) {}
							}
						}
					}
				}).start();
		
		// The switch-off is posted on the UI-thread Handler, so spegni always runs on the UI
		// thread.
		if (mDuration > 0) {
			mHandler.postDelayed(mSpegniFlash, mDuration);
		}
		// The listener is detached while the switch is set; otherwise setChecked would call
		// onCheckedChanged and re-enter accendi or spegni. spegni does the same.
		mFlashSwitch.setOnCheckedChangeListener(null);
		mFlashSwitch.setChecked(true);
		mFlashSwitch.setOnCheckedChangeListener(mChangeListener);
		mAcceso = true;
	}

	@SuppressWarnings("deprecation")
	void spegni() {
		// Removing the pending callback keeps a timer from an earlier switch-on from turning off a
		// later one.
		mHandler.removeCallbacks(mSpegniFlash);
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		// Clearing mFlash ends a blink loop after its current cycle; the loop releases its own
		// camera.
		mFlash = false;
		mAcceso = false;
		mFlashSwitch.setOnCheckedChangeListener(null);
		mFlashSwitch.setChecked(false);
		mFlashSwitch.setOnCheckedChangeListener(mChangeListener);
	}
	
	private CompoundButton.OnCheckedChangeListener mChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The switch's new state is not read; mAcceso alone decides, so every change toggles
			// the flash.
			if (mAcceso) {
				spegni();
			} else {
				accendi();
			}
		}
	};


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If the request is denied or cancelled, the switch stays disabled and the flash off.
		if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			readConfiguration();
		}
	}
	
	
	
	
	
	CameraManager mCameraManager;
	CaptureRequest.Builder mBuilder;
	private CameraDevice mCameraDevice;
	private CameraCaptureSession mSession;
	
	@TargetApi(21)
	class MyStateCallback extends CameraDevice.StateCallback {
		
		/**
		 * Starts from the first size and switches to any size no larger in both dimensions;
		 * 1920x1080, 640x480 and 320x240 give 320x240, while two sizes where neither fits inside
		 * the other keep the earlier one.
		 */
		private Size getSmallestSize(String cameraId) throws CameraAccessException {
			StreamConfigurationMap map = mCameraManager.getCameraCharacteristics(cameraId)
					.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
			if (outputSizes == null || outputSizes.length == 0) {
				throw new IllegalStateException("Camera " + cameraId + "doesn't support any outputSize.");
			}
			Size chosen = outputSizes[0];
			for (Size s : outputSizes) {
				if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
					chosen = s;
				}
			}
			return chosen;
			}

			@Override
			public void onOpened(CameraDevice camera) {
				mCameraDevice = camera;
				try {
					// The request asks for auto exposure and the torch flash mode; the torch stays
					// lit while the session repeats it.
					mBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

					mBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
					mBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

					List<Surface> list = new ArrayList<Surface>();
					// An off-screen SurfaceTexture gives the capture a target without showing any
					// preview; its buffers get the smallest output size.
					SurfaceTexture mSurfaceTexture = new SurfaceTexture (1);

					Size size = getSmallestSize(mCameraDevice.getId());
					mSurfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());

					Surface mSurface = new Surface(mSurfaceTexture);
					list.add(mSurface);
					mBuilder.addTarget(mSurface);
					// Once the session is ready, MyCameraCaptureSessionStateCallback.onConfigured
					// starts the repeating request; a null handler means callbacks use the calling
					// thread's looper.
					camera.createCaptureSession(list,
							new MyCameraCaptureSessionStateCallback(),
							null);
				} catch (CameraAccessException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onDisconnected(CameraDevice camera) {
			}

			@Override
			public void onError(CameraDevice camera, int error) {
			}
		}
		
		@TargetApi(21)
		class MyCameraCaptureSessionStateCallback extends CameraCaptureSession.StateCallback {

			@Override
			public void onConfigured(CameraCaptureSession session) {
				mSession = session;
				try {
					// Repeating the request keeps the torch lit for as long as the session runs.
					mSession.setRepeatingRequest(mBuilder.build(), null, null);
				} catch (CameraAccessException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onConfigureFailed(CameraCaptureSession session) {
			}

	}
}
