/*
 * Shows media entries held in maps as rows with a font icon and a name. Each getView inflates a
 * new row, picks the icon from the map's "tipo", "video", "img" and "pdf" keys, colours the text
 * with the event's cell font colour, and gives the row a rounded background coloured by
 * Utility.creaColoreCelle.
 */
package com.raltalix.digivents.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.fontawesome.TextAwesome;

import java.util.List;
import java.util.Map;

/**
 * Adapter delle liste
 * 
 */

public class MediaListContentAdapter extends SimpleAdapter {
	
	private Context context;
	private int layout;
	public MediaListContentAdapter(Context context, int layout, List<Map<String,Object>> data, String[] from, int[] to) {
		super(context, data, layout, from, to);
		this.context = context;
		this.layout = layout;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		View row = inflater.inflate(layout, parent, false);
		
		Map<String,Object> item = (Map<String,Object>) getItem (position);
		
		// Each map must hold a Character under "tipo"; a missing value fails when unboxed.
		char value = (Character) item.get ("tipo");
		TextAwesome iv = (TextAwesome)row.findViewById(R.id.ivMediaIcon);
		// 'd' indica un file, altrimenti una cartella
		if (value == 'd')
		{
			// The checks run in order and the last match wins: PDF by default, video if a video
			// value exists, then image if an img value exists and no pdf value does. Example:
			// video and img present, pdf absent, gives the image icon.
			iv.setText(R.string.fa_file_pdf_o);
			if (item.get("video") != null)
				iv.setText(R.string.fa_file_video_o);		
			if (item.get("img") != null && item.get ("pdf") == null)
				iv.setText(R.string.fa_file_image_o);
		}
		else
		{
			iv.setText(R.string.fa_folder_o);
		}
		
		TextView tv = (TextView)row.findViewById(R.id.tvDescrizioneMedia);
		tv.setText( (String)item.get ("Nome"));
		
		// An empty cell colour falls back to the event's general font colour; Color.parseColor
		// throws if the result is not a valid colour string.
		String cellFontColorHex = ApplicationData.getEvento().getCellFontColor();
		if (cellFontColorHex.isEmpty())
		{
			cellFontColorHex = ApplicationData.getEvento().getFontColor();
		}
		int cellFontColor = Color.parseColor(cellFontColorHex);
		Utility.setViewGroupTextColor((ViewGroup) row, cellFontColor);

		GradientDrawable gd = new GradientDrawable();
		// The radius is 7 density-independent pixels in pixels; the context must be an Activity
		// for this cast.
		gd.setCornerRadius( 7 * Utility.getDensity((Activity)context) );
        gd.setColor(Utility.creaColoreCelle(Color.WHITE));
		row.setBackgroundDrawable(gd);
		
		return row;
	}

}
