/*
 * Shows a single push message: the subject as text, the body as HTML in a WebView styled with the
 * event's colours, and an open link when a url extra is present. The extras "subject", "body",
 * "url" and "idAppuntamento" come from the launching screen. MessaggiActivity builds "body" with
 * readAndFormatMessage, which appends the sent and read times and marks the message read. A
 * positive idAppuntamento adds a RatingView for that agenda item, and apri opens the url extra in
 * HtmlActivity.
 */
package com.raltalix.digivents.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.dto.PushMessage;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.RatingView;
import com.raltalix.digivents.components.StatsManager;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessaggioActivity extends DeaActivity {
	private WebView mWebView;
	private TextView tvSubject;
	private TextView tvApri;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.com_raltalix_messaggio);
		
		tvSubject = (TextView) findViewById(R.id.tvSubject);
		mWebView = (WebView) findViewById(R.id.tvBody);
		tvApri = (TextView) findViewById(R.id.tvApri);
	
		Evento evt = ApplicationData.getEvento();
	    String fontColor = evt.getFontColor();
	    String cellFontColor = evt.getCellFontColor();
	    // The body text colour falls back to the general font colour when the event has no cell
	    // colour.
	    if(cellFontColor.isEmpty()) cellFontColor = fontColor;
	    
        Intent intent = this.getIntent();
        
        try {
			// fromHtml strips any markup from the subject. If parseColor fails, the text stays set
			// but uncoloured; a null subject leaves the layout text.
			tvSubject.setText(Html.fromHtml(intent.getStringExtra("subject")).toString());
			tvSubject.setTextColor(Color.parseColor(fontColor));
		} catch (Exception e) {}
				
        String url = intent.getStringExtra("url");
        // The open link is visible only when a url extra exists; apri reads the same extra.
        if(url != null) tvApri.setVisibility(View.VISIBLE);
        else tvApri.setVisibility(View.GONE);
        
				
        String body = intent.getStringExtra("body");
		// A null body still yields a valid page, just with an empty body.
		if (body == null) body = "";

		// The relative font URL and the .data-messaggio class, which matches the span from
		// readAndFormatMessage, depend on the asset base URL passed below.
		String html = 
		    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
			"<html>" +
			"	<head> " +
			"      <meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
			"		<style> " +
			"      @font-face {" +
			"           font-family: 'MyHelvetica';" +
			"               src: url('Helvetica.ttf');" +
			"           }" +
			"			body {" +
			"               font-family: 'MyHelvetica';" +
			"				color:"+cellFontColor+";" +			
			"			}" +
			"			.data-messaggio {" +
			"               font-size: 11px;" +
			"			}" +
			"		</style>" +
			"	</head>" +
			"	<body>" +
				body + "</body></html>";
		
		mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", "");
		// The transparent background is replaced shortly after by the rounded drawable.
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		
		long idApp = getIntent().getLongExtra("idAppuntamento", 0);
		if(idApp > 0) {
			RatingView rv = new RatingView(this, idApp, StatsManager.StatsType.AGENDA);
			((RelativeLayout)findViewById(R.id.llMessaggio)).addView(rv);
		}
		
		// One rounded drawable with a 5dp radius is scaled by density (for example, density 2
		// gives 10px) and shared by the WebView and the open link.
		GradientDrawable gd = new GradientDrawable();
		gd.setCornerRadius(5 * Utility.getDensity(this));
		gd.setColor(Utility.creaColoreCelle(Color.WHITE));
		// setBackground exists from API 16 (JELLY_BEAN); older devices use the deprecated
		// setBackgroundDrawable.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			mWebView.setBackground(gd);
		else
			mWebView.setBackgroundDrawable(gd);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			tvApri.setBackground(gd);
		else
			tvApri.setBackgroundDrawable(gd);
		
		ViewGroup mContainer = (ViewGroup)findViewById(android.R.id.content).getRootView();
		Utility.setAppFont(mContainer, this);		
	}
	
	public void apri(View v) {
		Intent i = new Intent(this, HtmlActivity.class);
		i.putExtra("url", getIntent().getStringExtra("url"));
		startActivity(i);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    try {
	    	// Resumes WebView timers and page processing on return; any failure is ignored.
	    	mWebView.resumeTimers();
	    	mWebView.onResume();
	    }catch(Exception e) {}
	}
	
	/**
	 * Returns the message text followed by a small span with the sent time and, once read, the
	 * read time. The time alone ("HH:mm") is shown when the timestamp falls after truncDate of
	 * now, and the full "dd/MM/yyyy, HH:mm" otherwise.
	 */
	public static String readAndFormatMessage(Context ctx, PushMessage pushMessage) {
		String data = ctx.getResources().getString(R.string.inviato_il);
		String lettoIl = ctx.getResources().getString(R.string.letto_il);
		String dateFormat = "";
		if(Utility.truncDate(new Date()).before(pushMessage.getCreatedAt())) 
			dateFormat = "HH:mm";
		else 
			dateFormat = "dd/MM/yyyy, HH:mm";		
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		String testo = "<br /><span class=\"data-messaggio\">" + data + ": " + df.format(pushMessage.getCreatedAt());
		if (pushMessage.isRead()) {
			if(Utility.truncDate(new Date()).before(pushMessage.getReadOn())) 
				dateFormat = "HH:mm";
			else 
				dateFormat = "dd/MM/yyyy, HH:mm";			
			// The same formatter is re-patterned for the read time, since that can fall on a
			// different day than the send time.
			df.applyPattern(dateFormat);			
			testo += " - " + lettoIl + ": " + df.format(pushMessage.getReadOn());
		}
		testo += "</span>";
		// An unread message gets the current time as its read time and is reported to the provider
		// when the library is initialized. The read part of the span appears only from the next
		// call onward.
		if (!pushMessage.isRead()) {
			pushMessage.setReadOn(new Date());
			if (PushManager.libraryInitialized()) {
				PushManager.getPushProvider().setPushMessageAsReadAsync(pushMessage);
			}
		}
		return pushMessage.getText() + testo;
	}
}
