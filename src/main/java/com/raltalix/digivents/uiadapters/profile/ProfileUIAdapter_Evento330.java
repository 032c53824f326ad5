/*
 * Keeps the base profile behaviour, but after each visibility pass it hides the profile-completion
 * block and forces the URL and six social edit fields visible.
 */
package com.raltalix.digivents.uiadapters.profile;

import android.app.Activity;
import android.view.View;

public class ProfileUIAdapter_Evento330 extends ProfileUIAdapter
{
    public ProfileUIAdapter_Evento330(Activity activity) {
        super(activity);
    }

    @Override
    public void setViewsVisible(boolean isNewUser) {
        super.setViewsVisible(isNewUser);

        tvCompleteProfile.setVisibility( View.GONE );
        llCompleteProfile.setVisibility( View.GONE );

        // These fields are shown even when empty in read-only mode, but only the edit fields
        // change. A label hidden by the base method stays hidden, so a field can appear without
        // its label.
        etUrl.setVisibility( View.VISIBLE );
        etFacebook.setVisibility( View.VISIBLE );
        etLinkedin.setVisibility( View.VISIBLE );
        etTwitter.setVisibility( View.VISIBLE );
        etGoogle.setVisibility( View.VISIBLE );
        etYoutube.setVisibility( View.VISIBLE );
        etInstagram.setVisibility( View.VISIBLE );
    }
}
