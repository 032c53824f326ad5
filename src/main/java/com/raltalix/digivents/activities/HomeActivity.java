/*
 * Builds an event's home screen of function buttons and starts background work around it. onCreate
 * lays the buttons out either in rows through buildHome, which the constant selects, or in
 * swipeable pages of nine through buildPager and HomePageAdaper. It then checks the
 * password-expiry and account-end dates. onStart sends the user to event selection when no event
 * is loaded. Otherwise it refreshes content on a thread, rebuilds the rows if the user's groups
 * changed, and for one event loads a remote banner. Each button carries its Funzione as its tag
 * and uses the listener from getFunzioniClickListener.
 */
package com.raltalix.digivents.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvezo.pushnotifications.PushManager;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Funzione;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;
import java.util.List;

public class HomeActivity extends DeaActivity {

	/**
	 * Read in both onCreate and updateUI, so it decides the layout for the first build and for
	 * every refresh.
	 */
	public static final boolean USA_NUOVA_DISPOSIZIONE = true;
	
	private ImageView ivFlash;
	private ViewPager pager;
	/**
	 * Holds one indicator image per page of nine functions; buildPager adds the images and
	 * appicciaPulicino toggles them.
	 */
	private List<ImageView> pulicini;
	
	/**
	 * Sets the indicator at pos to the filled drawable and every other one to the empty drawable.
	 * It is called on page change and on indicator click, so the indicators and the pager stay in
	 * step.
	 */
	protected void appicciaPulicino(int pos) {
		for (int i = 0; i < pulicini.size(); i++) {
			if (i == pos)
				pulicini.get(i).setImageResource(R.drawable.pul_pieno);
			else
				pulicini.get(i).setImageResource(R.drawable.pul_vuoto);
		}
	}

	/**
	 * Sets the pager adapter. For event 222 with no stored "__FLASH__" preference, it first runs
	 * the flash read on a background thread behind a wait dialog and stores the preference on
	 * success, so later calls set the adapter at once. Indicators are built only for more than
	 * nine functions.
	 */
	private void buildPager() {
		final List<Funzione> list = ApplicationData.findFunzioniHome();
		pager = (ViewPager) findViewById(R.id.vpHomePager);
		if(ApplicationData.ID_EVENTO() == 222L){
			if (Utility.loadUserPreference(this, "__FLASH__", "").length() == 0) {
				final ProgressDialog pd = Utility.showWaitDialog(this, true);
				Thread t = new Thread(new Runnable() {
					public void run() {
						final boolean res = ContentDownloader.readFlash();
						if(res) Utility.saveUserPreference(HomeActivity.this, "__FLASH__", "ON");
						// The adapter is set on the UI thread after the read, whether or not the
						// read succeeded.
						runOnUiThread(new Runnable() {
							public void run() {
								pager.setAdapter(new HomePageAdaper(list));
								pager.setCurrentItem(0);
								pd.dismiss();
							}
						});
					}
				});
				t.start();
			}else{
				pager.setAdapter(new HomePageAdaper(list));
				pager.setCurrentItem(0);
			}
		}else{
			pager.setAdapter(new HomePageAdaper(list));
			pager.setCurrentItem(0);
		}
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int pos) {
				appicciaPulicino(pos);
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			public void onPageScrollStateChanged(int state) {}
		});
		// Makes one indicator for each nine functions. With 20 functions, i takes 0, 9 and 18,
		// giving indicators 0, 1 and 2; this matches getCount's ceil(20/9) = 3 pages.
		if (list.size() > 9) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.llVpIndicator);
			ll.setBackgroundColor(Utility.creaColoreCelle(Color.WHITE));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// The margins are given in dp and converted to pixels by multiplying by the display
			// density.
			lp.leftMargin = Math.round(20f * Utility.getDensity(this));
			lp.rightMargin = Math.round(20f * Utility.getDensity(this));
			lp.topMargin = Math.round(5f * Utility.getDensity(this));
			lp.bottomMargin = Math.round(5f * Utility.getDensity(this));
			for (int i = 0; i < list.size(); i += 9) {
				ImageView iv = new ImageView(this);
				iv.setLayoutParams(lp);
				if (i == 0)
					iv.setImageResource(R.drawable.pul_pieno);
				else
					iv.setImageResource(R.drawable.pul_vuoto);
				
				// ix is the page this indicator stands for; it is captured as final so the click
				// listener can use it.
				final int ix = i / 9;
				iv.setClickable(true);
				iv.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						pager.setCurrentItem(ix);
						appicciaPulicino(ix);
					}
				});
				pulicini.add(iv);
				ll.addView(iv);
			}
		} else {
			pulicini.clear();
		}
	}
	
	/**
	 * Clears the container and fills it row by row: two functions per row when there are fewer
	 * than five, otherwise three. For example, 7 functions give rows of 3, 3 and 1. The do-while
	 * adds one empty row even when the list is empty.
	 */
	private void buildHome() {
		LinearLayout layoutGeneral = (LinearLayout) findViewById(R.id.layout_general);
		layoutGeneral.removeAllViews();
		
		// Used as the top and bottom margin of every row, in raw pixels rather than scaled by
		// density.
		int heightPixels = 50;
		
		LayoutInflater inflater = LayoutInflater.from(HomeActivity.this);
		
		String fontColorHex = ApplicationData.getEvento().getFontColor();
		// Color.parseColor throws on a malformed color string, which would end the build before
		// any row is added.
		int fontColor = Color.parseColor(fontColorHex);

		List<Funzione> funzioni = ApplicationData.findFunzioniHome();
		int idxFun = 0;
		boolean hide3thCol = funzioni.size() < 5;
		int maxCol = hide3thCol ? 2 : 3;
		RelativeLayout cellsLayout[] = new RelativeLayout[3];
		do {
			LinearLayout layoutRow = (LinearLayout) inflater.inflate(R.layout.layout_row_button_home ,null);
			
			cellsLayout[0] = (RelativeLayout) layoutRow.findViewById(R.id.layout_cell_1);
			cellsLayout[1] = (RelativeLayout) layoutRow.findViewById(R.id.layout_cell_2);
			cellsLayout[2] = (RelativeLayout) layoutRow.findViewById(R.id.layout_cell_3);
			
			if (hide3thCol)
				cellsLayout[2].setVisibility(View.GONE);
			
			// idxFun is not reset between rows, so each row continues from where the previous one
			// stopped, and the outer loop ends once every function is placed.
			for (int idxCol = 0; idxFun < funzioni.size() && idxCol < maxCol; idxCol++, idxFun++) {
				Funzione f = funzioni.get(idxFun);
				RelativeLayout buttonLayout = (RelativeLayout) inflater.inflate(R.layout.layout_button_home, null);
				ImageView buttonImage = (ImageView) buttonLayout.findViewById(R.id.image_button);
				TextView buttonText = (TextView) buttonLayout.findViewById(R.id.text_button);
				buttonLayout.setOnClickListener(getFunzioniClickListener());
				
				// If creating the image fails or returns null, the failure is ignored; the button
				// keeps its layout image and still shows its name.
				try {
					Drawable d = Utility.createDrawable(f.getImmagine(), 1);
					if (d != null) {
						buttonImage.setImageDrawable(d);
					}
				} catch (Exception e) { }
				buttonText.setText(f.getNome());
				
				Utility.setTextViewColor(buttonText, fontColor);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				lp.setMargins(0, 0, 0, 0);
				buttonLayout.setLayoutParams(lp);
				// The Funzione is stored on the same view that carries the click listener, so the
				// listener can tell which function was tapped.
				buttonLayout.setTag(f);
				cellsLayout[idxCol].addView(buttonLayout);
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, heightPixels, 0, heightPixels);
			layoutRow.setLayoutParams(lp);
			layoutRow.setOrientation(LinearLayout.HORIZONTAL);
			layoutGeneral.addView(layoutRow);
		} while (idxFun < funzioni.size());
	}

	/**
	 * The layout is built only when an event is loaded. The date checks run in either case: an
	 * expired password opens the change screen with the user and id, an ended account logs out,
	 * and otherwise the app font is applied to the whole window.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		System.gc();
		super.onCreate(savedInstanceState);
		if (ApplicationData.getEvento() != null) { // without an event onStart sends to the event choice
			setContentView(R.layout.com_raltalix_home);
			if (USA_NUOVA_DISPOSIZIONE)
				buildHome();
			else
				buildPager();
		}
		// Controllo cambio password
		if (ApplicationData.USER_SCAD_PWD().before(new Date())) {
			Intent intent = new Intent(this, CambioPasswordActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("user", ApplicationData.USER());
			intent.putExtra("idUser", ApplicationData.ID_USER());
			startActivity(intent);
		} else if (ApplicationData.USER_CESS().before(new Date())) {
			OptionsActivity.caseLogout(this, false);
		} else {
			ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
			Utility.setAppFont(mContainer,this);
		}
	}
	
	
	/**
	 * Rebuilds the buttons after the base class refresh, using the same layout choice as onCreate.
	 */
	protected void updateUI() {
		super.updateUI();
		if (USA_NUOVA_DISPOSIZIONE)
			buildHome();
		else
			buildPager();
	}

	protected void onStart() {
		super.onStart();

		if (ApplicationData.getEvento() == null) {
			// Whether the event-code screen or the event list is opened depends on the two
			// configuration flags; both intents clear the activities above and start in a new
			// task.
			if (ConfigConstants.EVENT_CODE || ConfigConstants.DIGIVENTS_READY) {
				Intent i = new Intent(this, SceltaEventoActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			else {
				Intent i = new Intent(this, EventiActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		} else {
			// The content refresh is skipped for event 79 and whenever the device is offline.
			if (ApplicationData.ID_EVENTO() != 79 && IoUtils.isNetworkConnected()) {
				Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// Groups are read before downloadAll, so the grid is rebuilt only
							// when the download changed them.
							final String groups = ApplicationData.GROUPS();
							ContentDownloader.downloadAll(false, true);
							runOnUiThread(new Runnable() {
								public void run() {
									try {
										if (!groups.equalsIgnoreCase(ApplicationData.GROUPS()))
										{
											buildHome();
										}
									} catch (Exception e) {	}
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				t.start();
			}
			if(Utility.isChekUpdate(this))
				if(PushManager.libraryInitialized()){
				}
			
			// Shows the bundled "banner" drawable first. A thread then asks the banner service for
			// an image URL sized to the display, and separately for a click-through URL. The click
			// target is set only when the response starts with "http", and any failure on the
			// thread hides the view.
			if (ApplicationData.ID_EVENTO() == 228L) {
				// banner remoto in fondo alla home
				final ImageView iv = (ImageView) findViewById(R.id.ivLogoBottom);
				iv.setImageResource(getResources().getIdentifier("banner", "drawable", getPackageName()));
				try {
					if (IoUtils.isNetworkConnected()) {
						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									Point p = Utility.getDisplaySize(HomeActivity.this);
									int w = p.x, h = p.y;
									final String targetWs = "https://banner.example/Redirect.ashx?T=IMG&DIGIVENTS_DEVICE_WIDTH=" + w + "&DIGIVENTS_DEVICE_HEIGHT=" + h;
									byte[] buf = IoUtils.readRemoteFile(targetWs);
									final String imgUrl = new String(buf);
									runOnUiThread(new Runnable() {
										public void run() {
											// ImageLoader loads the returned URL into the view,
											// replacing the bundled drawable once the load
											// completes.
											ImageLoader.getInstance().displayImage(imgUrl, iv);
										}
									});
									String redirectWs = "https://banner.example/Redirect.ashx?T=URL";
									buf = IoUtils.readRemoteFile(redirectWs);
									final String redirect = new String(buf);
									if (redirect.startsWith("http")) {
										final View.OnClickListener click = new View.OnClickListener() {
											public void onClick(View v) {
												Intent i = new Intent(HomeActivity.this, HtmlActivity.class);
												i.putExtra("url", redirect);
												startActivity(i);
											}
										};
										runOnUiThread(new Runnable() {
											public void run() {
												iv.setOnClickListener(click);
											}
										});
									}
								}
								catch (Throwable error) {
									runOnUiThread(new Runnable() {
										public void run() {
											iv.setVisibility(View.GONE);
										}
									});
								}
							}
						});
						t.start();
						// The view is made visible right after the thread starts; if the thread
						// fails, its catch hides the view again on the UI thread.
						iv.setVisibility(View.VISIBLE);
					}
				}
				catch (Throwable error) {
					iv.setVisibility(View.GONE);
				}
			}
		}
	}
	
	protected boolean showBackButton() {
		return false;
	};
	
	/**
	 * Uses the event's background when an event is loaded, otherwise the base class default.
	 */
	protected String getEventBackgroundUrl() {
		if (ApplicationData.getEvento() != null)
			return ApplicationData.getEvento().getSfondo();
		else
			return super.getEventBackgroundUrl();
	}
	
	/**
	 * Uses the event's first header image when an event is loaded, otherwise the base class
	 * default.
	 */
	public String getHeaderImageUrl() {
		if (ApplicationData.getEvento() != null)
			return ApplicationData.getEvento().getHeader1();
		else
			return super.getHeaderImageUrl();
	}

	/**
	 * Each page holds up to nine functions in rows of three. The list comes from getListaFunzioni
	 * when the adapter is created, so a subclass that overrides that method changes what the pages
	 * show.
	 */
	protected class HomePageAdaper extends PagerAdapter {

		private List<Funzione> funzioni = getListaFunzioni();

		public HomePageAdaper(List<Funzione> funzioni) {}

		public void destroyItem(View container, int pos, Object view) {
			((ViewPager) container).removeView((View) view);
		}

		public void finishUpdate(View container) {}

		public int getCount() {
			// Pages are counted by rounding up: 10 functions give ceil(10/9) = 2 pages, and an
			// empty list gives 0.
			return (int) Math.ceil(funzioni.size() / 9d);
		}

		@SuppressLint("InflateParams")
		private View createHomeButton(Funzione funzione, int layout) {
			View v = LayoutInflater.from(HomeActivity.this).inflate(layout, null);
			v.setTag(funzione);
			v.setOnClickListener(getFunzioniClickListener());
			ImageView iv = (ImageView) v.findViewById(R.id.ivImageButton);

			if (funzione.getId() == 1459L)
				ivFlash = iv;
			
			if (ConfigConstants.CENTER_HOME_BUTTONS) {
				iv.getLayoutParams().width = (int) (Utility.getDensity(HomeActivity.this)*(double)70);
				iv.getLayoutParams().height = (int) (Utility.getDensity(HomeActivity.this)*(double)70);
			}
			TextView tv = (TextView) v.findViewById(R.id.tvLabelButton);
			tv.setText(funzione.getNome());
			try {
				iv.setImageDrawable(getFunzioniDrawable(funzione));
			} catch (Throwable e) {
				e.printStackTrace();
			}

			return v;
		}
		
		public Object buildPage(ViewGroup container, int pos) {
			Context context = HomeActivity.this;
			LinearLayout ll, row;

			// Page pos covers indexes pos*9 up to nine past that, capped at the list size; with 20
			// functions, page 2 covers 18 and 19.
			int startIndex = pos * 9;
			int endIndex = Math.min(startIndex + 9, funzioni.size());

			ll = new LinearLayout(context);
			ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
			ll.setOrientation(LinearLayout.VERTICAL);
			
			if (ConfigConstants.CENTER_HOME_BUTTONS) {
				ll.setVerticalGravity(Gravity.CENTER);
				ll.setGravity(Gravity.CENTER_VERTICAL);
			}
			
			int buttonAdded = 0;
			float density = Utility.getDensity(HomeActivity.this);
			int padding = Math.round(10f * density);

			for (int i = startIndex; i < endIndex; i += 3) {
				// { RIGA
				row = new LinearLayout(context);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				// Every row has weight 1, so the rows split the page height equally.
				lp.weight = 1f;
				lp.gravity = Gravity.CENTER_VERTICAL;
				
				lp.setMargins(padding, 0, padding, 0);
				row.setLayoutParams(lp);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setOrientation(LinearLayout.HORIZONTAL);
				ll.addView(row);

				for (int j = i; j < (i + 3) && j < endIndex; j++) {
					Funzione funzione = funzioni.get(j);
					final View v = createHomeButton(funzione, R.layout.com_raltalix_button_label);

					buttonAdded++;
					row.addView(v);
					// peso per bottoni uguali
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) v.getLayoutParams();
					llp.weight = 1f;
					// Every button has weight 1 and a base width of 50 dp, so the buttons in a row
					// share its width equally.
					llp.width = Math.round(50f * density);
					
					// On pages with fewer than four buttons, a check runs 300 ms later, once the
					// layout has a height. If a button is taller than a third of the display
					// width, half of the excess is added as top padding and half as bottom
					// padding. For example, at a width of 1080 the limit is 360, and a height of
					// 500 gives 70 px of padding on each side.
					if (endIndex - startIndex < 4) {
						// Adatto i pulsanti
						new Handler().postDelayed(new Runnable() {
							public void run() {
								Point p = Utility.getDisplaySize(HomeActivity.this);
								int maxH = p.x / 3;
								final int h = v.getHeight();
								if (h > maxH) {
									runOnUiThread(new Runnable() {
										public void run() {
											Point p = Utility.getDisplaySize(HomeActivity.this);
											int maxH = p.x / 3;
											final int paddingPX = (h - maxH)/2;
											v.setPadding(0, paddingPX, 0, paddingPX);
											v.requestLayout();
										}
									});
								}
							}
						}, 300);
					}
				}
			}

			return ll;
		}

		public Object instantiateItem(ViewGroup container, int pos) {
			ViewGroup res;
			
			
			// With exactly four functions, pos is ignored and a 2x2 grid is built: a new row
			// starts at f = 0 and f = 2. getCount returns 1 in this case, so only one such page
			// exists.
			if (funzioni.size() == 4) {
				LinearLayout row = null;
				LinearLayout.LayoutParams lp;
				View v;
				Funzione funzione;
				float density = Utility.getDensity(HomeActivity.this);
				int padding = Math.round(10f * density);
				LinearLayout ll = new LinearLayout(HomeActivity.this);
				ll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
				ll.setOrientation(LinearLayout.VERTICAL);
				if (ConfigConstants.CENTER_HOME_BUTTONS) {
					ll.setVerticalGravity(Gravity.CENTER);
					ll.setGravity(Gravity.CENTER_VERTICAL);
				}
				for (int f = 0; f < 4; f++) {
					if (f % 2 == 0) {
						row = new LinearLayout(HomeActivity.this);
						lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT);
						lp.weight = 1f;
						lp.gravity = Gravity.CENTER_VERTICAL;
						
						lp.setMargins(padding, 0, padding, 0);
						row.setLayoutParams(lp);
						row.setGravity(Gravity.CENTER_VERTICAL);
						row.setOrientation(LinearLayout.HORIZONTAL);
						ll.addView(row);
					}
					funzione = funzioni.get(f);
					v = createHomeButton(funzione, R.layout.com_raltalix_button_label);
					row.addView(v);
					// peso per bottoni uguali
					LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) v.getLayoutParams();
					llp.weight = 1f;
					llp.width = Math.round(50f * density);
				}
				res = ll;
			}
			else {
				res = (ViewGroup) buildPage(container, pos);
			}
			// The page is inserted at index 0 and gets the app font after its buttons are built.
			container.addView(res, 0);
			Utility.setAppFont(res, HomeActivity.this);
			return res;
		}

		/**
		 * A page matches its key only when both are the same object, which holds because
		 * instantiateItem returns the view itself.
		 */
		public boolean isViewFromObject(View container, Object obj) {
			boolean res = false;
			try {
				res = container == obj;
			} catch (Exception e) {}
			return res;
		}

		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		/**
		 * Returns null and restoreState does nothing, so the pager keeps no adapter state across
		 * restores.
		 */
		public Parcelable saveState() {

			return null;
		}

		public void startUpdate(View container) {

		}
	}

	/**
	 * Gives subclasses a hook to change which functions the pager shows; buildHome and buildPager
	 * call ApplicationData directly instead.
	 */
	protected List<Funzione> getListaFunzioni() {
		return ApplicationData.findFunzioniHome();
	}

	/**
	 * Gives subclasses a hook to change the icon; createHomeButton catches anything it throws.
	 */
	protected Drawable getFunzioniDrawable(Funzione funzione) throws Exception {
		return Utility.createDrawable(funzione.getImmagine(), 1);
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
}
