/*
 * Drives the profile screen: it binds the layout's views to fields, sets which text fields can be
 * edited, hides or shows label and field pairs, and styles the fields. The constructor runs once.
 * It looks up every view, then sets editability from ApplicationData.getEditableFields() and shows
 * or hides optional controls from ConfigConstants. setViewsVisible comes later and depends on the
 * profile-wide editable flag and on whether the user is new. In read-only mode it checks each
 * field's current text, so the values must be filled in before it is called. setStyle applies
 * padding, a rounded fill and a text colour to the fifteen text fields, and the getters hand the
 * bound views to callers.
 */
package com.raltalix.digivents.uiadapters.profile;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.ProfileEditableFields;
import com.raltalix.digivents.fontawesome.TextAwesome;
import com.raltalix.digivents.uiadapters.UIAdapter;

/**
 * Subclasses adjust this screen by overriding setViewsVisible or setViewsEnabled and changing the
 * protected view fields directly after calling super.
 */
public class ProfileUIAdapter extends UIAdapter
{
    protected ScrollView mMainContainer;
    protected ImageView mUserPicture;
    protected TextView mUserName;
    protected TextAwesome mCamera;

    protected Switch swChat;
    protected LinearLayout llSwChat;

    protected TextView tvUsername;
    protected EditText etUsername;
    protected TextView tvPassword;
    protected EditText etPassword;
    protected TextView tvEmailProfile;
    protected EditText etEmail;
    protected TextView tvName;
    protected EditText etName;
    protected TextView tvSurname;
    protected EditText etSurname;
    protected TextView tvCompany;
    protected EditText etCompany;
    protected TextView tvRole;
    protected EditText etRole;
    protected TextView tvBio;
    protected EditText etBio;
    protected TextView tvUrl;
    protected EditText etUrl;
    protected TextView tvFacebookProfile;
    protected EditText etFacebook;
    protected TextView tvLinkedinProfile;
    protected EditText etLinkedin;
    protected TextView tvTwitter;
    protected EditText etTwitter;
    protected TextView tvGoogle;
    protected EditText etGoogle;
    protected TextView tvYoutube;
    protected EditText etYoutube;
    protected TextView tvInstagram;
    protected EditText etInstagram;
    /**
     * These are TextAwesome icon views, separate from the TextView labels tvFacebookProfile and
     * tvLinkedinProfile, so hiding a label or an edit field leaves these icons as they were.
     */
    protected TextAwesome tvFacebook;
    protected TextAwesome tvLinkedin;
    protected LinearLayout btnConferma;
    protected LinearLayout btnCambioPwd;
    protected LinearLayout btnLogout;

    protected LinearLayout llCompleteProfile;
    protected TextView tvConferma;
    protected TextView tvCompleteProfile;

    protected TextAwesome tvIconConferma;
    /**
     * This class never fills this container; it only exposes it through getLayoutCustomFields.
     */
    protected LinearLayout mLayoutCustomFields;

    public ProfileUIAdapter(Activity activity) {
        super(activity);

        // findViewById returns null for an id missing from the current layout, and the cast keeps
        // that null. The setEnabled and setVisibility calls below would then throw
        // NullPointerException, so the activity's layout must contain every id used here. A view
        // of another type makes the cast throw ClassCastException.
        mMainContainer = (ScrollView) activity.findViewById(R.id.main_container);
        mUserPicture = (ImageView) activity.findViewById(R.id.profile_user_picture);
        mUserName = (TextView) activity.findViewById(R.id.profile_user_name);
        mCamera = (TextAwesome) activity.findViewById(R.id.profile_make_photo);

        swChat = (Switch) activity.findViewById(R.id.swChat);
        llSwChat = (LinearLayout) activity.findViewById(R.id.llSwChat);

        tvUsername = (TextView) activity.findViewById(R.id.tvUsername);
        etUsername = (EditText) activity.findViewById(R.id.etUsername);
        tvPassword = (TextView) activity.findViewById(R.id.tvPassword);
        etPassword = (EditText) activity.findViewById(R.id.etPassword);
        tvEmailProfile = (TextView) activity.findViewById(R.id.tvEmailProfile);
        etEmail = (EditText) activity.findViewById(R.id.etEmail);
        tvName = (TextView) activity.findViewById(R.id.tvName);
        etName = (EditText) activity.findViewById(R.id.etName);
        tvSurname = (TextView) activity.findViewById(R.id.tvSurname);
        etSurname = (EditText) activity.findViewById(R.id.etSurname);
        tvCompany = (TextView) activity.findViewById(R.id.tvCompany);
        etCompany = (EditText) activity.findViewById(R.id.etCompany);
        tvRole = (TextView) activity.findViewById(R.id.tvRole);
        etRole = (EditText) activity.findViewById(R.id.etRole);
        tvBio = (TextView) activity.findViewById(R.id.tvBio);
        etBio = (EditText) activity.findViewById(R.id.etBio);
        tvUrl = (TextView) activity.findViewById(R.id.tvUrl);
        etUrl = (EditText) activity.findViewById(R.id.etUrl);
        tvFacebookProfile = (TextView) activity.findViewById(R.id.tvFacebookProfile);
        etFacebook = (EditText) activity.findViewById(R.id.etFacebook);
        tvLinkedinProfile = (TextView) activity.findViewById(R.id.tvLinkedinProfile);
        etLinkedin = (EditText) activity.findViewById(R.id.etLinkedin);
        tvTwitter = (TextView) activity.findViewById(R.id.tvTwitter);
        etTwitter = (EditText) activity.findViewById(R.id.etTwitter);
        tvGoogle = (TextView) activity.findViewById(R.id.tvGoogle);
        etGoogle = (EditText) activity.findViewById(R.id.etGoogle);
        tvYoutube = (TextView) activity.findViewById(R.id.tvYoutube);
        etYoutube = (EditText) activity.findViewById(R.id.etYoutube);
        tvInstagram = (TextView) activity.findViewById(R.id.tvInstagram);
        etInstagram = (EditText) activity.findViewById(R.id.etInstagram);
        tvFacebook = (TextAwesome) activity.findViewById(R.id.tvFacebook);
        tvLinkedin = (TextAwesome) activity.findViewById(R.id.tvLinkedin);
        btnConferma = (LinearLayout) activity.findViewById(R.id.btnConferma);
        btnCambioPwd = (LinearLayout) activity.findViewById(R.id.btnCambioPwd);
        btnLogout = (LinearLayout) activity.findViewById(R.id.btnLogout);

        llCompleteProfile = (LinearLayout) activity.findViewById(R.id.llCompleteProfile);
        tvConferma = (TextView) activity.findViewById(R.id.tvConferma);
        tvCompleteProfile = (TextView) activity.findViewById(R.id.tvCompleteProfile);

        tvIconConferma = (TextAwesome) activity.findViewById(R.id.tvIconConferma);

        mLayoutCustomFields = (LinearLayout) activity.findViewById(R.id.layout_custom_fields);

        // The same ProfileEditableFields source is read again in setViewsVisible, so both methods
        // agree only if its flags do not change in between.
        ProfileEditableFields editableFields = ApplicationData.getEditableFields();

        etUsername.setEnabled( editableFields.isUsernameEditable() );
        etName.setEnabled( editableFields.isNameEditable() );
        etSurname.setEnabled( editableFields.isSurnameEditable() );
        etCompany.setEnabled( editableFields.isCompanyEditable() );
        etRole.setEnabled( editableFields.isRoleEditable() );
        etEmail.setEnabled( editableFields.isEmailEditable() );

        // The profile-wide flag then sets all fourteen text fields to one enabled value,
        // overriding the per-field values applied just above. False also hides the camera icon and
        // the chat switch row. True shows them. etPassword is not in either list, so its enabled
        // state comes only from the layout.
        if(!editableFields.isProfileEditable())
        {
            mCamera.setVisibility( View.GONE );
            llSwChat.setVisibility( View.GONE );

            etUsername.setEnabled(false);
            etEmail.setEnabled(false);
            etName.setEnabled(false);
            etSurname.setEnabled(false);
            etCompany.setEnabled(false);
            etRole.setEnabled(false);
            etBio.setEnabled(false);
            etUrl.setEnabled(false);
            etFacebook.setEnabled(false);
            etLinkedin.setEnabled(false);
            etTwitter.setEnabled(false);
            etGoogle.setEnabled(false);
            etYoutube.setEnabled(false);
            etInstagram.setEnabled(false);
        }
        else
        {
            mCamera.setVisibility( View.VISIBLE );
            llSwChat.setVisibility( View.VISIBLE );

            etUsername.setEnabled(true);
            etEmail.setEnabled(true);
            etName.setEnabled(true);
            etSurname.setEnabled(true);
            etCompany.setEnabled(true);
            etRole.setEnabled(true);
            etBio.setEnabled(true);
            etUrl.setEnabled(true);
            etFacebook.setEnabled(true);
            etLinkedin.setEnabled(true);
            etTwitter.setEnabled(true);
            etGoogle.setEnabled(true);
            etYoutube.setEnabled(true);
            etInstagram.setEnabled(true);
        }

        // The completion label and its container are shown or hidden together from one
        // compile-time switch, whatever the user's data.
        if(ConfigConstants.ALLOW_PROFILE_COMPLETION)
        {
            tvCompleteProfile.setVisibility(View.VISIBLE);
            llCompleteProfile.setVisibility(View.VISIBLE);
        }
        else
        {
            tvCompleteProfile.setVisibility(View.GONE);
            llCompleteProfile.setVisibility(View.GONE);
        }

        // The password-change button is shown only when ConfigConstants.CAMBIO_PWD is true.
        if(ConfigConstants.CAMBIO_PWD)
            btnCambioPwd.setVisibility(View.VISIBLE);
        else
            btnCambioPwd.setVisibility(View.GONE);

    }

    /**
     * Shows the pair only when the field already holds text. For example, "" hides both views,
     * while a single space counts as text and keeps them shown, because the text is not trimmed
     * before isEmpty is checked.
     */
    private void setFieldVisible(TextView textLabel, EditText editValue) {
        setFieldVisible(textLabel, editValue, !editValue.getText().toString().isEmpty());
    }

    /**
     * GONE is used instead of INVISIBLE so that a hidden pair takes no space in the layout. The
     * label and the field always end up with the same visibility.
     */
    private void setFieldVisible(TextView textLabel, EditText editValue, boolean visible) {
        if(!visible)
        {
            editValue.setVisibility(View.GONE);
            textLabel.setVisibility(View.GONE);
        }
        else
        {
            editValue.setVisibility(View.VISIBLE);
            textLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The password pair is hidden first, and only the new-user branch shows it again. For a
     * read-only profile, each pair is shown only if its field has text. For an editable profile
     * and a new user, every pair is forced visible. For an editable profile and an existing user,
     * the pairs other than password keep whatever visibility they already had.
     */
    @Override
    public void setViewsVisible(boolean isNewUser) {
        super.setViewsVisible(isNewUser);

        setFieldVisible(tvPassword, etPassword, false);

        // The flag is read again here instead of being stored by the constructor.
        if( !ApplicationData.getEditableFields().isProfileEditable())
        {
            setFieldVisible(tvUsername, etUsername);
            setFieldVisible(tvEmailProfile, etEmail);
            setFieldVisible(tvName, etName);
            setFieldVisible(tvSurname, etSurname);
            setFieldVisible(tvCompany, etCompany);
            setFieldVisible(tvRole, etRole);
            setFieldVisible(tvBio, etBio);
            setFieldVisible(tvUrl, etUrl);
            setFieldVisible(tvFacebookProfile, etFacebook);
            setFieldVisible(tvLinkedinProfile, etLinkedin);
            setFieldVisible(tvTwitter, etTwitter);
            setFieldVisible(tvGoogle, etGoogle);
            setFieldVisible(tvYoutube, etYoutube);
            setFieldVisible(tvInstagram, etInstagram);
        }
        else if(isNewUser)
        {
            setFieldVisible(tvUsername, etUsername, true);
            setFieldVisible(tvPassword, etPassword, true);
            setFieldVisible(tvEmailProfile, etEmail, true);
            setFieldVisible(tvName, etName, true);
            setFieldVisible(tvSurname, etSurname, true);
            setFieldVisible(tvCompany, etCompany, true);
            setFieldVisible(tvRole, etRole, true);
            setFieldVisible(tvBio, etBio, true);
            setFieldVisible(tvUrl, etUrl, true);
            setFieldVisible(tvFacebookProfile, etFacebook, true);
            setFieldVisible(tvLinkedinProfile, etLinkedin, true);
            setFieldVisible(tvTwitter, etTwitter, true);
            setFieldVisible(tvGoogle, etGoogle, true);
            setFieldVisible(tvYoutube, etYoutube, true);
            setFieldVisible(tvInstagram, etInstagram, true);
        }
    }

    /**
     * The getters return the views bound in the constructor and do not query the layout again.
     */
    public Switch getSwChat() {
        return swChat;
    }

    public LinearLayout getLlSwChat() {
        return llSwChat;
    }

    public ScrollView getMainContainer() {
        return mMainContainer;
    }

    public ImageView getUserPicture() {
        return mUserPicture;
    }

    public TextView getUserName() {
        return mUserName;
    }

    public TextAwesome getCamera() {
        return mCamera;
    }

    public EditText getEtUsername() {
        return etUsername;
    }

    public EditText getEtPassword() {
        return etPassword;
    }

    public EditText getEtEmail() {
        return etEmail;
    }

    public EditText getEtName() {
        return etName;
    }

    public EditText getEtSurname() {
        return etSurname;
    }

    public EditText getEtCompany() {
        return etCompany;
    }

    public EditText getEtRole() {
        return etRole;
    }

    public EditText getEtBio() {
        return etBio;
    }

    public EditText getEtUrl() {
        return etUrl;
    }

    public EditText getEtFacebook() {
        return etFacebook;
    }

    public EditText getEtLinkedin() {
        return etLinkedin;
    }

    public EditText getEtTwitter() {
        return etTwitter;
    }

    public EditText getEtGoogle() {
        return etGoogle;
    }

    public EditText getEtYoutube() {
        return etYoutube;
    }

    public EditText getEtInstagram() {
        return etInstagram;
    }

    public TextAwesome getTvFacebook() {
        return tvFacebook;
    }

    public TextAwesome getTvLinkedin() {
        return tvLinkedin;
    }

    public TextAwesome getTvIconConferma() {
        return tvIconConferma;
    }

    public LinearLayout getBtnConferma() {
        return btnConferma;
    }

    public LinearLayout getBtnCambioPwd() {
        return btnCambioPwd;
    }

    public LinearLayout getBtnLogout() {
        return btnLogout;
    }

    public LinearLayout getLlCompleteProfile() {
        return llCompleteProfile;
    }

    public TextView getTvConferma() {
        return tvConferma;
    }

    public TextView getTvCompleteProfile() {
        return tvCompleteProfile;
    }

    public TextView getTvCompany() {
        return tvCompany;
    }

    public TextView getTvEmailProfile() {
        return tvEmailProfile;
    }

    public LinearLayout getLayoutCustomFields() {
        return mLayoutCustomFields;
    }

    /**
     * Returns false for every request code and result, without looking at the arrays.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    /**
     * An empty colour string skips that part of the styling. A null string throws
     * NullPointerException at isEmpty, and Color.parseColor throws IllegalArgumentException for a
     * string it cannot parse.
     */
    @Override
    public void setStyle(String fillColorHex, String textColorHex)
    {
        // Sizes are given in density-independent units and converted to pixels. For example, 10 at
        // density 2.0 gives 20 px of padding, and at density 1.33 Math.round(13.3) gives 13.
        float density = Utility.getDensity( mActivity );

        int padding = Math.round( 10.0f * density);
        etUsername.setPadding( padding, padding, padding, padding );
        etPassword.setPadding( padding, padding, padding, padding );
        etEmail.setPadding( padding, padding, padding, padding );
        etName.setPadding( padding, padding, padding, padding );
        etSurname.setPadding( padding, padding, padding, padding );
        etCompany.setPadding( padding, padding, padding, padding );
        etRole.setPadding( padding, padding, padding, padding );
        etBio.setPadding( padding, padding, padding, padding );
        etUrl.setPadding( padding, padding, padding, padding );
        etFacebook.setPadding( padding, padding, padding, padding );
        etLinkedin.setPadding( padding, padding, padding, padding );
        etTwitter.setPadding( padding, padding, padding, padding );
        etGoogle.setPadding( padding, padding, padding, padding );
        etYoutube.setPadding( padding, padding, padding, padding );
        etInstagram.setPadding( padding, padding, padding, padding );

        // The padding above is applied even when both colour strings are empty.
        if(!fillColorHex.isEmpty())
        {
            int bgCellColor = Color.parseColor(fillColorHex);
            // The parsed fill colour and 127 are passed to Utility.aggiungiAlfa, and the returned
            // colour is used as the fill instead of the raw parsed value.
            int decBgCellColor = Utility.aggiungiAlfa(bgCellColor, 127);

            // A single GradientDrawable instance is set on all fifteen fields, so a later change
            // to gd would show on every one of them. The corner radius scales with density, for
            // example 5 at density 2.0 gives 10 px.
            GradientDrawable gd = new GradientDrawable();
            gd.setCornerRadius( 5.0f * density );
            gd.setColor( decBgCellColor );
            // View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
            // deprecated setBackgroundDrawable, which takes the same drawable.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
            {
                etUsername.setBackground( gd );
                etPassword.setBackground( gd );
                etEmail.setBackground( gd );
                etName.setBackground( gd );
                etSurname.setBackground( gd );
                etCompany.setBackground( gd );
                etRole.setBackground( gd );
                etBio.setBackground( gd );
                etUrl.setBackground( gd );
                etFacebook.setBackground( gd );
                etLinkedin.setBackground( gd );
                etTwitter.setBackground( gd );
                etGoogle.setBackground( gd );
                etYoutube.setBackground( gd );
                etInstagram.setBackground( gd );
            }
            else
            {
                etUsername.setBackgroundDrawable( gd );
                etPassword.setBackgroundDrawable( gd );
                etEmail.setBackgroundDrawable( gd );
                etName.setBackgroundDrawable( gd );
                etSurname.setBackgroundDrawable( gd );
                etCompany.setBackgroundDrawable( gd );
                etRole.setBackgroundDrawable( gd );
                etBio.setBackgroundDrawable( gd );
                etUrl.setBackgroundDrawable( gd );
                etFacebook.setBackgroundDrawable( gd );
                etLinkedin.setBackgroundDrawable( gd );
                etTwitter.setBackgroundDrawable( gd );
                etGoogle.setBackgroundDrawable( gd );
                etYoutube.setBackgroundDrawable( gd );
                etInstagram.setBackgroundDrawable( gd );
            }
        }

        // The text colour goes through Utility.setTextViewColor and covers the same fifteen fields
        // as the background, including the password field.
        if(!textColorHex.isEmpty())
        {
            int decCellFontColor = Color.parseColor(textColorHex);
            Utility.setTextViewColor(etUsername, decCellFontColor);
            Utility.setTextViewColor(etPassword, decCellFontColor);
            Utility.setTextViewColor(etEmail, decCellFontColor);
            Utility.setTextViewColor(etName, decCellFontColor);
            Utility.setTextViewColor(etSurname, decCellFontColor);
            Utility.setTextViewColor(etCompany, decCellFontColor);
            Utility.setTextViewColor(etRole, decCellFontColor);
            Utility.setTextViewColor(etBio, decCellFontColor);
            Utility.setTextViewColor(etUrl, decCellFontColor);
            Utility.setTextViewColor(etFacebook, decCellFontColor);
            Utility.setTextViewColor(etLinkedin, decCellFontColor);
            Utility.setTextViewColor(etTwitter, decCellFontColor);
            Utility.setTextViewColor(etGoogle, decCellFontColor);
            Utility.setTextViewColor(etYoutube, decCellFontColor);
            Utility.setTextViewColor(etInstagram, decCellFontColor);
        }
    }
}
