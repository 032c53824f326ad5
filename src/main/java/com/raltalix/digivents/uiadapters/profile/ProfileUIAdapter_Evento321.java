/*
 * Reuses the base profile screen with a department label in place of company. After every
 * visibility pass, it forces the company row visible and hides email, the chat switch row, bio,
 * URL, all social fields and icons, and the profile-completion block. These rows stay hidden even
 * when they hold text or the completion switch is on.
 */
package com.raltalix.digivents.uiadapters.profile;

import android.app.Activity;
import android.view.View;

import com.raltalix.digivents.R;

public class ProfileUIAdapter_Evento321 extends ProfileUIAdapter
{
    public ProfileUIAdapter_Evento321(Activity activity) {
        super(activity);
        // This runs after the base constructor has bound tvCompany, so the label is in place
        // before any later visibility pass.
        tvCompany.setText(R.string.department);
    }

    @Override
    public void setViewsVisible(boolean isNewUser) {
        super.setViewsVisible(isNewUser);

        // The company row is forced visible even when the base read-only check hid it for having
        // no text.
        tvCompany.setVisibility(View.VISIBLE);
        etCompany.setVisibility(View.VISIBLE);

        etEmail.setVisibility(View.GONE);
        tvEmailProfile.setVisibility(View.GONE);
        llSwChat.setVisibility(View.GONE);
        // Only the edit fields are hidden for bio, URL and the social entries, so their labels
        // keep the visibility the base method set.
        etBio.setVisibility(View.GONE);
        etUrl.setVisibility(View.GONE);
        etFacebook.setVisibility(View.GONE);
        etLinkedin.setVisibility(View.GONE);
        etTwitter.setVisibility(View.GONE);
        etGoogle.setVisibility(View.GONE);
        etYoutube.setVisibility(View.GONE);
        etInstagram.setVisibility(View.GONE);
        tvFacebook.setVisibility(View.GONE);
        tvLinkedin.setVisibility(View.GONE);

        // This hides the completion block even when ConfigConstants.ALLOW_PROFILE_COMPLETION made
        // it visible in the constructor.
        llCompleteProfile.setVisibility(View.GONE);
        tvCompleteProfile.setVisibility(View.GONE);
    }
}
