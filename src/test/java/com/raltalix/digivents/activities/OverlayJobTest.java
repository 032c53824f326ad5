/*
 * Robolectric tests of the camera screens with overlay, using TestCamera as the camera shadow; a
 * user is signed in before each test. capture opens a function's screen, raises its surface and
 * presses capture. preview answers PreviewImageWithOverlayActivity with a button and feeds its
 * result back to the overlay screen. An accepted photo and its overlay version must both be
 * uploaded and posted, a deleted one must be neither kept nor sent, and the superhero capture must
 * be saved as a JPEG and viewed.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonArray;
import com.raltalix.digivents.R;
import com.raltalix.digivents.StandInTest;
import com.raltalix.digivents.dto.ApplicationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Photo with overlay (capture, preview, S3 upload, wall post) and the superhero snapshot. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestCamera.class)
public class OverlayJobTest extends StandInTest {
	/**
	 * Folder prefix where an uploaded photo is expected, followed by its file name.
	 */
	private static final String S3 = "https://s3-eu-west-1.amazonaws.com/digivents/Foto/MostraLaTuaImpronta/";

	@Before
	public void device() throws Exception {
		shadowOf(ApplicationData.APPLICATION).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Both the back and front facings get a camera info with orientation 90, so either camera
		// the screens open is described.
		for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
			final Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			info.orientation = 90;
			ShadowCamera.addCameraInfo(facing, info);
		}
		openHome("mario.rossi", "mario123");
	}

	/** Opens the function's screen, brings its camera surface up and presses the capture button. */
	private <T extends Activity> T capture(Class<T> type, long funzione) {
		final T a = Robolectric.buildActivity(type, tapFunction(home, funzione)).setup().get();
		final SurfaceView sv = (SurfaceView) ((ViewGroup) a.findViewById(R.id.surface_view_layout)).getChildAt(0);
		// Robolectric does not create the surface, so each registered callback gets surfaceCreated
		// by hand before capture is pressed.
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(sv.getHolder());
		}
		a.findViewById(R.id.capture_button_layout).performClick();
		return a;
	}

	/** Answers the preview of the capture with the button; gives the overlay picture. */
	private File preview(OverlayAlleanzaActivity overlay, int button) {
		// The capture started the preview for a result; that intent's data is the path of the
		// overlay picture.
		final Intent i = shadowOf(overlay).getNextStartedActivityForResult().intent;
		final Activity preview = Robolectric.buildActivity(PreviewImageWithOverlayActivity.class, i).setup().get();
		assertNotNull(((ImageView) preview.findViewById(R.id.image_preview)).getDrawable());
		preview.findViewById(button).performClick();
		// Hands the preview's result code and intent back to the overlay screen, as the platform
		// would.
		shadowOf(overlay).receiveResult(i, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
		return new File(i.getData().getPath());
	}

	private static byte[] get(String url) {
		// Gives the body at url, or null on any failure; the tests read null as not uploaded.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void acceptedPhotoAndItsOverlayVersionAreUploadedAndPostedOnTheWall() throws Exception {
		final OverlayAlleanzaActivity overlay = capture(OverlayAlleanzaActivity.class, 231);
		final File withOverlay = preview(overlay, R.id.layout_confirm_button);
		// The photo without overlay sits in the same folder, with the same name minus _overlay.
		final File original = new File(withOverlay.getParent(), withOverlay.getName().replace("_overlay", ""));
		assertTrue(waitFor(overlay::isFinishing));
		final JsonArray posts = expo().getAsJsonArray("Post");
		// Three posts: the one already there, then the plain photo at index 1 and the overlay
		// photo at 2.
		assertEquals(3, posts.size());
		assertEquals(S3 + original.getName(), posts.get(1).getAsJsonObject().get("URL").getAsString());
		assertEquals(S3 + withOverlay.getName(), posts.get(2).getAsJsonObject().get("URL").getAsString());
		// The uploads finish apart from the posts, so both files are waited for before their bytes
		// are compared with the local ones.
		assertTrue(waitFor(() -> get(S3 + original.getName()) != null && get(S3 + withOverlay.getName()) != null));
		assertArrayEquals(Files.readAllBytes(original.toPath()), get(S3 + original.getName()));
		assertArrayEquals(Files.readAllBytes(withOverlay.toPath()), get(S3 + withOverlay.getName()));
		assertTrue(new String(get(ApplicationData.BASE_URL + "social/wall.aspx"), "UTF-8").contains(S3 + withOverlay.getName()));
	}

	@Test
	public void deletedPhotoIsNeitherKeptNorSent() throws Exception {
		final File withOverlay = preview(capture(OverlayAlleanzaActivity.class, 231), R.id.layout_cancel_button);
		assertFalse(withOverlay.exists());
		// Gives time for any upload or post to appear; the post count must stay 1.
		Thread.sleep(300);
		assertEquals(1, expo().getAsJsonArray("Post").size());
		assertNull(get(S3 + withOverlay.getName()));
	}

	@Test
	public void superheroSnapshotIsSavedAsJpegAndOpened() throws Exception {
		// The superhero capture starts a viewer for the image directly, with no preview for a
		// result.
		final Intent view = shadowOf(capture(OverlaySupereroeActivity.class, 232)).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		final File f = new File(view.getData().getPath());
		// Saved as IMG_, digits, then .jpg, not empty, in a folder named after the app.
		assertTrue(f.getName().matches("IMG_\\d+\\.jpg") && f.length() > 0);
		assertEquals(home.getString(R.string.app_name), f.getParentFile().getName());
	}

	@Test
	public void withoutThePermissionsTheCameraButtonsDoNothing() throws Exception {
		shadowOf(ApplicationData.APPLICATION).denyPermissions(Manifest.permission.CAMERA);
		final OverlayAlleanzaActivity a = Robolectric.buildActivity(OverlayAlleanzaActivity.class, tapFunction(home, 231)).setup().get();
		// The denial is given straight to the screen and earlier starts are cleared, so any start
		// found afterwards could only come from the two clicks.
		a.onRequestPermissionsResult(OverlayAlleanzaActivity.CAPTURE_REQUEST_PERMISSION,
				new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.capture_button_layout).performClick();
		a.findViewById(R.id.switch_button_layout).performClick();
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void aFullSizePhotoIsPreviewedSampledDown() throws Exception {
		final File photo = tmp.newFile("photo.jpg");
		// A 1920 by 2560 JPEG written to a temp file; the preview must show it smaller on both
		// sides.
		ImageIO.write(new BufferedImage(1920, 2560, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		final Activity preview = Robolectric.buildActivity(PreviewImageWithOverlayActivity.class, new Intent().setData(Uri.fromFile(photo))).setup().get();
		final Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.image_preview)).getDrawable()).getBitmap();
		assertTrue(shown.getWidth() < 1920 && shown.getHeight() < 2560);
	}
}
