/*
 * Extends the login screen with QR-code, Facebook and LinkedIn login and a new-user button, each
 * hidden when its ConfigConstants flag is off. Every route that yields a code ends in
 * loginWithCode, which fills both fields and calls login. The QR scanner and the LinkedIn
 * authorisation answer through onActivityResult. The Facebook SDK reports through the callback
 * manager made in onCreate and handed to setCallbackManager, and facebook() registers its callback
 * on that same manager.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.zxing.client.android.CaptureActivity;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Sign-in screen, chosen instead of LoginActivity when QR, social or new-user login is on. User and
 * password go through LoginActivity.login, which sets the session and opens the "clazz" screen. A
 * scanned QR code or the e-mail that Facebook or LinkedIn vouches for logs in the same way as a
 * code, with the code as user and password (as LoginActivity does for the code-only event 168).
 */
public class SigninActivity extends LoginActivity {

	/**
	 * Tells the scanner's result apart in onActivityResult from other requests that reach the same
	 * method.
	 */
	private static final int QRCODE_LOGIN_REQUEST_CODE = 201;

	private CallbackManager mCallbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The parent's onCreate sets the layout, swapped below for the sign-in one, so the buttons
		// found next exist only after this call.
		super.onCreate(savedInstanceState);

		if (!ConfigConstants.USE_QRCODE_LOGIN) findViewById(R.id.btnQrCode).setVisibility(View.GONE);
		if (!ConfigConstants.USE_SOCIAL_LOGIN) {
			findViewById(R.id.btnFacebook).setVisibility(View.GONE);
			findViewById(R.id.btnLinkedin).setVisibility(View.GONE);
		}
		if (!ConfigConstants.ALLOW_NEW_USER) findViewById(R.id.btnNuovoUtente).setVisibility(View.GONE);

		OptionsActivity.colora(this, findViewById(R.id.btnQrCode), findViewById(R.id.btnFacebook), findViewById(R.id.btnLinkedin), findViewById(R.id.btnNuovoUtente));

		// The SDK is initialised before the callback manager is created from it.
		FacebookSdk.sdkInitialize(getApplicationContext());
		mCallbackManager = CallbackManager.Factory.create();
		setCallbackManager(mCallbackManager);
	}

	/** LoginActivity sets its layout; this screen shows the same views plus its own buttons. */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID == R.layout.com_raltalix_login ? R.layout.com_raltalix_signin : layoutResID);
	}

	public void qrCode(View v) {
		startActivityForResult(new Intent(this, CaptureActivity.class), QRCODE_LOGIN_REQUEST_CODE);
	}

	public void facebook(View v) {
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// executeAndWait blocks until the Graph reply arrives, so it runs in the
				// background and the result is handed back in onPostExecute.
				new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), null);
						Bundle parameters = new Bundle();
						parameters.putString("fields", "id,email");
						request.setParameters(parameters);
						GraphResponse response = request.executeAndWait();
						// A reply with no JSON body or no email field gives null, which
						// loginWithCode reports as a login error.
						return response.getJSONObject() == null ? null : response.getJSONObject().optString("email", null);
					}

					@Override
					protected void onPostExecute(String email) {
						loginWithCode(email);
					}
				}.execute();
			}

			// A cancelled Facebook login leaves the screen as it is, with no message.
			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				Utility.showToast(SigninActivity.this, getString(R.string.login_error));
			}
		});
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
	}

	public void linkedin(View v) {
		LISessionManager.getInstance(this).init(this, Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS), new AuthListener() {
			@Override
			public void onAuthSuccess() {
				// Asks only for the e-mail address; the reply field read below is "emailAddress".
				String url = "https://api.linkedin.com/v1/people/~:(email-address)?format=json";
				APIHelper.getInstance(SigninActivity.this).getRequest(SigninActivity.this, url, new ApiListener() {
					@Override
					public void onApiSuccess(ApiResponse apiResponse) {
						JSONObject object = apiResponse.getResponseDataAsJson();
						loginWithCode(object == null ? null : object.optString("emailAddress", null));
					}

					@Override
					public void onApiError(LIApiError liApiError) {
						Utility.showToast(SigninActivity.this, getString(R.string.login_error));
					}
				});
			}

			@Override
			public void onAuthError(LIAuthError liAuthError) {
				Utility.showToast(SigninActivity.this, getString(R.string.login_error));
			}
		}, true);
	}

	/** The profile screen registers the new user and then opens "clazz" with these extras. */
	public void nuovoUtente(View v) {
		Intent i = new Intent(this, ProfileActivity.class);
		if (getIntent().getExtras() != null) i.putExtras(getIntent().getExtras());
		// the Bundle form skips LoginActivity.startActivity, which would open "clazz" at once
		startActivity(i, null);
	}

	private void loginWithCode(String code) {
		// A null, empty or blank code shows the login error and stops; otherwise the trimmed code
		// is used as both user name and password.
		if (code == null || code.trim().length() == 0) {
			Utility.showToast(this, getString(R.string.login_error));
			return;
		}
		((EditText) findViewById(R.id.edUsername)).setText(code.trim());
		((EditText) findViewById(R.id.edPassword)).setText(code.trim());
		// login is called as if its button were tapped, with no view.
		login(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super handles LoginActivity's own results; every result is then also offered to the
		// LinkedIn session manager, which needs it to finish authorisation.
		super.onActivityResult(requestCode, resultCode, data);
		LISessionManager.getInstance(this).onActivityResult(this, requestCode, resultCode, data);
		// Only a successful scan that returned an Intent is used; the scanned text comes in the
		// "data" extra.
		if (requestCode == QRCODE_LOGIN_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			loginWithCode(data.getStringExtra("data"));
		}
	}
}
