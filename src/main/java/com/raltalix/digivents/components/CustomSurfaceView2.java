/*
 * Each preview frame arrives as bytes treated as NV21 and becomes a JPEG, then a Bitmap. The
 * parent's upright turns it, it is kept in frame, and invalidate makes onDraw paint it. The
 * preview size is read after the parent's startCamera has set it, since the bytes are decoded at
 * that size.
 */
package com.raltalix.digivents.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

/**
 * Camera preview (front camera first) that draws each preview frame itself, cropped to fill the
 * view, so that a snapshot of the screen's views holds the picture; a surface alone would not.
 */
public class CustomSurfaceView2 extends CustomSurfaceView {
	private Bitmap frame;
	private int frameWidth, frameHeight;

	public CustomSurfaceView2(Context context) {
		super(context);
		// Replaces the parent's back-camera choice before any surface callback can open a camera.
		cameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		// A SurfaceView skips onDraw unless this is cleared.
		setWillNotDraw(false);
	}

	@Override
	protected void startCamera() {
		super.startCamera();
		if (camera == null)
			return;
		Camera.Size s = camera.getParameters().getPreviewSize();
		frameWidth = s.width;
		frameHeight = s.height;
		camera.setPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera c) {
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				new YuvImage(data, ImageFormat.NV21, frameWidth, frameHeight, null)
						.compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), 80, jpeg);
				Bitmap b = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
				if (b != null) {
					frame = upright(b);
					invalidate();
				}
			}
		});
	}

	@Override
	protected void stopCamera() {
		// The callback is removed before release so that no frame arrives for a released camera.
		if (camera != null)
			camera.setPreviewCallback(null);
		super.stopCamera();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (frame == null)
			return;
		// Centre-crop: a 1080x1920 view and a 480x640 frame give scale max(2.25, 3) = 3, which
		// makes a 1440x1920 image shifted left by 180.
		float scale = Math.max((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		m.postTranslate((getWidth() - frame.getWidth() * scale) / 2f, (getHeight() - frame.getHeight() * scale) / 2f);
		canvas.drawBitmap(frame, m, null);
	}
}
