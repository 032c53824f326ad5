/*
 * Describes one entry of the navigation drawer: an icon string resource, a label, an arbitrary tag
 * and a current flag, all set through chaining setters that return this. getView turns that data
 * into a row view, hiding the icon or the text when it is absent. It stores the data object as the
 * view's tag so callers can recover it. Subclasses override getView or onClick to add behavior.
 */
package com.raltalix.digivents.uiadapters.navigation;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.fontawesome.TextAwesome;

public class NavigationButtonData {
    private Activity mActivity;
    private int mIcon;
    private String mText;
    private Object mTag;
    private boolean mIsCurrent;

    public NavigationButtonData(Activity activity) {
        mActivity = activity;
        mIcon = 0;
        mText = "";
        mTag = null;
        mIsCurrent = false;
    }

    public int getIcon() {
        return mIcon;
    }

    public NavigationButtonData setIcon(int icon) {
        mIcon = icon;
        return this;
    }

    public String getText() {
        return mText;
    }

    public NavigationButtonData setText(String text) {
        mText = text;
        return this;
    }

    public Object getTag() {
        return mTag;
    }

    public NavigationButtonData setTag(Object tag) {
        mTag = tag;
        return this;
    }

    public boolean isCurrent() {
        return mIsCurrent;
    }

    public NavigationButtonData setIsCurrent(boolean isCurrent) {
        mIsCurrent = isCurrent;
        return this;
    }

    /**
     * Compares tags by reference, so two equal but distinct objects do not count as a match.
     */
    public static boolean isCurrent(Object tag, NavigationButtonData buttonData) {
        return buttonData.getTag() == tag;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public boolean hasIcon() {
        return mIcon != 0;
    }

    /**
     * Null, empty or whitespace-only text counts as no text.
     */
    public boolean hasText() {
        return mText != null && !mText.trim().isEmpty();
    }

    public View getView(LayoutInflater inflater, Resources resources, int layoutId) {
        View v = inflater.inflate(layoutId, null);

        TextAwesome icon = (TextAwesome) v.findViewById(R.id.left_drawer_icon_item);
        TextView text = (TextView) v.findViewById(R.id.left_drawer_text_item);

        if (hasIcon()) {
            icon.setText(resources.getString(getIcon()));
            icon.setVisibility(View.VISIBLE);
        } else {
            // Without an icon, the text is shifted right by the icon's width, keeping it aligned
            // with rows that show an icon.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) text.getLayoutParams();
            lp.setMargins(icon.getLayoutParams().width, 0, 0, 0);

            icon.setVisibility(View.GONE);
        }

        if (hasText()) {
            text.setText(getText());
            text.setVisibility(View.VISIBLE);
        } else {
            text.setVisibility(View.GONE);
        }

        int color = Color.parseColor("#555555");
        icon.setTextColor(color);
        text.setTextColor(color);

        Utility.setTextViewTypeface(text);

        // Lets callers get this data object back from the view.
        v.setTag(this);

        return v;
    }

    /**
     * Returns false here; subclasses may override it to handle the click themselves.
     */
    public boolean onClick() {
        return false;
    }
}
