/*
 * Shadows Camera for tests. setParameters records whether torch mode was set, and startPreview
 * then counts a lighting and flags any overlap. release clears the lit state, and takePicture
 * hands a 640x480 JPEG straight to the jpeg callback. The three statics are shared by every
 * instance and every thread, so a test reads them without holding a camera.
 */
package com.raltalix.digivents.activities;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Robolectric's camera, as a device would be seen from outside: whether a torch is lit (a preview
 * running with the flash mode set to torch), how many times one was lit and whether two were at once; a picture is a real
 * JPEG made with the JDK's ImageIO (Robolectric's camera hands over an empty one, and its legacy
 * graphics, the mode that runs on every platform, write no real JPEG).
 */
@Implements(Camera.class)
public class TestCamera extends ShadowCamera {
	/**
	 * True from a torch preview until any camera is released.
	 */
	static volatile boolean lit;
	/**
	 * Count of torch previews started; nothing in this class resets it.
	 */
	static volatile int lightings;
	static volatile boolean twoLit; // a torch lit while another one was: a device has one camera to open

	@RealObject
	private Camera real;
	/**
	 * Per instance: whether the last parameters set asked for torch mode.
	 */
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
			// Checked before lit is set, so a torch started while another is lit sets twoLit, and
			// it stays set.
			twoLit |= lit;
			lit = true;
			lightings++;
		}
	}

	@Implementation
	protected void release() {
		super.release();
		// Clears lit whether or not this camera had the torch on.
		lit = false;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// An all-black image; only that the bytes form a valid JPEG matters.
			ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
		} catch (IOException e) {
			// A failed write becomes an AssertionError, so the test fails instead of getting no
			// picture.
			throw new AssertionError(e);
		}
		// Only the jpeg callback is called, synchronously, with the real camera; shutter and raw
		// are ignored.
		jpeg.onPictureTaken(out.toByteArray(), real);
	}
}
