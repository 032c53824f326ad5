/*
 * The surface callbacks open the camera when the surface appears and release it when it goes.
 * startCamera picks 4:3 preview and picture sizes with pick and turns the preview with rotation.
 * upright later turns and mirrors the taken picture the same way, so the saved image matches the
 * screen. takePicture decodes the JPEG, draws the overlay view over a copy and writes both files,
 * and callers get them through PhotoTaken.
 */
package com.raltalix.digivents.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.raltalix.digivents.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Live camera preview of the photo-with-overlay screen (back camera first; switchCamera goes to the
 * next one). takePicture saves the shot twice under Pictures/<app name>: as the user saw it, and
 * with the screen's overlay image (R.id.overlay_image) drawn where it lies over this view.
 */
public class CustomSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * done is called only when both files were written.
	 */
	public interface PhotoTaken {
		void done(File original, File withOverlay);
	}

	/**
	 * Null when no camera is open: stopCamera, a failed startCamera and a destroyed surface all
	 * leave it null.
	 */
	protected Camera camera;
	/**
	 * Index passed to Camera.open; switchCamera moves it on, and CustomSurfaceView2 sets it to the
	 * front camera.
	 */
	protected int cameraId;

	public CustomSurfaceView(Context context) {
		super(context);
		cameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		getHolder().addCallback(this);
	}

	/** The first camera facing that way, else camera 0. */
	protected static int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
				return i;
		}
		return 0;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopCamera();
	}

	protected void startCamera() {
		try {
			camera = Camera.open(cameraId);
			Camera.Parameters p = camera.getParameters();
			// 4:3 sizes, so that the picture shows what the preview showed in the 3:4 frame: the
			// smallest preview that covers this view, and the largest picture.
			Camera.Size s = pick(p.getSupportedPreviewSizes(), Math.max(getWidth(), getHeight()));
			if (s != null)
				p.setPreviewSize(s.width, s.height);
			s = pick(p.getSupportedPictureSizes(), Integer.MAX_VALUE);
			if (s != null)
				p.setPictureSize(s.width, s.height);
			camera.setParameters(p);
			// Example: a back camera mounted at 90 with the display at Surface.ROTATION_90 gives
			// (90 - 90 + 360) % 360 = 0. A front camera at 270 with the display unturned gives
			// 270, and its mirrored preview is set to (360 - 270) % 360 = 90.
			int r = rotation();
			camera.setDisplayOrientation(isFront() ? (360 - r) % 360 : r);
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a camera already in use, releases what was opened and leaves
			// camera null, so takePicture then does nothing.
			stopCamera();
		}
	}

	protected void stopCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void switchCamera() {
		int n = Camera.getNumberOfCameras();
		// With one camera there is nothing to switch to.
		if (n < 2)
			return;
		boolean running = camera != null;
		stopCamera();
		// Wraps round: with three cameras, id 2 goes to 0. If the surface is gone the camera is
		// not reopened here; surfaceCreated opens the new id later.
		cameraId = (cameraId + 1) % n;
		if (running)
			startCamera();
	}

	/** Takes a picture; done gets both files on the main thread. Nothing happens without a camera. */
	public void takePicture(final Activity activity, final PhotoTaken photoTaken) {
		if (camera == null)
			return;
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				// The camera stops its preview after a picture, so the preview is restarted unless
				// the camera was released meanwhile.
				if (camera != null)
					camera.startPreview();
				Bitmap shot = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				if (shot == null)
					return;
				shot = upright(shot);
				// A mutable copy, which a Canvas needs, leaves shot untouched for the plain file.
				Bitmap composed = shot.copy(Bitmap.Config.ARGB_8888, true);
				View overlay = activity.findViewById(R.id.overlay_image);
				if (overlay != null && getWidth() > 0 && getHeight() > 0) {
					int[] mine = new int[2], its = new int[2];
					getLocationInWindow(mine);
					overlay.getLocationInWindow(its);
					Canvas canvas = new Canvas(composed);
					// Maps view pixels onto picture pixels: a 720x960 view over a 2448x3264
					// picture scales by 3.4 both ways. The translate then puts the overlay at its
					// offset from this view.
					canvas.scale((float) shot.getWidth() / getWidth(), (float) shot.getHeight() / getHeight());
					canvas.translate(its[0] - mine[0], its[1] - mine[1]);
					overlay.draw(canvas);
				}
				File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						activity.getString(R.string.app_name));
				dir.mkdirs();
				long now = System.currentTimeMillis();
				File original = new File(dir, "IMG_" + now + ".jpg");
				File withOverlay = new File(dir, "IMG_" + now + "_overlay.jpg");
				// Both files share one timestamp; the overlay copy is written only if the original
				// was, and done only follows when both succeed.
				if (save(shot, original) && save(composed, withOverlay))
					photoTaken.done(original, withOverlay);
			}
		});
	}

	private static boolean save(Bitmap b, File f) {
		try {
			FileOutputStream out = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Among the sizes of ratio 4:3 (all sizes when none is), the smallest whose long side reaches
	 * minLong, else the largest.
	 */
	private static Camera.Size pick(List<Camera.Size> sizes, int minLong) {
		if (sizes == null || sizes.isEmpty())
			return null;
		List<Camera.Size> list = new ArrayList<Camera.Size>();
		for (Camera.Size s : sizes)
			if (s.width * 3 == s.height * 4)
				list.add(s);
		if (list.isEmpty())
			list.addAll(sizes);
		Collections.sort(list, new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size a, Camera.Size b) {
				return Integer.compare(a.width * a.height, b.width * b.height);
			}
		});
		// Example: from 640x480, 1280x720 and 1280x960 with minLong 1000, 1280x720 is dropped as
		// not 4:3, and 1280x960 is the first sorted size whose long side reaches 1000.
		for (Camera.Size s : list)
			if (Math.max(s.width, s.height) >= minLong)
				return s;
		return list.get(list.size() - 1);
	}

	protected boolean isFront() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
	}

	/** Degrees a camera image turns clockwise to stand upright on the screen (before the front mirror). */
	private int rotation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// getRotation gives 0 to 3 quarter turns, so this is the display rotation in degrees.
		int degrees = 90 * ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (info.orientation + degrees) % 360;
		return (info.orientation - degrees + 360) % 360;
	}

	/** A camera image turned as the preview shows it: upright, and mirrored for a front camera. */
	protected Bitmap upright(Bitmap b) {
		Matrix m = new Matrix();
		m.postRotate(rotation());
		if (isFront())
			m.postScale(-1, 1);
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	}
}
