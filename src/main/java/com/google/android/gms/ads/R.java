package com.google.android.gms.ads;

public final class R {

    public static final class attr {
        public static final int adSize = 2130771970;
        public static final int adSizes = 2130771971;
        public static final int adUnitId = 2130771973;
        public static final int circleCrop = 2130771980;
        public static final int imageAspectRatio = 2130771993;
        public static final int imageAspectRatioAdjust = 2130771994;
    }
    
    public static final class color {
        public static final int common_action_bar_splitter = 0x7f030000;
        public static final int common_signin_btn_dark_text_default = 0x7f030001;
        public static final int common_signin_btn_dark_text_disabled = 0x7f030002;
        public static final int common_signin_btn_dark_text_focused = 0x7f030003;
        public static final int common_signin_btn_dark_text_pressed = 0x7f030004;
        public static final int common_signin_btn_default_background = 0x7f030005;
        public static final int common_signin_btn_light_text_default = 0x7f030006;
        public static final int common_signin_btn_light_text_disabled = 0x7f030007;
        public static final int common_signin_btn_light_text_focused = 0x7f030008;
        public static final int common_signin_btn_light_text_pressed = 0x7f030009;
        public static final int common_signin_btn_text_dark = 0x7f03000a;
        public static final int common_signin_btn_text_light = 0x7f03000b;
    }
    
     public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f050002;
        public static final int common_ic_googleplayservices = 0x7f050003;
        public static final int common_signin_btn_icon_dark = 0x7f050004;
        public static final int common_signin_btn_icon_disabled_dark = 0x7f050005;
        public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f050006;
        public static final int common_signin_btn_icon_disabled_focus_light = 0x7f050007;
        public static final int common_signin_btn_icon_disabled_light = 0x7f050008;
        public static final int common_signin_btn_icon_focus_dark = 0x7f050009;
        public static final int common_signin_btn_icon_focus_light = 0x7f05000a;
        public static final int common_signin_btn_icon_light = 0x7f05000b;
        public static final int common_signin_btn_icon_normal_dark = 0x7f05000c;
        public static final int common_signin_btn_icon_normal_light = 0x7f05000d;
        public static final int common_signin_btn_icon_pressed_dark = 0x7f05000e;
        public static final int common_signin_btn_icon_pressed_light = 0x7f05000f;
        public static final int common_signin_btn_text_dark = 0x7f050010;
        public static final int common_signin_btn_text_disabled_dark = 0x7f050011;
        public static final int common_signin_btn_text_disabled_focus_dark = 0x7f050012;
        public static final int common_signin_btn_text_disabled_focus_light = 0x7f050013;
        public static final int common_signin_btn_text_disabled_light = 0x7f050014;
        public static final int common_signin_btn_text_focus_dark = 0x7f050015;
        public static final int common_signin_btn_text_focus_light = 0x7f050016;
        public static final int common_signin_btn_text_light = 0x7f050017;
        public static final int common_signin_btn_text_normal_dark = 0x7f050018;
        public static final int common_signin_btn_text_normal_light = 0x7f050019;
        public static final int common_signin_btn_text_pressed_dark = 0x7f05001a;
        public static final int common_signin_btn_text_pressed_light = 0x7f05001b;
    }
    
    public static final class id {
        public static final int adjust_height = 0x7f06001e;
        public static final int adjust_width = 0x7f06001f;
        public static final int none = 0x7f060053;
        public static final int normal = 0x7f060054;
    }
    
    public static final class integer {
        public static final int google_play_services_version = 0x7f070006;
    }
    
    public static final class raw {
        public static final int gtm_analytics = 0x7f0a0000;
    }
    
    public static final class style {
        public static final int Theme_IAPTheme = 0x7f0c000a;
    }
    
    public static final class string {
        public static final int accept = 0x7f0b007d;
        public static final int auth_google_play_services_client_facebook_display_name = 0x7f0b0087;
        public static final int auth_google_play_services_client_google_display_name = 0x7f0b0088;
        public static final int common_android_wear_notification_needs_update_text = 0x7f0b008c;
        public static final int common_android_wear_update_text = 0x7f0b008d;
        public static final int common_android_wear_update_title = 0x7f0b008e;
        public static final int common_google_play_services_api_unavailable_text = 0x7f0b008f;
        public static final int common_google_play_services_enable_button = 0x7f0b0090;
        public static final int common_google_play_services_enable_text = 0x7f0b0091;
        public static final int common_google_play_services_enable_title = 0x7f0b0092;
        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f0b0093;
        public static final int common_google_play_services_install_button = 0x7f0b0094;
        public static final int common_google_play_services_install_text_phone = 0x7f0b0095;
        public static final int common_google_play_services_install_text_tablet = 0x7f0b0096;
        public static final int common_google_play_services_install_title = 0x7f0b0097;
        public static final int common_google_play_services_invalid_account_text = 0x7f0b0098;
        public static final int common_google_play_services_invalid_account_title = 0x7f0b0099;
        public static final int common_google_play_services_needs_enabling_title = 0x7f0b009a;
        public static final int common_google_play_services_network_error_text = 0x7f0b009b;
        public static final int common_google_play_services_network_error_title = 0x7f0b009c;
        public static final int common_google_play_services_notification_needs_update_title = 0x7f0b009d;
        public static final int common_google_play_services_notification_ticker = 0x7f0b009e;
        public static final int common_google_play_services_sign_in_failed_text = 0x7f0b009f;
        public static final int common_google_play_services_sign_in_failed_title = 0x7f0b00a0;
        public static final int common_google_play_services_unknown_issue = 0x7f0b00a1;
        public static final int common_google_play_services_unsupported_text = 0x7f0b00a2;
        public static final int common_google_play_services_unsupported_title = 0x7f0b00a3;
        public static final int common_google_play_services_update_button = 0x7f0b00a4;
        public static final int common_google_play_services_update_text = 0x7f0b00a5;
        public static final int common_google_play_services_update_title = 0x7f0b00a6;
        public static final int common_google_play_services_updating_text = 0x7f0b00a7;
        public static final int common_google_play_services_updating_title = 0x7f0b00a8;
        public static final int common_open_on_phone = 0x7f0b00a9;
        public static final int common_signin_button_text = 0x7f0b00aa;
        public static final int common_signin_button_text_long = 0x7f0b00ab;
        public static final int create_calendar_message = 0x7f0b00ac;
        public static final int create_calendar_title = 0x7f0b00ad;
        public static final int decline = 0x7f0b00af;
        public static final int store_picture_message = 0x7f0b00d7;
        public static final int store_picture_title = 0x7f0b00d8;
    }
    
       public static final class styleable {
        public static final int[] AdsAttrs = { 0x7f010002, 0x7f010003, 0x7f010005 };
        public static final int AdsAttrs_adSize = 0;
        public static final int AdsAttrs_adSizes = 1;
        public static final int AdsAttrs_adUnitId = 2;
        public static final int[] LoadingImageView = { 0x7f01000c, 0x7f010019, 0x7f01001a };
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
    }
}
