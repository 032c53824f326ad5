/*
 * Downloads one remote image and shows it in a grid and then full size. onCreate starts a
 * background thread that fetches the image named by the "pathImage" extra and decodes it into the
 * shared bitmap list. That thread then posts to the UI thread through the handler, which sets up
 * the grid adapter and the item-click listener. Tapping a cell hides the grid, shows the full
 * image and gives the gesture listener the position, count, view and list. Back from the single
 * image returns to the grid. Touches reach the gesture detector only through onTouchEvent.
 */
package com.raltalix.digivents.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;

public class GalleryViewActivity extends Activity {
	
	private Handler messaggioHandler;
	private ImageView imageView;
	private GridView gridView;
	private GestureDetector mGestureDetector;
	LearnGestureListener gestureListener;
	
	/**
	 * The download thread adds to this list and the adapter and click listener read it on the UI
	 * thread. The handler post comes after the add, so the grid never reads the list before the
	 * image is in it.
	 */
	private ArrayList<Bitmap> bitmap = new ArrayList<Bitmap>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		gestureListener = new LearnGestureListener();
		
		final String pathImage = getIntent().getStringExtra("pathImage");
    	
    	// create our gesture detector
        mGestureDetector = new GestureDetector(this, gestureListener);
        
        setContentView(R.layout.com_raltalix_gallery);
        messaggioHandler = new Handler();
        
        // The dialog is dismissed in one of two places: the posted runnable's finally block on
        // success, or the outer catch when the download or decode throws.
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
        
        new Thread(new Runnable() {
            public void run() {
                try {
					
                	// On any exception from the download or decode, the catch below logs it,
                	// dismisses the dialog and finishes the activity without posting to the UI.
                	byte[] buf = IoUtils.getFile(ApplicationData.BASE_URL + pathImage);
					Bitmap bmp = BitmapFactory.decodeByteArray(buf , 0, buf.length);
					bitmap.add(bmp);
					
					messaggioHandler.post(new Runnable() {
						public void run() {
							try {
								
								imageView = (ImageView) findViewById(R.id.ImageView01);
								
								gridView = (GridView) findViewById(R.id.miaGriglia);
								
								// The adapter is created only here, after the add, so with one
								// download getCount returns 1 and the grid shows a single cell.
								gridView.setAdapter(new ImageAdapter(GalleryViewActivity.this));
														
								gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
										
										imageView.setVisibility(View.VISIBLE);
										gridView.setVisibility(View.GONE);
										
										// gestureListener gets the index, photo count, view and list before the
										// chosen image is shown.
										gestureListener.setPosizione(position);
										gestureListener.setnFoto(bitmap.size());
										gestureListener.setImg(imageView);
										gestureListener.setBit(bitmap);
										
										// Position indexes the same list the adapter draws from,
										// so the full image matches the tapped cell.
										imageView.setImageBitmap(bitmap.get(position));
																					
									}
								});
							} catch (Throwable error) {
							} finally {
								progress.dismiss();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					progress.dismiss();
					finish(); // nothing to show, and the views are not set up for Back
				}
            }
        }).start();
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Every touch the activity receives goes to the detector, whose listener works on the
	    // position, view and list set in the click handler.
	    return mGestureDetector.onTouchEvent(event);
	}
    
    @Override
	public void onBackPressed() {
    	// With the grid showing, Back leaves the activity. With a single image
    	// showing, Back only returns to the grid.
    	if(gridView.getVisibility() == View.VISIBLE){
    	
	      
	      // The views are reset before super.onBackPressed, which then leaves the activity.
	      imageView.setVisibility(View.GONE);
	      gridView.setVisibility(View.VISIBLE);
    	
    	super.onBackPressed();
    	
    	}else{
    		
    		imageView.setVisibility(View.GONE);
		    gridView.setVisibility(View.VISIBLE);
    		
    	}
    }
	
	public class ImageAdapter extends BaseAdapter {
		int imageBackground;
		private Context ctx;

		public ImageAdapter(Context c) {
			ctx = c;
			// Reads the gallery item background from the theme; 1 is the value returned when the
			// attribute is absent.
			TypedArray ta = obtainStyledAttributes(R.styleable.Gallery1);
			imageBackground = ta.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 1);
			ta.recycle();
		}

		public int getCount() {
			return bitmap.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new cell is a 125x125 pixel ImageView with its bitmap stretched to fit; a recycled
		 * view is returned as it is. Both kinds get the theme background.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			if (convertView == null) {
				iv = new ImageView(ctx);
				iv.setImageBitmap(bitmap.get(position));
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setLayoutParams(new GridView.LayoutParams(125,125));

			} else {
				iv = (ImageView) convertView;
			}
			iv.setBackgroundResource(imageBackground);

			return iv;
		}
	}
	
}
