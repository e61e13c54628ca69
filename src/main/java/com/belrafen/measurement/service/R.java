package com.belrafen.measurement.service;

public final class R {
	public static final class styleable {
		 public static final int[] AdsAttrs = {
		        0x7f010001, 0x7f010002, 0x7f010003
		    };
		    public static final int[] MapAttrs = {
		        0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
		        0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014,
		        0x7f010015, 0x7f010016, 0x7f010017, 0x7f010018
		    };
		    public static final int AdsAttrs_adSize = 0;
		    public static final int AdsAttrs_adUnitId = 2;
		    public static final int MapAttrs_cameraBearing = 1;
		    public static final int MapAttrs_cameraTargetLat = 2;
		    public static final int MapAttrs_cameraTargetLng = 3;
		    public static final int MapAttrs_cameraTilt = 4;
		    public static final int MapAttrs_cameraZoom = 5;
		    public static final int MapAttrs_mapType = 0;
		    public static final int MapAttrs_uiCompass = 6;
		    public static final int MapAttrs_uiRotateGestures = 7;
		    public static final int MapAttrs_uiScrollGestures = 8;
		    public static final int MapAttrs_uiTiltGestures = 9;
		    public static final int MapAttrs_uiZoomControls = 10;
		    public static final int MapAttrs_uiZoomGestures = 11;
		    public static final int MapAttrs_useViewLifecycle = 12;
		    public static final int MapAttrs_zOrderOnTop = 13;

	}
	
	public static final class id {
        public static final int hybrid=0x7f090006;
        public static final int none=0x7f090002;
        public static final int normal=0x7f090003;
        public static final int satellite=0x7f090004;
        public static final int terrain=0x7f090005;
    }
    public static final class string {
        public static final int app_name=0x7f0c0005;
        public static final int auth_client_needs_enabling_title=0x7f0c00b4;
        public static final int auth_client_needs_installation_title=0x7f0c00b5;
        public static final int auth_client_needs_update_title=0x7f0c00b6;
        public static final int auth_client_play_services_err_notification_msg=0x7f0c00b7;
        public static final int auth_client_requested_by_msg=0x7f0c00b8;
        public static final int auth_client_using_bad_version_title=0x7f0c00b9;
        public static final int common_google_play_services_enable_button=0x7f0c002f;
        public static final int common_google_play_services_enable_text=0x7f0c0030;
        public static final int common_google_play_services_enable_title=0x7f0c0031;
        public static final int common_google_play_services_install_button=0x7f0c0033;
        public static final int common_google_play_services_install_text_phone=0x7f0c0034;
        public static final int common_google_play_services_install_text_tablet=0x7f0c0035;
        public static final int common_google_play_services_install_title=0x7f0c0036;
        public static final int common_google_play_services_invalid_account_text=0x7f0c0037;
        public static final int common_google_play_services_invalid_account_title=0x7f0c0038;
        public static final int common_google_play_services_network_error_text=0x7f0c003a;
        public static final int common_google_play_services_network_error_title=0x7f0c003b;
        public static final int common_google_play_services_unknown_issue=0x7f0c003f;
        public static final int common_google_play_services_unsupported_date_text=0x7f0c0040;
        public static final int common_google_play_services_unsupported_text=0x7f0c0041;
        public static final int common_google_play_services_unsupported_title=0x7f0c0042;
        public static final int common_google_play_services_update_button=0x7f0c0043;
        public static final int common_google_play_services_update_text=0x7f0c0044;
        public static final int common_google_play_services_update_title=0x7f0c0045;
        public static final int common_signin_button_text=0x7f0c0046;
        public static final int common_signin_button_text_long=0x7f0c0047;
    }
    public static final class drawable {
        public static final int common_signin_btn_icon_dark=0x7f020031;
        public static final int common_signin_btn_icon_disabled_dark=0x7f020032;
        public static final int common_signin_btn_icon_disabled_focus_dark=0x7f020033;
        public static final int common_signin_btn_icon_disabled_focus_light=0x7f020034;
        public static final int common_signin_btn_icon_disabled_light=0x7f020035;
        public static final int common_signin_btn_icon_focus_dark=0x7f020036;
        public static final int common_signin_btn_icon_focus_light=0x7f020037;
        public static final int common_signin_btn_icon_light=0x7f020038;
        public static final int common_signin_btn_icon_normal_dark=0x7f020039;
        public static final int common_signin_btn_icon_normal_light=0x7f02003a;
        public static final int common_signin_btn_icon_pressed_dark=0x7f02003b;
        public static final int common_signin_btn_icon_pressed_light=0x7f02003c;
        public static final int common_signin_btn_text_dark=0x7f02003d;
        public static final int common_signin_btn_text_disabled_dark=0x7f02003e;
        public static final int common_signin_btn_text_disabled_focus_dark=0x7f02003f;
        public static final int common_signin_btn_text_disabled_focus_light=0x7f020040;
        public static final int common_signin_btn_text_disabled_light=0x7f020041;
        public static final int common_signin_btn_text_focus_dark=0x7f020042;
        public static final int common_signin_btn_text_focus_light=0x7f020043;
        public static final int common_signin_btn_text_light=0x7f020044;
        public static final int common_signin_btn_text_normal_dark=0x7f020045;
        public static final int common_signin_btn_text_normal_light=0x7f020046;
        public static final int common_signin_btn_text_pressed_dark=0x7f020047;
        public static final int common_signin_btn_text_pressed_light=0x7f020048;
        public static final int ic_plusone_medium_off_client=0x7f020067;
        public static final int ic_plusone_small_off_client=0x7f020068;
        public static final int ic_plusone_standard_off_client=0x7f020069;
        public static final int ic_plusone_tall_off_client=0x7f02006a;
    }
    public static final class color {
        public static final int common_action_bar_splitter=0x7f08000d;
        public static final int common_signin_btn_dark_text_default=0x7f08000e;
        public static final int common_signin_btn_dark_text_disabled=0x7f08000f;
        public static final int common_signin_btn_dark_text_focused=0x7f080010;
        public static final int common_signin_btn_dark_text_pressed=0x7f080011;
        public static final int common_signin_btn_default_background=0x7f080012;
        public static final int common_signin_btn_light_text_default=0x7f080013;
        public static final int common_signin_btn_light_text_disabled=0x7f080014;
        public static final int common_signin_btn_light_text_focused=0x7f080015;
        public static final int common_signin_btn_light_text_pressed=0x7f080016;
        public static final int common_signin_btn_text_dark=0x7f080050;
        public static final int common_signin_btn_text_light=0x7f080051;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0b0000;
    }
    public static final class attr {
        public static final int cameraTilt=0x7f01000f;
        public static final int cameraZoom=0x7f010010;
        public static final int uiZoomControls=0x7f010015;
        public static final int uiCompass=0x7f010011;
        public static final int cameraTargetLat=0x7f01000d;
        public static final int uiRotateGestures=0x7f010012;
        public static final int adSize=0x7f010001;
        public static final int cameraBearing=0x7f01000c;
        public static final int uiTiltGestures=0x7f010014;
        public static final int mapType=0x7f01000b;
        public static final int adUnitId=0x7f010003;
        public static final int uiScrollGestures=0x7f010013;
        public static final int useViewLifecycle=0x7f010017;
        public static final int cameraTargetLng=0x7f01000e;
        public static final int uiZoomGestures=0x7f010016;
        public static final int zOrderOnTop=0x7f010018;
    }

}
