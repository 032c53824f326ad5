/*
 * Shows the user's personal agenda as one list of days, where each day row lists its appointments
 * and booked sessions. onCreate sets the title from the "titolo" intent extra and starts a
 * background load. The loaded list is stored back into ApplicationData and grouped into one item
 * per calendar day by groupSessions. It is then sorted by date and handed to an adapter that
 * builds each day row and its session sub-rows. The grouped list is a single field shared by
 * groupSessions and the adapter, so it must be filled before the adapter is set. Tapping a session
 * row opens its booking view or, for an appointment with enough detail text, a message screen.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Appuntamento;
import com.raltalix.digivents.dto.MyAgendaView;
import com.raltalix.digivents.dto.SessioneCheckin;
import com.raltalix.digivents.dto.TipoOggetto;
import com.raltalix.digivents.fontawesome.TextAwesome;
import com.raltalix.digivents.synchro.ContentDownloader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MyAgendaActivity extends DeaActivity {
	/**
	 * Day groups shared by reference with the adapter built in onPostExecute; groupSessions clears
	 * and refills it just before each new adapter is created.
	 */
	private MyAgendaViewAdapterList mMyAgendaAdapterItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.com_raltalix_agenda);
	    
	    // The back/next bar of the layout is hidden here; this screen shows all days in one
	    // scrolling list.
	    findViewById(R.id.rlAgendaBackAndNext).setVisibility(View.GONE);
	    
	    TextView tvTitolo = (TextView) findViewById(R.id.tvTitolo);
	    String titolo = getIntent().getStringExtra("titolo");
	    // Without the extra, the title view is removed from the layout instead of showing empty
	    // text.
	    if (titolo != null){
	    	tvTitolo.setText(titolo);
	    	tvTitolo.setVisibility(View.VISIBLE);
	    }else{
	    	tvTitolo.setVisibility(View.GONE);;
	    }

	    // Created empty before the load starts, so groupSessions always has a list to clear.
	    mMyAgendaAdapterItems = new MyAgendaViewAdapterList();
	    
	    downloadMyAgendaView();

	}
	
	private void downloadMyAgendaView() {
        // Loads on a worker thread; onPreExecute and onPostExecute run on the UI thread, which is
        // why the dialog and list view are touched only there.
        new AsyncTask<Void, List<MyAgendaView>, List<MyAgendaView>>() {

            private ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                progress = Utility.showWaitDialog(MyAgendaActivity.this, true);
            }

            @Override
            protected List<MyAgendaView> doInBackground(Void... args) {
            	// Stays null if reading fails, because the exception is swallowed; onPostExecute
            	// then shows no list.
            	List<MyAgendaView> myAgendaView = null;
                try {
                	// the list held since the last download, with the sessions added and removed since
                	myAgendaView = ApplicationData.getMyAgendaView() != null ? ApplicationData.getMyAgendaView() : ContentDownloader.readMyAgendaView();
                } catch (Exception ex) {
                }
                return myAgendaView;
            }

            @SuppressWarnings("deprecation")
			@Override
            protected void onPostExecute(List<MyAgendaView> myAgendaViews) {
                // Only a non-null result is stored, grouped and shown, and the wait dialog is
                // dismissed inside this branch.
                if (myAgendaViews != null) {
                    // Once stored, the next load finds it in ApplicationData and reuses it instead
                    // of reading it again.
                    ApplicationData.setMyAgendaView(myAgendaViews);
                    groupSessions(ApplicationData.getMyAgendaView());
                    ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView(); 
                	Utility.setAppFont(mContainer, MyAgendaActivity.this);

                	// The adapter reads groups from the shared field rather than from data given
                	// to ArrayAdapter, so groupSessions must run first.
                	MyAgendaViewAdapter adapter = new MyAgendaViewAdapter(MyAgendaActivity.this, R.layout.com_raltalix_myagenda_row_layout, mMyAgendaAdapterItems);
                	ListView lvAgenda = (ListView)findViewById(R.id.lvAgenda);
                	lvAgenda.setAdapter(adapter);
                	
                    progress.dismiss();
                }
            }
        }.execute();
	}

    /**
     * Groups sessions by calendar day: each session joins the group whose date formats to the same
     * yyyyMMdd, or starts a new group keyed by its own start date. Sessions keep their input order
     * within a group. For example, starts of 5th 10:00, 4th 09:00 and 5th 14:00 give groups 5th
     * [10:00, 14:00] and 4th [09:00], which the sort then orders as 4th, 5th.
     */
    private void groupSessions(List<MyAgendaView> sessions){
    	mMyAgendaAdapterItems.clear();
    	for(MyAgendaView session : sessions){
    		// Linear search, so grouping costs about groups times sessions comparisons.
    		MyAgendaViewAdapterItem adapterItem = mMyAgendaAdapterItems.findItem(session.getStartDate());
    		if (adapterItem == null)
    			adapterItem = mMyAgendaAdapterItems.addItem(session.getStartDate());
    		
    		adapterItem.addSession(session);
    	}
    	
    	// Compares full group dates, time included; since each group is a distinct day, this still
    	// yields day order.
    	Collections.sort(mMyAgendaAdapterItems, new Comparator<MyAgendaViewAdapterItem>() {
			@Override
			public int compare(MyAgendaViewAdapterItem lhs,
					MyAgendaViewAdapterItem rhs) {

				// A group date is the start of the first session seen for that day, not midnight.
				return lhs.getGroupDate().compareTo(rhs.getGroupDate()); 
			}
		});
    }
    
	/**
	 * Day groups with day-level lookup; there is one group per day only because groupSessions
	 * calls findItem before addItem.
	 */
	private class MyAgendaViewAdapterList extends ArrayList<MyAgendaViewAdapterItem>{

		// Finds the group whose date falls on the same day as the given date
		public MyAgendaViewAdapterItem findItem(Date d){
	        // yyyyMMdd drops the time, so two dates match exactly when they fall on the same day
	        // in the default time zone.
	        DateFormat df = new SimpleDateFormat("yyyyMMdd");
			for(int i = 0; i < size(); i++){
				String date1 = df.format(get(i).getGroupDate());
				String date2 = df.format(d);
				if (date1.equals(date2))
					return get(i);
			}
			return null;
			
		}
		
		/**
		 * Appends without checking whether a group for the same day already exists.
		 */
		public MyAgendaViewAdapterItem addItem(Date d){
			MyAgendaViewAdapterItem item = new MyAgendaViewAdapterItem();
			item.setGroupDate(d);
			this.add(item);
			
			return item;
		}
	}

	/**
	 * One day of the agenda: the date used for its header and ordering, and the sessions shown
	 * under it in insertion order.
	 */
	private class MyAgendaViewAdapterItem{
		private Date groupDate;
		private List<MyAgendaView> sessions;
		
		public MyAgendaViewAdapterItem(){
			sessions = new ArrayList<MyAgendaView>();
		}
		public Date getGroupDate(){
			return groupDate;
		}
		public void setGroupDate(Date gd){
			groupDate = gd;
		}
		public List<MyAgendaView> getSessions(){
			return sessions;
		}
		public void addSession(MyAgendaView msa){
			sessions.add(msa);
		}
		
	}
	
	/**
	 * Extends ArrayAdapter but passes it no items; getCount and getView read the day groups in
	 * mData instead, so the base class's own item list stays empty.
	 */
	private class MyAgendaViewAdapter extends ArrayAdapter<MyAgendaView> {
        private MyAgendaViewAdapterList mData;
        private int mLayout;
        private LayoutInflater mInflater;
        /**
         * Finished row per position; getView ignores convertView and returns the cached view, so
         * each row is built once for this adapter's lifetime.
         */
        private SparseArray<View> mViews;
        private DateFormat mDateFormat;
        private int mCellFontColor;

        public MyAgendaViewAdapter(Context context, int layout, MyAgendaViewAdapterList data) {
            super(context, layout);
            mData = data;
            mLayout = layout;
            mViews = new SparseArray<View>();
            mInflater = LayoutInflater.from(context);
            mDateFormat = new SimpleDateFormat("dd MMMM yyyy");

            // An empty cell colour falls back to the event's general font colour; the chosen hex
            // is parsed once here and applied to every row's text.
            String cellFontColorHex = ApplicationData.getEvento().getCellFontColor();
            if (cellFontColorHex.isEmpty())
            	cellFontColorHex = ApplicationData.getEvento().getFontColor();
        	mCellFontColor = Color.parseColor(cellFontColorHex);

        }

        @SuppressWarnings("deprecation")
		@NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are built once per position and cached
            View v = mViews.get(position);

            if (v == null) {
                v = mInflater.inflate(mLayout, parent, false);
                mViews.put(position, v);
                TextView tvMyAgendaRowData = (TextView)v.findViewById(R.id.tvMyAgendaRowData);
                LinearLayout llMyAgendaRowSessions = (LinearLayout)v.findViewById(R.id.llMyAgendaRowSessions); 

                GradientDrawable gd = new GradientDrawable();
                gd.setGradientType(GradientDrawable.RECTANGLE);
                // Corner radius is 7 multiplied by the density from Utility.getDensity.
                gd.setCornerRadius(Utility.getDensity((MyAgendaActivity)getContext()) * 7);
                gd.setColor(Utility.creaColoreCelle(-2));
                v.setBackgroundDrawable(gd); 
                
            	// The freshly inflated row has no parent yet, so its root view is the row itself
            	// and the font reaches only the header, before the session rows are added.
            	ViewGroup mContainer = (ViewGroup) v.getRootView(); 
            	Utility.setAppFont(mContainer, v.getContext());


                // Header shows day, full month name and year, lowercased.
                tvMyAgendaRowData.setText(mDateFormat.format(mData.get(position).getGroupDate()).toLowerCase());

            	List<MyAgendaView> sessions = mData.get(position).getSessions();
            	LayoutInflater inflater = LayoutInflater.from(v.getContext());
            	for(MyAgendaView myAgendaView : sessions){
                    // The row's root is passed only so the inflated layout gets layout parameters;
                    // false keeps it detached until addView below.
                    View ll = inflater.inflate(R.layout.com_raltalix_oggetto_myagenda,
                    		(ViewGroup)v.getRootView(), false);
                    TextView tvSessioneValidoDal = (TextView)ll.findViewById(R.id.tvSessioneValidoDal);
                    TextView tvSessioneValidoAl = (TextView)ll.findViewById(R.id.tvSessioneValidoAl);
                    TextView tvNomeSessione = (TextView)ll.findViewById(R.id.tvNomeSessione);
                    TextView tvLocation = (TextView)ll.findViewById(R.id.tvLocation);
                    TextAwesome myagendaIconDetails = (TextAwesome)ll.findViewById(R.id.myagenda_icon_details);
                    
                    GradientDrawable gdCella = new GradientDrawable();
                    gdCella.setGradientType(GradientDrawable.RECTANGLE);
                    gdCella.setCornerRadius(Utility.getDensity((MyAgendaActivity)getContext()) * 7);
                    gdCella.setColor(Utility.aggiungiAlfa(Color.WHITE, 25));
                    ll.setBackgroundDrawable(gdCella); 
                    // Empty defaults hide name and location when the referenced appointment or
                    // session isn't found; the row is still added with its times.
                    String location = "";
                    String nome = "";
                    Object objRif = null; 
                    
                    // Type 1: appointment, type 2: booked session
                    if (myAgendaView.getTypeMyAgenda() == 1L){
                    	Appuntamento appuntamento = ApplicationData.findAppuntamentoInAgenda(myAgendaView.getIdObject());
                    	if (appuntamento != null){
                    		objRif = appuntamento;
                    		location = appuntamento.getTesto();
                    		nome = appuntamento.getTitolo();
                    		String dettaglio = null;
                    		// A detail counts only when its text, stripped of HTML and trimmed, is
                    		// longer than 5 characters; otherwise the details icon is hidden and
                    		// tapping opens nothing.
                    		if (appuntamento.getDettaglio() != null
                    				&& Html.fromHtml(appuntamento.getDettaglio()).toString().trim().length() > 5)
                    			dettaglio = appuntamento.getDettaglio().trim();
                    		if (dettaglio == null)
                    			myagendaIconDetails.setVisibility(View.GONE);
                    	}
                    }else if (myAgendaView.getTypeMyAgenda() == 2L){
	                    SessioneCheckin sc = ApplicationData.findSessioneCheckin(myAgendaView.getIdObject());
	                    if (sc != null){
	                    	objRif = sc;
	                    	location = sc.getLocation();
	                    	nome = sc.getNome();
	                    }
                    }else{
                    	// Entries of any other type get no row at all.
                    	continue;
                    }

                    // Type and referenced object go into tags, so the click listener reads them
                    // from the clicked view.
                    ll.setTag(R.id.my_agenda_object_type, Long.valueOf(myAgendaView.getTypeMyAgenda()));
                    ll.setTag(R.id.my_agenda_object_ref, objRif);
                    tvSessioneValidoDal.setText(android.text.format.DateFormat.getTimeFormat(v.getContext()).format(myAgendaView.getStartDate()));
                    tvSessioneValidoDal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    
                    // The end time appears only when a start exists and the end is after it; an
                    // equal or earlier end hides the " - end" part.
                    if (myAgendaView.getStartDate() != null && myAgendaView.getEndDate().after(myAgendaView.getStartDate())){
		                tvSessioneValidoAl.setText(" - " + android.text.format.DateFormat.getTimeFormat(v.getContext()).format(myAgendaView.getEndDate()));
		                tvSessioneValidoAl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }else{
                    	tvSessioneValidoAl.setVisibility(View.GONE);;
                    }
                    
                    // Names and locations may contain HTML; fromHtml reduces them to plain text.
                    if (nome != null && nome.trim().length() > 0){
	                    tvNomeSessione.setText(Html.fromHtml(nome).toString());
	                    tvNomeSessione.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    }else{
                    	tvNomeSessione.setVisibility(View.GONE);;
                    }

                    if (location != null && location.trim().length() > 0){
	                    tvLocation.setText(Html.fromHtml(location).toString());
	                    tvLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);            		
                    }else{
                    	tvLocation.setVisibility(View.GONE);;
                    }

                    ll.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							long typeMyAgenda = (Long)v.getTag(R.id.my_agenda_object_type);
							Object myAgendaObj = v.getTag(R.id.my_agenda_object_ref);
							// Type 2 opens the booking view for the session id; type 1 opens a
							// message only when the same detail check as above passes.
							if (typeMyAgenda == 2L){
								Utility.showBookingSessionView(MyAgendaActivity.this, ((SessioneCheckin)myAgendaObj).getId());
							}else if(typeMyAgenda == 1L){
								String dettaglio = null;
								Appuntamento app = (Appuntamento)myAgendaObj;
                        		if (app.getDettaglio() != null
                        					&& Html.fromHtml(app.getDettaglio()).toString().trim().length() > 5)
                        				dettaglio = app.getDettaglio().trim();
								if (dettaglio != null){
									Intent i = new Intent(MyAgendaActivity.this, MessaggioActivity.class);
									// Subject falls back to the appointment text when it has no
									// title.
									i.putExtra("subject", app.getTitolo() == null ? app.getTesto() : app.getTitolo());
									i.putExtra("body", dettaglio);
									// idAppuntamento is added only for object types with rating
									// enabled; a failed lookup is ignored and the message opens
									// without it.
									try{
										TipoOggetto to = ApplicationData.findTipoOggetto(app.getIdTipoOggetto());
										if (to != null && to.isRating()){
											i.putExtra("idAppuntamento", app.getId());
										}
									}catch(Exception ex){}
									startActivity(i);
								}

							}
						}});

                    llMyAgendaRowSessions.addView(ll);
            	}
                
                // Runs after all session rows are added, so their text gets the cell colour too.
                Utility.setViewGroupTextColor((ViewGroup)v, mCellFontColor);

            }

            return v;
        }

        @Override
        public int getCount() {
            // One row per day group.
            return mData.size();
        }

    }
	
}
