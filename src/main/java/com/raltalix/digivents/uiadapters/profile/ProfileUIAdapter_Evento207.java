/*
 * Narrows the base profile screen. After the base enabling step, it always locks the username,
 * email, name, surname, company and role fields. After the base visibility step, it hides the URL
 * field and five social link fields, while Instagram keeps the base result.
 */
package com.raltalix.digivents.uiadapters.profile;

import android.app.Activity;
import android.view.View;

public class ProfileUIAdapter_Evento207 extends ProfileUIAdapter
{
    public ProfileUIAdapter_Evento207(Activity activity) {
        super(activity);
    }

    /**
     * The six fields are disabled after super runs, so this overrides anything the base step
     * enabled, whatever the editable flags say.
     */
    @Override
    public void setViewsEnabled() {
        super.setViewsEnabled();

        etUsername.setEnabled(false);
        etEmail.setEnabled(false);
        etName.setEnabled(false);
        etSurname.setEnabled(false);
        etCompany.setEnabled(false);
        etRole.setEnabled(false);
    }

    @Override
    public void setViewsVisible(boolean isNewUser) {
        super.setViewsVisible(isNewUser);

        // Only the edit fields are hidden here, so their labels keep the visibility the base
        // method gave them.
        etUrl .setVisibility( View.GONE );
        etFacebook.setVisibility( View.GONE );
        etLinkedin.setVisibility( View.GONE );
        etTwitter.setVisibility( View.GONE );
        etGoogle.setVisibility( View.GONE );
        etYoutube.setVisibility( View.GONE );
    }
}
