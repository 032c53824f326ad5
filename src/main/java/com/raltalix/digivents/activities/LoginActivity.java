/*
 * Collects credentials, authenticates them against the backend on a worker thread, and stores the
 * resulting user session in ApplicationData before routing to the next screen. The caller can name
 * a target class in the "clazz" extra. The overridden startActivity then redirects most launches
 * there, after clearing the cache and downloading all content again, and forwards the original
 * extras. Event IDs change the form: fields are hidden, given different hints, or reused.
 * onBackPressed may reset the whole event state and return to event selection when no other app
 * task would remain.
 */
package com.raltalix.digivents.activities;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.components.StatsManager;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.dto.Statistica;
import com.raltalix.digivents.dto.Utente;
import com.raltalix.digivents.exceptions.AuthNotValidException;
import com.raltalix.digivents.services.ServiceFactory;
import com.raltalix.digivents.services.ServiceResponse;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.Date;
import java.util.List;

import retrofit2.Response;

public class LoginActivity extends DeaActivity {
	
	private EditText etUser;
	private EditText etPass;
	private ProgressDialog progress;
	private LinearLayout llLogin;
	private LinearLayout btnSkip;
	private LinearLayout btnLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These window calls must come before super.onCreate and setContentView, because
		// requestWindowFeature is rejected once content is set. The screen is shown as a dimmed,
		// dialog-sized window.
		if(ApplicationData.ID_EVENTO() == 207){
			requestWindowFeature(Window.FEATURE_ACTION_BAR);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.alpha = 1.0f;
			params.dimAmount = 0.5f;
			
			Point size = Utility.getDisplaySize(this);
			// On a 1080x1920 display the window becomes 972x1344: 90% of the width and 70% of the
			// height, rounded down.
			int width = (int)Math.floor(size.x * 0.9);
			int height = (int)Math.floor(size.y * 0.7);
			
			getWindow().setLayout(width, height);
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_raltalix_login);
		
		// Any previously stored user identity is cleared on entry, so a failed or abandoned login
		// never leaves an old user active.
		ApplicationData.USER(null);
		ApplicationData.USER(null);
		ApplicationData.ID_USER(null);
		ApplicationData.USER_SCAD_PWD(null);
		ApplicationData.USER_CESS(null);
		
		llLogin = (LinearLayout) findViewById(R.id.llLogin);
		btnSkip = (LinearLayout) findViewById(R.id.btnSkip);
		btnLogin = (LinearLayout) findViewById(R.id.btnLogin);
		
		etUser = (EditText) findViewById(R.id.edUsername);
		etPass = (EditText) findViewById(R.id.edPassword);
		
		// Skip is offered only when the configuration allows it and the caller was the splash
		// screen, as reported in the "clazz" extra.
		if(!ConfigConstants.CAN_SKIP_AUTHENTICATION || !"com.raltalix.digivents.activities.SplashActivity".equals(getIntent().getStringExtra("clazz"))) btnSkip.setVisibility(View.GONE);
		if(ConfigConstants.ASSIFIERA){
			btnSkip.setVisibility(View.GONE);
			findViewById(R.id.cbRemember).setVisibility(View.GONE);
		}
				

		// For this event the username field alone is used. login copies it into the password, so
		// the non-empty password check still passes.
		if(ApplicationData.ID_EVENTO() == 168){
			etPass.setVisibility(View.GONE);
			etUser.setHint(R.string.code);
		}
		
		// The password field is hidden but given a fixed value, so the required-field check in
		// login succeeds with only a username.
		if(ApplicationData.ID_EVENTO()==207){
			etPass.setVisibility(View.GONE);
			etPass.setText("acciona");
		}
		
		if(ApplicationData.ID_EVENTO()==222){
			etUser.setHint("E-mail BM");
			etPass.setHint("Codice BM");
		}
		
		if(ApplicationData.ID_EVENTO() == 353){
			etUser.setHint(R.string.hint_text_username_353);
			etPass.setHint(R.string.hint_text_password_353);
		}
		
		ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
		Utility.setAppFont(mContainer, this);
		
		Evento e = ApplicationData.getEvento();

		String hexBgCellColor = e.getBgCellColor();
		String hexCellFontColor = e.getCellFontColor();

		// An empty cell font colour falls back to the general font colour. Either value must parse
		// with Color.parseColor, or onCreate throws.
		if(hexCellFontColor.isEmpty()){
			//per compatibilità con quanto si vedeva prima
			hexCellFontColor = e.getFontColor();
		}
		if(!hexBgCellColor.isEmpty()){
			int decBgCellColor =  Color.parseColor(hexBgCellColor);

			GradientDrawable gd = new GradientDrawable();
			// Unlike the image viewer, the corner radius here is 5 density-scaled pixels, and the
			// colour is used without added alpha.
			gd.setCornerRadius(5 * Utility.getDensity(this));
			gd.setColor(decBgCellColor);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				btnLogin.setBackground(gd);
				btnSkip.setBackground(gd);
				etUser.setBackground(gd);
				etPass.setBackground(gd);
			}else{
				btnLogin.setBackgroundDrawable(gd);
				btnSkip.setBackgroundDrawable(gd);
				etUser.setBackgroundDrawable(gd);
				etPass.setBackgroundDrawable(gd);
			}
		}
		int decCellFontColor = Color.parseColor(hexCellFontColor);
		Utility.setViewGroupTextColor(btnLogin, decCellFontColor);
		Utility.setViewGroupTextColor(btnSkip, decCellFontColor);
		Utility.setTextViewColor(etUser, decCellFontColor);
		Utility.setTextViewColor(etPass, decCellFontColor);
	}
	
	/**
	 * Marks the session as logged in with an empty group list and no user. After the alert is
	 * confirmed, the splash screen is started again with the "com.parse.Data" extra forwarded.
	 * This launch still passes through the overridden startActivity.
	 */
	public void skip(View v){
		ApplicationData.LOGGED = true;	
		ApplicationData.GROUPS("", false);
		ApplicationData.USER(null);
		ApplicationData.ID_USER(null);
		ApplicationData.USER_SCAD_PWD(null);
		ApplicationData.USER_CESS(null);
		Utility.showAlert(this, R.string.skip_message, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent i = new Intent(getBaseContext(), SplashActivity.class);
				
				i.putExtra("com.parse.Data", getIntent().getStringExtra("com.parse.Data"));						
				startActivity(i);
				finish();
			}
		});
	}
	
	public void login(View v) {
		final String user = etUser.getText().toString().trim();		
		String pass = etPass.getText().toString().trim();
		final boolean remember = ((CheckBox)findViewById(R.id.cbRemember)).isChecked();
		
		// For event 168 there is only a code field, so the same value is sent as both username and
		// password.
		if(ApplicationData.ID_EVENTO() == 168) pass = user;
		final String password = pass;
		final String udid = Utility.getDeviceId(this);
		
		if(user == null || user.trim().length() == 0 || password == null || password.trim().length() == 0){
			Utility.showToast(this, getString(R.string.user_pass_required));
			return;
		}
	
		progress = ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.please_wait));
			
		// Authentication and the user fetch make blocking network calls, so they run off the UI
		// thread. Toasts are sent back to the UI thread through runOnUiThread.
		Thread t = new Thread(new Runnable(){
			
			public void run() {
				try{					
					// Three outcomes are handled: null means the login was rejected, an AuthRes
					// carries the full user details, and any other object is taken as the group
					// list through its toString.
					Object res = ContentDownloader.authenticateUser(user, password, udid);
					if(res != null){
						
						if(res instanceof ContentDownloader.AuthRes){
							ContentDownloader.AuthRes ar = (ContentDownloader.AuthRes)res;

							Statistica stat = new Statistica(LoginActivity.this, 
									ar.getIdUser(), 
									StatsManager.StatsType.USERLOGIN, 
									0L, 
									StatsManager.StatsType.UNKNOWN);
					
							StatsManager.getInstance().addStats(stat);
							
							// An expired password goes to the password-change screen before LOGGED
							// or any user data is set. This path dismisses the dialog itself and
							// returns, skipping the navigation below.
							if(ar.getScadenzaPassword() != null && ar.getScadenzaPassword().before(new Date())){
								Intent intent = new Intent(LoginActivity.this, CambioPasswordActivity.class);
								intent.putExtra("user", user);
								intent.putExtra("idUser", ar.getIdUser());
								if(ApplicationData.ID_EVENTO()==353)  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
								try{ intent.putExtras(LoginActivity.this.getIntent().getExtras()); }catch (Exception e){}
								startActivity(intent);
								
								progress.dismiss();
								return;
							}
							
							ApplicationData.LOGGED = true;
							
							ApplicationData.GROUPS(ar.getGroups(), remember);
	
							ApplicationData.USER(user);
							ApplicationData.PASSWORD(password);
							ApplicationData.ID_USER(Long.valueOf(ar.getIdUser()));							
							ApplicationData.USER_SCAD_PWD(ar.getScadenzaPassword());
							ApplicationData.USER_CESS(ar.getCessazioneUtente());
							
							String cookie = Utility.loadUserPreference(LoginActivity.this,"AUTH_COOKIE");
							// The user record is requested with the cookie saved in preferences.
							// USER_FULL is only set when the response status is "ok".
							Response<ServiceResponse<Utente>> resp = ServiceFactory.getService().getUser(cookie, ""+ar.getIdUser(), ApplicationData.ID_EVENTO()).execute();
							if (resp.body().status.equalsIgnoreCase("ok")) {
								//Impostare nell'oggetto utente il valore chat = 1 (spuntare la spunta)

								Utente u = resp.body().result;
							/*
							 * verifica primo login
							 */
								try {
									// A per-user preference flags the first login. On the first
									// run, chat is enabled for the user and saved to the server,
									// and then the flag is written. Failures in this block are
									// ignored, so USER_FULL is still set.
									if (Utility.loadUserPreference(LoginActivity.this,
											"__PRIMO_LOGIN__" + u.getId(), "").length() == 0) {

										if (!u.isChat()) {
											u.setChat(true);
											// Register user for chat
											ServiceFactory.getService().saveUser(cookie,u).execute();
										}


										// First login
										Utility.saveUserPreference(
												LoginActivity.this,
												"__PRIMO_LOGIN__"
														+ u.getId(), "PL");
									}
								} catch (Exception e) {
								}
								ApplicationData.USER_FULL(u);
							}
							
							Utility.inizializeParse(LoginActivity.this);
						}else{
							Statistica stat = new Statistica(LoginActivity.this, 
									0L, 
									StatsManager.StatsType.USERLOGIN, 
									0L, 
									StatsManager.StatsType.UNKNOWN);
					
							StatsManager.getInstance().addStats(stat);
							
							ApplicationData.LOGGED = true;	
							ApplicationData.GROUPS(res.toString(), remember);
							ApplicationData.USER(user);
						}
						
						if(ApplicationData.ID_EVENTO() == 222){
							HomeActivity.sendMediolanumTrace("registration", LoginActivity.this, null);
						}
						
						// A non-empty "clazz" must be a loadable class name, or Class.forName
						// throws and the generic login error is shown. When it is missing, the
						// splash screen is the target.
						String clazz = getIntent().getStringExtra("clazz");
						Intent intent;
						if(clazz != null && clazz.trim().length() > 0){
							intent = new Intent(LoginActivity.this, Class.forName(clazz));
							intent.putExtras(getIntent().getExtras());
						}else{
							intent = new Intent(LoginActivity.this, SplashActivity.class);
						}
						
						// Clearing the task keeps the login screen out of the back stack after a
						// successful login.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}else{
						ApplicationData.LOGGED = false;	
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Utility.showToast(LoginActivity.this, getString(R.string.login_error));								
							}
						});
						
					}
				} catch (AuthNotValidException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Utility.showToast(LoginActivity.this, getString(R.string.login_user_already_associated));								
						}
					});
					
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Utility.showToast(LoginActivity.this, getString(R.string.login_error));								
						}
					});
				}
				// Reached after every outcome except an expired password, including the exception
				// paths.
				progress.dismiss();
			}
		});
		
		t.start();
	}
	
	@Override
	public void onBackPressed() {
		// Counts the recent tasks, up to 10, whose root activity belongs elsewhere. Tasks rooted
		// in this screen, a launcher, the splash screen, or (when the event requires
		// authentication) the home screen are excluded. If none remain, all event data and beacon
		// state are reset and event selection is opened.
		if(ConfigConstants.DIGIVENTS_READY){
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		    // get the info from the currently running tasks
		    List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(10);
		    int countBaseActivity = 0;
		    for(ActivityManager.RunningTaskInfo t:taskInfo){
		    	if(!t.baseActivity.getClassName().equals(getClass().getCanonicalName()) && 
		    			!t.baseActivity.getClassName().toLowerCase().contains("launcher") && 
		    			!t.baseActivity.getClassName().equals(SplashActivity.class.getCanonicalName()) && (
		    					!ApplicationData.getEvento().isAutenticazione() || !t.baseActivity.getClassName().equals(HomeActivity.class.getCanonicalName())) 
		    					) countBaseActivity++;
		    }
		    
		    if(countBaseActivity == 0){
		    	IoUtils.clearCache();
		    	Utility.saveUserPreference(LoginActivity.this,"__CODE__", "0");
		    	IoUtils.clearCache();
		    	
		    	ApplicationData.ID_EVENTO(0L);
		    	ApplicationData.setEvento(null);
		    	ApplicationData.setParametriEvento(null);
		    	ApplicationData.setOggetti(null);
		    	ApplicationData.setFunzioni(null);
		    	ApplicationData.setGruppi(null);
		    	ApplicationData.setRepository(null);
		    	ApplicationData.setAgende(null);
		    	ApplicationData.setUtenti(null);
		    	
		    	ApplicationData.BEACON(false);
		    	ApplicationData.BEACONLOGOUT();

		    	ApplicationData.setSessioniCheckin(null);
		    	ApplicationData.setMovimentiCheckin(null);
		    	
		    	//posso cambiare evento quindi rimando alla selezione evento
		    	Intent i = new Intent(this, SceltaEventoActivity.class);
		    	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		    	// Calls super.startActivity on purpose, so the "clazz" redirect in the override
		    	// cannot send the user back into the event.
		    	super.startActivity(i);
		    }else{
		    	super.onBackPressed();
		    }
		    
		}else super.onBackPressed();
	}
	
	@Override
	public void startActivity(Intent intent) {
		// When a "clazz" extra is present, every launch first clears the cache and downloads all
		// content again on the calling thread. Intents that do not target the login or
		// password-change screens are then retargeted to clazz, and the original extras plus
		// "fromLogin" are attached.
		String clazz = getIntent().getStringExtra("clazz");
		if(clazz!=null){
			try { 
				IoUtils.clearCache();
				ContentDownloader.downloadAll(false, true); 
			} catch (Exception e) {  e.printStackTrace(); }
			try{
				if(!intent.getComponent().getClassName().endsWith("LoginActivity") && !intent.getComponent().getClassName().endsWith("CambioPasswordActivity")) intent.setComponent(new ComponentName(this, clazz));
				Bundle  b = getIntent().getExtras();				
		    	if(b!=null) intent.putExtras(b);   	
				intent.putExtra("fromLogin", true);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
				super.startActivity(intent);    		   			
			}
			catch (Exception e){ }
    	} 
		else super.startActivity(intent);
	}
}
