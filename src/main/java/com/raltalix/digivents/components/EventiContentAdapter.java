/*
 * Shows a list of events, each row with an optional icon, the title, the date or date range with
 * an optional place, and a rounded tinted background. The adapter keeps two lists: data, a private
 * copy of all events that filtering reads from, and filtered, the list rows are drawn from. The
 * filter matches titles against the typed text and publishResults refills filtered and refreshes
 * the list. Icons load asynchronously through ImageLoader, and the icon column is either shown in
 * every row or hidden in every row, depending on whether any event has an icon.
 */
package com.raltalix.digivents.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter delle liste
 * 
 */

public class EventiContentAdapter extends ArrayAdapter<Evento> {
	
	private Context context;
	private List<Evento> data;
	private List<Evento> filtered;
	private int layout;
	/**
	 * True when at least one event has a non-blank icon; decided once in the constructor and not
	 * changed by filtering.
	 */
	private boolean imageVisible;
	/**
	 * Day, full month name and year, formatted in the device's default locale.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat ("dd MMMM yyyy");
	
	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		ImageView ivImage;
		TextView tvTesto;
		TextView tvTitolo;
		View ivFreccia;
		View rlivDinamicRow;
	}

	public EventiContentAdapter(Context context, int layout, List<Evento> data) {
		super(context, layout, data);
		this.context = context;
		this.layout = layout;
		// A null list becomes an empty one, so the icon scan and the copy below work.
		if (data == null)
			data = new ArrayList<Evento> ();
		imageVisible = false;
		for (Evento e:data)
		{
			if (e.getIconaEvento() != null && e.getIconaEvento().trim().length() > 0)
			{
				imageVisible = true;
				break;
			}
		}
		// data is a separate copy that filtering never empties, while filtered is the list that
		// was passed in (or the new empty one), so clearing filtered does not lose the events a
		// later filter reads.
		this.data = new ArrayList<Evento>();
		this.data.addAll (data);
		filtered = data;
	}

	@Override
	public int getCount() {
		return filtered.size();
	}

	@Override
	public Evento getItem(int position) {
		return filtered.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the event ids, not positions.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final ViewHolder holder;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layout, parent, false);
			holder = new ViewHolder();
			row.setTag(holder);
			holder.ivImage = (ImageView)row.findViewById(R.id.ivImage);
			holder.ivFreccia = row.findViewById(R.id.ivFreccia);
			holder.rlivDinamicRow = row.findViewById (R.id.rlivDinamicRow);
			holder.tvTitolo = (TextView)row.findViewById(R.id.tvTitolo);
			holder.tvTesto  = (TextView)row.findViewById(R.id.tvTesto);
		} else {
			holder = (ViewHolder)row.getTag();
			// A recycled row first shows the wait image, so it does not show the previous event's
			// icon while the new one loads.
			holder.ivImage.setImageResource(R.drawable.wait);
		}
		
		Evento item = getItem(position);
		try {
			// kind 1: an icon, passed unchanged to Utility.drawableUrl.
			int kind = 1;
			if(item.getIconaEvento() != null && item.getIconaEvento().trim().length() > 0)
			{
				String imagePath = Utility.drawableUrl(item.getIconaEvento(), kind);
				ImageLoader.getInstance().displayImage(imagePath, holder.ivImage, new ImageLoadingListener () {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						Log.d ("IMAGE_LOADER", "started " + imageUri);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						Log.d ("IMAGE_LOADER", "failed " + imageUri + "\n" + failReason);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Log.d ("IMAGE_LOADER", "complete " + imageUri);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						Log.d ("IMAGE_LOADER", "cancelled " + imageUri);
					}					
				});
			}
			else
			{
				// Events without an icon get the launcher icon, which is seen only when
				// imageVisible is true.
				holder.ivImage.setImageResource(R.drawable.ic_launcher);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			holder.ivImage.setImageResource(R.drawable.ic_launcher);
		}
		holder.tvTitolo.setText(item.getDenominazioneConLinguaDefault());
		// Example: with a start and a later end date the text reads start - end in the dd MMMM
		// yyyy pattern; an end equal to or before the start shows only the start, and a place
		// description goes on a second line.
		String date = sdf.format (item.getDataEvento());
		if (item.getDataFineEvento() != null && item.getDataFineEvento().after(item.getDataEvento()))
		{
			date = date + " - " + sdf.format(item.getDataFineEvento());
		}
		if (item.getEventPlaceDescription() != null)
		{
			date = date + "\n" + item.getEventPlaceDescription();
		}
		holder.tvTesto.setText(date);
		
		GradientDrawable gd = new GradientDrawable();
		// The radius is 7 density-independent pixels in pixels, e.g. 14 px at density 2; the
		// context must be an Activity for this cast.
		gd.setCornerRadius( 7 * Utility.getDensity((Activity)context));

		// Three client ids get a pale tint with alpha 25 of 255; every other id gets an opaque
		// light colour.
		if (ApplicationData.ID_CLIENTE() == 37)
		{
			gd.setColor(Color.argb(25, 24, 78, 162));

		}
		else if (ApplicationData.ID_CLIENTE() == 25)
		{
			gd.setColor(Color.argb(25, 0, 144, 54));
		}
		else if (ApplicationData.ID_CLIENTE() == 136)
		{
			gd.setColor(Color.argb(25, 24, 78, 162));

		}
		else
		{
			gd.setColor(Color.argb(255, 224, 255, 255));
		}
        
		// setBackground exists only from API 16; older versions use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
			row.setBackground(gd);
        } else{
        	row.setBackgroundDrawable(gd);
        }
		if (imageVisible)
			holder.ivImage.setVisibility(View.VISIBLE);
		else
			holder.ivImage.setVisibility(View.GONE);

		holder.ivFreccia.setVisibility(View.VISIBLE);
		
		// For this client id every TextView in the row, at any depth, is recoloured.
		if (ApplicationData.ID_CLIENTE() == 79)
		{
			setTextColor((ViewGroup)row, context);
		}
		
		return row;
	}
	
	@Override
	public Filter getFilter() {
		return new Filter () {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults fr = new FilterResults();
				// A null constraint leaves values null and count 0, which publishResults treats as
				// no matches, emptying the list.
				if (constraint != null)
				{
					List<Evento> res = new ArrayList<Evento>();
					// An empty constraint returns the full copy; otherwise the title is matched
					// case-insensitively as a substring, e.g. "fest" matches "Rock Festival".
					if (constraint.length() == 0)
						res = data;
					else
					{
						for (Evento e: data)
						{
							if (e.getDenominazioneConLinguaDefault().toLowerCase()
									.contains (constraint.toString().toLowerCase()))
								res.add(e);
						}						
					}
					fr.count = res.size();
					fr.values = res;
				}
				return fr;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,	FilterResults results) {
				List<Evento> res = (List<Evento>)results.values;
				// res always comes from data, the copy, so clearing filtered and the adapter list
				// here does not affect what is added back.
				filtered.clear();
				clear();
				
				if (res != null && res.size() > 0)
				{
					filtered.addAll(res); 
				}
				notifyDataSetChanged();
			}
		};
	}
	
	/**
	 * Walks the view tree depth-first and sets each TextView's colour to #9A7D3A, recursing into
	 * nested ViewGroups.
	 */
	private void setTextColor(ViewGroup mContainer, Context act)
	{
	    if (act == null)
	        return;

	    Typeface mFont = Typeface.createFromAsset(act.getAssets(), "Helvetica__.ttf");
	    if (mContainer == null || mFont == null)
	        return;

	    final int mCount = mContainer.getChildCount();

	    // Loop through all of the children.
	    for (int i = 0; i < mCount; ++i)
	    {
	        final View mChild = mContainer.getChildAt(i);
	        if (mChild instanceof TextView)
	        {
	           // Set the text color if it is a TextView.
	            TextView tv = ((TextView)mChild);
	            tv.setTextColor(Color.parseColor("#9A7D3A"));
	        }
	        else if (mChild instanceof ViewGroup)
	        {
	           // Recursively attempt another ViewGroup.
	            setTextColor((ViewGroup)mChild, act);
	        }
	    }
	}

}
