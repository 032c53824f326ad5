/*
 * Builds and runs the left navigation drawer for its host activity. The drawer has a coloured
 * header with a picture and a name, a main menu listing the home functions, an options menu
 * controlled by config flags and login state, and a version label. The constructor only creates
 * the two row adapters. build then resolves the drawer views, reads the current user and event
 * from ApplicationData and fills everything through buildNavigationDrawer. refresh empties both
 * menus and rebuilds them from fresh data. show and hide open and close the drawer. The
 * update-data item reloads content on a worker thread, then refreshes the drawer and broadcasts
 * ACTION_UPDATE_UI.
 */
package com.raltalix.digivents.uiadapters.navigation;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.FontSettings;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.activities.CreditsActivity;
import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.LoginActivity;
import com.raltalix.digivents.activities.MessaggiActivity;
import com.raltalix.digivents.activities.MyAgendaActivity;
import com.raltalix.digivents.activities.MyQrActivity;
import com.raltalix.digivents.activities.NetworkingActivity;
import com.raltalix.digivents.activities.OggettoListaActivity;
import com.raltalix.digivents.activities.OptionsActivity;
import com.raltalix.digivents.activities.ProfileActivity;
import com.raltalix.digivents.activities.SigninActivity;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.dto.Funzione;
import com.raltalix.digivents.dto.Utente;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerManager {

    /**
     * Sent through LocalBroadcastManager once the update-data download has finished, so receivers
     * can redraw from the reloaded data.
     */
    public static final String ACTION_UPDATE_UI = "com.digivents.action.UPDATE_UI";

    /**
     * Tags for the options rows. The options click handler parses a row's tag back to an int and
     * switches on these values, so each value must be distinct. Main-menu rows carry a Funzione as
     * their tag instead.
     */
    private static final int TAG_HOME_BUTTON 			= 111111,
                             TAG_MESSAGES_BUTTON 		= 111112,
                             TAG_NETWORKING_BUTTON 		= 111113,
                             TAG_PROFILE_BUTTON 		= 111114,
                             TAG_QR_CODE_BUTTON 		= 111115,
                             TAG_MY_AGENDA_BUTTON 		= 111116,
                             TAG_LOGIN_BUTTON 			= 111117,
                             TAG_BOOKMARKS_BUTTON 		= 111118,
                             TAG_UPDATE_DATA_BUTTON 	= 111119,
                             TAG_OPTIONS_BUTTON 		= 111120,
                             TAG_CREDITS_BUTTON 		= 111121;

    /**
     * Supplies the context, the resources, the instanceof checks that mark the current item, and
     * startActivity for every navigation.
     */
    private Activity mActivityParent;

    /**
     * Stays null until build receives a non-null layout. refresh, show, hide and the click
     * handlers check it, so before build they do nothing.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * This field and the view fields below are resolved in build from the left_drawer child.
     * buildNavigationDrawer and refresh use them without checking, so build must have found them
     * first.
     */
    private RelativeLayout mLeftDrawer;
    private LinearLayout mLeftDrawerHeader;
    private ImageView mLeftDrawerUserPicture;
    private TextView mLeftDrawerUserName;
    private LinearLayout mDrawerMenuMain;
    private LinearLayout mDrawerMenuOptions;
    /**
     * Both adapters are created once and reused on every rebuild. setAdapter only appends row
     * views, so the containers must be emptied before the adapters are filled again, as refresh
     * does.
     */
    private NavigationDrawerAdapter mDrawerMenuMainAdapter;
    private NavigationDrawerAdapter mDrawerMenuOptionsAdapter;
    private TextView mLeftDrawerVersion;
    private Resources mResources;

    /**
     * Snapshot of ApplicationData taken in build and refresh. A null mUtente means no one is
     * logged in, which switches the header and the options list to their anonymous variants.
     */
    private Utente mUtente;
    private Evento mEvento;

    /**
     * Only stores the activity and its Resources and creates the adapters. No view is touched
     * until build.
     */
    public NavigationDrawerManager(Activity parent) {
        mActivityParent = parent;
        mResources = mActivityParent.getResources();

        mDrawerMenuMainAdapter = new NavigationDrawerAdapter(mActivityParent, R.layout.left_drawer_item);
        mDrawerMenuOptionsAdapter = new NavigationDrawerAdapter(mActivityParent, R.layout.left_drawer_item);
    }

    /**
     * Expects build to have set the header views and mEvento. Colours come from the event: the
     * top-bar text colour, or the default foreground, for text and borders, and the top-bar
     * colour, or the default background, for the header. A darker shade of the header colour is
     * used for the monogram ring.
     */
    private void buildNavigationDrawer() {

        String hexColorTopBar = mEvento.getTopBar();
        String hexColorTopBarText = mEvento.getTopBarIconColor();

        // Used to turn the border dimension, read as a plain float, into pixels.
        float density = mResources.getDisplayMetrics().density;

        // Every drawable is sized from the ImageView's layout width. The layout must therefore
        // give the picture an explicit pixel width, because MATCH_PARENT and WRAP_CONTENT are
        // negative constants.
        final int imageSize = mLeftDrawerUserPicture.getLayoutParams().width;

        TypedValue outValue = new TypedValue();
        // Passing resolveRefs true and calling getFloat reads the raw number rather than a pixel
        // size. The number is then scaled by density and rounded, so 2 at density 3 gives a 6 px
        // border.
        mResources.getValue(R.dimen.navigation_drawer_profile_border, outValue, true);
        final int colorBorder = Math.round(outValue.getFloat() * density);

        // color is shared by the name text, the monogram text and the borders. colorDark appears
        // only in the monogram variants.
        final int color, colorDark;
        int defaultColor = ContextCompat.getColor(mActivityParent, R.color.background_default_color);
        // An empty string means the event sets no colour. A non-empty value must be a colour
        // string Color.parseColor accepts, because its IllegalArgumentException is not caught
        // here.
        if (!hexColorTopBarText.isEmpty())
            color = Color.parseColor(hexColorTopBarText);
        else
            color = ContextCompat.getColor(mActivityParent, R.color.foreground_default_color);

        if (!hexColorTopBar.isEmpty())
            defaultColor = Color.parseColor(hexColorTopBar);

        // Color.red(Color.WHITE) is 255, and 255 / 1.05 rounds to 243, so a white top bar becomes
        // rgb(243, 243, 243). The darker border computed below then stays visible against it.
        if(defaultColor==Color.WHITE) // se è bianco metto ancora piu' scuro
            defaultColor = Color.rgb(Math.round(Color.red(Color.WHITE) / 1.05f), Math.round(Color.red(Color.WHITE) / 1.05f), Math.round(Color.red(Color.WHITE) / 1.05f));

        // outValue is reused for the darkening factor, and each channel is divided by it and
        // rounded. With a factor of 1.25, the whitened header rgb(243, 243, 243) gives 243 / 1.25
        // = 194.4, which becomes rgb(194, 194, 194).
        mResources.getValue(R.dimen.actionbar_dark_factor, outValue, true);
        float factor = outValue.getFloat();
        colorDark = Color.rgb(Math.round(Color.red(defaultColor) / factor), Math.round(Color.green(defaultColor) / factor), Math.round(Color.blue(defaultColor) / factor));

        mLeftDrawerHeader.setBackgroundColor(defaultColor);
        mLeftDrawerUserName.setTextColor(color);

        // Logged-in header. The monogram is the first letter of the first name plus the first
        // letter of the last name. The email is used only if both are missing, then the username.
        // Name "anna" with an empty last name gives "A".
        if (mUtente != null) {
            String userText = "";

            if (mUtente.getNome() != null && !mUtente.getNome().isEmpty())
                userText += mUtente.getNome().charAt(0);

            if (mUtente.getCognome() != null && !mUtente.getCognome().isEmpty())
                userText += mUtente.getCognome().charAt(0);

            // Unlike the name fields, the email, username and picture URL are dereferenced without
            // a null check, so they must be non-null strings, possibly empty.
            if (userText.isEmpty() && !mUtente.getEmail().isEmpty())
                userText += mUtente.getEmail().charAt(0);

            if (userText.isEmpty() && !mUtente.getUser().isEmpty())
                userText += mUtente.getUser().charAt(0);

            final String userTextFinal = userText.toUpperCase();

            // With a picture URL the image loads asynchronously. The ImageView keeps its previous
            // drawable until one of the callbacks below runs.
            if (!mUtente.getPictureUrl().isEmpty()) {

                ImageLoader.getInstance().loadImage(mUtente.getPictureUrl(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    // On failure the header falls back to the same choice as when there is no URL:
                    // the monogram if there are initials, otherwise the launcher icon.
                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {

                        TextDrawable.IBuilder mDrawableBuilder;

                        // Monogram variant. It passes colorDark where the bitmap variants pass
                        // Color.TRANSPARENT.
                        if (!userTextFinal.isEmpty())
                            mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(imageSize).height(imageSize).textColor(color).withBorder(colorBorder, color, colorDark).endConfig().round();
                        else {
                            Bitmap bmp = BitmapFactory.decodeResource(mActivityParent.getResources(), R.drawable.ic_launcher);
                            mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(imageSize).height(imageSize).textColor(color).withBorder(colorBorder, color, Color.TRANSPARENT).endConfig().round();
                            TextDrawable drawable = mDrawableBuilder.build(bmp);

                            mLeftDrawerUserPicture.setImageDrawable(drawable);
                            // Returns early because the launcher-icon drawable is already set, and
                            // the monogram build below would need text.
                            return;
                        }

                        TextDrawable drawable = mDrawableBuilder.build(userTextFinal, 0);

                        mLeftDrawerUserPicture.setImageDrawable(drawable);
                    }

                    @Override
                    public void onLoadingComplete(String imageUri,
                                                  View view, Bitmap loadedImage) {
                        // No textColor is set because a bitmap is drawn instead of text.
                        TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(imageSize).height(imageSize).withBorder(colorBorder, color, Color.TRANSPARENT).endConfig().round();
                        TextDrawable drawable = mDrawableBuilder.build(loadedImage);

                        mLeftDrawerUserPicture.setImageDrawable(drawable);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } else {
                // Same decision as the failure callback, but made synchronously because there is
                // no picture to fetch.
                TextDrawable drawable;
                if (!userTextFinal.isEmpty()) {
                    TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(imageSize).height(imageSize).textColor(color).withBorder(colorBorder, color, colorDark).endConfig().round();
                    drawable = mDrawableBuilder.build(userTextFinal, 0);

                } else {
                    Bitmap bmp = BitmapFactory.decodeResource(mActivityParent.getResources(), R.drawable.ic_launcher);

                    TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(imageSize).height(imageSize).textColor(color).withBorder(colorBorder, color, Color.TRANSPARENT).endConfig().round();
                    drawable = mDrawableBuilder.build(bmp);

                }

                mLeftDrawerUserPicture.setImageDrawable(drawable);
            }

            // The name label shows getFullName, independent of which fields the monogram came
            // from.
            mLeftDrawerUserName.setText(mUtente.getFullName());

            // The listener is set or cleared explicitly on every build. Otherwise a listener from
            // an earlier build would survive a refresh after the flag or login state changed.
            if (ConfigConstants.SIDE_MENU_SHOW_PROFILE) {
                mLeftDrawerUserPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the drawer before leaving, so it is not left open on the host
                        // screen.
                        hide();

                        // Start Activity PROFILE
                        Intent i = new Intent(mActivityParent, ProfileActivity.class);
                        mActivityParent.startActivity(i);
                    }
                });
            } else {
                mLeftDrawerUserPicture.setOnClickListener(null);
            }
        } else {
            // Anonymous header. Only a DeaActivity host gets a picture set here, and other hosts
            // keep whatever the ImageView already shows. Exceptions are printed and swallowed, so
            // the name, menus and version are still built.
            try {
                if (mActivityParent instanceof DeaActivity) {
                    DeaActivity dea = (DeaActivity) mActivityParent;
                    // With no event icon, or when the host hides the header image, the launcher
                    // icon is shown instead.
                    if (mEvento.getIconaEvento() != null
                            && !mEvento.getIconaEvento().isEmpty()) {
                        if (!dea.hideHeaderImage()) {
                            String urlIconaEvento = Utility.drawableUrl(mEvento.getIconaEvento(), 1);

                            ImageLoader.getInstance().loadImage(urlIconaEvento, new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                // On failure the picture is left unchanged.
                                @Override
                                public void onLoadingFailed(String imageUri,
                                                            View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri,
                                                              View view, Bitmap loadedImage) {
                                    TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(imageSize).height(imageSize).textColor(color).withBorder(colorBorder, color, Color.TRANSPARENT).endConfig().round();
                                    TextDrawable drawable = mDrawableBuilder.build(loadedImage);

                                    mLeftDrawerUserPicture.setImageDrawable(drawable);
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });

                        } else {
                            Bitmap bmp = BitmapFactory.decodeResource(mActivityParent.getResources(), R.drawable.ic_launcher);

                            TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(imageSize).height(imageSize).textColor(color).withBorder(colorBorder, color, Color.TRANSPARENT).endConfig().round();
                            TextDrawable drawable = mDrawableBuilder.build(bmp);

                            mLeftDrawerUserPicture.setImageDrawable(drawable);
                        }
                    } else {
                        Bitmap bmp = BitmapFactory.decodeResource(mActivityParent.getResources(), R.drawable.ic_launcher);

                        TextDrawable.IBuilder mDrawableBuilder = TextDrawable.builder(FontSettings.getFontNormal()).beginConfig().width(imageSize).height(imageSize).textColor(color).withBorder(colorBorder, color, Color.TRANSPARENT).endConfig().round();
                        TextDrawable drawable = mDrawableBuilder.build(bmp);

                        mLeftDrawerUserPicture.setImageDrawable(drawable);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With no user, the event name takes the place of the person's name.
            mLeftDrawerUserName.setText(mEvento.getDenominazione());

            // The anonymous picture click opens sign-in. Unlike the logged-in handler, it does not
            // close the drawer first.
            if (ConfigConstants.SIDE_MENU_SHOW_PROFILE) {
                mLeftDrawerUserPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(mActivityParent,
                                SigninActivity.class);
                        mActivityParent.startActivity(i);
                    }
                });
            } else {
                mLeftDrawerUserPicture.setOnClickListener(null);
            }
        }
        // The typeface is applied to the name label for both branches.
        Utility.setTextViewTypeface(mLeftDrawerUserName);

        // Each builder fills its own container through its own adapter.
        buildNavigationOptions();

        buildNavigationMain();

        buildVersionNumber();

    }

    /**
     * One main-menu row per home Funzione, with no icon. The Funzione itself is stored as the
     * row's tag and handed to the host's listener on click.
     */
    private void buildNavigationMain() {
        List<NavigationButtonData> buttons = new ArrayList<NavigationButtonData>();
        NavigationButtonData buttonData;

        List<Funzione> list = ApplicationData.findFunzioniHome();
        for (int i = 0; i < list.size(); ++i) {
            buttonData = new NavigationButtonData(mActivityParent).setIcon(0)
                    .setText(list.get(i).getNome()).setTag(list.get(i));
            buttons.add(buttonData);
        }

        // The listener is stored in a field that is read at touch time, so setting it after the
        // rows are added still reaches every row.
        mDrawerMenuMainAdapter.setAdapter(mDrawerMenuMain, buttons);
        mDrawerMenuMainAdapter
                .setOnItemClickListener(new OnDrawerItemClickListener() {
                    @Override
                    public void onItemClick(View view, NavigationButtonData data) {
                        // Closes the drawer even when the host is not a DeaActivity and the click
                        // leads nowhere else.
                        if (mDrawerLayout != null)
                            mDrawerLayout.closeDrawer(Gravity.LEFT);

                        // The host activity's listener reads the Funzione from the clicked view's
                        // tag, so the row carries the Funzione while the click is forwarded, and
                        // its NavigationButtonData again afterwards.
                        view.setTag(data.getTag());

                        if (mActivityParent instanceof DeaActivity) {
                            ((DeaActivity) mActivityParent).getFunzioniClickListener().onClick(view);
                        }
                        // The adapter's touch handler casts the row tag to NavigationButtonData on
                        // the next ACTION_UP. Without restoring it, the next tap on this row would
                        // throw ClassCastException.
                        view.setTag(data);
                    }
                });
    }

    /**
     * Builds the options list in a fixed order: home; messages or networking; then profile, QR and
     * agenda for a user or login for a guest; bookmarks; update data; options; credits. Each entry
     * after home depends on a flag or on login state. setIsCurrent marks the entry for the host
     * screen, and tapping that entry does nothing.
     */
    private void buildNavigationOptions() {
        List<NavigationButtonData> buttons = new ArrayList<NavigationButtonData>();
        NavigationButtonData buttonData;

        buttonData = new NavigationButtonData(mActivityParent)
                .setIcon(R.string.fa_home)
                .setText(
                        mResources
                                .getString(R.string.left_drawer_home_item_text))
                .setTag(TAG_HOME_BUTTON)
                .setIsCurrent(mActivityParent instanceof HomeActivity);
        buttons.add(buttonData);

        if (ConfigConstants.SIDE_MENU_SHOW_MESSAGE) {

            // With NETWORKING set, the networking entry replaces the messages entry. Both use
            // MessagesButtonData rather than the plain row type.
            if (ConfigConstants.NETWORKING) {
                buttonData = new MessagesButtonData(mActivityParent)
                        .setIcon(R.string.fa_users)
                        .setText(
                                mResources
                                        .getString(R.string.left_drawer_networking_item_text))
                        .setTag(TAG_NETWORKING_BUTTON).setIsCurrent(
                                mActivityParent instanceof NetworkingActivity);
                buttons.add(buttonData);
            } else {
                buttonData = new MessagesButtonData(mActivityParent)
                        .setIcon(R.string.fa_envelope)
                        .setText(mResources.getString(R.string.messaggi))
                        .setTag(TAG_MESSAGES_BUTTON).setIsCurrent(
                                mActivityParent instanceof MessaggiActivity);
                buttons.add(buttonData);
            }
        }

        // Profile, QR code and agenda are offered only to a logged-in user. A guest gets a single
        // login entry instead.
        if (mUtente != null) {

            if (ConfigConstants.SIDE_MENU_SHOW_PROFILE) {
                buttonData = new NavigationButtonData(mActivityParent)
                        .setIcon(R.string.fa_user)
                        .setText(
                                mResources
                                        .getString(R.string.left_drawer_profile_item_text))
                        .setTag(TAG_PROFILE_BUTTON).setIsCurrent(
                                mActivityParent instanceof ProfileActivity);
                buttons.add(buttonData);
            }

            if (ConfigConstants.SIDE_MENU_SHOW_MYQRCODE) {
                buttonData = new NavigationButtonData(mActivityParent)
                        .setIcon(R.string.fa_qrcode)
                        .setText(
                                mResources
                                        .getString(R.string.left_drawer_qrcode_item_text))
                        .setTag(TAG_QR_CODE_BUTTON).setIsCurrent(
                                mActivityParent instanceof MyQrActivity);
                buttons.add(buttonData);
            }

            if (ConfigConstants.SIDE_MENU_SHOW_MYAGENDA) {
                buttonData = new NavigationButtonData(mActivityParent)
                        .setIcon(R.string.fa_calendar_o)
                        .setText(mResources.getString(R.string.my_agenda_view))
                        .setTag(TAG_MY_AGENDA_BUTTON).setIsCurrent(
                                mActivityParent instanceof MyAgendaActivity);
                buttons.add(buttonData);
            }
        } else {

            if (ConfigConstants.SIDE_MENU_SHOW_PROFILE) {

                // Marked current on either login screen, since the login entry can open either
                // one.
                buttonData = new NavigationButtonData(mActivityParent)
                        .setIcon(R.string.fa_user)
                        .setText(mResources.getString(R.string.login))
                        .setTag(TAG_LOGIN_BUTTON)
                        .setIsCurrent(
                                (mActivityParent instanceof LoginActivity)
                                        || (mActivityParent instanceof SigninActivity));
                buttons.add(buttonData);
            }
        }

        // Bookmarks counts as current only when OggettoListaActivity carries the "bookmarks"
        // extra, which the bookmarks click case adds. Other OggettoListaActivity screens leave it
        // selectable.
        if (ConfigConstants.BOOKMARKS) {
            buttonData = new NavigationButtonData(mActivityParent)
                    .setIcon(R.string.fa_star)
                    .setText(mResources.getString(R.string.bookmarks))
                    .setTag(TAG_BOOKMARKS_BUTTON)
                    .setIsCurrent(
                            mActivityParent instanceof OggettoListaActivity
                                    && mActivityParent.getIntent().hasExtra(
                                    "bookmarks"));
            buttons.add(buttonData);
        }

        // The update entry is always present and never marked current, so it can always be tapped.
        buttonData = new NavigationButtonData(mActivityParent)
                .setIcon(R.string.fa_refresh)
                .setText(mResources.getString(R.string.aggiorna_dati))
                .setTag(TAG_UPDATE_DATA_BUTTON);
        buttons.add(buttonData);

        if (ApplicationData.ID_EVENTO() != 356 || ConfigConstants.DIGIVENTS_READY) { // Per l'evento 356 le opzioni si mostrano solo con DIGIVENTS_READY
            buttonData = new NavigationButtonData(mActivityParent)
                    .setIcon(R.string.fa_gear)
                    .setText(mResources.getString(R.string.options))
                    .setTag(TAG_OPTIONS_BUTTON)
                    .setIsCurrent(
                            mActivityParent instanceof OptionsActivity);
            buttons.add(buttonData);
        }

        if (ConfigConstants.CREDITS) {
            buttonData = new NavigationButtonData(mActivityParent)
                    .setIcon(R.string.fa_info_circle)
                    .setText(mResources.getString(R.string.left_drawer_credits_text))
                    .setTag(TAG_CREDITS_BUTTON)
                    .setIsCurrent(mActivityParent instanceof CreditsActivity);
            buttons.add(buttonData);
        }

        mDrawerMenuOptionsAdapter.setAdapter(mDrawerMenuOptions, buttons);
        mDrawerMenuOptionsAdapter
                .setOnItemClickListener(new OnDrawerItemClickListener() {
                    @Override
                    public void onItemClick(View view, NavigationButtonData data) {
                        // Tapping the current entry is ignored and leaves the drawer open.
                        if (!data.isCurrent()) {
                            if (mDrawerLayout != null)
                                mDrawerLayout.closeDrawer(Gravity.LEFT);

                            // Every options row carries one of the Integer TAG constants, so
                            // toString then parseInt recovers the value. A tag of any other type
                            // would throw NumberFormatException here.
                            int tag = Integer.parseInt(data.getTag().toString());
                            Intent i = null;
                            switch (tag) {
                                case TAG_HOME_BUTTON:
                                    // Start Activity HOME

                                    i = new Intent(mActivityParent,
                                            HomeActivity.class);
                                    // CLEAR_TOP finishes the activities above an existing
                                    // HomeActivity in the task instead of stacking a second home
                                    // screen.
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    break;
                                case TAG_MESSAGES_BUTTON:
                                    // Start Activity MESSAGGI
                                    i = new Intent(mActivityParent,
                                            MessaggiActivity.class);
                                    break;
                                case TAG_NETWORKING_BUTTON:
                                    // Start Activity NETWORKING
                                    i = new Intent(mActivityParent,
                                            NetworkingActivity.class);
                                    break;
                                case TAG_PROFILE_BUTTON:
                                    // Start Activity PROFILE
                                    i = new Intent(mActivityParent,
                                            ProfileActivity.class);
                                    break;
                                case TAG_QR_CODE_BUTTON:
                                    // Start Activity MY QR CODE
                                    i = new Intent(mActivityParent,
                                            MyQrActivity.class);
                                    break;
                                case TAG_MY_AGENDA_BUTTON:
                                    // Start Activity AGENDA
                                    ApplicationData.getMyAgendaView();
                                    String nome = mResources
                                            .getString(R.string.my_agenda_view);
                                    i = new Intent(mActivityParent,
                                            MyAgendaActivity.class);
                                    i.putExtra("titolo", nome);
                                    break;
                                case TAG_LOGIN_BUTTON:
                                    // Start Activity LOGIN
                                    if (ConfigConstants.USE_QRCODE_LOGIN
                                            || ConfigConstants.USE_SOCIAL_LOGIN
                                            || ConfigConstants.ALLOW_NEW_USER)
                                        i = new Intent(mActivityParent,
                                                SigninActivity.class);
                                    else
                                        i = new Intent(mActivityParent,
                                                LoginActivity.class);
                                    break;
                                case TAG_BOOKMARKS_BUTTON:
                                    // Start Activity PREFERITI
                                    i = new Intent(mActivityParent,
                                            OggettoListaActivity.class);

                                    // This extra is what the bookmarks isCurrent check looks for.
                                    i.putExtra("bookmarks", "bookmarks");
                                    break;
                                case TAG_UPDATE_DATA_BUTTON:
                                    // With no connection it shows a toast and returns before the
                                    // progress dialog. The drawer has already been closed.
                                    if (!IoUtils.isNetworkConnected()) {
                                        String message = mResources
                                                .getString(R.string.download_error);
                                        Utility.showToast(mActivityParent,
                                                message);
                                        return;
                                    }

                                    // The modal dialog is shown on the UI thread before the worker
                                    // starts. It is dismissed only by the UI-thread runnable at
                                    // the end of the worker.
                                    final ProgressDialog pd = ProgressDialog
                                            .show(mActivityParent,
                                                    mResources
                                                            .getString(R.string.app_name),
                                                    mResources
                                                            .getString(R.string.download_data));

                                    // Clearing the cache and downloading run off the main thread.
                                    // Download exceptions are printed, and the UI step still runs
                                    // afterwards, so the dialog is dismissed and the drawer
                                    // rebuilt even after a failed download.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                IoUtils.clearCache();
                                                ContentDownloader
                                                        .downloadAll(false, true);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            mActivityParent
                                                    .runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {

                                                            mEvento = ApplicationData
                                                                    .getEvento();

                                                            // refresh rebuilds this drawer from the reloaded
                                                            // data. The broadcast then tells other listeners,
                                                            // and the dialog is dismissed last.
                                                            refresh();

                                                            LocalBroadcastManager
                                                                    .getInstance(
                                                                            mActivityParent)
                                                                    .sendBroadcast(
                                                                            new Intent(
                                                                                    ACTION_UPDATE_UI));
                                                            pd.dismiss();
                                                        }
                                                    });
                                        }
                                    }).start();

                                    // i stays null on this path, so no activity is started.
                                    break;
                                case TAG_OPTIONS_BUTTON:
                                    // Start Activity OPZIONI
                                    i = new Intent(mActivityParent,
                                            OptionsActivity.class);
                                    break;
                                case TAG_CREDITS_BUTTON:
                                    // Start Activity CREDITS
                                    i = new Intent(mActivityParent,
                                            CreditsActivity.class);
                                    break;
                                default:
                                    break;
                            }
                            // Only the update case and unknown tags leave i null.
                            if (i != null)
                                mActivityParent.startActivity(i);
                        }
                    }
                });
    }

    /**
     * Reads the app's versionName from PackageManager and shows it as "v. " plus the name in fixed
     * grey. If the lookup throws, the label is hidden instead.
     */
    private void buildVersionNumber() {
        String version;
        PackageInfo packageInfo;
        PackageManager packageManager = mActivityParent.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(
                    mActivityParent.getPackageName(), 0);
            version = "v. " + packageInfo.versionName;
            mLeftDrawerVersion.setText(version);
            int color = Color.parseColor("#555555");
            mLeftDrawerVersion.setTextColor(color);
        } catch (Exception e) {
            mLeftDrawerVersion.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if the layout is null or has no left_drawer child, and then show, hide and
     * refresh stay inert. Unlike refresh, it does not empty the menu containers, so later rebuilds
     * should go through refresh.
     */
    public void build(DrawerLayout drawerLayout) {
        if (drawerLayout != null) {
            mDrawerLayout = drawerLayout;

            mLeftDrawer = (RelativeLayout) mDrawerLayout
                    .findViewById(R.id.left_drawer);
            if (mLeftDrawer != null) {
                mLeftDrawerHeader = (LinearLayout) mLeftDrawer
                        .findViewById(R.id.left_drawer_header);
                mLeftDrawerUserPicture = (ImageView) mLeftDrawerHeader
                        .findViewById(R.id.left_drawer_user_picture);
                mLeftDrawerUserName = (TextView) mLeftDrawerHeader
                        .findViewById(R.id.left_drawer_user_name);
                mDrawerMenuMain = (LinearLayout) mLeftDrawer
                        .findViewById(R.id.left_drawer_menu_main);
                mDrawerMenuOptions = (LinearLayout) mLeftDrawer
                        .findViewById(R.id.left_drawer_menu_options);
                mLeftDrawerVersion = (TextView) mLeftDrawer
                        .findViewById(R.id.left_drawer_version);

                mUtente = ApplicationData.USER_FULL();
                mEvento = ApplicationData.getEvento();

                buildNavigationDrawer();
            }
        }
    }

    /**
     * Both containers are emptied first because setAdapter only appends. User and event are
     * re-read so that login changes and reloaded event data show up.
     */
    public void refresh() {
        if (mDrawerLayout != null) {
            mDrawerMenuMain.removeAllViews();
            mDrawerMenuOptions.removeAllViews();
            mUtente = ApplicationData.USER_FULL();
            mEvento = ApplicationData.getEvento();

            buildNavigationDrawer();
        }
    }

    public void show() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
            // Brings the drawer layout in front of its sibling views so the open drawer is drawn
            // on top.
            mDrawerLayout.bringToFront();
        }
    }

    public void hide() {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Inflates one row per NavigationButtonData into a LinearLayout and turns raw touches into
     * item clicks through a single listener.
     */
    private class NavigationDrawerAdapter {
        /**
         * Replaced by the list passed to each setAdapter call. A null list leaves the previous
         * data and adds no rows.
         */
        private List<NavigationButtonData> mData = null;
        private int mLayout;
        private LayoutInflater mInflater;
        private OnDrawerItemClickListener mItemClickListener;

        public NavigationDrawerAdapter(Context ctx, int layout) {
            this.mLayout = layout;
            mInflater = LayoutInflater.from(ctx);
        }

        public void setAdapter(View parent, List<NavigationButtonData> data) {
            if (data != null) {
                mData = data;

                for (int i = 0; i < mData.size(); ++i) {
                    // The touch handler reads the row's tag back as its NavigationButtonData, so
                    // the view returned here must carry that data as its tag.
                    View v = mData.get(i).getView(mInflater, mResources, mLayout);
                    v.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // ACTION_DOWN highlights the row and returns true, so the row keeps
                            // getting the rest of the gesture. ACTION_UP fires the click wherever
                            // the finger is lifted and clears the highlight. Any other action,
                            // such as MOVE or CANCEL, only clears the highlight and returns false.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                v.setBackgroundColor(Color.parseColor("#eeeeee"));
                                return true;
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                if (mItemClickListener != null) {
                                    NavigationButtonData data = (NavigationButtonData) v.getTag();
                                    mItemClickListener.onItemClick(v, data);
                                }
                                v.setBackgroundColor(Color.TRANSPARENT);
                                return true;
                            }
                            v.setBackgroundColor(Color.TRANSPARENT);
                            return false;
                        }
                    });
                    ((LinearLayout) parent).addView(v);
                }
            }
        }

        /**
         * One listener per adapter. A later call replaces it, and the rows read it at touch time.
         */
        public void setOnItemClickListener(
                OnDrawerItemClickListener itemClickListener) {
            mItemClickListener = itemClickListener;
        }
    }

    /**
     * Receives the touched row view and the NavigationButtonData read from its tag.
     */
    public interface OnDrawerItemClickListener {
        void onItemClick(View item, NavigationButtonData data);
    }
}
