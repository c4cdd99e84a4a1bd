package com.g.gysdk;

public final class R {
	private R() {}

	public static final class anim {
		public static final int gy_anim_loading = 2130771996;
		public static final int umcsdk_anim_loading = 2130772001;

		private anim() {}
	}

	public static final class attr {

		public static final int gtGif = 2130837656;
		public static final int gtGifViewStyle = 2130837657;
		public static final int gtPaused = 2130837658;

		private attr() {}
	}

	public static final class dimen {
		public static final int umcsdk_btn_height = 2131034249;
		public static final int umcsdk_capaids_margin = 2131034250;
		public static final int umcsdk_dimen_eight = 2131034251;
		public static final int umcsdk_dimen_fifteen = 2131034252;
		public static final int umcsdk_dimen_ten = 2131034253;
		public static final int umcsdk_dimen_twenty = 2131034254;
		public static final int umcsdk_font_eighteen = 2131034255;
		public static final int umcsdk_font_eleven = 2131034256;
		public static final int umcsdk_font_fourteen = 2131034257;
		public static final int umcsdk_font_seventeen = 2131034258;
		public static final int umcsdk_font_sixteen = 2131034259;
		public static final int umcsdk_font_ten = 2131034260;
		public static final int umcsdk_font_thirteen = 2131034261;
		public static final int umcsdk_font_twenteen = 2131034262;
		public static final int umcsdk_loginbtn_left = 2131034263;
		public static final int umcsdk_loginbtn_margin = 2131034264;
		public static final int umcsdk_min_width = 2131034265;
		public static final int umcsdk_mobilelogo_margin = 2131034266;
		public static final int umcsdk_padding_account = 2131034267;
		public static final int umcsdk_padding_container = 2131034268;
		public static final int umcsdk_server_checkbox_size = 2131034269;
		public static final int umcsdk_server_clause_margin = 2131034270;
		public static final int umcsdk_smscode_login_margin = 2131034271;
		public static final int umcsdk_smscode_margin = 2131034272;
		public static final int umcsdk_title_height = 2131034273;
		public static final int umcsdk_version_margin = 2131034274;

		private dimen() {}
	}

	public static final class drawable {
		public static final int dialog_loading = 2131099855;
		public static final int gy_load_dot_white = 2131099856;
		public static final int gy_logo = 2131099857;
		public static final int gy_one_login_bg = 2131099858;
		public static final int gy_one_login_btn_normal = 2131099859;
		public static final int gy_one_login_checked = 2131099860;
		public static final int gy_one_login_ic_chevron_left_black = 2131099861;
		public static final int gy_one_login_unchecked = 2131099862;
		public static final int loading = 2131099873;
		public static final int umcsdk_check_image = 2131099909;
		public static final int umcsdk_exception_bg = 2131099910;
		public static final int umcsdk_exception_icon = 2131099911;
		public static final int umcsdk_get_smscode_btn_bg = 2131099912;
		public static final int umcsdk_load_complete_w = 2131099913;
		public static final int umcsdk_load_dot_white = 2131099914;
		public static final int umcsdk_login_btn_bg = 2131099915;
		public static final int umcsdk_login_btn_normal = 2131099916;
		public static final int umcsdk_login_btn_press = 2131099917;
		public static final int umcsdk_login_btn_unable = 2131099918;
		public static final int umcsdk_mobile_logo = 2131099919;
		public static final int umcsdk_return_bg = 2131099920;
		public static final int umcsdk_shape_input = 2131099921;
		public static final int umcsdk_sms_normal = 2131099922;
		public static final int umcsdk_sms_press = 2131099923;
		public static final int umcsdk_sms_unable = 2131099924;
		public static final int umcsdk_toast_bg = 2131099925;
		public static final int umcsdk_uncheck_image = 2131099926;

		private drawable() {}
	}

	public static final class id {
		public static final int gy_e_login_animate_surface_view = 2131165444;
		public static final int gy_e_login_bg_layout = 2131165445;
		public static final int gy_e_login_brand = 2131165446;
		public static final int gy_e_login_check = 2131165447;
		public static final int gy_e_login_fr_nav = 2131165448;
		public static final int gy_e_login_logo = 2131165449;
		public static final int gy_e_login_main_layout = 2131165450;
		public static final int gy_e_login_nav_back = 2131165451;
		public static final int gy_e_login_nav_layout = 2131165452;
		public static final int gy_e_login_nav_title = 2131165453;
		public static final int gy_e_login_number_tv = 2131165454;
		public static final int gy_e_login_param_tv = 2131165455;
		public static final int gy_e_login_privacy_ll = 2131165456;
		public static final int gy_e_login_submit_gif = 2131165457;
		public static final int gy_e_login_submit_iv = 2131165458;
		public static final int gy_e_login_submit_layout = 2131165459;
		public static final int gy_e_login_submit_tv = 2131165460;
		public static final int gy_e_login_switch_tv = 2131165461;
		public static final int gy_e_login_web = 2131165462;
		public static final int gy_e_login_web_bg_layout = 2131165463;

		private id() {}
	}

	public static final class layout {
		public static final int gy_activity_e_login = 2131296330;
		public static final int gy_activity_e_login_web = 2131296331;
		public static final int gy_e_login_nav = 2131296332;
		public static final int gy_progress_dialog = 2131296333;

		private layout() {}
	}

	public static final class string {
		public static final int app_name = 2131558496;
		public static final int umcsdk_account_login = 2131558966;
		public static final int umcsdk_account_name = 2131558967;
		public static final int umcsdk_auto_login = 2131558968;
		public static final int umcsdk_auto_login_ing = 2131558969;
		public static final int umcsdk_capability = 2131558970;
		public static final int umcsdk_capaids_text = 2131558971;
		public static final int umcsdk_cmcc_wap = 2131558973;
		public static final int umcsdk_cmcc_wifi = 2131558974;
		public static final int umcsdk_get = 2131558975;
		public static final int umcsdk_get_sms_code = 2131558976;
		public static final int umcsdk_getphonenumber_timeout = 2131558977;
		public static final int umcsdk_getsmscode_failure = 2131558978;
		public static final int umcsdk_hint_passwd = 2131558979;
		public static final int umcsdk_hint_username = 2131558980;
		public static final int umcsdk_local_mobile = 2131558981;
		public static final int umcsdk_login = 2131558982;
		public static final int umcsdk_login_account_info_expire = 2131558983;
		public static final int umcsdk_login_failure = 2131558984;
		public static final int umcsdk_login_ing = 2131558985;
		public static final int umcsdk_login_limit = 2131558986;
		public static final int umcsdk_login_other_number = 2131558987;
		public static final int umcsdk_login_owner_number = 2131558988;
		public static final int umcsdk_login_success = 2131558989;
		public static final int umcsdk_network_error = 2131558990;
		public static final int umcsdk_oauth_version_name = 2131558991;
		public static final int umcsdk_openapi_error = 2131558992;
		public static final int umcsdk_other_wap = 2131558993;
		public static final int umcsdk_other_wifi = 2131558994;
		public static final int umcsdk_permission = 2131558995;
		public static final int umcsdk_permission_no = 2131558996;
		public static final int umcsdk_permission_ok = 2131558997;
		public static final int umcsdk_permission_tips = 2131558998;
		public static final int umcsdk_phonenumber_failure = 2131558999;
		public static final int umcsdk_pref_about = 2131559000;
		public static final int umcsdk_pref_item1 = 2131559001;
		public static final int umcsdk_pref_item2 = 2131559002;
		public static final int umcsdk_pref_value1 = 2131559003;
		public static final int umcsdk_pref_value2 = 2131559004;
		public static final int umcsdk_sms_login = 2131559005;
		public static final int umcsdk_smscode_error = 2131559006;
		public static final int umcsdk_smscode_wait_time = 2131559007;
		public static final int umcsdk_smslogin_failure = 2131559008;
		public static final int umcsdk_sure = 2131559009;
		public static final int umcsdk_switch_account = 2131559010;
		public static final int umcsdk_verify_identity = 2131559011;
		public static final int umcsdk_version_name = 2131559012;

		private string() {}
	}

	public static final class style {
		public static final int gtWidget_GifView = 2131624318;

		private style() {}
	}

	public static final class styleable {
		public static final int gtCustomTheme_gtGifViewStyle = 0;
		public static final int[] gtCustomTheme= new int[] { 2130837657 };
		public static final int gtGifView_gtGif = 0;
		public static final int gtGifView_gtPaused = 1;
		public static final int[] gtGifView = new int[] { 2130837656, 2130837658 };

		private styleable() {}
	}
}
