/*
 * Builds one row per Appuntamento for an agenda list and caches each row by position in a
 * SparseArray until notifyDataSetChanged clears it. A row shows the start and end times, the
 * title, the HTML text and a calendar icon, plus a stack of tappable sub-rows, one for each linked
 * object map. The icon's tag holds either the plus or the minus string resource id, and the click
 * handler branches on it. Plus adds the session to the device calendar after a dialog and a
 * permission check, and to "My agenda" with a server save on a worker thread. Minus removes it
 * from both places. Object taps and image loads post their view work through the shared Handler.
 */
package com.raltalix.digivents.components;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.activities.AgendaActivity;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.OggettoActivity;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Appuntamento;
import com.raltalix.digivents.dto.DigiventsQuery;
import com.raltalix.digivents.dto.DigiventsQueryResult;
import com.raltalix.digivents.dto.EvtUserAgenda;
import com.raltalix.digivents.dto.MyAgendaView;
import com.raltalix.digivents.dto.TipoOggetto;
import com.raltalix.digivents.fontawesome.TextAwesome;
import com.raltalix.digivents.services.DigiventsApiService;
import com.raltalix.digivents.services.ServiceFactory;
import com.raltalix.digivents.services.ServiceResponse;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.synchro.PositionPreserveMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class AgendaListContentAdapter extends ArrayAdapter<Appuntamento> {

    /**
     * Parsed once in the constructor and applied to every text view of each row as the last step
     * of building it.
     */
    private int mCellFontColor;

    /**
     * Used as the Context for calendar lookups, dialogs and permission checks, and to start
     * activities and run icon updates on the UI thread.
     */
    private AgendaActivity act;
    private List<Appuntamento> data;
	private int layoutId;
	
	/**
	 * Runnables posted here change views, so Android requires that they run on the UI thread;
	 * image workers and object taps both go through it.
	 */
	private Handler handler;
    /**
     * Maps each list position to its fully built row; getView returns this row instead of reusing
     * convertView.
     */
    private SparseArray<View> views;

    /**
     * Reset at the start of each getView and set by an image worker thread when decoding fails. It
     * is read once, just before caching, so only failures recorded by then keep the row out of the
     * cache.
     */
    private boolean error = false;

    public AgendaListContentAdapter(Context context, int layout, List<Appuntamento> data, AgendaActivity act, Handler handler) {
        super(context, layout, data);
        this.data = data;
		layoutId = layout;
		this.act = act;
		this.handler = handler;
        views = new SparseArray<>();
        // An empty cell color falls back to the event's general font color. Color.parseColor
        // throws on a string it cannot parse, and that includes an empty one, so construction
        // fails if the fallback is also unusable.
        String cellFontColorHex = ApplicationData.getEvento().getCellFontColor();
        if (cellFontColorHex.isEmpty()) cellFontColorHex = ApplicationData.getEvento().getFontColor();

        mCellFontColor = Color.parseColor(cellFontColorHex);
    }

    @Override
    public int getCount() {
        // Count and items come from the list passed in. Code that changes that list must call
        // notifyDataSetChanged so that the stale cached rows are dropped.
        return data.size();
    }

    @Override
    public Appuntamento getItem(int position) {
        return data.get(position);
    }

    @Override
    public void notifyDataSetChanged() {
        // a changed list puts other sessions at the cached positions
        views.clear();
        super.notifyDataSetChanged();
    }
    
    /**
     * Writes the session to the device calendar and shows a toast only when the helper returns a
     * positive event id.
     */
    private void addSessionToDeviceCalendar(Appuntamento appuntamento, String titolo) {
        Date endDate = appuntamento.getDataOraFine();
        Calendar c = Calendar.getInstance();
        if (endDate != null) c.setTime(endDate);
        // An end date that is missing, or whose year is 2000 or earlier, is replaced by start plus
        // five minutes. For example, a start of 10:00 with a 1970 end date gives an end of 10:05.
        boolean isFine = endDate != null && c.get(Calendar.YEAR) > 2000;
        if (!isFine) { // Data fine assente o non valida
            c.setTime(appuntamento.getDataOra());
            c.add(Calendar.MINUTE, 5); //mostro 5 minuti in calendario
            endDate = c.getTime();
        }
        long endTime = endDate.getTime();
        long startTime = appuntamento.getDataOra().getTime();

        // A null text becomes an empty string, and the HTML is reduced to plain text for the
        // calendar description.
        String testo = appuntamento.getTesto() == null ? "" : appuntamento.getTesto();
        long eventId = Utility.pushAppointmentsToCalender(act, titolo,
            Html.fromHtml(testo).toString(), "", 1, startTime,
            endTime, false, false);
        if (eventId > 0) {
            Utility.showToast(act, titolo + " added to calendar.");
        }
    }

    /**
     * Looks the event up by the session's start date; when the lookup returns zero or less,
     * nothing is deleted and no toast appears.
     */
    private void removeSessionFromDeviceCalendar(Appuntamento appuntamento, String titolo) {
        long eventId = Utility.findEventInCalendarByStartDate(act, appuntamento.getDataOra());
        if (eventId > 0) {
            Utility.deleteCalendarEntry(act, eventId);
            Utility.showToast(act, titolo + " deleted from calendar.");
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	error = false;
        // Rows are cached per position in views and convertView is never reused, so a row built
        // once keeps its listeners, icon state and dynamic children until the adapter is
        // discarded or its data changes.
        View view = views.get(position);
        if(view == null) {
            // Any exception below replaces the row with an empty View. That View is not cached, so
            // the next getView for this position tries the build again.
            try {
                LayoutInflater inflater = (LayoutInflater) getContext()
				        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(layoutId, parent, false);

                final Appuntamento appuntamento = getItem(position);

                View.OnClickListener ocl = null;

                TextView tvOra = (TextView) view.findViewById(R.id.tvOraAgenda);
                tvOra.setOnClickListener(ocl);
                TextView tvOraFine = (TextView) view.findViewById(R.id.tvOraFineAgenda);
                tvOraFine.setOnClickListener(ocl);
                // When times are hidden, both time views keep their layout text. The time
                // container is hidden later only if both texts, once trimmed, are empty.
                if(appuntamento.isMostraOra()){
                    tvOra.setText(DateFormat.getTimeFormat(view.getContext()).
                        format(appuntamento.getDataOra()));
                    tvOra.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    // The end time is shown only when it is strictly after the start. For example,
                    // 9:00 to 9:00 hides the end view.
                    if (appuntamento.getDataOraFine() != null &&
                            appuntamento.getDataOraFine().after(appuntamento.getDataOra())) {
                        tvOraFine.setText(" - " + DateFormat.getTimeFormat(view.getContext()).
                                format(appuntamento.getDataOraFine()));
                        tvOraFine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    } else {
                        tvOraFine.setVisibility(View.GONE);
                    }
                }

                TextView tvTitolo = (TextView) view.findViewById(R.id.tvTitoloAgenda);
                tvTitolo.setOnClickListener(ocl);
                // A title that is null or only whitespace hides the title view; the text view
                // below follows the same rule.
                if (appuntamento.getTitolo() != null && appuntamento.getTitolo().trim().length() > 0) {
                    tvTitolo.setText(appuntamento.getTitolo());
                    tvTitolo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else {
                    tvTitolo.setVisibility(View.GONE);
                }

                TextView tvTesto = (TextView) view.findViewById(R.id.tvTestoAgenda);
                tvTesto.setOnClickListener(ocl);
                if (appuntamento.getTesto() != null && appuntamento.getTesto().trim().length() > 0) {
                    // The text is rendered as HTML, so tags such as bold or line breaks show as
                    // formatting.
                    tvTesto.setText(Html.fromHtml(appuntamento.getTesto()));
                    tvTesto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                } else {
                    tvTesto.setVisibility(View.GONE);
                }

                LinearLayout layoutOraAgenda = (LinearLayout) view.findViewById(R.id.layout_ora_agenda);
                // Joins the two trimmed time texts. An empty result means no time is shown, so the
                // whole time row is collapsed.
                String testoOra = tvOra.getText().toString().trim() + tvOraFine.getText().toString().trim();
                if( testoOra.isEmpty() ) layoutOraAgenda.setVisibility(View.GONE);

                // The icon's tag is set to the same resource id as its text, and the click handler
                // compares against that tag. Until a branch below sets it, the tag stays unset.
                final TextAwesome iv = (TextAwesome) view.findViewById(R.id.ivEventoCalendario);
                if( appuntamento.isMostraOra() ) {
                    // Check if the session is in "My agenda"
                    if (ApplicationData.ID_USER() > 0) {
                        DigiventsQuery query = new DigiventsQuery();
                        query.setFields("count(*) as count");
                        query.setTable("my_agenda_view");
                        // The where clause is built by concatenating the numeric session id and
                        // user id.
                        query.setWhere("id_object = " + appuntamento.getId() +
                                " and id_evt_user = " + ApplicationData.ID_USER());
                        query.executeInBackground(new DigiventsQueryCallback() {
                            @Override
                            public void onComplete(DigiventsQueryResult result) {
                                long count = 0;
                                if (result.size() > 0) {
                                    // The count arrives as a Double and is rounded; for example,
                                    // 1.0 gives 1, and an empty result keeps 0, which shows the
                                    // plus icon.
                                    count = Math.round((Double) result.get(0).get("count"));
                                }
                                if (count > 0) {
                                    iv.setText(R.string.fa_calendar_minus_o);
                                    iv.setTag(R.string.fa_calendar_minus_o);
                                } else {
                                    iv.setText(R.string.fa_calendar_plus_o);
                                    iv.setTag(R.string.fa_calendar_plus_o);
                                }
                                iv.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {
                                // If the query fails, the icon is hidden, so the user cannot
                                // toggle this session.
                                iv.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // If user is not logged in, check if the session is
                        // in the device calendar
                        if (Utility.findEventInCalendarByStartDate(act, appuntamento.getDataOra())
                                > 0) {
                            iv.setText(R.string.fa_calendar_minus_o);
                            iv.setTag(R.string.fa_calendar_minus_o);
                        } else {
                            iv.setText(R.string.fa_calendar_plus_o);
                            iv.setTag(R.string.fa_calendar_plus_o);
                        }
                        iv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    iv.setVisibility(View.GONE);
                }

                // The listener is attached even when the icon is hidden or its query has not yet
                // answered.
                iv.setClickable(true);
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // With no usable title, the HTML-stripped text is used as the calendar
                            // title and in the toasts.
                            String titolo = appuntamento.getTitolo();
                            if (titolo == null || titolo.trim().length() == 0) {
                                titolo = Html.fromHtml(appuntamento.getTesto()).toString();
                            }

                            // If the tag is still unset, unboxing it throws, and the catch at the
                            // end of onClick absorbs this, so the tap does nothing.
                            if (((int) iv.getTag()) == R.string.fa_calendar_plus_o) {
                                // Disegna il + sia se l'agenda utente sia abilitata sia no

                                // Add the session to the device calendar
                                if (Utility.findEventInCalendarByStartDate(act,
                                        appuntamento.getDataOra()) <= 0) {
                                    final String titoloCalendario = titolo;
                                    new AlertDialog.Builder(act).
                                            setTitle(R.string.app_name).
                                            setMessage(R.string.add_event_device_calendar).
                                            setCancelable(true).
                                            setPositiveButton(android.R.string.yes,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            // The event is written only when checkPermissions
                                                            // reports that both calendar permissions are
                                                            // available; otherwise this tap adds nothing to the
                                                            // calendar.
                                                            boolean calendarEnabled =
                                                                    Utility.checkPermissions(act, AgendaActivity.REQUEST_PERMISSION_READ_WRITE_CALENDAR,
                                                                            Manifest.permission.READ_CALENDAR,
                                                                            Manifest.permission.WRITE_CALENDAR);
                                                            if (calendarEnabled) {
                                                                addSessionToDeviceCalendar(appuntamento, titoloCalendario);
                                                                // The icon flips to minus only if the My agenda path
                                                                // has not already flipped it.
                                                                if((int) iv.getTag() != R.string.fa_calendar_minus_o) {
                                                                    act.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            iv.setText(R.string.fa_calendar_minus_o);
                                                                            iv.setTag(R.string.fa_calendar_minus_o);
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        }
                                                    }).
                                            setNegativeButton(android.R.string.no, null).show();
                                }

                                // Add the session to user's "My agenda" if the user is logged in
                                if (ApplicationData.ID_USER() > 0) {
                                    // A local lookup comes first so the same session is not added
                                    // twice; the server save runs only if the local add returns a
                                    // session and the network is up.
                                    MyAgendaView session = ApplicationData
                                            .findSessionInMyAgenda(appuntamento.getId());
                                    if (session == null) {
                                        session = ApplicationData
                                                .addSessionToMyAgenda(appuntamento);
                                        if (session != null && IoUtils.isNetworkConnected()) {
                                            // Save the session booked to server
                                            EvtUserAgenda evtUserAgenda = new EvtUserAgenda();
                                            evtUserAgenda.setIdAgenda(session.getIdObject());
                                            evtUserAgenda.setIdEvtUser(session.getIdUtente());
                                            evtUserAgenda.setIdTipoMyAgenda(session.getTypeMyAgenda());
                                            evtUserAgenda.setNote("");

                                            // The Retrofit call runs synchronously on a new
                                            // thread, because Android forbids network access on
                                            // the main thread. An IOException is only printed.
                                            new Thread(new Runnable() {
                                                public void run() {
                                                    DigiventsApiService client = ServiceFactory.getApiService();
                                                    Call<EvtUserAgenda> saveSession = client.saveSessionToMyAgenda(evtUserAgenda);
                                                    try {
                                                        Response<EvtUserAgenda> response = saveSession.execute();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }).start();
                                            // The icon switches to minus right after the save
                                            // thread starts, without waiting for the server.
                                            if((int) iv.getTag() != R.string.fa_calendar_minus_o) {
                                                act.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        iv.setText(R.string.fa_calendar_minus_o);
                                                        iv.setTag(R.string.fa_calendar_minus_o);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            } else if (((int) iv.getTag()) == R.string.fa_calendar_minus_o) {
                                // Disegna il - sia se l'agenda utente sia abilitata sia no
                                boolean removed = false;
                                // Cancella serata/agenda selezionata dal calendario telefono
                                if (Utility.findEventInCalendarByStartDate(act, appuntamento.getDataOra()) > 0) {
                                    removeSessionFromDeviceCalendar(appuntamento, titolo);
                                    removed = true;
                                }
                                // Short-circuit order matters: local removal is tried only for a
                                // logged-in user, and the server call is made only when that local
                                // removal returns true.
                                if (ApplicationData.ID_USER() > 0 &&
                                        ApplicationData.removeSessionFromMyAgenda(appuntamento.getId())) {
                                    final long sessionId = appuntamento.getId();
                                    new Thread(new Runnable() {
                                        public void run() {
                                            DigiventsApiService client = ServiceFactory.getApiService();
                                            Call<ServiceResponse<Object>> removeSession = client.removeSessionFromMyAgenda(sessionId, ApplicationData.ID_USER());
                                            try {
                                                Response<ServiceResponse<Object>> response = removeSession.execute();
                                                ServiceResponse<Object> serviceResponse = response.body();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                    removed = true;
                                }

                                // The icon returns to plus only if the session was removed from
                                // the device calendar, from My agenda, or from both.
                                if (removed) {
                                    act.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            iv.setText(R.string.fa_calendar_plus_o);
                                            iv.setTag(R.string.fa_calendar_plus_o);
                                        }
                                    });
                                }
                            }
                        }
                        catch(Throwable ex){
                            ex.printStackTrace();
                        }
                    }
                });

                // Each map describes one linked object. A field named K may have companion keys
                // K@@titolo, K@@preview, K@@invisible and K@@type that control how K is displayed.
                List<Map<String, Object>> oggetti = appuntamento.getOggetti();
                LinearLayout llOggetti = (LinearLayout)view.findViewById(R.id.llOggettiAgenda);
                if(oggetti.isEmpty()) llOggetti.setVisibility(View.GONE);
                else
                {
                    //creo le righe
                    for(Map<String,Object> oggetto : oggetti)
                    {
                        // The Id value must be stored as a Long. Any other type throws
                        // ClassCastException, which the outer catch turns into a blank row.
                        final long oggettoId = (long)oggetto.get("Id");
                        
                        View rlOggetto = inflater.inflate(R.layout.com_raltalix_oggetto_agenda, parent, false);

                        // The rounded translucent background is kept in gdCella so that the touch
                        // handler can restore it after a tap. Corners are 7 dp, scaled by the
                        // device density.
                        GradientDrawable gdCella = new GradientDrawable();
                        gdCella.setCornerRadius(7 * Utility.getDensity(act));
                        gdCella.setColor(Utility.aggiungiAlfa(Color.WHITE, 25));
                        rlOggetto.setBackgroundDrawable(gdCella);
                        
                        llOggetti.addView(rlOggetto);
                        
                        // The spacer separates object rows; setHeight takes pixels, so the gap is
                        // 5 px on every screen.
                        TextView spacer = new TextView(view.getContext());
                        spacer.setText(" ");
                        spacer.setHeight(5);
						llOggetti.addView(spacer);

                        // 2.5 dp padding, rounded to pixels; for example, a density of 2 gives 5
                        // px.
                        int padding = Math.round(2.5f * Utility.getDensity(act));
                        rlOggetto.setPadding(padding,padding,padding,padding);

                        // Returns true for every event except ACTION_MOVE. Returning false there
                        // lets the move go to the parent, for example the scrolling list.
                        rlOggetto.setOnTouchListener(new View.OnTouchListener()
                        {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                boolean result = true;
                                if(MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
                                    if(MotionEvent.ACTION_UP == event.getAction()) {
                                        GradientDrawable gd = new GradientDrawable();
                                        gd.setCornerRadius(7 * Utility.getDensity(act));
                                        gd.setColor(Utility.aggiungiAlfa(Color.WHITE, 64));
                                        // The background is cleared, and the posted runnable sets
                                        // gdCella back before launching the next screen, which
                                        // gives brief tap feedback.
                                        rlOggetto.setBackgroundDrawable(null);
                                        handler.post(new Runnable() {
                                            public void run() {
                                                rlOggetto.setBackgroundDrawable(gdCella);
                                                TipoOggetto tipo = null;
                                                // The type id is parsed from toString, so any
                                                // numeric value type is accepted.
                                                if (oggetto.containsKey("IdTipoOggetto")) {
                                                    String strIdTipoOggetto = oggetto.get("IdTipoOggetto").toString();
                                                    tipo = ApplicationData.findTipoOggetto(Long.parseLong(strIdTipoOggetto));
                                                }
                                                Intent intent;
                                                //se il tipo è un contenuto web (survey, domande, prenotazione, poll, modulo) apro la view html
                                                if (tipo != null
                                                        && tipo.getTag() != null
                                                        && (tipo.getTag().equalsIgnoreCase("SURVEY")||tipo.getTag().equalsIgnoreCase("SEND_QUESTIONS")||tipo.getTag().equalsIgnoreCase("BOOKING_SESSION")||tipo.getTag().equalsIgnoreCase("INSTANT_POLL")||tipo.getTag().equalsIgnoreCase("MODULO WEB"))
                                                        && oggetto.containsKey("Url")) {
                                                    intent = new Intent(rlOggetto.getContext(), HtmlActivity.class);

                                                    intent.putExtra("url", oggetto.get("Url").toString());

                                                    // The toolbar position and back-button visibility
                                                    // are derived from the object's keys and passed to
                                                    // HtmlActivity as string extras.
                                                    String param = Utility.getHtmlToolbarPositionFromObjKeySet(oggetto);
                                                    intent.putExtra("TOOLBAR_POSITION", param);

                                                    param = Utility.getBackButtonVisibleFromObjKeySet(oggetto);
                                                    intent.putExtra("BACK_BUTTON_VISIBLE", param);
                                                }

                                                else {
                                                    intent = new Intent(rlOggetto.getContext(), OggettoActivity.class);
                                                    intent.putExtra("IdOggetto", oggettoId);
                                                }
                                                act.startActivity(intent);
                                            }
                                        });
                                    }
                                }
                                else if(MotionEvent.ACTION_MOVE == event.getAction()) {
                                    result = false;
                                }
                                return result;
                                }
                            }
                        );
                        
                        //ordino i campi del map
                        Map<String,Object> tmp = new PositionPreserveMap<String,Object>();
                        // The first pass inserts only the keys that have a key@@titolo companion.
                        // For example, with keys Nome, Nome@@titolo and Sala, the first pass takes
                        // Nome, and the second pass adds Nome@@titolo and Sala.
                        for(String key : oggetto.keySet())
                        {
                            if(oggetto.containsKey(key+"@@titolo"))
                                tmp.put(key, oggetto.get(key));
                        }
                        
                        for(String key : oggetto.keySet())
                        {
                            if(!tmp.containsKey(key))
                                tmp.put(key, oggetto.get(key));
                        }

                        // The display loop below walks the keys of tmp in the order its key set
                        // returns them.
                        final Map<String,Object> map = tmp;
                        LinearLayout ll = (LinearLayout) rlOggetto.findViewById(R.id.llDynamicRow);
                        final ImageView ivDinamicRow = (ImageView)rlOggetto.findViewById(R.id.ivDinamicRow);
						// The image view starts hidden and is shown only if some displayed field
						// has the type IMMAGINE.
						ivDinamicRow.setVisibility(View.GONE);
                    	rlOggetto.findViewById(R.id.ivDinamicRow).setVisibility(View.GONE);
                    
                    	for(final String key : map.keySet())
                    	{
                        	//nascondo gli elementi con 'invisible'
                        	if(!key.equals("Id") && !key.contains("IdTipoOggetto") && !key.contains("@@") && !map.keySet().contains(key+"@@invisible") && map.keySet().contains(key+"@@preview"))
                        	{
							
								// Layout parameters for the dynamic row are created only once, the
								// first time a field needs them.
								RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)ll.getLayoutParams();
								if(params == null)
								{
									params = new RelativeLayout.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.WRAP_CONTENT );
									ll.setGravity( Gravity.CENTER_VERTICAL );
									params.addRule(RelativeLayout.CENTER_VERTICAL);
									ll.setLayoutParams(params);
								}
								
								// A missing type gives null; the constant-first equalsIgnoreCase
								// comparisons then return false, and the field is shown as plain
								// text.
								String type = (String)map.get(key+"@@type");
								if("IMMAGINE".equalsIgnoreCase(type))
								{
									ivDinamicRow.setVisibility(View.VISIBLE);
									(rlOggetto.findViewById(R.id.ivDinamicRow)).setVisibility(View.VISIBLE);
									// The image is decoded off the UI thread and set through the
									// handler. The row has a single image view, so with several
									// image fields the last one posted wins.
									new Thread(new Runnable() {
			                            public void run() {
											try
											{
												final Drawable drw = Utility.createDrawable(map.get(key).toString(), 1);
												
												handler.post(new Runnable() {
				                                    public void run() {
												ivDinamicRow.setImageDrawable(drw);
												}});
											}
											catch (Throwable e)
											{
												e.printStackTrace();
												System.gc();
												error = true;
											}
										}}).start();
								}
								else {
                            		TextView tv = new TextView(view.getContext());
									LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
									// Text is centered vertically, with a 5 dp right margin
									// between fields.
									tvParams.gravity = Gravity.CENTER_VERTICAL;
									tvParams.rightMargin = (int)(5.0 * Utility.getDensity(null));
									tv.setLayoutParams(tvParams);
                            	
                            		String text = map.get(key).toString();
                            		// DATA values must be java.util.Date and are formatted with
                            		// the device's date format; any other type throws and blanks
                            		// the row.
                            		if("DATA".equalsIgnoreCase(type))
                            			text = DateFormat.getDateFormat(view.getContext()).format((java.util.Date)map.get(key));
                            		
	                            	tv.setText(text);
	                            	
	                            	// Fields with a titolo companion go into the title container
	                            	// with the list font style; all others go into the subtitle
	                            	// container.
	                            	if(map.containsKey(key+"@@titolo"))
	                            	{
	                            		tv.setTextAppearance(view.getContext(), R.style.FontTextLista);
										((LinearLayout)rlOggetto.findViewById(R.id.llDynamicRowTitle)).addView(tv);
	                            	}
	                            	else
	                            	{
	                            		tv.setTextAppearance(view.getContext(), R.style.FontText);
										((LinearLayout)rlOggetto.findViewById(R.id.llDynamicRowSubtitle)).addView(tv);
	                                }
	                        	}
							}
                    	}
                	}
                }
                
                // The row background uses the same 7 dp rounded corners as the object cells, with
                // the cell color the helper returns.
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(7 * Utility.getDensity(act));
                gd.setColor(Utility.creaColoreCelle(-2));
            	view.setBackgroundDrawable(gd);
            	
                // The row was inflated without attaching it to the parent, so getRootView returns
                // the row itself and only its views get the app font.
                Utility.setAppFont((ViewGroup)view.getRootView(), view.getContext());
                // The row is cached here, but the visibility and color changes below still apply,
                // because they change this same cached object.
                if (!error) views.put(position, view);


                //per questo evento nascondo la freccia e l'agenda
                if (ApplicationData.ID_EVENTO() == 302) {
                    iv.setVisibility(View.GONE);
                    view.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
                }


                String dettaglio = null;

                // The arrow stays only when the detail, with its HTML stripped, has more than 5
                // characters. For example, <p>ok</p> becomes ok, 2 characters, so the arrow is
                // hidden.
                if(appuntamento.getDettaglio()!=null) {
                    String normalizedDetails = Html.fromHtml(appuntamento.getDettaglio()).toString();
                    if(normalizedDetails!=null&&normalizedDetails.trim().length()>5) {
	                    dettaglio = appuntamento.getDettaglio().trim();
	                }
                }

                if( dettaglio == null ) {
                    view.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
                }

                // Runs after all dynamic text views are added, so the cell font color reaches them
                // as well.
                Utility.setViewGroupTextColor((ViewGroup) view, mCellFontColor);
            } catch(Exception ex) {
                ex.printStackTrace();
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                view = new View(act);
            }
        }
        return view;
    }
}
