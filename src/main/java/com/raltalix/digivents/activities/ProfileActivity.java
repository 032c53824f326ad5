/*
 * Shows and edits the signed-in user's event profile: onCreate picks a per-event ProfileUIAdapter
 * that owns the views, fills them from the cached Utente in ApplicationData, styles them from the
 * event colours and builds the round header picture. Fields can be prefilled from Facebook or
 * LinkedIn, extra server-defined fields are downloaded and appended, and PDF links among them are
 * saved and opened in a viewer. A new photo from the camera or gallery is downscaled, written as a
 * JPEG with copied EXIF data, shown at once and handed to TransferHandler for upload to Amazon S3,
 * while mUtente gets the matching URL. salva copies the form into mUtente, sends it on a
 * background thread and navigates away without waiting for the reply. mUtente and mUIAdapter are
 * shared by all of these paths and must be set up by onCreate first.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amulyakhare.textdrawable.TextDrawable;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garvezo.pushnotifications.PushManager;
import com.linkedin.platform.APIHelper;
import com.linkedin.platform.LISessionManager;
import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.errors.LIAuthError;
import com.linkedin.platform.listeners.ApiListener;
import com.linkedin.platform.listeners.ApiResponse;
import com.linkedin.platform.listeners.AuthListener;
import com.linkedin.platform.utils.Scope;
import com.raltalix.digivents.FontSettings;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.dto.ParametroEvtUser;
import com.raltalix.digivents.dto.UserExtra;
import com.raltalix.digivents.dto.Utente;
import com.raltalix.digivents.fontawesome.TextAwesome;
import com.raltalix.digivents.services.ServiceFactory;
import com.raltalix.digivents.services.ServiceResponse;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.uiadapters.profile.ProfileUIAdapter;
import com.raltalix.digivents.uiadapters.profile.ProfileUIAdapter_Evento207;
import com.raltalix.digivents.uiadapters.profile.ProfileUIAdapter_Evento321;
import com.raltalix.digivents.uiadapters.profile.ProfileUIAdapter_Evento330;
import com.raltalix.digivents.uiadapters.profile.ProfileUIAdapter_Evento341;
import com.raltalix.digivents.uiadapters.profile.ProfileUIAdapter_Evento353;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Overrides hideHeaderImage to return true, which also steers buildProfileHeader away from loading
 * the event icon when the user has neither picture nor name.
 */
public class ProfileActivity extends DeaActivity {

    /**
     * Chosen by event id in onCreate; every view this class reads or writes is reached through it,
     * so it must be assigned before any other method runs.
     */
    private ProfileUIAdapter mUIAdapter;

    /**
     * Boolean intent extra; when true, onCreate hides the logout, change-password and confirm
     * buttons instead of wiring logout. The key string differs from the constant name, so callers
     * must pass the constant itself.
     */
    public static final String PARAM_HIDE_BUTTONS = "HIDE_LOGOUT_BUTTON";

    /**
     * Request codes for startActivityForResult (camera, gallery) and requestPermissions (camera
     * plus storage, storage for PDFs). onRequestPermissionsResult acts on the last two only after
     * the adapter declines the result.
     */
    private static final int CAMERA_REQUEST = 101;
    private static final int GALLERY_REQUEST = 102;
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 103;
    private static final int PERMISSION_READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 104;
    /**
     * Target width in pixels for saved profile photos and the reference size for choosing
     * inSampleSize when decoding a picked image.
     */
    private static float SIZE = 1920;

    /**
     * Profile being edited: the cached full user, or a blank Utente bound to the current event
     * when none is cached. The save thread, saveFoto and the social import callbacks all write to
     * it.
     */
    private Utente mUtente;
    /**
     * Facebook login callbacks; onActivityResult must forward results to it or the registered
     * FacebookCallback never fires.
     */
    private CallbackManager mCallbackManager;
    /**
     * Created on the UI thread in onCreate, so its messages are handled there; saveFoto posts the
     * saved photo file to it.
     */
    private TransferHandler mTransferHandler;
    /**
     * Row view whose click triggered a storage permission request; its tag holds the UserExtra
     * whose value is downloaded once permission is granted.
     */
    private View mViewRequestedPermission;

    /**
     * Downloads the user's extra fields off the UI thread and appends them to the adapter's
     * custom-field layout. Skipped when mUtente's id is 0. The query uses
     * ApplicationData.ID_USER(), not mUtente's id.
     */
    private void addUserCustomFields() {
        if (mUtente.getId() != 0) {
            new AsyncTask<Long, List<UserExtra>, List<UserExtra>>() {
                private ProgressDialog progress;

                @Override
                protected void onPreExecute() {
                    // Modal dialog shown for the whole download; onPostExecute dismisses it on
                    // every outcome, including a null list.
                    progress = ProgressDialog.show(ProfileActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
                }

                @Override
                protected List<UserExtra> doInBackground(Long... params) {
                    List<UserExtra> res = null;
                    // Offline returns null, which onPostExecute treats like an empty list and adds
                    // nothing.
                    if (!IoUtils.isNetworkConnected()) return res;
                    try {
                        res = ContentDownloader.readUserExtraView(params[0]);
                        if (res != null) {
                            // Sorts by getIdOrdine ascending so fields appear in the configured
                            // order; Collections.sort is stable, so equal values keep the server's
                            // order.
                            Collections.sort(res, new Comparator<UserExtra>() {
                                @Override
                                public int compare(UserExtra lhs, UserExtra rhs) {
                                    long l = lhs.getParamData().getIdOrdine();
                                    long r = rhs.getParamData().getIdOrdine();
                                    // Long.compare exists only from API 19; the older branch is
                                    // the same three-way comparison written out, e.g. 3 against 7
                                    // gives -1.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        return Long.compare(l, r);
                                    } else {
                                        return (l > r)? 1: ((l < r)? -1: 0);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any failure while reading or sorting yields null, so the custom section
                        // is not made visible.
                        res = null;
                    }
                    return res;
                }

                @Override
                protected void onPostExecute(List<UserExtra> list) {
                    progress.dismiss();

                    if (list != null && list.size() > 0) {

                        Evento e = ApplicationData.getEvento();
                        String fillColorHex = e.getBgCellColor();
                        String textColorHex = e.getFontColor();
                        String cellTextColorHex = e.getCellFontColor();
                        // Cell text colour falls back to the event font colour when the event
                        // leaves it empty.
                        if (cellTextColorHex.isEmpty()) cellTextColorHex = textColorHex;
                        int fillColor = Color.parseColor(fillColorHex);
                        int textColor = Color.parseColor(textColorHex);
                        int cellTextColor = Color.parseColor(cellTextColorHex);
                        // Backgrounds for both row types use the cell colour passed through
                        // Utility.aggiungiAlfa with 127.
                        int alfaFillColor = Utility.aggiungiAlfa(fillColor, 127);
                        // Density-scaled sizes: at density 2.0 the caption margins become 20 px
                        // top and 10 px bottom, and the value padding 20 px on each side.
                        float factor = Utility.getDensity(ProfileActivity.this);
                        int marginTop = Math.round(10 * factor);
                        int marginBottom = Math.round(5 * factor);
                        int padding = Math.round(10 * factor);

                        for (UserExtra ue : list) {
                            ParametroEvtUser pu = ue.getParamData();
                            // Extras without parameter data produce no row.
                            if (pu != null) {
                                LinearLayout.LayoutParams ly;
                                TextView tv;
                                EditText ed;
                                GradientDrawable gd;
                                switch (pu.getTipo()) {
                                    // URL fields produce a row only when the value ends in .pdf
                                    // after lower-casing and trimming, e.g. " Doc.PDF " qualifies;
                                    // other URLs add nothing.
                                    case URL:
                                        // PDF links become a clickable button that downloads and opens the file
                                        if (ue.getValue().toLowerCase().trim().endsWith(".pdf")) {
                                            LinearLayout layout = new LinearLayout(ProfileActivity.this);
                                            // A full-width tappable row 50 dp tall with 15 dp top
                                            // and 5 dp bottom margin, centred content and a
                                            // rounded background.
                                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(50 * factor));
                                            layoutParams.setMargins(0, Math.round(15 * factor), 0, Math.round(5 * factor));
                                            layout.setLayoutParams(layoutParams);
                                            layout.setGravity(Gravity.CENTER);

                                            gd = new GradientDrawable();
                                            gd.setCornerRadius(5 * factor);
                                            gd.setColor(alfaFillColor);
                                            // setBackground needs API 16; older devices use the
                                            // deprecated setter. The same split recurs for the
                                            // other backgrounds in this class.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                layout.setBackground(gd);
                                            } else {
                                                layout.setBackgroundDrawable(gd);
                                            }

                                            // The link icon and caption are added only when a
                                            // label exists; without one the row is an empty
                                            // tappable bar.
                                            if (!pu.getLabel().isEmpty()){
                                                TextAwesome label = new TextAwesome(ProfileActivity.this);
                                                label.setText(R.string.fa_link);
                                                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                                                label.setClickable(false);

                                                LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                pp.setMargins(0, 0, Math.round(5 * factor), 0);
                                                label.setLayoutParams(pp);

                                                TextView text = new TextView(ProfileActivity.this);
                                                text.setText(pu.getLabel());
                                                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                                                text.setClickable(false);

                                                layout.addView(label);
                                                layout.addView(text);
                                            }

                                            // The UserExtra travels on the view tag so the click
                                            // handler, and later onRequestPermissionsResult
                                            // through mViewRequestedPermission, can read the PDF
                                            // address.
                                            layout.setTag(ue);
                                            layout.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    UserExtra ue = (UserExtra) v.getTag();
                                                    // On API 23 and up, permission is requested only
                                                    // when neither storage read nor write is granted,
                                                    // and the view is remembered so the download resumes
                                                    // in onRequestPermissionsResult; otherwise the
                                                    // stored view is cleared and the PDF downloads at
                                                    // once.
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                                                != PackageManager.PERMISSION_GRANTED
                                                                &&
                                                                checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                                                                        != PackageManager.PERMISSION_GRANTED ) {
                                                            mViewRequestedPermission = v;

                                                            requestPermissions(
                                                                    new String[]{
                                                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                            android.Manifest.permission.READ_EXTERNAL_STORAGE
                                                                    },
                                                                    PERMISSION_READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                                                        } else {
                                                            mViewRequestedPermission = null;
                                                            downloadPDF(ue.getValue());
                                                        }
                                                    } else {
                                                        mViewRequestedPermission = null;
                                                        downloadPDF(ue.getValue());
                                                    }
                                                }
                                            });

                                            Utility.setViewGroupTextColor(layout, cellTextColor);
                                            mUIAdapter.getLayoutCustomFields().addView(layout);
                                        }
                                        break;
                                    // Every other field type becomes a caption plus a disabled
                                    // EditText holding the value; a null or empty value skips the
                                    // whole pair, caption included.
                                    default:
                                        String label = pu.getLabel();
                                        String value = ue.getValue();
                                        if (value != null && !value.isEmpty()) {
                                            ly = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            ly.setMargins(0, marginTop, 0, marginBottom);
                                            tv = new TextView(ProfileActivity.this);
                                            tv.setLayoutParams(ly);
                                            tv.setText(label);

                                            ed = new EditText(ProfileActivity.this);
                                            ed.setText(value);
                                            // Shown read-only; salva never reads these rows back.
                                            ed.setEnabled(false);
                                            ed.setPadding(padding, padding, padding, padding);

                                            gd = new GradientDrawable();
                                            gd.setCornerRadius(5 * factor);
                                            gd.setColor(alfaFillColor);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                ed.setBackground(gd);
                                            } else {
                                                ed.setBackgroundDrawable(gd);
                                            }

                                            // Caption takes the event font colour and the value
                                            // the cell text colour chosen above.
                                            Utility.setTextViewColor(tv, textColor);
                                            Utility.setTextViewColor(ed, cellTextColor);

                                            mUIAdapter.getLayoutCustomFields().addView(tv);
                                            mUIAdapter.getLayoutCustomFields().addView(ed);
                                        }
                                        break;
                                }
                            }
                        }

                        // Revealed when at least one extra was downloaded, even if every one of
                        // them was skipped.
                        mUIAdapter.getLayoutCustomFields().setVisibility(View.VISIBLE);
                    }
                }
            }.execute(ApplicationData.ID_USER());
        }
    }

    /**
     * Saves the file at url through IoUtils.saveFileToSdCard on a background thread and opens it
     * in an external PDF viewer. Called from PDF row clicks and from onRequestPermissionsResult
     * after storage permission is granted.
     */
    private void downloadPDF(final String url) {
        new AsyncTask<String, File, File>() {
            private ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                progress = ProgressDialog.show(ProfileActivity.this, getString(R.string.app_name), getString(R.string.please_wait));
            }

            @Override
            protected File doInBackground(String... params) {
                File res = null;
                try {
                    // Exceptions are logged and leave res null, which onPostExecute reports with a
                    // download-error toast.
                    res = IoUtils.saveFileToSdCard(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return res;
            }

            @Override
            protected void onPostExecute(File file) {
                progress.dismiss();
                if (file != null && file.exists()) {
                    try {
                        // A file Uri for the saved copy, typed application/pdf so only PDF-capable
                        // apps match; NO_HISTORY keeps the viewer out of the back stack once the
                        // user leaves it.
                        Uri path = Uri.fromFile(file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(path, "application/pdf");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        // Started only if some app can handle it; with no PDF app installed
                        // nothing opens and no message is shown.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Utility.showToast(ProfileActivity.this, getString(R.string.download_error));
                }
            }
        }.execute(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_profile);

        // Works on the cached full user; when none is cached, a blank Utente tied to the current
        // event keeps the screen usable.
        mUtente = ApplicationData.USER_FULL();
        if (mUtente == null) {
            mUtente = new Utente();
            mUtente.setIdEvento(ApplicationData.ID_EVENTO());
        }

        // Must exist before any photo is saved, since saveFoto posts its file to this handler.
        mTransferHandler = new TransferHandler();

        // Events 207, 321, 330, 341 and 353 get their own adapter subclass; any other event id
        // uses the base ProfileUIAdapter.
        if (ApplicationData.ID_EVENTO() == 207) {
            mUIAdapter = new ProfileUIAdapter_Evento207(this);
        } else if (ApplicationData.ID_EVENTO() == 321) {
            mUIAdapter = new ProfileUIAdapter_Evento321(this);
        } else if (ApplicationData.ID_EVENTO() == 330) {
            mUIAdapter = new ProfileUIAdapter_Evento330(this);
        } else if (ApplicationData.ID_EVENTO() == 341) {
            mUIAdapter = new ProfileUIAdapter_Evento341(this);
        } else if (ApplicationData.ID_EVENTO() == 353) {
            mUIAdapter = new ProfileUIAdapter_Evento353(this);
        } else {
            mUIAdapter = new ProfileUIAdapter(this);
        }

        // Confirm button, its caption and its icon all trigger the same save.
        mUIAdapter.getBtnConferma().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(v);
            }
        });

        mUIAdapter.getTvConferma().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(v);
            }
        });

        mUIAdapter.getTvIconConferma().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(v);
            }
        });

        mUIAdapter.getTvFacebook().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completaConFacebook(v);
            }
        });

        mUIAdapter.getTvLinkedin().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completaConLinkedin(v);
            }
        });

        // Photo selection is wired only when the profile is editable; otherwise tapping the camera
        // icon or the picture does nothing.
        if (ApplicationData.getEditableFields().isProfileEditable()) {
            mUIAdapter.getCamera().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    foto(v);
                }
            });

            mUIAdapter.getUserPicture().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    foto(v);
                }
            });
        }

        boolean hideButtons = getIntent().getBooleanExtra(PARAM_HIDE_BUTTONS, false);

        // Logout asks for confirmation and then delegates to OptionsActivity.caseLogout; with
        // buttons hidden, the three account buttons are set to GONE instead.
        if (!hideButtons) {
            mUIAdapter.getBtnLogout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Resources r = getResources();
                    String message = r.getString(R.string.logout_confirm_message);

                    new AlertDialog.Builder(ProfileActivity.this)
                            .setTitle(R.string.app_name)
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog,
                                                            final int id) {
                                            OptionsActivity.caseLogout(ProfileActivity.this, false);
                                        }
                                    }).setNegativeButton(android.R.string.no, null)
                            .show();
                }
            });
        } else {
            mUIAdapter.getBtnLogout().setVisibility(View.GONE);
            mUIAdapter.getBtnCambioPwd().setVisibility(View.GONE);
            mUIAdapter.getBtnConferma().setVisibility(View.GONE);
        }

        mUIAdapter.getBtnCambioPwd().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionsActivity.cambioPassword(ProfileActivity.this);
            }
        });

        // Copies every stored profile value into the form; salva later reads the same views back,
        // so a field added here must be added there too.
        mUIAdapter.getEtUsername().setText(mUtente.getUser());
        mUIAdapter.getEtEmail().setText(mUtente.getEmail());
        mUIAdapter.getEtName().setText(mUtente.getNome());
        mUIAdapter.getEtSurname().setText(mUtente.getCognome());
        mUIAdapter.getEtCompany().setText(mUtente.getAzienda());
        mUIAdapter.getEtRole().setText(mUtente.getRuolo());
        mUIAdapter.getEtBio().setText(mUtente.getBio());
        mUIAdapter.getEtUrl().setText(mUtente.getUrl());
        mUIAdapter.getEtFacebook().setText(mUtente.getFacebook());
        mUIAdapter.getEtLinkedin().setText(mUtente.getLinkedin());
        mUIAdapter.getEtTwitter().setText(mUtente.getTwitter());
        mUIAdapter.getEtGoogle().setText(mUtente.getGooglePlus());
        mUIAdapter.getEtYoutube().setText(mUtente.getYoutube());
        mUIAdapter.getEtInstagram().setText(mUtente.getInstagram());

        mUIAdapter.getSwChat().setChecked(mUtente.isChat());

        mUIAdapter.setViewsEnabled();
        // mUtente is never null at this point, so the flag is true only when the user's id is 0.
        mUIAdapter.setViewsVisible(mUtente == null || mUtente.getId() == 0);

        // Applies the app font to the current view tree; rows appended later by
        // addUserCustomFields are not covered by this call.
        ViewGroup mContainer = (ViewGroup) findViewById(android.R.id.content).getRootView();
        Utility.setAppFont(mContainer, this);

        // Must run before the styling below, because it sets the camera icon colour that the alpha
        // step at the end of this method reads back.
        buildProfileHeader();
        addUserCustomFields();

        Evento e = ApplicationData.getEvento();
        String hexBgCellColor = e.getBgCellColor();
        String hexCellFontColor = e.getCellFontColor();
        // Background colours are applied only when the event defines a cell colour, leaving the
        // layout's own backgrounds otherwise.
        if (hexCellFontColor.isEmpty()) hexCellFontColor = e.getFontColor();

        if (!hexBgCellColor.isEmpty()) {
            int decBgCellColor = Color.parseColor(hexBgCellColor);
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius(5 * Utility.getDensity(this));
            gd.setColor(decBgCellColor);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mUIAdapter.getBtnConferma().setBackground(gd);
                mUIAdapter.getBtnCambioPwd().setBackground(gd);
                mUIAdapter.getBtnLogout().setBackground(gd);
            } else {
                mUIAdapter.getBtnConferma().setBackgroundDrawable(gd);
                mUIAdapter.getBtnCambioPwd().setBackgroundDrawable(gd);
                mUIAdapter.getBtnLogout().setBackgroundDrawable(gd);
            }
        }

        int decCellFontColor = Color.parseColor(hexCellFontColor);
        Utility.setViewGroupTextColor(mUIAdapter.getBtnConferma(), decCellFontColor);
        Utility.setViewGroupTextColor(mUIAdapter.getBtnCambioPwd(), decCellFontColor);
        Utility.setViewGroupTextColor(mUIAdapter.getBtnLogout(), decCellFontColor);

        mUIAdapter.setStyle(hexBgCellColor, hexCellFontColor);

        // Reads the camera icon's current colour, as left by buildProfileHeader and setStyle, and
        // reapplies it through Utility.aggiungiAlfa with 204.
        int alphaColor = Utility.aggiungiAlfa(mUIAdapter.getCamera().getTextColors().getDefaultColor(), 204);
        mUIAdapter.getCamera().setTextColor(alphaColor);

        // The Facebook SDK is initialised before the CallbackManager is created and the login
        // callback registered; results then arrive through onActivityResult.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Callback registration
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        handleFacebook();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled login still imports data when an access token is already
                        // present from an earlier login.
                        if (AccessToken.getCurrentAccessToken() != null) {
                            handleFacebook();
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // Login errors are logged and shown in an alert; no form field changes.
                        Log.e("fb", error.toString());
                        Utility.showAlert(ProfileActivity.this, error.getMessage());
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Returning true also makes buildProfileHeader show the launcher icon rather than fetch the
     * event icon when the user has neither picture nor name.
     */
    @Override
    public boolean hideHeaderImage() {
        return true;
    }

    /**
     * Colours the header and fills it with the user's round picture and full name, or with the
     * event's image and name when the user has neither a picture URL nor a non-blank full name.
     * Remote pictures load asynchronously, so the view changes only when loading ends.
     */
    private void buildProfileHeader() {
        Resources resources = getResources();
        Evento evento = ApplicationData.getEvento();

        String hexColorTopBar = evento.getTopBar();
        String hexColorTopBarText = evento.getTopBarIconColor();

        final float factor = resources.getDisplayMetrics().density;
        // The picture view's declared layout width, used as the drawable width and height in
        // pixels.
        final int imageSize = mUIAdapter.getUserPicture().getLayoutParams().width;

        TypedValue typedValue = new TypedValue();
        resources.getValue(R.dimen.navigation_drawer_profile_border, typedValue, true);
        // Border thickness in pixels: the dimen value times density, e.g. 1.5 × 3.0 = 4.5, rounded
        // to 5.
        final int thickness = Math.round(typedValue.getFloat() * factor);

        // Text and icon colour from the event top bar setting, or the app's default foreground
        // colour when empty.
        final int topBarTextColor;
        if (!hexColorTopBarText.isEmpty()) {
            topBarTextColor = Color.parseColor(hexColorTopBarText);
        } else {
            topBarTextColor = ContextCompat.getColor(this, R.color.foreground_default_color);
        }

        int topBarColor;
        if (!hexColorTopBar.isEmpty()) {
            topBarColor = Color.parseColor(hexColorTopBar);
        } else {
            topBarColor = ContextCompat.getColor(this, R.color.background_default_color);
        }

        // a pure white bar is slightly darkened
        if (topBarColor == Color.WHITE) {
            // Each channel of white is 255, and 255 / 1.05 ≈ 242.86 rounds to 243, giving rgb(243,
            // 243, 243); only the red channel is read because all three are equal.
            topBarColor = Color.rgb(Math.round(Color.red(Color.WHITE) / 1.05f), Math.round(Color.red(Color.WHITE) / 1.05f), Math.round(Color.red(Color.WHITE) / 1.05f));
        }

        resources.getValue(R.dimen.actionbar_dark_factor, typedValue, true);
        float darkFactor = typedValue.getFloat();
        // Darker shade used for the initials fill: each channel divided by the
        // actionbar_dark_factor dimen, e.g. with a factor of 1.25 a red channel of 200 becomes
        // 160.
        int topBarColorDark = Color.rgb(Math.round(Color.red(topBarColor) / darkFactor), Math.round(Color.green(topBarColor) / darkFactor), Math.round(Color.blue(topBarColor) / darkFactor));

        final LinearLayout profileHeader = (LinearLayout) mUIAdapter.getMainContainer().findViewById(R.id.profile_header_layout);
        // 7 dp rounded header background in the top bar colour.
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(7 * Utility.getDensity(this));
        gd.setColor(topBarColor);
        profileHeader.setBackgroundDrawable(gd);

        final int topBarDecColorText = topBarTextColor;
        final int topBarDecColorDark = topBarColorDark;
        mUIAdapter.getUserName().setTextColor(topBarDecColorText);
        mUIAdapter.getCamera().setTextColor(topBarDecColorText);

        // Takes the user branch when a picture URL exists or the full name is not blank; otherwise
        // the event's icon and name fill the header.
        if (mUtente != null && (!mUtente.getPictureUrl().isEmpty() || !mUtente.getFullName().trim().isEmpty())) {
            // initials used when no picture is available
            String lbl = "";
            // Initials take the first letter of name and surname, e.g. "anna" and "bianchi" give
            // "AB"; only when both are empty does the first character of the email, then of the
            // username, stand in.
            if (mUtente.getNome() != null && !mUtente.getNome().isEmpty())
                lbl += String.valueOf(mUtente.getNome().charAt(0));
            if (mUtente.getCognome() != null && !mUtente.getCognome().isEmpty())
                lbl += String.valueOf(mUtente.getCognome().charAt(0));
            if (lbl.isEmpty() && !mUtente.getEmail().isEmpty())
                lbl += mUtente.getEmail().charAt(0);
            if (lbl.isEmpty() && !mUtente.getUser().isEmpty())
                lbl += mUtente.getUser().charAt(0);

            final String userTextFinal = lbl.toUpperCase();

            if (!mUtente.getPictureUrl().isEmpty()) {
                // Loads through the shared ImageLoader; success wraps the photo in a round
                // bordered drawable, failure draws the same fallback as the no-picture branch.
                ImageLoader.getInstance().loadImage(mUtente.getPictureUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Failure falls back to initials on the dark fill, or to the launcher icon
                        // when no initial could be derived.
                        TextDrawable loadedDrawable;
                        if (!userTextFinal.isEmpty()) {
                            TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                                    .beginConfig()
                                    .width(imageSize)
                                    .height(imageSize)
                                    .textColor(topBarDecColorText)
                                    .withBorder(thickness, topBarDecColorText, topBarDecColorDark)
                                    .endConfig()
                                    .round();
                            loadedDrawable = mDrawableBuilder.build(userTextFinal, 0);
                        } else {
                            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                            TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                                    .beginConfig()
                                    .width(imageSize)
                                    .height(imageSize)
                                    .textColor(topBarDecColorText)
                                    .withBorder(thickness, topBarDecColorText, 0)
                                    .endConfig()
                                    .round();
                            loadedDrawable = mDrawableBuilder.build(bmp);
                        }
                        mUIAdapter.getUserPicture().setImageDrawable(loadedDrawable);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The loaded photo gets only the border colour; no text colour is needed
                        // for a bitmap.
                        TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                                        .beginConfig()
                                        .width(imageSize)
                                        .height(imageSize)
                                        .withBorder(thickness, topBarDecColorText, 0)
                                        .endConfig()
                                        .round();
                        TextDrawable loadedDrawable = mDrawableBuilder.build(loadedImage);
                        mUIAdapter.getUserPicture().setImageDrawable(loadedDrawable);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } else {
                // No picture URL: initials or the launcher icon are drawn at once, without a
                // network call.
                TextDrawable userDrawable;
                if (!userTextFinal.isEmpty()) {
                    TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                            .beginConfig()
                            .width(imageSize)
                            .height(imageSize)
                            .textColor(topBarDecColorText)
                            .withBorder(thickness, topBarDecColorText, topBarDecColorDark)
                            .endConfig()
                            .round();
                    userDrawable = mDrawableBuilder.build(userTextFinal, 0);
                } else {
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                            .beginConfig()
                            .width(imageSize)
                            .height(imageSize)
                            .textColor(topBarDecColorText)
                            .withBorder(thickness, topBarDecColorText, 0)
                            .endConfig()
                            .round();
                    userDrawable = mDrawableBuilder.build(bmp);
                }
                mUIAdapter.getUserPicture().setImageDrawable(userDrawable);
            }

            mUIAdapter.getUserName().setText(mUtente.getFullName());
        } else {
            try {
                // The event icon is fetched only when defined and hideHeaderImage() is false; as
                // this class returns true there, the launcher icon branch below is what runs.
                if (evento.getIconaEvento() != null && !evento.getIconaEvento().isEmpty() && !hideHeaderImage()) {
                    String urlIconaEvento = Utility.drawableUrl(evento.getIconaEvento(), 1);
                    ImageLoader.getInstance().loadImage(urlIconaEvento, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        // A failed icon load leaves the picture view unchanged.
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                                    .beginConfig()
                                    .width(imageSize)
                                    .height(imageSize)
                                    .textColor(topBarDecColorText)
                                    .withBorder(thickness, topBarDecColorText, 0)
                                    .endConfig()
                                    .round();
                            TextDrawable loadedDrawable = mDrawableBuilder.build(loadedImage);
                            mUIAdapter.getUserPicture().setImageDrawable(loadedDrawable);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                } else {
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                            .beginConfig()
                            .width(imageSize)
                            .height(imageSize)
                            .textColor(topBarDecColorText)
                            .withBorder(thickness, topBarDecColorText, 0)
                            .endConfig()
                            .round();
                    TextDrawable drawable = mDrawableBuilder.build(bmp);
                    mUIAdapter.getUserPicture().setImageDrawable(drawable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Header shows the event name instead of a user name.
            mUIAdapter.getUserName().setText(evento.getDenominazione());
        }


    }

    /**
     * Starts a Facebook login with read permissions; the outcome reaches the callback registered
     * in onCreate through onActivityResult, which then calls handleFacebook.
     */
    private void completaConFacebook(View c) {
        List<String> permission = Arrays.asList("public_profile", "email,user_about_me", "user_work_history", "user_website");
        LoginManager.getInstance().logInWithReadPermissions(this, permission);
    }

    /**
     * Fetches the logged-in Facebook user's profile with a Graph "me" request and copies the
     * returned values into the form. Each field is read in its own try block, so a missing key
     * skips just that field and a null response changes nothing.
     */
    private void handleFacebook() {
        new AsyncTask<Void, Void, JSONObject>() {
            private ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress = Utility.showWaitDialog(ProfileActivity.this, true);
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                // executeAndWait blocks, which is why the request runs in doInBackground rather
                // than on the UI thread.
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        null);
                Bundle parameters = new Bundle();
                // Only these fields are requested; the keys read in onPostExecute must be among
                // them.
                parameters.putString("fields", "id,email,first_name,last_name,bio,website,picture,work");
                request.setParameters(parameters);
                GraphResponse response = request.executeAndWait();
                return response.getJSONObject();
            }

            @Override
            protected void onPostExecute(JSONObject object) {
                try {
                    // Email is filled only when the form's email is blank, while the other fields
                    // are overwritten.
                    if (mUIAdapter.getEtEmail().getText().toString().trim().length() == 0)
                        mUIAdapter.getEtEmail().setText(object.getString("email"));
                } catch (Exception e) {
                }
                try {
                    mUIAdapter.getEtName().setText(object.getString("first_name"));
                } catch (Exception e) {
                }
                try {
                    mUIAdapter.getEtSurname().setText(object.getString("last_name"));
                } catch (Exception e) {
                }
                try {
                    mUIAdapter.getEtBio().setText(object.getString("bio"));
                } catch (Exception e) {
                }
                try {
                    mUIAdapter.getEtUrl().setText(object.getString("website"));
                } catch (Exception e) {
                }

                try {
                    // Company and role come from the first work entry, work[0].employer.name and
                    // work[0].position.name; later entries are ignored.
                    mUIAdapter.getEtCompany().setText(object.getJSONArray("work").getJSONObject(0).getJSONObject("employer").getString("name"));
                } catch (Exception e) {
                }

                try {
                    mUIAdapter.getEtRole().setText(object.getJSONArray("work").getJSONObject(0).getJSONObject("position").getString("name"));
                } catch (Exception e) {
                }

                try {
                    // The picture URL is stored on mUtente as well as displayed, so the next save
                    // sends it to the server.
                    String url = object.getJSONObject("picture").getJSONObject("data").getString("url");
                    mUtente.setPictureUrl(url);
                    ImageLoader.getInstance().displayImage(url, mUIAdapter.getUserPicture());
                } catch (Exception e) {
                }

                try {
                    // Facebook field is set to a profile address built from the user's id.
                    mUIAdapter.getEtFacebook().setText("https://www.facebook.com/" + object.getString("id"));
                } catch (Exception e) {
                }
                // Every try block above catches Exception, so the dialog is dismissed whatever the
                // response held.
                progress.dismiss();
            }
        }.execute();
    }

    /**
     * Opens a LinkedIn session for the basic profile and email scopes, then requests name,
     * picture, email and public profile URL as JSON and copies them into the form. The session
     * result must come back through onActivityResult, which forwards it to LISessionManager. Auth
     * and API errors are only logged.
     */
    private void completaConLinkedin(View c) {
        Scope scope = Scope.build(Scope.R_BASICPROFILE, Scope.R_EMAILADDRESS);
        LISessionManager.getInstance(this).init(this, scope, new AuthListener() {
            @Override
            public void onAuthSuccess() {
                String url = "https://api.linkedin.com/v1/people/~:(first-name,last-name,picture-url,email-address,public-profile-url)?format=json";
                APIHelper.getInstance(ProfileActivity.this).getRequest(ProfileActivity.this, url, new ApiListener() {
                    @Override
                    public void onApiSuccess(ApiResponse apiResponse) {
                        JSONObject object = apiResponse.getResponseDataAsJson();
                        try {
                            // Same rule as the Facebook import: email only when blank, the other
                            // fields overwritten.
                            if (mUIAdapter.getEtEmail().getText().toString().trim().length() == 0)
                                mUIAdapter.getEtEmail().setText(object.getString("emailAddress"));
                        } catch (Exception e) {
                        }
                        try {
                            mUIAdapter.getEtName().setText(object.getString("firstName"));
                        } catch (Exception e) {
                        }
                        try {
                            mUIAdapter.getEtSurname().setText(object.getString("lastName"));
                        } catch (Exception e) {
                        }
                        try {
                            // If pictureUrl is missing, getString throws before anything is
                            // displayed, so mUtente keeps its previous URL.
                            ImageLoader.getInstance().displayImage(object.getString("pictureUrl"), mUIAdapter.getUserPicture());
                            mUtente.setPictureUrl(object.getString("pictureUrl"));
                        } catch (Exception e) {
                        }
                        try {
                            mUIAdapter.getEtLinkedin().setText(object.getString("publicProfileUrl"));
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onApiError(LIApiError liApiError) {
                        Log.d("LI", liApiError.toString());
                    }
                });
            }

            @Override
            public void onAuthError(LIAuthError liAuthError) {
                Log.d("LI", liAuthError.toString());
            }
        }, true);
    }


    /**
     * Click target for the confirm controls; the boolean from salva is discarded.
     */
    public void save(View c) {
        salva();
    }

    /**
     * Leaves the profile screen. A "clazz" extra names the activity class to open next, which
     * receives all of this activity's extras; with no class, arrival flagged "fromQr" clears the
     * task and opens HomeActivity, otherwise HomeActivity opens normally.
     */
    private void close() {
        String clazz = getIntent().getStringExtra("clazz");
        if (clazz == null && getIntent().getBooleanExtra("fromQr", false)) {
            Intent i = new Intent(this, HomeActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            super.startActivity(i);
        } else {
            try {
                if (clazz != null && clazz.trim().length() > 0) {
                    // Class.forName needs a fully qualified name; an unknown class or any other
                    // error falls back to the normal back action.
                    Intent i = new Intent(this, Class.forName(clazz));
                    Bundle b = getIntent().getExtras();
                    i.putExtras(b);
                    super.startActivity(i);
                } else {
                    Intent i = new Intent(this, HomeActivity.class);
                    super.startActivity(i);
                }
            } catch (Throwable e) {
                super.onBackPressed();
            }
        }
    }


    /**
     * Returns false only when offline, in which case nothing is sent and the screen is left
     * anyway. For a read-only profile it just goes home and finishes.
     */
    protected boolean salva() {
        boolean res = true;
        if (!ApplicationData.getEditableFields().isProfileEditable()) {
            Intent i = new Intent(this, HomeActivity.class);
            startActivity(i);
            finish();
        } else if (IoUtils.isNetworkConnected()) {
            // Reads every form field back into mUtente, including the password field, mirroring
            // the assignments in onCreate.
            mUtente.setUser(mUIAdapter.getEtUsername().getText().toString());
            mUtente.setEmail(mUIAdapter.getEtEmail().getText().toString());
            mUtente.setPass(mUIAdapter.getEtPassword().getText().toString());

            mUtente.setNome(mUIAdapter.getEtName().getText().toString());
            mUtente.setCognome(mUIAdapter.getEtSurname().getText().toString());
            mUtente.setAzienda(mUIAdapter.getEtCompany().getText().toString());
            mUtente.setRuolo(mUIAdapter.getEtRole().getText().toString());
            mUtente.setBio(mUIAdapter.getEtBio().getText().toString());
            mUtente.setUrl(mUIAdapter.getEtUrl().getText().toString());
            mUtente.setFacebook(mUIAdapter.getEtFacebook().getText().toString());
            mUtente.setLinkedin(mUIAdapter.getEtLinkedin().getText().toString());
            mUtente.setTwitter(mUIAdapter.getEtTwitter().getText().toString());
            mUtente.setGooglePlus(mUIAdapter.getEtGoogle().getText().toString());
            mUtente.setYoutube(mUIAdapter.getEtYoutube().getText().toString());
            mUtente.setInstagram(mUIAdapter.getEtInstagram().getText().toString());
            mUtente.setChat(mUIAdapter.getSwChat().isChecked());

            // Cached at once for a known user so other screens see the edits before the server
            // answers; a user with id 0 is cached only from the server reply.
            if (mUtente.getId() > 0) ApplicationData.USER_FULL(mUtente);

            // Retrofit's execute blocks, so the request runs on its own thread; close() below runs
            // immediately, so the reply may arrive after this screen is gone and then only updates
            // ApplicationData.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // The stored AUTH_COOKIE preference authenticates the save request.
                        String cookie = Utility.loadUserPreference(ProfileActivity.this, "AUTH_COOKIE");
                        Call<ServiceResponse<Utente>> call = ServiceFactory.getService().saveUser(cookie, mUtente);
                        Response<ServiceResponse<Utente>> resp = call.execute();
                        ServiceResponse<Utente> res = resp.body();
                        Log.d("US", res.status + "-" + res.error);
                        // On an "ok" status, compared case-insensitively, the returned user
                        // becomes the logged-in identity: login flag, username, password and id
                        // are stored before the full user.
                        if ("ok".equalsIgnoreCase(res.status)) {
                            ApplicationData.LOGGED = true;
                            ApplicationData.USER(res.result.getUser());
                            ApplicationData.PASSWORD(res.result.getPass());
                            ApplicationData.ID_USER(res.result.getId());

                            // Chat push subscription follows the saved chat flag on channel
                            // "chat_" plus the user id, e.g. chat_42; failures here are logged and
                            // do not stop the user from being cached.
                            if (PushManager.libraryInitialized()) {
                                try {
                                    if (res.result.isChat()) {
                                        PushManager.getPushProvider().subscribeChannel("chat_" + res.result.getId());
                                    } else {
                                        PushManager.getPushProvider().unsubscribeChannel("chat_" + res.result.getId());
                                    }
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                            ApplicationData.USER_FULL(res.result);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            close();
        } else {
            close();
            res = false;
        }
        return res;
    }

    /**
     * Entry point for changing the photo. On API 23 and up both camera and storage read permission
     * must be granted; if either is missing both are requested and the choice dialog opens from
     * onRequestPermissionsResult.
     */
    public void foto(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED
                    ||
                    checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED ) {
                requestPermissions(
                        new String[]{
                                android.Manifest.permission.CAMERA,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE
                        },
                        PERMISSION_CAMERA_REQUEST_CODE);
            } else {
                fotoQuestion();
            }
        } else {
            fotoQuestion();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The adapter gets the first look at every permission result; only when it returns false
        // does this class check its own codes.
        if (!mUIAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            // The PDF download resumes only for a remembered row and only when every requested
            // permission was granted.
            if (requestCode == PERMISSION_READ_WRITE_EXTERNAL_STORAGE_REQUEST_CODE
                && mViewRequestedPermission != null) {
                boolean perm = true;
                for (int gr : grantResults) {
                    perm = perm && gr == PackageManager.PERMISSION_GRANTED;
                }

                if (perm) {
                    downloadPDF(((UserExtra) mViewRequestedPermission.getTag()).getValue());
                }
            } else if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
                // Same all-granted rule for the photo flow; a denial ends it with no message.
                boolean perm = true;
                for (int gr : grantResults) {
                    perm = perm && gr == PackageManager.PERMISSION_GRANTED;
                }

                if (perm) {
                    fotoQuestion();
                }
            }
        }
    }

    /**
     * Lets the user choose between taking a picture and picking one from the gallery; each path
     * ends in onActivityResult with its own request code.
     */
    private void fotoQuestion() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.foto_mode)
                .setPositiveButton(R.string.scatta, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        scatta();
                    }
                })
                .setNeutralButton(R.string.gallery, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        gallery();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * No output file is passed; onActivityResult handles either a content Uri in the result or a
     * bitmap in its "data" extra.
     */
    private void scatta() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    /**
     * Any app that can return an image may answer; the chooser title is fixed text.
     */
    private void gallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,"Seleziona Immagine"), GALLERY_REQUEST);
    }

    /**
     * Rescales the chosen picture to SIZE pixels wide, writes it as the user's profile JPEG,
     * copies selected EXIF tags, shows it in the header and queues its upload. The URL on mUtente
     * is only changed locally and reaches the server when the profile is saved. Any failure shows
     * an alert with the message and the first stack frame's file and position.
     */
    private void saveFoto(Bitmap bmp, ExifInterface exif) {
        try {
            float w = SIZE;
            // Height keeps the aspect ratio: a 1000×750 input gives 750 × 1920 / 1000 = 1440, so
            // the output is 1920×1440; smaller inputs are enlarged the same way.
            float h = (bmp.getHeight() * w) / bmp.getWidth();
            // scale to SIZE width, keeping the aspect ratio
            Bitmap bitmap = Bitmap.createScaledBitmap(bmp, (int) w, (int) h, true);

            // The name depends only on the user id, so each new photo overwrites the previous one
            // locally and, with the same key, in the bucket.
            String foto = ApplicationData.ID_USER() + "_picture_profile" + ".jpg";

            File f = new File(IoUtils.buildPath() + foto);
            f.createNewFile();
            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(f);
            // JPEG quality 99; the stream is closed before ExifInterface reopens the file by path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 99, fos);
            fos.close();

            // copy date, GPS position and orientation from the source image
            ExifInterface savedExif = new ExifInterface(IoUtils.buildPath() + foto);

            if (exif != null) {
                if (exif.getAttribute(ExifInterface.TAG_DATETIME) != null)
                    savedExif.setAttribute(ExifInterface.TAG_DATETIME, exif.getAttribute(ExifInterface.TAG_DATETIME));

                if (exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
                    savedExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
                if (exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null)
                    savedExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));

                // Orientation is copied without a null check, unlike the tags above, so viewers
                // rotate the new file as they did the source.
                savedExif.setAttribute(ExifInterface.TAG_ORIENTATION, exif.getAttribute(ExifInterface.TAG_ORIENTATION));
            }
            // Writes the copied tags into the saved file; setAttribute alone does not persist
            // them.
            savedExif.saveAttributes();

            float factor = getResources().getDisplayMetrics().density;
            final int imageSize = mUIAdapter.getUserPicture().getLayoutParams().width;

            TypedValue typedValue = new TypedValue();
            getResources().getValue(R.dimen.navigation_drawer_profile_border, typedValue, true);
            // Same border and colour computation as buildProfileHeader, so the new photo matches
            // the header style.
            final int thickness = Math.round(typedValue.getFloat() * factor);

            String hexColorTopBarText = ApplicationData.getEvento().getTopBarIconColor();
            final int topBarTextColor;
            if (!hexColorTopBarText.isEmpty()) {
                topBarTextColor = Color.parseColor(hexColorTopBarText);
            } else {
                topBarTextColor = ContextCompat.getColor(this, R.color.foreground_default_color);
            }

            TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                    .beginConfig()
                    .width(imageSize)
                    .height(imageSize)
                    .withBorder(thickness, topBarTextColor, 0)
                    .endConfig()
                    .round();
            TextDrawable drawable = mDrawableBuilder.build(bitmap);
            mUIAdapter.getUserPicture().setImageDrawable(drawable);

            // Public address built from the same file name and key prefix that TransferHandler
            // uploads to, so the two must change together.
            mUtente.setPictureUrl("https://s3-eu-west-1.amazonaws.com/digivents/Foto/UserProfiles/" + foto);

            // The File is handed to TransferHandler, which starts the S3 upload when the message
            // is processed on the UI thread.
            Message msg = mTransferHandler.obtainMessage();
            msg.obj = new File(IoUtils.buildPath() + foto);
            msg.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
            String line = "";
            if (e.getStackTrace() != null && e.getStackTrace().length > 0) {
                line = e.getStackTrace()[0].getFileName() + ":" + e.getStackTrace()[0].getLineNumber();
            }
            Utility.showAlert(this, e.getMessage() + " line:" + line);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Facebook and LinkedIn results are forwarded first, whatever the request code, so their
        // login flows complete.
        if (mCallbackManager != null) mCallbackManager.onActivityResult(requestCode, resultCode, data);
        LISessionManager.getInstance(this).onActivityResult(this, requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // Only successful camera or gallery results reach the photo pipeline; a cancelled pick
            // leaves the current picture.
            if ((requestCode == CAMERA_REQUEST || requestCode == GALLERY_REQUEST)) {

                Uri selectedImageUri = data.getData();

                try {
                    Bitmap bmp;
                    ExifInterface exif = null;

                    if (selectedImageUri != null) {
                        // copy the image to a temporary file to read its EXIF data
                        InputStream imageStream = getContentResolver().openInputStream(selectedImageUri);
                        // Copies in 8 KB chunks until read returns -1, because ExifInterface is
                        // built here from a file path rather than a stream.
                        byte[] buf = new byte[8192];
                        int read;
                        String fotoTmp = "tmp.jpg";

                        File f = new File(IoUtils.buildPath() + fotoTmp);
                        f.createNewFile();
                        FileOutputStream fos = new FileOutputStream(f);

                        read = imageStream.read(buf);
                        while(read > 0) {
                            fos.write(buf, 0, read);
                            read = imageStream.read(buf);
                        }
                        fos.flush();
                        fos.close();

                        // EXIF is read from the copy; the copy is deleted after decoding, so it
                        // exists only during this method.
                        exif = new ExifInterface(IoUtils.buildPath() + fotoTmp);

                        // decode source image size
                        InputStream is = new FileInputStream(IoUtils.buildPath() + fotoTmp);
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(is, null, o);
                        is.close();

                        // Sample factor is the larger side over SIZE, truncated and at least 1: a
                        // 4000×3000 photo gives 4000 / 1920 ≈ 2.08, so 2, decoding about 2000×1500
                        // before saveFoto scales it to 1920 wide.
                        int scale = (int) Math.max(1, Math.max(o.outHeight, o.outWidth) / SIZE);
                        // Decode with inSampleSize
                        BitmapFactory.Options o2 = new BitmapFactory.Options();
                        o2.inSampleSize = scale;

                        // The stream is reopened because the first one was consumed by the copy.
                        imageStream = getContentResolver().openInputStream(selectedImageUri);
                        bmp = BitmapFactory.decodeStream(imageStream, null, o2);
                        imageStream.close();
                        f.delete();

                        // A camera capture is removed from the content provider once decoded,
                        // leaving only the app's own copy; gallery images are left alone.
                        if (requestCode == CAMERA_REQUEST) {
                            getContentResolver().delete(selectedImageUri, "" , new String[]{});
                        }
                    } else {
                        // Without a Uri the bitmap from the "data" extra is used and no EXIF is
                        // available, so saveFoto skips tag copying.
                        bmp = (Bitmap) data.getParcelableExtra("data");
                    }
                    saveFoto(bmp, exif);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Bitmap getBitmapFromCamera(String path) {
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();

            // Decode image size
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // Decode the full bitmap
            options.inJustDecodeBounds = false;
            Bitmap bm = BitmapFactory.decodeFile(path, options);

            //Rotate if necessary
            int angle = getCameraPhotoOrientation(this, Uri.fromFile(new File(path)), path);
            Matrix matrix = new Matrix();
            matrix.postRotate(angle, bm.getWidth() / 2.0f, bm.getHeight() / 2.0f);
            Bitmap nb = Bitmap.createBitmap(bm, 0, 0, options.outWidth, options.outHeight, matrix, true);

            //Save in file system
            FileOutputStream fos = null;
            try {
                //Create destination file
                fos = new FileOutputStream(path);
                //Write data into file
                nb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (fos != null)
                    try {
                        fos.flush();
                        fos.close();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
            }

            return nb;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Maps a file's EXIF orientation to clockwise degrees: 6 gives 90, 3 gives 180, 8 gives 270.
     * Mirrored values, a missing tag (default 0) and any error all return 0. Content observers of
     * imageUri are notified before the tag is read.
     */
    public static int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath){
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);
            int orientation;
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            /*
            1 = Horizontal (normal)
            2 = Mirror horizontal
            3 = Rotate 180
            4 = Mirror vertical
            5 = Mirror horizontal and rotate 270 CW
            6 = Rotate 90 CW
            7 = Mirror horizontal and rotate 90 CW
            8 = Rotate 270 CW
            */

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    rotate = 0;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Receives File objects from saveFoto and uploads each to S3 under the key Foto/UserProfiles/
     * plus the file name, matching the picture URL set on mUtente. Credentials come from a Cognito
     * identity pool in the EU West 1 region, and a new client and TransferUtility are built for
     * each message. State, progress and errors are only logged, so the user is not told whether
     * the upload finished.
     */
    class TransferHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            File file = (File) msg.obj;

                    CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                            getApplicationContext(),
                            "eu-west-1:IDENTITY_POOL_ID", // Identity Pool ID
                            Regions.EU_WEST_1 // Region
                    );

                    AmazonS3Client s3 = new AmazonS3Client(credentialsProvider);
                    TransferUtility transferUtility = new TransferUtility(s3, getApplicationContext());

                    Log.i("S3", "start " + file.getName());

                    TransferObserver observer = transferUtility.upload(
                            "digivents",     /* The bucket to upload to */
                            "Foto/UserProfiles/" + file.getName(),            /* The key for the uploaded object */
                            file        /* The file where the data to upload exists */
                    );

                    observer.setTransferListener(new TransferListener() {
                        @Override
                        public void onStateChanged(int id, TransferState state) {
                            Log.i("S3", id + ": " + state.name());
                        }

                        @Override
                        public void onProgressChanged(int id, long current, long total) {
                            Log.i("S3", id + ": " + current + "/" + total);
                        }

                        @Override
                        public void onError(int id, Exception ex) {
                            Log.i("S3", id + ": " + ex.toString());
                        }
                    });

        }
    }
}
