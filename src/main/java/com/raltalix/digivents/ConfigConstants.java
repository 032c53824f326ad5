/*
 * Process-wide settings, held as static fields that any code reads and writes; nothing
 * synchronises them, so each holds whatever was assigned last. Booleans without an initialiser
 * start false, numbers 0, and strings and dates null until they are set.
 */
package com.raltalix.digivents;

import com.raltalix.digivents.dto.ApplicationData;

import java.util.Date;

/**
 * Build and event settings. The initial values are those of the generic build (the code-entry
 * screen opens first); ContentDownloader.readParametriEvento sets most of them from the event's
 * parameters.
 */
public class ConfigConstants {

	// ---- build settings (no event parameter sets them) ----
	public static boolean DIGIVENTS_READY = true;
	public static boolean ASSIFIERA = false;
	public static boolean CAMBIO_PWD = true;
	/** The event whose PDFs open outside the app; 0 = none. */
	public static long EVT_BBR = 0;

	// ---- set from the event ----
	public static boolean ASK_PWD = true;
	public static boolean CREDITS;

	// ---- set from the event's parameters ----
	public static boolean EVENT_CODE = false;
	/**
	 * Starts true, so Utility.isChekUpdate runs the update check until this is set to false.
	 */
	public static boolean CHECK_UPDATE = true;
	public static boolean PLAY_STORE;
	public static boolean APP_GENERICA;
	public static boolean EVENTO_SINGOLO;
	public static boolean FACEBOOK;
	public static boolean SHARE_PDF;
	public static boolean SHOW_WAIT;
	public static boolean SHOW_SPLASH;
	public static boolean EVENTI_LIST_ASC;
	public static boolean ALLOW_NEW_USER;
	public static boolean USE_SOCIAL_LOGIN;
	public static boolean CAN_USER_LOGIN;
	public static boolean USE_QRCODE_LOGIN;
	public static boolean NETWORKING;
	public static boolean BOOKMARKS;
	public static boolean CENTER_HOME_BUTTONS;
	public static boolean CAN_SKIP_AUTHENTICATION;
	public static boolean USE_YOUTUBE_DIGIVENTS_SERVICE;
	public static boolean CAN_DOWNLOAD_ALL_DOCUMENTS;
	public static boolean ALLOW_CONTENT_RATING;
	public static boolean PROFILE_EDITABLE;
	public static boolean ALLOW_PROFILE_COMPLETION;
	/**
	 * The four side-menu flags start true, so every entry shows until its flag is set to false.
	 */
	public static boolean SIDE_MENU_SHOW_PROFILE = true;
	public static boolean SIDE_MENU_SHOW_MESSAGE = true;
	public static boolean SIDE_MENU_SHOW_MYAGENDA = true;
	public static boolean SIDE_MENU_SHOW_MYQRCODE = true;
	/** Milliseconds. */
	public static long TORCH_FREQUENCY;
	public static long POLLING_FREQUENCY;
	public static long FLASH_ON_TIME;
	public static long GRUPPO_0_ID = 13758;
	public static long MAX_RATING = 5;
	public static String WEBSERVICE_FLASH;
	public static String FLASH_TEXT;
	public static String WEBSERVICE_TRACING;
	/** URL prefix of the questionnaire pages, which get the user's id appended. */
	public static String WEBSERVICE_QUESTIONARI = ApplicationData.BASE_URL + "questionari/";
	public static String APP_TOPBAR_TITLE;
	/**
	 * null until it is set.
	 */
	public static Date BUTTON_ACTIVATION_DATE;
}
