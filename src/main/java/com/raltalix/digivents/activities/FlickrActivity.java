/*
 * Shows a grid of Flickr photos for one object, searched by the object's NSID and its optional
 * TAGS. onCreate builds the flickr.photos.search URL, downloads the JSON on a worker thread and
 * collects each photo's large image URL in mImageUrls. It then hands the photo array to
 * FlickrListContentAdapter on the UI thread. Tapping a photo opens ImageViewActivity with that
 * photo's URL and the full list of URLs.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.FlickrListContentAdapter;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlickrActivity extends DeaActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_flickr);
		mImageUrls = new ArrayList<String>();
		
		long objectId = getIntent().getLongExtra("id", 0);
		Map<String, Object> obj = ApplicationData.findOggetto(objectId);
		
		String tmp = "https://api.flickr.com/services/rest/?method=flickr.photos.search&api_key=YOUR_FLICKR_API_KEY&user_id=" + obj.get("NSID");
		
		if (obj.get("TAGS") != null) {
			// The one-argument encode uses the platform default charset.
			tmp += "&tags=" + URLEncoder.encode("" + obj.get("TAGS"));
		}
		
		// Asks for at most 100 photos; nojsoncallback=1 makes the reply plain JSON with no
		// callback wrapper.
		tmp += "&per_page=100&format=json&nojsoncallback=1";
		
		final String url = tmp;
		
		final GridView gallery = (GridView) findViewById(R.id.gallery);
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				try {
					JSONObject p = (JSONObject) parent.getItemAtPosition(position);
					// Built from farm, server, id and secret with the _b suffix, the same way as
					// the URLs collected in the download thread.
					String urlPhoto = "https://farm" + p.get("farm") + ".static.flickr.com/" + p.get("server") + "/" + p.get("id") + "_" + p.get("secret") + "_b.jpg";
					Intent i = new Intent(FlickrActivity.this, ImageViewActivity.class);
					i.putExtra("image", urlPhoto);
					// mImageUrls is filled on the worker thread before the adapter is set, so the
					// list is complete by the time any photo can be tapped.
					String[] urls = mImageUrls.toArray(new String[] {});
					i.putExtra("urls", urls);
					startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		final ProgressDialog pd = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.download_data));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] buf = IoUtils.readRemoteFile(url);
					// byteToString joins lines with no separators; JSON needs no line breaks
					// between tokens, so parsing still works.
					JSONObject obj = new JSONObject(byteToString(buf));
					JSONObject photos = obj.getJSONObject("photos");
					JSONArray row_photos = photos.getJSONArray("photo");

					for(int i = 0; i < row_photos.length(); i++){
						JSONObject p = row_photos.getJSONObject(i);
						String urlPhoto = "https://farm" + p.get("farm") + ".static.flickr.com/" + p.get("server") + "/" + p.get("id") + "_" + p.get("secret") + "_b.jpg";
						mImageUrls.add(urlPhoto);
					}
					
					final FlickrListContentAdapter adapter = new FlickrListContentAdapter(FlickrActivity.this, row_photos);
					FlickrActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gallery.setAdapter(adapter);
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
					FlickrActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utility.showToast(FlickrActivity.this, getString(R.string.download_error));
						}
					});
				}
				// The catch does not return, so the dialog is dismissed after both success and
				// failure.
				pd.dismiss();
			}
		}).start();
		
	}
	
	/**
	 * Decodes with the platform default charset and drops line breaks, so the whole reply comes
	 * back as one line.
	 */
	private static String byteToString(byte[] buf) throws Exception {
		StringBuffer sb = new StringBuffer();
		BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf)));
		String s;
		while ((s = r.readLine()) != null) {
			sb.append(s);
		}
		return sb.toString();
	}
	
	private List<String> mImageUrls;
}
