/*
 * Keeps the base profile behaviour and only hides the Facebook icon view after every
 * setViewsVisible call.
 */
package com.raltalix.digivents.uiadapters.profile;

import android.app.Activity;
import android.view.View;

public class ProfileUIAdapter_Evento341 extends ProfileUIAdapter
{
    public ProfileUIAdapter_Evento341(Activity activity) {
        super(activity);
    }

    @Override
    public void setViewsVisible(boolean isNewUser) {
        super.setViewsVisible(isNewUser);

        tvFacebook.setVisibility( View.GONE );
    }
}
