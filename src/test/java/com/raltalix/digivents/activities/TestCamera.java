package com.raltalix.digivents.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Robolectric's camera, as a device would be seen from outside: whether a torch is lit (a preview
 * running with the flash mode set to torch) and how many times one was lit; a picture is a real
 * JPEG (Robolectric's own hands over an empty one).
 */
@Implements(Camera.class)
public class TestCamera extends ShadowCamera {
	static volatile boolean lit;
	static volatile int lightings;

	@RealObject
	private Camera real;
	private boolean torch;

	@Implementation
	protected void setParameters(Camera.Parameters p) {
		super.setParameters(p);
		torch = Camera.Parameters.FLASH_MODE_TORCH.equals(p.getFlashMode());
	}

	@Implementation
	protected void startPreview() {
		super.startPreview();
		if (torch) {
			lit = true;
			lightings++;
		}
	}

	@Implementation
	protected void release() {
		super.release();
		lit = false;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		final Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		jpeg.onPictureTaken(out.toByteArray(), real);
	}
}
