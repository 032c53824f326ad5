/*
 * Shows a full-screen VideoView with media controls, takes the address from getVideoPath, which
 * subclasses override, and starts playing at once.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.dto.ApplicationData;

/**
 * Plays the video "pathVideo" (a URL, or a path relative to PUBLIC_PAHT_URL) full screen, titled
 * "titolo".
 */
public class VideoViewActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_video);
		if (getIntent().getStringExtra("titolo") != null)
			setTitle(getIntent().getStringExtra("titolo"));
		String path = getVideoPath();
		// Text that starts with letters and a colon, such as "http:" or "rtsp:", counts as a full
		// URL; "media/a.mp4" gets the prefix.
		if (!path.matches("(?i)[a-z]+:.*"))
			path = ApplicationData.PUBLIC_PAHT_URL + path;
		VideoView vv = (VideoView) findViewById(R.id.videoView);
		MediaController mc = new MediaController(this);
		mc.setAnchorView(vv);
		vv.setMediaController(mc);
		// Spaces are written as %20 since Uri.parse does not escape them.
		vv.setVideoURI(Uri.parse(path.replace(" ", "%20")));
		vv.start();
	}

	protected String getVideoPath() {
		return getIntent().getStringExtra("pathVideo");
	}
}
