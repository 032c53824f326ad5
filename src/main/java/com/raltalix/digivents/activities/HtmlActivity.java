/*
 * Shows either inline HTML or a web address inside one WebView, and wraps that page with
 * app-specific routing. onCreate reads the launching Intent: it loads HTML directly, or it
 * normalises the URL, sends m3u8 and pdf addresses elsewhere, tags event-host addresses with user,
 * device and location parameters through buildQueryString, and loads the result.
 * CustomWebViewClient intercepts every later navigation, passes it through the same
 * buildQueryString, and diverts apk, pdf, object and list-page links; it also drives the shared
 * wait dialog mProgress and the back/next icons. Page file uploads go from WebChromeClient through
 * a permission check, createChooser and onActivityResult, and request code 101 brings scanned
 * codes back from CaptureActivity.
 */
package com.raltalix.digivents.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvezo.pushnotifications.PushManager;
import com.google.zxing.client.android.CaptureActivity;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.fontawesome.TextAwesome;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * Reads its setup from Intent extras: HTML or URL, PARAM_TOOLBAR_POSITION, "fromLogin", and the
 * header and back-button extras that are forwarded after a check-in reply.
 */
public class HtmlActivity extends DeaActivity {

    /**
     * Intent extra key for inline markup; when present it takes priority over URL and is shown
     * with loadData, with no network check.
     */
    public static final String HTML = "html";

    /**
     * Intent extra key for the address to open; read only when the HTML extra is absent, and also
     * used to pass the address on to a new instance of this activity.
     */
    public static final String URL = "url";

    /**
     * Extra choosing toolbar placement: "top", "bottom" (the default when missing) or "none"; any
     * other value keeps the layout file's own rules.
     */
    public static final String PARAM_TOOLBAR_POSITION = "TOOLBAR_POSITION";
    /**
     * Request code of the upload chooser; onActivityResult uses it to route the picked file to
     * whichever upload callback is pending.
     */
    private static final int CHOOSE_REQUEST_CODE = 1002;
    private TextAwesome mHistoryBackButton;
    private TextAwesome mHistoryNextButton;
    private TextAwesome mPageRefreshButton;
    /**
     * Address before a history step, kept so the step can be repeated when the WebView still
     * reports the same address.
     */
    private String mCurrentUrl;

    /**
     * Disabled icons are also hidden with GONE, so the toolbar only shows usable buttons; the null
     * check covers icons that were never looked up, as when the toolbar is "none".
     */
    private void setIconEnabled(TextAwesome icon, boolean enabled) {
        if (icon != null) {
            icon.setEnabled(enabled);
            if(enabled){
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Click handler for the back icon. After goBack it compares the reported URL with the one
     * taken before and, when they match, calls itself again so entries that repeat the same
     * address are skipped; it then refreshes both icons from the WebView's history.
     */
    public void onHistoryBack(View v) {
        mCurrentUrl = mWebView.getUrl();
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            if (mCurrentUrl != null && mWebView.getUrl() != null && mWebView.getUrl().equals(mCurrentUrl)) {
                onHistoryBack(v);
            }
        }
        // The cast assumes v is the back icon itself, which holds when this handler is bound to
        // that view.
        setIconEnabled((TextAwesome) v, mWebView.canGoBack());
        setIconEnabled(mHistoryNextButton, mWebView.canGoForward());

    }

    /**
     * Mirror of onHistoryBack for forward steps, repeating the step while the reported address
     * stays the same, then refreshing both icons.
     */
    public void onHistoryNext(View v) {
        mCurrentUrl = mWebView.getUrl();
        if (mWebView.canGoForward()) {
            mWebView.goForward();
            if (mCurrentUrl != null && mWebView.getUrl() != null && mWebView.getUrl().equals(mCurrentUrl)) {
                onHistoryNext(v);
            }
        }
        setIconEnabled(mHistoryBackButton, mWebView.canGoBack());
        setIconEnabled((TextAwesome) v, mWebView.canGoForward());
    }

    public void onPageRefresh(View v) {
        // A reload fires onPageStarted, which shows the wait dialog again if none is open.
        mWebView.reload();
    }

    /**
     * The one WebView for the activity's lifetime; onPause, onResume and onDestroy manage it
     * together with the activity.
     */
    private WebView mWebView;

    /**
     * Shared wait dialog. onCreate and onPageStarted create it only when it is null, and
     * onPageFinished dismisses it and sets it back to null, so a chain of redirects shows a single
     * dialog.
     */
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.com_raltalix_html);
        // The WebView must be found before buildToolbarHtml runs, because that method changes the
        // WebView's layout params.
        mWebView = (WebView) findViewById(R.id.web_view);
        buildToolbarHtml();
        try {
            // A null value here selects the URL branch below.
            String html = this.getIntent().getStringExtra(HTML);

            mWebView.setBackgroundColor(Color.TRANSPARENT);
            // Every navigation goes through CustomWebViewClient; the chrome client is the inner
            // subclass, so page file uploads work and console messages go to the log under "WV".
            mWebView.setWebViewClient(new CustomWebViewClient(this));
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.i("WV", consoleMessage.message());
                    return super.onConsoleMessage(consoleMessage);
                }
            });
            // Passing true also clears disk files, so every opening fetches the page again.
            mWebView.clearCache(true);
            mWebView.setFocusable(true);
            mWebView.setFocusableInTouchMode(true);
            mWebView.setSaveEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setSupportZoom(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            }
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From API 21 secure pages may also load plain-http subresources.
                mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            // Inline HTML branch: the head area gets a white rounded background whose corner
            // radius is 7 multiplied by Utility.getDensity; for example, a result of 2 gives a
            // 14-pixel radius.
            if (html != null) {
                GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(7 * Utility.getDensity(this));
                gd.setColor(Utility.creaColoreCelle(Color.WHITE));
                this.findViewById(R.id.llHead).setBackgroundDrawable(gd);

                mWebView.loadData(html, "text/html", "utf-8");
                mWebView.setBackgroundColor(Color.TRANSPARENT);

            } else

            {
                // String.valueOf turns a missing extra into the text "null", so this test does not
                // throw. A non-file address while offline shows a toast and returns before fonts
                // and the wait dialog are set up.
                if (!String.valueOf(getIntent().getStringExtra(URL)).startsWith("file://") && !IoUtils.isNetworkConnected()) {
                    String message = getResources().getString(R.string.download_error);
                    Utility.showToast(this, message);
                    return;
                }
                String url = getIntent().getStringExtra(URL);
                if (!url.startsWith("http") && !url.startsWith("file://"))
                    url = "http://" + url;

                // Streaming playlists go to VideoActivity. NO_HISTORY keeps that screen out of the
                // back stack, and the return leaves this activity's WebView empty behind it.
                if (url.endsWith("m3u8")) {

                    Intent intent = new Intent(this, com.raltalix.digivents.activities.VideoActivity.class);
                    intent.putExtra("urlVideo", url);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                    return;

                }

                // Event EVT_BBR repeats the zoom-out and overview settings already applied above,
                // for every address but one.
                if (ApplicationData.ID_EVENTO() == ConfigConstants.EVT_BBR && !url.equalsIgnoreCase("http://webmail.client-d.example")) {
                    mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                    mWebView.getSettings().setLoadWithOverviewMode(true);
                }
                // The lower-case test also matches ".PDF". Outside EVT_BBR, PdfViewerActivity
                // receives the URL after '+' becomes "%20" and "%2F" becomes "/", and then the
                // whole string is URL-encoded.
                if (url.toLowerCase().endsWith("pdf")) {
                    if (ApplicationData.ID_EVENTO() != ConfigConstants.EVT_BBR) {
                        Intent i = new Intent(getBaseContext(), PdfViewerActivity.class);
                        i.putExtra("pdf",URLEncoder.encode(url.replaceAll("\\+","%20").replaceAll("%2F", "/")));
                        i.putExtra("titolo", "PDF");
                        startActivity(i);
                    } else {
                        // EVT_BBR instead downloads the file on a worker thread with the stored
                        // AUTH_COOKIE, prefixing relative paths with PUBLIC_PAHT_URL, and then
                        // hands the file to any app that accepts ACTION_VIEW for its content type.
                        final String pdf = url;
                        final ProgressDialog prd = ProgressDialog.show(HtmlActivity.this, this.getString(R.string.app_name), this.getString(R.string.please_wait));
                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                try {
                                    String cookie = Utility.loadUserPreference(ApplicationData.APPLICATION,
                                            "AUTH_COOKIE");
                                    final File file = pdf.startsWith("http") ? IoUtils.saveFileToSdCard(pdf, cookie)
                                            : IoUtils.saveFileToSdCard(ApplicationData.PUBLIC_PAHT_URL + pdf, cookie);
                                    // The dialog is dismissed from the worker thread before the
                                    // viewer is started on the UI thread; a failed download only
                                    // dismisses it and prints the stack trace.
                                    prd.dismiss();

                                    HtmlActivity.this.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.fromFile(file), Utility.getContentType(file.getName()));
                                            HtmlActivity.this.startActivity(intent);

                                        }
                                    });

                                } catch (final Exception e1) {
                                    prd.dismiss();
                                    e1.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    // Returning here skips font setup and the wait dialog, since the WebView loads
                    // nothing for a pdf.
                    return;
                } else {
                    // Wide viewport lets pages use their viewport meta tag; the two fixed
                    // addresses below are additionally zoomed out to overview.
                    mWebView.getSettings().setUseWideViewPort(true);
                    if (url.equalsIgnoreCase("http://www.eventhub-site.example/repository/client-c/consumatori/index.html") || url.equalsIgnoreCase("http://www.sviluppoeconomico.gov.it/index.php?option=com_content&view=article&viewType=1&idarea1=593&idarea2=0&idarea3=0&idarea4=0&andor=AND&sectionid=0&andorcat=AND&partebassaType=0&idareaCalendario1=0&MvediT=1&showMenu=1&showCat=1&showArchiveNewsBotton=0&idmenu=2263&id=2012688")) {
                        mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
                        mWebView.getSettings().setLoadWithOverviewMode(true);
                    }

                    // User, event, device and position parameters are added here, but only for
                    // addresses containing the event host name.
                    url = buildQueryString(url);

                    if (url.toLowerCase().startsWith(ConfigConstants.WEBSERVICE_QUESTIONARI.toLowerCase())) {
                        // The questionnaire service always receives the stored password as the id
                        // parameter.
                        url += "?id=" + ApplicationData.PASSWORD();
                    }

                    // Event 222 also receives the id, joined with '&' when a query already exists
                    // and with '?' otherwise; it is skipped when an earlier step already added
                    // "?id=".
                    if (ApplicationData.ID_EVENTO() == 222 && !url.contains("?id=")) {
                        if (url.contains("?"))
                            url += "&id=" + ApplicationData.PASSWORD();
                        else
                            url += "?id=" + ApplicationData.PASSWORD();
                    }


                    if (url.toLowerCase().contains("//client-a.eventhub.example/sedi.mappa.aspx")) {
                        // request location, and build urls with position info
                        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        // With no location service or no fine-location permission, the map page
                        // loads at once without a fresh position.
                        if (lm == null || checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            mWebView.loadUrl(url);
                        } else {
                            // A single fix is requested with fine accuracy and no altitude,
                            // bearing or speed. The null looper makes the callback run on the main
                            // thread, which calls requestSingleUpdate, so the WebView can be used
                            // there.
                            Criteria crit = new Criteria();
                            crit.setAccuracy(Criteria.ACCURACY_FINE);
                            crit.setAltitudeRequired(false);
                            crit.setBearingRequired(false);
                            crit.setSpeedRequired(false);
                            crit.setCostAllowed(true);
                            final String baseUrl = url;
                            // This dialog is separate from mProgress and stays open until a fix
                            // arrives and the listener dismisses it.
                            final ProgressDialog progress = Utility.showWaitDialog(this, true);
                            lm.requestSingleUpdate(crit, new LocationListener() {
                                @Override
                                public void onLocationChanged(Location location) {
                                    String userParams = "";
                                    // Latitude and longitude are added only when the address does
                                    // not already carry them.
                                    if (!baseUrl.contains("DIGIVENTS_POSITION_LAT")) {
                                        userParams += "&DIGIVENTS_POSITION_LAT=" + location.getLatitude();
                                    }
                                    if (!baseUrl.contains("DIGIVENTS_POSITION_LNG")) {
                                        userParams += "&DIGIVENTS_POSITION_LNG=" + location.getLongitude();
                                    }
                                    String url = baseUrl;
                                    if (url.contains("?"))
                                        url += "&" + userParams;
                                    else
                                        url += "?" + userParams;
                                    if (!url.contains("getYoutubeVideo"))
                                        url = url.replaceAll("//export.", "//cms.");
                                    mWebView.loadUrl(url);
                                    progress.dismiss();
                                }

                                // The remaining listener callbacks are required by the interface
                                // and do nothing.
                                @Override
                                public void onStatusChanged(String provider, int status, Bundle extras) {

                                }

                                @Override
                                public void onProviderEnabled(String provider) {

                                }

                                @Override
                                public void onProviderDisabled(String provider) {

                                }
                            }, null);
                        }

                    } else if (url.toLowerCase().contains("//www.youtube.com/embed/")) {
                        // hide related videos and video info in the embedded player
                        url = Utility.checkUrlParameters(url, "rel", "0");
                        // Both player parameters are applied through Utility.checkUrlParameters
                        // before loading.
                        url = Utility.checkUrlParameters(url, "showinfo", "0");
                        mWebView.loadUrl(url);
                    } else {
                        // Same "export." to "cms." rewrite as in the location callback, applied to
                        // every other address.
                        if (!url.contains("getYoutubeVideo"))
                            url = url.replaceAll("//export.", "//cms.");

                        mWebView.loadUrl(url);
                    }
                }
            }

            // Fonts are applied to the whole window's view tree once all views exist.
            ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
            Utility.setAppFont(mContainer, this);

            // Shown for both inline HTML and URLs; onPageFinished dismisses it.
            mProgress = Utility.showWaitDialog(this, true);
        } catch (Exception ex) {
            // A failure anywhere in setup leaves no wait dialog, so the screen does not stay
            // blocked.
            mProgress = null;
            ex.printStackTrace();
        }
    }

    private String buildQueryString(String url) {
        if (url.toLowerCase().contains("eventhub.example")) {

            String userParams = "";
            if (!url.contains("DIGIVENTS_LOGGED_USER")) {
                userParams += "DIGIVENTS_LOGGED_USER=" + ApplicationData.USER();
            }
            if (!url.contains("DIGIVENTS_LOGGED_USER_ID")) {
                userParams += "&DIGIVENTS_LOGGED_USER_ID=" + ApplicationData.ID_USER();
            }
            if (!url.contains("IdEvento")) {
                userParams += "&IdEvento=" + ApplicationData.ID_EVENTO();
            }
            if (!url.contains("UDID")) {
                userParams += "&UDID=" + Utility.getDeviceId(this);
            }

            // The push device id is added only when the push library is initialized and reports a
            // non-empty id.
            if (PushManager.libraryInitialized() && !url.contains("DIGIVENTS_ONESIGNAL_PLAYER_ID") && !PushManager.getPushProvider().getDeviceId().isEmpty()) {
                userParams += "&DIGIVENTS_ONESIGNAL_PLAYER_ID=" + PushManager.getPushProvider().getDeviceId();
            }

            // Debug builds of the app data add DEBUG=1 unless it is already present.
            if (ApplicationData.DEBUG && !url.contains("DEBUG=1")) {
                userParams += "&DEBUG=1";
            }


            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                Location loc = null;
                // Both location permissions are required. The last known GPS position is used,
                // falling back to the network provider; no new fix is requested here.
                if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (loc == null) {
                        loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                // The map page is excluded because onCreate requests a fresh fix for it and adds
                // the position itself.
                if (!url.toLowerCase().contains("//client-a.eventhub.example/sedi.mappa.aspx")) {
                    if (loc != null) {

                        if (!url.contains("DIGIVENTS_POSITION_LAT")) {
                            userParams += "&DIGIVENTS_POSITION_LAT=" + loc.getLatitude();
                        }
                        if (!url.contains("DIGIVENTS_POSITION_LNG")) {
                            userParams += "&DIGIVENTS_POSITION_LNG=" + loc.getLongitude();
                        }
                    }
                }
            }

            // Joins with '&' when the address already has a query and with '?' otherwise.
            if (url.contains("?"))
                url += "&" + userParams;
            else
                url += "?" + userParams;

        }

        // Addresses of other hosts come back unchanged.
        return url;
    }


    @Override
    protected boolean showShareButton() {

        return false;
    }

    /**
     * Upload results: the single-Uri callback gets intent.getData(); the array callback gets a
     * one-element array parsed from the data string, or null if parsing throws. A cancelled pick
     * gives null to whichever callback is pending. Each callback is cleared after use, because the
     * WebView expects one reply per request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CHOOSE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    if (mFileUploadCallbackFirst != null) {
                        mFileUploadCallbackFirst.onReceiveValue(intent.getData());
                        mFileUploadCallbackFirst = null;
                    } else if (mFileUploadCallbackSecond != null) {
                        Uri[] dataUris = null;
                        try {
                            dataUris = new Uri[]{Uri.parse(intent.getDataString())};
                        } catch (Exception e) {
                        }
                        mFileUploadCallbackSecond.onReceiveValue(dataUris);
                        mFileUploadCallbackSecond = null;
                    }
                }
            } else {
                if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(null);
                    mFileUploadCallbackFirst = null;
                } else if (mFileUploadCallbackSecond != null) {
                    mFileUploadCallbackSecond.onReceiveValue(null);
                    mFileUploadCallbackSecond = null;
                }
            }
        }
        // Request code 101 is the scanner started from shouldOverrideUrlLoading for object links.
        try {
            if (requestCode == 101 && resultCode == RESULT_OK) {

                // Event 262 sends the scanned text and user name to a remote handler in the
                // background and ignores its reply; the UI goes back one page and shows the
                // confirmation without waiting for the request.
                if (ApplicationData.ID_EVENTO() == 262) {
                    final String data = intent.getStringExtra("data");
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                IoUtils.readRemoteFile("http://client-b.eventhub.example/QRRead.ashx?QR=" + data + "&DIGIVENTS_LOGGED_USER="
                                        + ApplicationData.USER());
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return null;
                        }

                    }.execute();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mWebView.goBack();
                            Utility.showAlert(HtmlActivity.this, "Codice QR letto correttamente!");

                        }
                    });
                } else if (ApplicationData.ID_EVENTO() == 357) {
                    // Event 357 sends the scanned code and user id to a check-in handler. A 200
                    // reply with status "ok" and a url yields that url; a reply with "error" shows
                    // it as a toast on the UI thread; anything else, including exceptions, yields
                    // an empty string.
                    String url = "http://webapp.eventhub.example/357Checkin/handler/checkqr.ashx?qrCode=" + intent.getStringExtra("data");
                    url += "&DIGIVENTS_LOGGED_USER_ID=" + ApplicationData.ID_USER();
                    new AsyncTask<String, String, String>() {

                        @Override
                        protected String doInBackground(String... params) {
                            try {
                                OkHttpClient httpClient = new OkHttpClient();
                                Request request = new Request.Builder()
                                        .url(params[0])
                                        .build();

                                Response response = httpClient.newCall(request).execute();
                                if (response.code() == 200) {
                                    ResponseBody responseBody = response.body();
                                    String strJson = responseBody.string();
                                    JSONObject json = new JSONObject(strJson);

                                    if (json.has("status") && json.getString("status").equalsIgnoreCase("ok") && json.has("url")) {
                                        return json.getString("url");
                                    } else if (json.has("error")) {
                                        final String error = json.getString("error");
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                Utility.showToast(HtmlActivity.this, error);
                                            }
                                        });
                                    }
                                } else {
                                    // Non-200 responses are closed here, since their body is never
                                    // read.
                                    response.close();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return "";
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            // A non-empty url opens a new instance of this activity with the same
                            // header, back-button and toolbar extras; CLEAR_TOP makes the existing
                            // task entry the target.
                            if (s != null && !s.isEmpty()) {
                                Intent sourceIntent = getIntent();
                                Intent i = new Intent(HtmlActivity.this, HtmlActivity.class);
                                i.putExtra(URL, s);
                                i.putExtra("MOSTRA_HEADER", sourceIntent.getBooleanExtra("MOSTRA_HEADER", false));
                                if (sourceIntent.hasExtra("BACK_BUTTON_VISIBLE")) {
                                    i.putExtra("BACK_BUTTON_VISIBLE", sourceIntent.getStringExtra("BACK_BUTTON_VISIBLE"));
                                }
                                if (sourceIntent.hasExtra(PARAM_TOOLBAR_POSITION)) {
                                    i.putExtra(PARAM_TOOLBAR_POSITION, sourceIntent.getStringExtra(PARAM_TOOLBAR_POSITION));
                                }
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        }

                    }.execute(url);
                } else {
                    // Other events treat the scanned text as an address, build the user parameters
                    // including the device language, append them as the trailing comment below
                    // describes, and replace the current page.
                    String url = intent.getStringExtra("data");

                    String userParams = "";
                    if (!url.contains("DIGIVENTS_LOGGED_USER")) {
                        userParams += "DIGIVENTS_LOGGED_USER=" + ApplicationData.USER();
                    }
                    if (!url.contains("DIGIVENTS_LOGGED_USER_ID")) {
                        userParams += "&DIGIVENTS_LOGGED_USER_ID=" + ApplicationData.ID_USER();
                    }
                    if (!url.contains("DIGIVENTS_DEVICE_LANGUAGE")) {
                        userParams += "&DIGIVENTS_DEVICE_LANGUAGE=" + ApplicationData.LINGUA;
                    }
                    if (!url.contains("IdEvento")) {
                        userParams += "&IdEvento=" + ApplicationData.ID_EVENTO();
                    }
                    if (!url.contains("UDID")) {
                        userParams += "&UDID=" + Utility.getDeviceId(this);
                    }
                    String host = String.valueOf(Uri.parse(url).getHost()).toLowerCase();
                    if (host.equals("eventhub.example") || host.endsWith(".eventhub.example")) { // the user's data go to the maker's hosts only
                        if (url.contains("?"))
                            url += "&" + userParams;
                        else
                            url += "?" + userParams;
                    }

                    mWebView.stopLoading();
                    mWebView.loadUrl(url);

                }
            }

            // The tab bar is hidden after every result, including file picks, and any Throwable is
            // caught so a bad result cannot close the activity.
            findViewById(R.id.tabbar2).setVisibility(View.GONE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Runs from onCreate and from updateUI. It reads the toolbar extra, colours the bar and icons
     * from the current event's top-bar values, or from default resources when those are empty
     * (Color.parseColor throws on invalid text), and hides both history icons until onPageFinished
     * turns them on. It then moves the bar by changing RelativeLayout rules on the toolbar and the
     * WebView.
     */
    private void buildToolbarHtml() {

        String toolbarPosition = getIntent().getStringExtra(PARAM_TOOLBAR_POSITION);
        if (toolbarPosition == null) {
            toolbarPosition = "bottom";
        }
        LinearLayout toolbarHtml = (LinearLayout) findViewById(R.id.toolbar_html);
        if (toolbarHtml != null) {
            if (toolbarPosition.equalsIgnoreCase("none")) {
                toolbarHtml.setVisibility(View.GONE);
            } else {
                mHistoryBackButton = (TextAwesome) toolbarHtml.findViewById(R.id.history_back_button);
                mHistoryNextButton = (TextAwesome) toolbarHtml.findViewById(R.id.history_next_button);
                mPageRefreshButton = (TextAwesome) toolbarHtml.findViewById(R.id.page_refresh_button);
                int decColor;
                String hexColor = ApplicationData.getEvento().getTopBar();
                if (!hexColor.isEmpty()) {
                    decColor = Color.parseColor(hexColor);
                } else {
                    decColor = ContextCompat.getColor(this, R.color.background_default_color);
                }
                toolbarHtml.setBackgroundColor(decColor);
                hexColor = ApplicationData.getEvento().getTopBarIconColor();
                if (!hexColor.isEmpty()) {
                    decColor = Color.parseColor(hexColor);
                } else {
                    decColor = ContextCompat.getColor(this, R.color.foreground_default_color);
                }

                setIconEnabled(mHistoryBackButton, false);
                setIconEnabled(mHistoryNextButton, false);
                mPageRefreshButton.setTextColor(decColor);
                mHistoryBackButton.setTextColor(decColor);
                mHistoryNextButton.setTextColor(decColor);

                RelativeLayout.LayoutParams layoutParamsToolbar = (RelativeLayout.LayoutParams) toolbarHtml.getLayoutParams();
                RelativeLayout.LayoutParams layoutParamsWebView = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
                if (toolbarPosition.equalsIgnoreCase("top")) {
                    // removeRule exists from API 17; older releases clear a rule by adding it with
                    // anchor 0, which is what the else branches do.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        layoutParamsToolbar.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParamsWebView.removeRule(RelativeLayout.ABOVE);
                    } else {
                        layoutParamsToolbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                        layoutParamsWebView.addRule(RelativeLayout.ABOVE, 0);
                    }
                    // Top: the toolbar sits under the action bar and the WebView under the
                    // toolbar.
                    layoutParamsToolbar.addRule(RelativeLayout.BELOW, R.id.actionbar_container);
                    layoutParamsWebView.addRule(RelativeLayout.BELOW, R.id.toolbar_html);
                } else if (toolbarPosition.equalsIgnoreCase("bottom")) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                        layoutParamsToolbar.removeRule(RelativeLayout.BELOW);
                    } else {
                        layoutParamsToolbar.addRule(RelativeLayout.BELOW, 0);
                    }
                    // Bottom: the toolbar is pinned to the parent bottom and the WebView fills the
                    // space between the action bar and the toolbar.
                    layoutParamsToolbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParamsWebView.addRule(RelativeLayout.BELOW, R.id.actionbar_container);
                    layoutParamsWebView.addRule(RelativeLayout.ABOVE, R.id.toolbar_html);
                }
            }
        }
    }

    @Override
    protected void updateUI() {
        // The toolbar is rebuilt whenever the base class refreshes, so its colours follow the
        // current event data.
        super.updateUI();
        buildToolbarHtml();
    }

    @Override
    public void onBackPressed() {
        // When opened from login, back goes to HomeActivity with the task cleared instead of
        // returning to the login screen.
        if (getIntent().getBooleanExtra("fromLogin", false)) {
            Intent i = new Intent(this, HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {

        // The WebView is resumed before super.onResume; WebView.onResume exists from API 11, hence
        // the version check.
        if (mWebView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                mWebView.onResume();
            mWebView.resumeTimers();
        }

        super.onResume();
    }

    @Override
    public void onPause() {

        // pauseTimers pauses JavaScript timers for every WebView in the process, and resumeTimers
        // in onResume undoes it.
        mWebView.pauseTimers();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            mWebView.onPause();

        super.onPause();
    }

    @Override
    public void onDestroy() {

        // The WebView is detached from its parent before destroy; exceptions are ignored so
        // cleanup goes on even if it is already detached.
        try {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        } catch (Exception e) {
        }

        try {
            mWebView.removeAllViews();
        } catch (Exception e) {
        }

        mWebView.destroy();

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shares its name with the platform class it extends, so the unqualified name inside this
     * activity refers to this subclass. The three openFileChooser overloads are not public
     * overrides; older WebView releases call them by name, and they all end in openFileInput with
     * the legacy single-Uri callback.
     */
    class WebChromeClient extends android.webkit.WebChromeClient {

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            openFileChooser(uploadMsg, acceptType, null);
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            // The capture hint is ignored.
            openFileInput(valueCallback, null, acceptType);
        }

        /**
         * Upload entry point from API 21. It keeps the params and callback in fields for
         * doOpenFileInput. From API 23 it opens the chooser if either camera or storage is
         * granted, otherwise it requests both and continues in onRequestPermissionsResult.
         * Returning true tells the WebView that this code will answer the callback.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            mFileChooserParams = fileChooserParams;
            mFilePathCallback = filePathCallback;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    doOpenFileInput();
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_CAMERA_REQUEST_CODE);
                }
            } else {
                doOpenFileInput();
            }
            return true;
        }
    }
    /**
     * Pending upload request held across the permission dialog; doOpenFileInput reads both fields.
     */
    android.webkit.WebChromeClient.FileChooserParams mFileChooserParams;
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Request code that onRequestPermissionsResult uses to recognise the upload permission
     * request.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 1010;

    /**
     * Client that handles every navigation itself. act is the context for the wait dialog, and
     * cookie is captured from pages whose URL has auth_type=1 and then used for EVT_BBR pdf
     * downloads started from links.
     */
    class CustomWebViewClient extends WebViewClient {

        private HtmlActivity act;
        private String cookie;

        public CustomWebViewClient(HtmlActivity act) {
            this.act = act;
        }

        /**
         * Always returns true, so the WebView never follows a link by itself; each branch either
         * loads the address explicitly or hands it to another activity or app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // apk links are downloaded on a worker thread with the stored AUTH_COOKIE and handed
            // to ACTION_VIEW, as onCreate does for pdf files.
            if (url.toLowerCase().endsWith(".apk")) {
                final String apk = url;
                final ProgressDialog prd = ProgressDialog.show(HtmlActivity.this, getString(R.string.app_name),
                        getString(R.string.please_wait));
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            String cookie = Utility.loadUserPreference(ApplicationData.APPLICATION, "AUTH_COOKIE");
                            final File file = IoUtils.saveFileToSdCard(apk, cookie);
                            prd.dismiss();

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(file), Utility.getContentType(file.getName()));
                                    startActivity(intent);

                                }
                            });

                        } catch (final Exception e1) {
                            prd.dismiss();
                            e1.printStackTrace();
                        }
                    }
                }).start();

            } else {
                // Parameters are added before any routing decision, so external, scanner and pdf
                // targets all receive the tagged address.
                String s = buildQueryString(url);
                // The decision uses the page currently shown, not the link's own address.
                if (view.getUrl() != null && view.getUrl().toLowerCase().contains("//client-a.eventhub.example/sedi.list.aspx")) {
                    // links from the site list page open in an external browser
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
                    startActivity(i);
                } else {
                    // Object links: the query is split into name=value pairs and IdOggetto and
                    // filtro are matched ignoring case. "…oggetto.aspx?IdOggetto=42&filtro=abc"
                    // gives 42 and "abc"; parameters added by buildQueryString are ignored. A
                    // malformed address leaves 0 and null.
                    if (s.toLowerCase().contains("://m.eventhub.example/oggetto.aspx?idoggetto=") ||
                            s.toLowerCase().contains("://m.eventhub.example/oggetto.asp?idoggetto=")) {

                        long idOggetto = 0;
                        String filtro = null;
                        try {

                            URL u = new URL(s);
                            String q = u.getQuery();
                            for (String p : q.split("&")) {
                                String[] tmp = p.split("=");
                                if (tmp[0].equalsIgnoreCase("IdOggetto")) {
                                    idOggetto = Long.parseLong(tmp[1]);
                                } else if (tmp[0].equalsIgnoreCase("filtro")) {
                                    filtro = tmp[1];

                                }
                            }
                        } catch (Exception e) {
                            //ma finisce qui se la stringa non è corretta
                        }
                        System.out.println("--------PARS---------");
                        Log.i("QR__", "FILTRO:" + filtro + " IDOGGETTO:" + idOggetto);
                        System.out.println("--------PARS---------");
                        // Only a positive id opens the scanner. The filter comes from the link or,
                        // when absent, from the object's "Filtro" field; the result returns to
                        // onActivityResult with code 101.
                        if (idOggetto > 0) {

                            Map<String, Object> obj;
                            Intent intent = new Intent(HtmlActivity.this, CaptureActivity.class);
                            if (filtro == null) {
                                obj = ApplicationData.findOggetto(idOggetto);
                                intent.putExtra("filtro", ""+obj.get("Filtro"));
                            }else {
                                intent.putExtra("filtro",filtro);


                            }
                            startActivityForResult(intent, 101);
                            return true;
                        }
                    }

                    // The extension test uses the original link, while the tagged address s is
                    // what gets opened.
                    if (url.toLowerCase().endsWith("pdf")) {

                        if (ApplicationData.ID_EVENTO() != ConfigConstants.EVT_BBR) {
                            // Outside EVT_BBR the tagged address is passed to PdfViewerActivity as
                            // is, with no encoding.
                            Intent i = new Intent(getBaseContext(), PdfViewerActivity.class);
                            i.putExtra("pdf", s);
                            i.putExtra("titolo", "PDF");
                            startActivity(i);
                        } else {
                            final String pdf = s;
                            final ProgressDialog prd = ProgressDialog.show(HtmlActivity.this, getString(R.string.app_name),
                                    getString(R.string.please_wait));
                            new Thread(new Runnable() {

                                @Override
                                public void run() {

                                    try {
                                        // This download uses the cookie captured in
                                        // onPageFinished, not the stored preference; relative
                                        // paths get the public prefix.
                                        final File file = pdf.startsWith("http") ? IoUtils.saveFileToSdCard(pdf, cookie)
                                                : IoUtils.saveFileToSdCard(ApplicationData.PUBLIC_PAHT_URL + pdf, cookie);
                                        prd.dismiss();

                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                                intent.setDataAndType(Uri.fromFile(file), Utility.getContentType(file.getName()));
                                                startActivity(intent);

                                            }
                                        });

                                    } catch (final Exception e1) {
                                        prd.dismiss();
                                        e1.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    } else {
                        System.out.println("----------URL----------\n" + s + "\n----------URL----------");
                        // Any other link loads the tagged address in the same WebView; the
                        // contains checks in buildQueryString prevent adding the same parameter
                        // twice.
                        view.loadUrl(s);
                    }
                }
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Only pages whose URL has auth_type=1 update the cookie used for pdf downloads.
            if (url.contains("auth_type=1")) {
                cookie = CookieManager.getInstance().getCookie(url);
            }
            super.onPageFinished(view, url);
            // History icons are refreshed after each load, since links change history without
            // going through the toolbar handlers.
            setIconEnabled(mHistoryBackButton, view.canGoBack());
            setIconEnabled(mHistoryNextButton, view.canGoForward());

            if (mProgress != null) {
                // Dismiss errors are ignored so the field is still cleared, and the next load can
                // show a new dialog.
                try {
                    mProgress.dismiss();
                } catch (Exception ex) {

                }
                mProgress = null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shows a dialog only when none is open, so redirects within one load do not stack
            // dialogs.
            if (mProgress == null)
                mProgress = Utility.showWaitDialog(act, true);

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }
    }

    private Intent createChooser(String acceptType) {

        List<Intent> intents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> imageCaptureApps =
                packageManager.queryIntentActivities(captureIntent, 0);
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (acceptType == null) {
            acceptType = "*/*";
        }
        if (!acceptType.contains("video")) {
            for (ResolveInfo res : imageCaptureApps) {

                final String packageName = res.activityInfo.packageName;
                final Intent i = new Intent(captureIntent);
                // Each copy targets one resolved activity, so the chooser lists the capture apps
                // separately next to the picker.
                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                i.setPackage(packageName);
                intents.add(i);

            }
        }
        if (!acceptType.contains("image")) {
            final List<ResolveInfo> videoCaptureApps =
                    packageManager.queryIntentActivities(videoIntent, 0);

            for (ResolveInfo res : videoCaptureApps) {

                final String packageName = res.activityInfo.packageName;
                final Intent i = new Intent(videoIntent);
                i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                i.setPackage(packageName);
                intents.add(i);

            }
        }

        // android.intent.action.GET_CONTENT consente al utente di selezionare un elemento (tramite
        // filtro)
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(acceptType);
        Intent chooser = Intent.createChooser(i, getString(R.string.open_file));
        // The capture intents are offered as extra entries beside the picker's own targets.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));

        return chooser;
    }

    /**
     * Upload callbacks waiting for onActivityResult: First is the legacy single-Uri form, Second
     * the array form from onShowFileChooser.
     */
    protected ValueCallback<Uri> mFileUploadCallbackFirst;
    protected ValueCallback<Uri[]> mFileUploadCallbackSecond;

    /**
     * Any callback still pending gets null before it is replaced, because the WebView does not
     * offer another upload until the earlier one is answered; then the chooser is started with
     * CHOOSE_REQUEST_CODE.
     */
    protected void openFileInput(ValueCallback<Uri> fileUploadCallbackFirst, ValueCallback<Uri[]> fileUploadCallbackSecond, String acceptType) {

        if (mFileUploadCallbackFirst != null) {
            mFileUploadCallbackFirst.onReceiveValue(null);
        }
        mFileUploadCallbackFirst = fileUploadCallbackFirst;

        if (mFileUploadCallbackSecond != null) {
            mFileUploadCallbackSecond.onReceiveValue(null);
        }
        mFileUploadCallbackSecond = fileUploadCallbackSecond;

        Intent chooser = createChooser(acceptType);
        startActivityForResult(chooser, CHOOSE_REQUEST_CODE);

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void doOpenFileInput() {
        String acceptType = "*/*";
        try{
            acceptType = mFileChooserParams.getAcceptTypes()[0];
        }catch (Throwable t){}
        openFileInput(null, mFilePathCallback, acceptType);
    }

    /**
     * Reached after the request in onShowFileChooser. perm stays true only if every entry is
     * granted, and an empty result array also leaves it true. Otherwise the pending callback gets
     * null and is cleared, so the page is not left waiting for a file.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            boolean perm = true;
            for (int gr : grantResults) {
                if (perm && gr == PackageManager.PERMISSION_GRANTED) {
                    perm = true;
                } else {
                    perm = false;
                }
            }
            if (perm) {
                doOpenFileInput();
            } else if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
        }
    }
}
