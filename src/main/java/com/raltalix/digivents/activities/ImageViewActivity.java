/*
 * Shows one remote image full screen with pinch zoom, and lets the user step through a list of
 * image URLs and save the current one to the device's Pictures folder. onCreate reads the starting
 * URL and the optional URL list from the launching intent, styles the next/back buttons from the
 * current event's colours, and loads the first image. actionBack and actionNext move a shared
 * index over mUrls with wrap-around and reload through downloadImageForPreview. The download
 * button goes through the storage-permission check, and onRequestPermissionsResult resumes it once
 * granted. downloadImageToGallery saves whatever mDownloadUrl holds at that moment.
 */
package com.raltalix.digivents.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.imagezoom.ImageViewTouch;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.fontawesome.ButtonAwesome;
import com.raltalix.digivents.fontawesome.TextAwesome;
import com.raltalix.digivents.synchro.IoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ImageViewActivity extends DeaActivity {	
	private ImageViewTouch mImage;
	private ProgressDialog mProgress;
	/**
	 * Starts as an empty array so it is never null. It is only replaced when the intent carries a
	 * "urls" extra.
	 */
	private String[] mUrls;
	/**
	 * Stays 0 when the starting URL is not found in mUrls, so the first image in the list becomes
	 * the point that next/back count from.
	 */
	private int mImageCurrentIdx;
	/**
	 * Always the absolute URL of the image on screen, because every path that sets it prefixes
	 * relative values with ApplicationData.BASE_URL. The gallery download reuses it as is.
	 */
	private String mDownloadUrl;
	private ImageView ivIconZoom;
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult to tell this request
	 * apart from others handled by the superclass.
	 */
	private static final int REQUEST_CODE_WRITE_GALLERY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.com_raltalix_image_view);

		mUrls = new String[]{};
		mProgress = null;

		ivIconZoom = (ImageView) findViewById(R.id.ivIconZoom);
		TextAwesome btnExtra = (TextAwesome)findViewById(R.id.button_extra);
		mImage = (ImageViewTouch) findViewById(R.id.image);
		ButtonAwesome btnNext = (ButtonAwesome) findViewById(R.id.button_next);
		ButtonAwesome btnBack = (ButtonAwesome) findViewById(R.id.button_back);

		btnExtra.setText(R.string.fa_download);
		btnExtra.setVisibility(View.VISIBLE);
		btnExtra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before Android M, storage permission is granted at install time, so the download
				// starts directly. From M on, a missing grant is requested first and the download
				// resumes in onRequestPermissionsResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_CODE_WRITE_GALLERY);
					}else{
						downloadImageToGallery();
					}
				}else{
					downloadImageToGallery();
				}
			}
		});
		mImage.setFitToScreen(true);
		// The first touch hides the zoom hint icon. Returning false leaves the event unconsumed,
		// so ImageViewTouch still receives it for panning and zooming.
		mImage.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ivIconZoom.setVisibility(View.GONE);
				return false;
			}
		});

		// Any exception while reading extras, parsing colours or building the URL is only printed.
		// In that case no image load is started.
		try{
			Intent i = getIntent();
			mDownloadUrl = i.getStringExtra("image");
			if(i.hasExtra("urls")){
				mUrls = getIntent().getStringArrayExtra("urls");
				// The match ignores case, and the loop stops at the first hit, so with duplicates
				// the earliest index is used.
				for(int idx=0; idx<mUrls.length; idx++){
					if(mUrls[idx].equalsIgnoreCase(mDownloadUrl)){
						mImageCurrentIdx = idx;
						break;
					}
				}

				Evento e = ApplicationData.getEvento();
				String hexBgCellColor = e.getBgCellColor();

				String hexCellFontColor;
				//se non c'è indicato il colore del font per le celle agisco per compatibilità con i colori usati in precedenza
				if(e.getCellFontColor().isEmpty()) hexCellFontColor = e.getFontColor();
				else hexCellFontColor = e.getCellFontColor();

				if(!hexBgCellColor.isEmpty()){
					// The background colour is passed through Utility.aggiungiAlfa with 127 before
					// use. The same drawable instance is shared by both buttons.
					int decBgCellColor =  Utility.aggiungiAlfa(Color.parseColor(hexBgCellColor), 127);

					GradientDrawable gd = new GradientDrawable();
					// The radius is in pixels scaled by density, so with density 2.0 the corners
					// are 20 px.
					gd.setCornerRadius(10 * Utility.getDensity(this));
					gd.setColor(decBgCellColor);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						btnNext.setBackground(gd);
					else
						btnNext.setBackgroundDrawable(gd);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
						btnBack.setBackground(gd);
					else
						btnBack.setBackgroundDrawable(gd);
				}
				int decCellFontColor = Color.parseColor(hexCellFontColor);
				Utility.setTextViewColor(btnNext, decCellFontColor);
				Utility.setTextViewColor(btnBack, decCellFontColor);
			}else{
				// Without a "urls" extra there is nothing to page through, so next/back are
				// hidden. This also keeps actionBack from indexing the empty array.
				btnNext.setVisibility(View.GONE);
				btnBack.setVisibility(View.GONE);	
			}

			//Se lo url è relativo concateno quello base
			if( !mDownloadUrl.startsWith("http") )
				mDownloadUrl = ApplicationData.BASE_URL + mDownloadUrl;

			downloadImageForPreview(mDownloadUrl);
		}catch (Exception e){
			e.printStackTrace();		
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode){
			case REQUEST_CODE_WRITE_GALLERY:{
				// An empty grantResults array, which a cancelled request can produce, is treated
				// as a denial, so nothing is downloaded.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					downloadImageToGallery();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Wraps from the first image to the last. With 3 URLs, index 0 becomes -1 and is reset to 2.
	 */
	public void actionBack(View v){	
		mImageCurrentIdx--;
		if(mImageCurrentIdx<0) mImageCurrentIdx = mUrls.length-1;      
		mDownloadUrl = mUrls[mImageCurrentIdx];

		//Se lo url è relativo concateno quello base
		if( !mDownloadUrl.startsWith("http") )
			mDownloadUrl = ApplicationData.BASE_URL + mDownloadUrl;

		downloadImageForPreview(mDownloadUrl);  
	}

	/**
	 * Wraps from the last image to the first. With 3 URLs, index 2 becomes 3, which equals the
	 * length, so it is reset to 0.
	 */
	public void actionNext(View v){
		mImageCurrentIdx++;
		if(mImageCurrentIdx==mUrls.length) mImageCurrentIdx = 0;      
		mDownloadUrl = mUrls[mImageCurrentIdx];

		//Se lo url è relativo concateno quello base
		if( !mDownloadUrl.startsWith("http") )
			mDownloadUrl = ApplicationData.BASE_URL + mDownloadUrl;

		downloadImageForPreview(mDownloadUrl); 
	}

	/**
	 * A progress dialog is opened when loading starts and closed on failure, completion or
	 * cancellation. mProgress is replaced on every load.
	 */
	private void downloadImageForPreview(final String url) {		
		ImageLoader.getInstance().displayImage(url, mImage, new ImageLoadingListener() {          

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				mProgress = ProgressDialog.show(ImageViewActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
			}			

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mProgress.dismiss();				
			}			

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mProgress.dismiss();				
			}			

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				mProgress.dismiss();				
			}
		});
	}

	private void downloadImageToGallery() {
		// When there is no network connection, nothing happens and no message is shown.
		if(IoUtils.isNetworkConnected()){
			new AsyncTask<Void, File, File>() {
				@Override
				protected void onPreExecute() {
					mProgress = ProgressDialog.show(ImageViewActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
				}

				@Override
				protected File doInBackground(Void... params) {
					// The file goes into a subfolder of the public Pictures directory named after
					// the app.
					File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
					File dir = new File(download, getString(R.string.app_name));
					File fileResult = null;
					try {
						fileResult = IoUtils.downloadFile(mDownloadUrl, dir);
					}
					catch (Exception ex){}
					return fileResult;
				}

				@Override
				protected void onPostExecute(File result) {
					mProgress.dismiss();
					if(result != null){
						Utility.showToast(ImageViewActivity.this, ImageViewActivity.this.getString(R.string.download_image_complete));

						//Tell the media scanner about the new file so that it is
						//immediately available to the user.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri contentUri = Uri.fromFile(result);
						mediaScanIntent.setData(contentUri);
						ImageViewActivity.this.sendBroadcast(mediaScanIntent);
					}else Utility.showToast(ImageViewActivity.this, ImageViewActivity.this.getString(R.string.download_image_error));
				}
			}.execute();
		}
	}
}
