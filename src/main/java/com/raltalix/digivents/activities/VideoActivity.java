/*
 * Changes only where the address comes from: the "urlVideo" extra in place of "pathVideo";
 * playback is the parent's.
 */
package com.raltalix.digivents.activities;

/** Plays the HLS stream "urlVideo" (an .m3u8 URL) as VideoViewActivity does. */
public class VideoActivity extends VideoViewActivity
{
	@Override
	protected String getVideoPath() {
		return getIntent().getStringExtra("urlVideo");
	}
}
