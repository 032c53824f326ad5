/*
 * Navigation row for messages that adds a badge with the count of pending push messages on top of
 * the standard row built by the parent class. getView returns the inflated row at once, and the
 * badge is filled in later, when the push provider's asynchronous count arrives. The row can
 * therefore first appear without a badge.
 */
package com.raltalix.digivents.uiadapters.navigation;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.garvezo.pushnotifications.PushManager;
import com.garvezo.pushnotifications.callbacks.AsyncCallback;
import com.raltalix.digivents.FontSettings;
import com.raltalix.digivents.R;

public class MessagesButtonData extends NavigationButtonData {
    public MessagesButtonData(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(LayoutInflater inflater, Resources resources, int layoutId) {
        final View v = super.getView(inflater, resources, layoutId);

        // Without an initialized push library no count is requested, and the badge keeps the
        // visibility the layout gives it.
        if (PushManager.libraryInitialized()) {
            PushManager.getPushProvider().getAbsoluteMessagesPendingCountAsync(new AsyncCallback<Integer>() {
                @Override
                public void done(Integer result) {
                    // A zero count leaves the badge untouched, so it is shown only when messages
                    // are pending.
                    if (result > 0) {
                        ImageView badge = (ImageView) v.findViewById(R.id.left_drawer_badge_item);

                        // The round badge is drawn at the badge view's layout width and height,
                        // with white bold text on a red fill.
                        TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal())
                                .beginConfig()
                                .width(badge.getLayoutParams().width)  // width in px
                                .height(badge.getLayoutParams().height) // height in px
                                .textColor(Color.WHITE)
                                .bold()
                                .withBorder(1, Color.RED, Color.RED)
                                .endConfig()
                                .round();

                        String text = String.valueOf(result);
                        // Counts above 99 are capped so the text fits: 150 shows as 99+, while 7
                        // shows as 7.
                        if (result > 99) {
                            text = "99+";
                        }

                        TextDrawable drawable = mDrawableBuilder.build(text, 0);
                        badge.setImageDrawable(drawable);

                        badge.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        return v;
    }
}
