package com.raltalix.qrlib;

public final class R {
    public static final class array {

        public static final int country_codes = 2131427328;
    }
    public static final class color {
        public static final int contents_text = 2131492918;
        public static final int encode_view = 2131492923;
        public static final int help_button_view = 2131492927;
        public static final int help_view = 2131492928;
        public static final int result_minor_text = 2131492963;
        public static final int result_text = 2131492965;
        public static final int sbc_header_text = 2131492969;
        public static final int sbc_header_view = 2131492970;
        public static final int sbc_layout_view = 2131492971;
        public static final int sbc_list_item = 2131492972;
        public static final int sbc_page_number_text = 2131492973;
        public static final int sbc_snippet_text = 2131492974;
        public static final int share_text = 2131492979;
        public static final int status_text = 2131492980;
        public static final int status_view = 2131492981;
        public static final int transparent = 2131492987;
        public static final int possible_result_points = 2131492953;
        public static final int result_image_border = 2131492962;
        public static final int result_points = 2131492964;
        public static final int result_view = 2131492966;
        public static final int viewfinder_frame = 2131492988;
        public static final int viewfinder_laser = 2131492989;
        public static final int viewfinder_mask = 2131492990;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131230737;
        public static final int activity_vertical_margin = 2131230799;
    }
    public static final class drawable {
        public static final int ic_launcher = 2130837699;

        public static final int shopper_icon = 2130837784;
        public static final int share_via_barcode = 2130837783;
    }
    public static final class id {
        public static final int auto_focus = 2131558404;
        public static final int barcode_image_view = 2131558569;
        public static final int bookmark_title = 2131558564;
        public static final int bookmark_url = 2131558565;
        public static final int contents_supplement_text_view = 2131558579;
        public static final int contents_text_view = 2131558578;
        public static final int decode = 2131558406;
        public static final int decode_failed = 2131558407;
        public static final int decode_succeeded = 2131558408;
        public static final int format_text_view = 2131558571;
        public static final int launch_product_query = 2131558410;
        public static final int meta_text_view = 2131558577;
        public static final int page_number_view = 2131558870;
        public static final int preview_view = 2131558566;
        public static final int query_button = 2131558868;
        public static final int query_text_view = 2131558867;
        public static final int quit = 2131558415;
        public static final int restart_preview = 2131558416;
        public static final int result_button_view = 2131558580;
        public static final int result_list_view = 2131558869;
        public static final int result_view = 2131558568;
        public static final int return_scan_result = 2131558417;
        public static final int search_book_contents_failed = 2131558418;
        public static final int search_book_contents_succeeded = 2131558419;
        public static final int shopper_button = 2131558581;
        public static final int snippet_view = 2131558871;
        public static final int status_view = 2131558582;
        public static final int viewfinder_view = 2131558567;

        public static final int share_bookmark_button = 2131558873;
        public static final int share_clipboard_button = 2131558875;
        public static final int share_contact_button = 2131558874;
        public static final int share_text_view = 2131558876;
        public static final int tvSession = 2131558583;
        public static final int type_text_view_label = 2131558572;
        public static final int time_text_view_label = 2131558574;
        public static final int meta_text_view_label = 2131558576;
        public static final int format_text_view_label = 2131558570;

        public static final int image_view = 2131558809;
        public static final int encode_view = 2131558808;
        public static final int time_text_view = 2131558575;
        public static final int type_text_view = 2131558573;
        public static final int share_app_button = 2131558872;
    }
    public static final class layout {
        public static final int capture = 2130903071;
        public static final int search_book_contents = 2130903163;
        public static final int search_book_contents_header = 2130903164;
        public static final int search_book_contents_list_item = 2130903165;
        public static final int share = 2130903169;
        public static final int bookmark_picker_list_item = 2130903070;

        public static final int encode = 2130903133;
    }
    public static final class raw {
        public static final int beep = 2131099648;
    }
    public static final class string {
        public static final int action_settings = 2131165532;
        public static final int app_picker_name = 2131165278;
        public static final int bookmark_picker_name = 2131165287;
        public static final int button_add_calendar = 2131165289;
        public static final int button_add_contact = 2131165290;
        public static final int button_back = 2131165533;
        public static final int button_book_search = 2131165291;
        public static final int button_cancel = 2131165292;
        public static final int button_clipboard_empty = 2131165534;
        public static final int button_custom_product_search = 2131165293;
        public static final int button_dial = 2131165294;
        public static final int button_done = 2131165535;
        public static final int button_email = 2131165295;
        public static final int button_get_directions = 2131165296;
        public static final int button_google_shopper = 2131165536;
        public static final int button_mms = 2131165297;
        public static final int button_ok = 2131165298;
        public static final int button_open_browser = 2131165299;
        public static final int button_product_search = 2131165300;
        public static final int button_read_book = 2131165537;
        public static final int button_search_book_contents = 2131165301;
        public static final int button_share_app = 2131165302;
        public static final int button_share_bookmark = 2131165303;
        public static final int button_share_by_email = 2131165304;
        public static final int button_share_by_sms = 2131165305;
        public static final int button_share_clipboard = 2131165306;
        public static final int button_share_contact = 2131165307;
        public static final int button_show_map = 2131165308;
        public static final int button_sms = 2131165309;
        public static final int button_web_search = 2131165310;
        public static final int button_wifi = 2131165311;
        public static final int contents_contact = 2131165328;
        public static final int contents_email = 2131165329;
        public static final int contents_location = 2131165330;
        public static final int contents_phone = 2131165331;
        public static final int contents_sms = 2131165332;
        public static final int contents_text = 2131165333;
        public static final int fbAppId = 2131165538;
        public static final int history_clear_one_history_text = 2131165355;
        public static final int history_clear_text = 2131165356;
        public static final int history_email_title = 2131165357;
        public static final int history_empty = 2131165358;
        public static final int history_empty_detail = 2131165359;
        public static final int history_send = 2131165360;
        public static final int history_title = 2131165361;
        public static final int intestazione_help = 2131165540;
        public static final int menu_about = 2131165541;
        public static final int menu_encode_mecard = 2131165381;
        public static final int menu_encode_vcard = 2131165382;
        public static final int menu_help = 2131165383;
        public static final int menu_history = 2131165384;
        public static final int menu_settings = 2131165385;
        public static final int menu_share = 2131165386;
        public static final int msg_about = 2131165542;
        public static final int msg_buggy = 2131165543;
        public static final int msg_bulk_mode_scanned = 2131165388;
        public static final int msg_camera_framework_bug = 2131165389;
        public static final int msg_default_contents = 2131165544;
        public static final int msg_default_format = 2131165390;
        public static final int msg_default_meta = 2131165391;
        public static final int msg_default_mms_subject = 2131165392;
        public static final int msg_default_status = 2131165393;
        public static final int msg_default_time = 2131165394;
        public static final int msg_default_type = 2131165395;
        public static final int msg_encode_barcode_failed = 2131165545;
        public static final int msg_encode_contents_failed = 2131165396;
        public static final int msg_error = 2131165397;
        public static final int msg_google_books = 2131165398;
        public static final int msg_google_product = 2131165399;
        public static final int msg_intent_failed = 2131165400;
        public static final int msg_invalid_value = 2131165401;
        public static final int msg_redirect = 2131165402;
        public static final int msg_sbc_book_not_searchable = 2131165403;
        public static final int msg_sbc_failed = 2131165404;
        public static final int msg_sbc_no_page_returned = 2131165405;
        public static final int msg_sbc_page = 2131165406;
        public static final int msg_sbc_results = 2131165407;
        public static final int msg_sbc_searching_book = 2131165408;
        public static final int msg_sbc_snippet_unavailable = 2131165409;
        public static final int msg_share_explanation = 2131165410;
        public static final int msg_share_text = 2131165411;
        public static final int msg_sure = 2131165412;
        public static final int msg_unmount_usb = 2131165413;
        public static final int preferences_actions_title = 2131165432;
        public static final int preferences_auto_focus_title = 2131165433;
        public static final int preferences_auto_open_web_title = 2131165434;
        public static final int preferences_bulk_mode_summary = 2131165435;
        public static final int preferences_bulk_mode_title = 2131165436;
        public static final int preferences_copy_to_clipboard_title = 2131165437;
        public static final int preferences_custom_product_search_summary = 2131165438;
        public static final int preferences_custom_product_search_title = 2131165439;
        public static final int preferences_decode_1D_industrial_title = 2131165440;
        public static final int preferences_decode_1D_product_title = 2131165441;
        public static final int preferences_decode_Aztec_title = 2131165442;
        public static final int preferences_decode_Data_Matrix_title = 2131165443;
        public static final int preferences_decode_PDF417_title = 2131165444;
        public static final int preferences_decode_QR_title = 2131165445;
        public static final int preferences_device_bug_workarounds_title = 2131165446;
        public static final int preferences_disable_barcode_scene_mode_title = 2131165447;
        public static final int preferences_disable_continuous_focus_summary = 2131165448;
        public static final int preferences_disable_continuous_focus_title = 2131165449;
        public static final int preferences_disable_exposure_title = 2131165450;
        public static final int preferences_disable_metering_title = 2131165451;
        public static final int preferences_front_light_auto = 2131165452;
        public static final int preferences_front_light_off = 2131165453;
        public static final int preferences_front_light_on = 2131165454;
        public static final int preferences_front_light_summary = 2131165455;
        public static final int preferences_front_light_title = 2131165456;
        public static final int preferences_general_title = 2131165457;
        public static final int preferences_history_summary = 2131165458;
        public static final int preferences_history_title = 2131165459;
        public static final int preferences_invert_scan_summary = 2131165460;
        public static final int preferences_invert_scan_title = 2131165461;
        public static final int preferences_name = 2131165462;
        public static final int preferences_orientation_title = 2131165463;
        public static final int preferences_play_beep_title = 2131165464;
        public static final int preferences_remember_duplicates_summary = 2131165465;
        public static final int preferences_remember_duplicates_title = 2131165466;
        public static final int preferences_result_title = 2131165467;
        public static final int preferences_scanning_title = 2131165468;
        public static final int preferences_search_country = 2131165469;
        public static final int preferences_supplemental_summary = 2131165470;
        public static final int preferences_supplemental_title = 2131165471;
        public static final int preferences_vibrate_title = 2131165472;
        public static final int result_address_book = 2131165483;
        public static final int result_calendar = 2131165484;
        public static final int result_email_address = 2131165485;
        public static final int result_geo = 2131165486;
        public static final int result_isbn = 2131165487;
        public static final int result_product = 2131165488;
        public static final int result_sms = 2131165489;
        public static final int result_tel = 2131165490;
        public static final int result_text = 2131165491;
        public static final int result_uri = 2131165492;
        public static final int result_wifi = 2131165493;
        public static final int sbc_name = 2131165496;
        public static final int wifi_changing_network = 2131165529;
        public static final int msg_google_shopper_missing = 2131165546;
        public static final int msg_install_google_shopper = 2131165547;
        public static final int msg_loading_apps = 2131165548;
        public static final int msg_not_our_results = 2131165549;
        public static final int msg_sbc_unknown_page = 2131165550;
        public static final int msg_share_subject_line = 2131165551;
        public static final int permission_share = 2131165552;
        public static final int permission_share_desc = 2131165553;
        public static final int permission_wifi = 2131165554;
        public static final int permission_wifi_desc = 2131165555;
        public static final int preferences_decode_1D_title = 2131165556;
        public static final int preferences_reverse_image_summary = 2131165557;
        public static final int preferences_reverse_image_title = 2131165558;
        public static final int share_name = 2131165561;

        public static final int testo_help = 2131165562;
        public static final int zxing_url = 2131165566;
        public static final int title_about = 2131165563;
        public static final int wifi_ssid_label = 2131165564;
        public static final int wifi_type_label = 2131165565;
        public static final int hello_world = 2131165539;
    }
    public static final class style {

        public static final int AppBaseTheme = 2131296267;

        public static final int AppTheme = 2131296402;
    }
    public static final class xml {
        public static final int preferences = 2131034113;
    }
}
