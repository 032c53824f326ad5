/*
 * Shows one folder level of the event's media repository as a list and opens whichever entry is
 * tapped. onCreate finds the folder from the PATH extra, or else from the ID_PARENT extra. It
 * turns each child FsEntry into a map row keyed by "Nome", "id", "tipo" and one of "pdf", "video"
 * or "img", and binds the rows to a MediaListContentAdapter. Tapping a folder row ('c') starts a
 * new MediaActivity for that child, so folder navigation is a stack of these screens. Tapping a
 * document row ('d') records a Statistica and routes to a PDF, HTML, video or gallery screen. The
 * optional analytics tracker is started in onCreate and stopped in onDestroy.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.MediaListContentAdapter;
import com.raltalix.digivents.components.StatsManager;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.FsEntry;
import com.raltalix.digivents.dto.Statistica;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaActivity extends DeaActivity  {

	private GoogleAnalyticsTracker tracker;
	/**
	 * Intent extra keys that are read here and also written when this screen starts a child screen
	 * or reopens itself after a refresh.
	 */
	public static final String PATH = "_MEDIA_PATH_";
	public static String ID_PARENT = "_MEDIA_ID_PARENT_";
	public static String TITOLO = "_MEDIA_ID_TITOLO_";
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_media);
		String analytics = ApplicationData.getEvento().getGoogleAnalitics(); 
		// The tracker is created only when the event has a non-blank analytics id, so every later
		// use of it checks for null first.
		if(analytics != null && analytics.trim().length() > 0) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession(analytics, 20, this);
		}
		String titolo = getIntent().getStringExtra(TITOLO);

		String path = getIntent().getStringExtra(PATH);
		// A missing ID_PARENT gives 0. The code treats 0 as the root: stats are typed HOME and the
		// lookup result is listed as it is.
		final long parentId = getIntent().getLongExtra(ID_PARENT, 0);
		
		// Created on the UI thread so the refresh worker can post its error toast back to that
		// thread.
		final Handler handler = new Handler();
        View.OnClickListener refreshListener = new View.OnClickListener() {
			public void onClick(final View v) {
				// Refresh shows a wait dialog and downloads everything on a worker thread. It then
				// starts this same screen again with the same three extras, so the list is rebuilt
				// from the refreshed data. The current screen is not finished.
				final ProgressDialog pd = ProgressDialog.show(MediaActivity.this, MediaActivity.this.getString(R.string.app_name), MediaActivity.this.getString(R.string.please_wait));
				new Thread(new Runnable() {
					public void run() {
						try {
				        	ContentDownloader.downloadAll(false, true);
						}catch(Exception e) {
							handler.post(new Runnable() {
								public void run() {
									Utility.showToast(v.getContext(), MediaActivity.this.getString(R.string.download_error));
								}
							});
							// On failure, the return skips reopening the screen; the finally block
							// still dismisses the dialog on both paths.
							return;
						}finally {
							pd.dismiss();
						}
				        Intent i = new Intent(v.getContext(), MediaActivity.class);
						i.putExtra(ID_PARENT, parentId);
						i.putExtra(PATH, path);
						i.putExtra(TITOLO, titolo);
						v.getContext().startActivity(i);
					}
				}).start();
		        
			}
		};
		findViewById(R.id.tvMediaRefresh).setOnClickListener(refreshListener);
		findViewById(R.id.ivRefresh).setOnClickListener(refreshListener);
		// A non-blank path takes priority over parentId. For example, path "" with parentId 12
		// looks up by id 12.
		List<FsEntry> parent = null;
		if(path != null && path.trim().length() > 0) {
			parent = ApplicationData.findFsEntry(path);
		}else {
			parent = ApplicationData.findFsEntry(parentId);
		}
		List<FsEntry> list = null;
		// With a parentId or any non-null path, the first result is the folder and its children
		// are listed, and any failure such as an empty or null result gives an empty list. With
		// neither, the lookup result itself is the list. Note that path "" with parentId 0 still
		// takes the first branch, because the path is not null.
		if(parentId > 0 || path != null) {
			try {
				list = parent.get(0).getEntries();
			}catch(Exception e) {
				list = new ArrayList<FsEntry>();
			}
		}else  {		
			list = parent;
		}
		
		final TextView tvTitolo = (TextView)findViewById(R.id.tvMediaTitolo);
		// An explicit title extra wins. Otherwise the folder's description is used, and the title
		// is left as it is in the layout if there is no folder.
		if(titolo != null && titolo.trim().length() > 0) {
			tvTitolo.setText(titolo);
		}else {
			try {
				tvTitolo.setText(parent.get(0).getDescrizione());
			}catch(Exception e) { }
			
		}
		
		final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for(FsEntry t : list) {
		    HashMap<String, Object> item = new HashMap<String, Object>();
		    item.put("Nome",t.getDescrizione());
		    item.put("id",t.getId());
		    // idTipo 3 is a folder ('c'); every other type is a document ('d'). For documents, 2
		    // stores the path under "pdf", 4 under "video" and anything else under "img". The
		    // click handler branches on these exact keys.
		    if(t.getIdTipo() == 3)
		    	item.put("tipo", 'c');
		    else {
		    	item.put("tipo", 'd');
		    	if(t.getIdTipo() == 2)
		    		item.put("pdf",t.getPathCompleto());
		    	else if(t.getIdTipo() == 4)
		    		item.put("video",t.getPathCompleto());
		    	else
		    		item.put("img",t.getPathCompleto());
		    }
		    item.put("obj",t);
		    data.add(item); 
		}
		// An empty list reveals the no-content view with the folder's empty-folder message. If
		// there is no folder, the failure is swallowed and the layout's own text stays.
		if(data.size() == 0) {
			TextView tv = (TextView)findViewById(R.id.tvMediaNoContent);
			tv.setVisibility(View.VISIBLE);
			try {
				tv.setText(parent.get(0).getMsgCartellaVuota());
			}catch(Throwable ex) {
				
			}
		}
		ViewGroup mContainer = (ViewGroup)findViewById(android.R.id.content).getRootView();
		Utility.setAppFont(mContainer, MediaActivity.this);
		// Only "Nome" is bound to a row view; the other keys are read only by the click handler.
		String[] from = { "Nome" };
		int[] to = { R.id.tvDescrizioneMedia};
		final MediaListContentAdapter ca = new MediaListContentAdapter(this,  R.layout.com_raltalix_documenti_row_layout, data, from, to);		
		
		ListView lv = (ListView)findViewById(R.id.lvMedia);
		lv.setAdapter(ca);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long rowId) {
		        	Intent i = null;
		        	// The position indexes data directly; this matches the rows because the
		        	// adapter was built from the same list.
		        	if(((Character)data.get(position).get("tipo")).charValue() == 'd') {
		        		//apri il documento
		        		Map<String, Object> item = data.get(position);
		        		String titolo = (String)item.get("Nome");
		        		// idRep stays 0 if the row's id is missing or is not a Long.
		        		long idRep = 0;
		        		try{
		        			idRep = (Long)item.get("id");		        			
		        		}catch(Exception e) {		        			
		        		}
		        		
		        		// The stat names the tapped entry and its source: the parent folder typed
		        		// REPOSITORY, or HOME at the root. It is added at the end of this branch,
		        		// so the EVT_BBR PDF path, which returns early, never records it.
		        		Statistica stat = new Statistica(MediaActivity.this, 
		        				idRep, StatsManager.StatsType.REPOSITORY, 
		        				parentId, parentId > 0 ? StatsManager.StatsType.REPOSITORY : StatsManager.StatsType.HOME);
		        		
		        		if(item.get("pdf") != null) {
		        			if(tracker != null) {
		        				// The same four custom variables are set before every page view in
		        				// each media branch, followed by a page name that describes the
		        				// media type.
		        				tracker.setCustomVar(1, "UDID", Utility.getDeviceId(MediaActivity.this ), 1);
		        				tracker.setCustomVar(2, "iOS Version", ApplicationData.USER(), 1);
		        				tracker.setCustomVar(3, "App Version", Utility.getAppVersion(MediaActivity.this), 1);
		        				tracker.setCustomVar(4, "Event ID", ""+ApplicationData.getEvento().getId(), 3);
		        				tracker.trackPageView("PDF: "+titolo);
		        			}
		        			
		        			
		        			
		        			// For the EVT_BBR event, PDFs are downloaded with the stored auth
		        			// cookie and handed to an external viewer instead of
		        			// PdfViewerActivity.
		        			if(ApplicationData.ID_EVENTO() == ConfigConstants.EVT_BBR) {
		        				String pdf_tmp = item.get("pdf").toString();
		        				// Relative paths are URL-encoded, then "+" becomes "%20" and "%2F"
		        				// turns back into "/". For example, "docs/my file.pdf" becomes
		        				// "docs/my%20file.pdf", which is later prefixed with
		        				// PUBLIC_PAHT_URL. Absolute http links pass through unchanged.
		        				final String pdf = pdf_tmp.startsWith("http") ? pdf_tmp : URLEncoder.encode(pdf_tmp).replaceAll( "\\+", "%20" )
		        				.replaceAll("%2F", "/");
		        				final ProgressDialog prd = ProgressDialog.show(MediaActivity.this, MediaActivity.this.getString(R.string.app_name), MediaActivity.this.getString(R.string.please_wait));
		        				new Thread(new Runnable() {
		    						public void run() {
		    							try{
		    							File pdfFile = null;
		    								String auth = Utility.loadUserPreference(ApplicationData.APPLICATION, "AUTH_COOKIE");
		    								if(pdf.startsWith("http"))
		    									pdfFile = IoUtils.saveFileToSdCard(pdf, auth);
		    								else
		    									pdfFile = IoUtils.saveFileToSdCard(ApplicationData.PUBLIC_PAHT_URL+pdf, auth);
		    								prd.dismiss();
		    								
		    								final File pf = pdfFile;
		    								// The viewer intent uses the MIME type derived from
		    								// the saved file's name and is started from the UI
		    								// thread.
		    								MediaActivity.this.runOnUiThread(
		    										new Runnable() {
		    											public void run() {
		    												Intent i = new Intent(Intent.ACTION_VIEW);
		    												i.setDataAndType(
		    												Uri.fromFile(pf), Utility.getContentType(pf.getName()));												
		    												MediaActivity.this.startActivity(i);
		    											}
		    										}
		    									);
		  		    							}catch(Exception e) {
		  		    								// On any download failure, the dialog is dismissed
		  		    								// and a toast is posted to the UI thread.
		  		    								prd.dismiss();
		  		    								e.printStackTrace();
		  		    								MediaActivity.this.runOnUiThread(new Runnable() {
		  		    									public void run() {
		  		    										Utility.showToast(MediaActivity.this, MediaActivity.this.getString(R.string.download_error));
		  		    									}
		  		    								});
		  		    							}
		    							}
		    						}).start();
		    					// The return skips the shared startActivity below, because here i
		    					// is still null and the viewer is launched from the worker thread
		    					// instead.
		    					return;
		        			}else {
		        				// All other events pass the same encoded path, plus the title and
		        				// id, to PdfViewerActivity.
		        				i = new Intent(MediaActivity.this.getBaseContext(),PdfViewerActivity.class);						
			        			i.putExtra("pdf", URLEncoder.encode(item.get("pdf").toString())
			        							.replaceAll( "\\+", "%20" )
			        							.replaceAll( "%2F", "/" )
							        			);
			        			i.putExtra("titolo", (String)item.get("Nome"));
			        			i.putExtra("id", (Long)item.get("id"));
		        			}
		        			
		        		}else if(item.get("video") != null) {
		        			String video = (String)item.get("video");
		        			// With the service flag set, links containing "vimeo" open directly in
		        			// HtmlActivity. Every other video goes through BASE_URL's
		        			// getYoutubeVideo.ashx redirect with the link UTF-8 encoded; that
		        			// encode call declares a checked exception, hence the try.
		        			if(ConfigConstants.USE_YOUTUBE_DIGIVENTS_SERVICE) {
			        			 if(video.toLowerCase().contains("vimeo")) {
			        				 i = new Intent(MediaActivity.this.getBaseContext(), HtmlActivity.class);
			        				 i.putExtra("url", video);
			        			 }else {
			        				 try {
			        					  String url = ApplicationData.BASE_URL + "getYoutubeVideo.ashx?m=redirect&url=" + URLEncoder.encode(video, "utf-8");
			        					  i = new Intent(MediaActivity.this.getBaseContext(), HtmlActivity.class);
						        			i.putExtra("url", url);
			        				 }catch(Exception e) {
			        					
			        				}
			        			 }
		        			}else {
		        				 // Without the flag, vimeo links still open in HtmlActivity, while
		        				 // all other videos play in VideoViewActivity from their raw path.
		        				 if(video.toLowerCase().contains("vimeo")) {
			        				 i = new Intent(MediaActivity.this.getBaseContext(), HtmlActivity.class);
			        				 i.putExtra("url", video);
			        			 }else {
			        				 i = new Intent(MediaActivity.this.getBaseContext(),VideoViewActivity.class);						
			        				 i.putExtra("pathVideo", (String)item.get("video"));
			        				 i.putExtra("titolo", (String)item.get("Nome"));
			        			 }
		        			}
		        			
		        			if(tracker != null) {
		        				tracker.setCustomVar(1, "UDID", Utility.getDeviceId(MediaActivity.this ), 1);
		        				tracker.setCustomVar(2, "iOS Version", ApplicationData.USER(), 1);
		        				tracker.setCustomVar(3, "App Version", Utility.getAppVersion(MediaActivity.this), 1);
		        				tracker.setCustomVar(4, "Event ID", ""+ApplicationData.getEvento().getId(), 3);
		        				tracker.trackPageView(titolo+"_VIDEO_"+item.get("video"));
		        			}
		        			
		        		}else if(item.get("img") != null) {
		        			i = new Intent(MediaActivity.this.getBaseContext(),GalleryViewActivity.class);
		        			if(tracker != null) {
		        				tracker.setCustomVar(1, "UDID", Utility.getDeviceId(MediaActivity.this ), 1);
		        				tracker.setCustomVar(2, "iOS Version", ApplicationData.USER(), 1);
		        				tracker.setCustomVar(3, "App Version", Utility.getAppVersion(MediaActivity.this), 1);
		        				tracker.setCustomVar(4, "Event ID", ""+ApplicationData.getEvento().getId(), 3);
		        				tracker.trackPageView(titolo+"_IMG_"+item.get("img"));
		        			}
		        			i.putExtra("pathImage", (String)item.get("img"));
		        			i.putExtra("titolo", (String)item.get("Nome"));
		        		}else {
		        			// Reached when a document row's stored path is null, because put(key,
		        			// null) makes get(key) return null. Such a row takes the gallery
		        			// route, the same as an image.
		        			i = new Intent(MediaActivity.this.getBaseContext(),GalleryViewActivity.class);
		        			if(tracker != null) {
		        				tracker.setCustomVar(1, "UDID", Utility.getDeviceId(MediaActivity.this ), 1);
		        				tracker.setCustomVar(2, "iOS Version", ApplicationData.USER(), 1);
		        				tracker.setCustomVar(3, "App Version", Utility.getAppVersion(MediaActivity.this), 1);
		        				tracker.setCustomVar(4, "Event ID", ""+ApplicationData.getEvento().getId(), 3);
		        				tracker.trackPageView(titolo+"_IMG_"+item.get("img"));
		        			}
		        			i.putExtra("pathImage", (String)item.get("img"));
		        			i.putExtra("titolo", (String)item.get("Nome"));
		        		}
		        		if(stat != null)
		        			StatsManager.getInstance().addStats(stat);
		        	}
		        	else {
		        		//costruisci la nuova pagina
		        		i = new Intent(MediaActivity.this.getBaseContext(),MediaActivity.class);
		        		// Folder rows open a new screen keyed by the folder's id and named after
		        		// it. No PATH is passed, so the lookup goes by id.
		        		i.putExtra(ID_PARENT, (Long)data.get(position).get("id"));
		        		i.putExtra(TITOLO, (String)data.get(position).get("Nome"));		        		
		        	}
		        	startActivity(i);
		        	
		        }
		}); 
		
	}
		
	@Override
	public void onDestroy() {
		// The session is stopped and the field cleared so that no tracker call outlives the
		// screen.
		if(tracker != null) {
			tracker.stopSession();
			tracker = null;
		}
		super.onDestroy();
	}

	

}
