/*
 * Shows the user's QR code, generated by Utility, with the title tinted in the event's font colour
 * when one is set and the app font applied. Once the header finishes, the window background is
 * switched to white.
 */
package com.raltalix.digivents.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;

public class MyQrActivity extends DeaActivity {
	
    private ImageView ivQrCode;
    private TextView tvTitolo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.com_raltalix_myqr);

	    ivQrCode = (ImageView)findViewById(R.id.ivQrCode);

	    Bitmap qrBitmap = Utility.generateMyQrCode(this);
	    ivQrCode.setImageBitmap(qrBitmap);

	    String fontColor = ApplicationData.getEvento().getFontColor();
		// An empty colour leaves the title with its layout colour; the title view is looked up
		// only in this case, so tvTitolo stays null otherwise.
		if (!fontColor.isEmpty()){
		    tvTitolo = (TextView) findViewById(R.id.tvTitoloList);
			tvTitolo.setTextColor(Color.parseColor(fontColor));
		}

	    ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView(); 
    	Utility.setAppFont(mContainer, this);
	}

	@Override
	public void onHeaderFinished(){
		// Runs after the base class handles the finished header; any failure setting the
		// background is printed and ignored.
		super.onHeaderFinished();
		
		// Posted to the UI thread so the window is changed there, whichever thread calls this.
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				try{
					getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});

	}

}
