package com.belmevex.vn;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int background_button_border = 0x7f05001d;
        public static final int background_button_click = 0x7f05001e;
        public static final int background_button_disable = 0x7f05001f;
        public static final int background_button_end = 0x7f050020;
        public static final int background_button_start = 0x7f050021;
        public static final int background_main = 0x7f050024;
        public static final int background_player = 0x7f050027;
        public static final int background_window_player = 0x7f050028;
        public static final int black = 0x7f050029;
        public static final int button_tint = 0x7f050032;
        public static final int colorAccent = 0x7f050039;
        public static final int colorGreen = 0x7f05003a;
        public static final int colorPrimary = 0x7f05003b;
        public static final int colorPrimaryDark = 0x7f05003c;
        public static final int colorRed = 0x7f05003d;
        public static final int colorWhite = 0x7f05003e;
        public static final int ic_launcher_vn_background = 0x7f050054;
        public static final int orange = 0x7f050063;
        public static final int white = 0x7f05007b;

        private color() {
        }
    }

    public static final class drawable {
        public static final int back_black = 0x7f070050;
        public static final int background = 0x7f070051;
        public static final int bg_splashscreen = 0x7f070052;
        public static final int bonus = 0x7f070053;
        public static final int bonus_question = 0x7f070054;
        public static final int border_background_disable = 0x7f070055;
        public static final int border_background_player = 0x7f070056;
        public static final int border_background_trans = 0x7f070057;
        public static final int border_background_window_player = 0x7f070058;
        public static final int button_pressed = 0x7f070061;
        public static final int cancel = 0x7f070062;
        public static final int circled_play_50 = 0x7f070063;
        public static final int close = 0x7f070064;
        public static final int close_no = 0x7f070065;
        public static final int dialog_bg = 0x7f070079;
        public static final int divider_green = 0x7f07007a;
        public static final int doglogo = 0x7f07007b;
        public static final int dvr_music_off = 0x7f07007c;
        public static final int dvr_music_on = 0x7f07007d;
        public static final int full_screen_filled_50px = 0x7f07007e;
        public static final int gcm_msg_background = 0x7f07007f;
        public static final int ic_action_dismiss = 0x7f070082;
        public static final int ic_action_snooze = 0x7f070083;
        public static final int ic_launcher_background = 0x7f07008b;
        public static final int ic_launcher_foreground = 0x7f07008c;
        public static final int ic_launcher_vn_round_s2 = 0x7f07008d;
        public static final int ic_launcher_vn_s2 = 0x7f07008e;
        public static final int icon_id = 0x7f07008f;
        public static final int icon_id_s2 = 0x7f070090;
        public static final int icon_r = 0x7f070091;
        public static final int icon_r_my = 0x7f070092;
        public static final int icon_r_my_s2 = 0x7f070093;
        public static final int icon_r_th = 0x7f070094;
        public static final int icon_r_th_s2 = 0x7f070095;
        public static final int icon_r_vneup = 0x7f070096;
        public static final int icon_r_vneup_s2 = 0x7f070097;
        public static final int icon_s = 0x7f070098;
        public static final int icon_s_my = 0x7f070099;
        public static final int icon_s_my_s2 = 0x7f07009a;
        public static final int icon_s_th = 0x7f07009b;
        public static final int icon_s_th_s2 = 0x7f07009c;
        public static final int icon_s_vneup = 0x7f07009d;
        public static final int icon_s_vneup_s2 = 0x7f07009e;
        public static final int login_background = 0x7f07009f;
        public static final int logo_enu = 0x7f0700a0;
        public static final int logo_vneup = 0x7f0700a1;
        public static final int maker_map_icon_fulin_50_50 = 0x7f0700a2;
        public static final int maker_map_icon_in_50_50 = 0x7f0700a3;
        public static final int menu_vn = 0x7f0700a4;
        public static final int normal_screen_filled_50px = 0x7f0700a5;
        public static final int numberforgcm = 0x7f0700b3;
        public static final int ok = 0x7f0700b4;
        public static final int ok_no = 0x7f0700b5;
        public static final int onecar_title_manu_no = 0x7f0700b6;
        public static final int onecar_title_manu_ok = 0x7f0700b7;
        public static final int pause_button_50 = 0x7f0700b8;
        public static final int slogan_cht = 0x7f0700ba;
        public static final int slogan_enu = 0x7f0700bb;
        public static final int slogan_vi = 0x7f0700bc;
        public static final int sound_disable_50_50 = 0x7f0700bd;
        public static final int sound_disable_70_70 = 0x7f0700be;
        public static final int sound_enable_50_50 = 0x7f0700bf;
        public static final int sound_enable_70_70 = 0x7f0700c0;
        public static final int stat_notify_alarm = 0x7f0700c1;
        public static final int textadd_no = 0x7f0700c3;
        public static final int textadd_ok = 0x7f0700c4;
        public static final int textminus_no = 0x7f0700c5;
        public static final int textminus_ok = 0x7f0700c6;
        public static final int tool_draw_progessbar = 0x7f0700c7;
        public static final int tool_eup_logo_small = 0x7f0700c8;
        public static final int tool_progress_back = 0x7f0700c9;
        public static final int tool_title_background = 0x7f0700ca;
        public static final int tool_vneup_logo_small = 0x7f0700cb;
        public static final int video_first_icon_194_126 = 0x7f0700ce;
        public static final int video_first_icon_60_50 = 0x7f0700cf;
        public static final int vndoglogo = 0x7f0700d0;

        private drawable() {
        }
    }

    public static final class id {
        public static final int Buttonnumber = 0x7f080001;
        public static final int ProgessBar_layout = 0x7f080006;
        public static final int ProgressBar_bar = 0x7f080007;
        public static final int ProgressBar_txt = 0x7f080008;
        public static final int ad_bg = 0x7f080046;
        public static final int back_btn = 0x7f08005a;
        public static final int btn_bonus = 0x7f080066;
        public static final int btn_cancel = 0x7f080067;
        public static final int btn_close = 0x7f080068;
        public static final int btn_dvr_music = 0x7f080069;
        public static final int btn_menu = 0x7f08006a;
        public static final int btn_number = 0x7f08006b;
        public static final int btn_open = 0x7f08006c;
        public static final int btn_question = 0x7f08006d;
        public static final int btn_textadd = 0x7f08006e;
        public static final int btn_textadd_nouse = 0x7f08006f;
        public static final int btn_textminus = 0x7f080070;
        public static final int btn_textminus_nouse = 0x7f080071;
        public static final int btn_update = 0x7f080072;
        public static final int cardViewOverlay = 0x7f080076;
        public static final int contact_text = 0x7f080087;
        public static final int driveTitle = 0x7f0800a5;
        public static final int fullscreen_custom_content = 0x7f0800b6;
        public static final int icon_container = 0x7f0800c6;
        public static final int imageViewBackground = 0x7f0800ce;
        public static final int imageViewLogo = 0x7f0800cf;
        public static final int imageViewSlogan = 0x7f0800d0;
        public static final int linearLayout = 0x7f0800e0;
        public static final int ll_login = 0x7f0800e3;
        public static final int notification_main = 0x7f0800f4;
        public static final int one_button_dialog_btn_ok = 0x7f0800fa;
        public static final int one_button_dialog_content = 0x7f0800fb;
        public static final int one_button_dialog_divider = 0x7f0800fc;
        public static final int one_button_dialog_title = 0x7f0800fd;
        public static final int payLastDate = 0x7f080106;
        public static final int payNumber = 0x7f080107;
        public static final int rl_title = 0x7f080119;
        public static final int rootView = 0x7f08011a;
        public static final int slide = 0x7f080139;
        public static final int text = 0x7f080161;
        public static final int textView3 = 0x7f080165;
        public static final int textView4 = 0x7f080166;
        public static final int textView5 = 0x7f080167;
        public static final int text_Num = 0x7f080168;
        public static final int text_date = 0x7f080169;
        public static final int text_drive = 0x7f08016a;
        public static final int text_title = 0x7f08016b;
        public static final int title = 0x7f08016d;
        public static final int webView1 = 0x7f080188;
        public static final int webview = 0x7f080189;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 0x7f0b001c;
        public static final int bonus_point = 0x7f0b001d;
        public static final int gcmtest = 0x7f0b0020;
        public static final int gcmtest_vn = 0x7f0b0021;
        public static final int header_panel = 0x7f0b0022;
        public static final int one_button_dialog = 0x7f0b002c;
        public static final int progress_bar = 0x7f0b003d;
        public static final int test2 = 0x7f0b0042;
        public static final int test2_vn = 0x7f0b0043;
        public static final int test3 = 0x7f0b0044;
        public static final int tool_progressbar = 0x7f0b0045;
        public static final int update_dialog = 0x7f0b0046;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0c0000;
        public static final int ic_launcher_chitc = 0x7f0c0001;
        public static final int ic_launcher_round = 0x7f0c0002;
        public static final int ic_launcher_vn = 0x7f0c0003;
        public static final int ic_launcher_vn_foreground = 0x7f0c0004;
        public static final int ic_launcher_vn_round = 0x7f0c0005;
        public static final int icon = 0x7f0c0006;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int _thef = 0x7f0d0000;
        public static final int _thief = 0x7f0d0001;
        public static final int ab_fence = 0x7f0d0002;
        public static final int ab_power_off = 0x7f0d0003;
        public static final int ab_temperature = 0x7f0d0004;
        public static final int abc = 0x7f0d0005;
        public static final int abc_bk = 0x7f0d0006;
        public static final int abnormal_alcohol_test = 0x7f0d0007;
        public static final int alarm_sound = 0x7f0d0008;
        public static final int fallbackring = 0x7f0d0009;
        public static final int forbiddenroad = 0x7f0d000b;
        public static final int lost_contact = 0x7f0d000c;
        public static final int not_alcohol_test = 0x7f0d000d;
        public static final int over_speed = 0x7f0d000e;
        public static final int path_abnormal = 0x7f0d000f;
        public static final int remind_music = 0x7f0d0010;
        public static final int stay_long = 0x7f0d0011;
        public static final int turn_off_too_long = 0x7f0d0012;
        public static final int unusual_stay = 0x7f0d0013;

        private raw() {
        }
    }

    public static final class string {
        public static final int Speed = 0x7f0e0000;
        public static final int StalledTooLongSound = 0x7f0e0001;
        public static final int Temp = 0x7f0e0002;
        public static final int Temp2 = 0x7f0e0003;
        public static final int abnormal_open_door = 0x7f0e001f;
        public static final int app_link_host_vn = 0x7f0e0021;
        public static final int app_name = 0x7f0e0022;
        public static final int app_name_chitc = 0x7f0e0023;
        public static final int app_name_id = 0x7f0e0024;
        public static final int app_name_id_s2 = 0x7f0e0025;
        public static final int app_name_my = 0x7f0e0026;
        public static final int app_name_my_s2 = 0x7f0e0027;
        public static final int app_name_s2 = 0x7f0e0028;
        public static final int app_name_th = 0x7f0e0029;
        public static final int app_name_th_s2 = 0x7f0e002a;
        public static final int app_name_vn = 0x7f0e002b;
        public static final int app_name_vn_s2 = 0x7f0e002c;
        public static final int bonusPoints = 0x7f0e002d;
        public static final int can_not_get_infor = 0x7f0e0035;
        public static final int close = 0x7f0e0036;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 0x7f0e0037;
        public static final int cumulativeTime = 0x7f0e004b;
        public static final int default_web_client_id = 0x7f0e004c;
        public static final int driveTime = 0x7f0e004d;
        public static final int file_download = 0x7f0e0050;
        public static final int firebase_database_url = 0x7f0e0051;
        public static final int fuel_data_low = 0x7f0e0052;
        public static final int fuel_pour = 0x7f0e0053;
        public static final int fuel_withdraw = 0x7f0e0054;
        public static final int gcm_defaultSenderId = 0x7f0e0055;
        public static final int google_api_key = 0x7f0e0056;
        public static final int google_app_id = 0x7f0e0057;
        public static final int google_crash_reporting_api_key = 0x7f0e0058;
        public static final int google_storage_bucket = 0x7f0e0059;
        public static final int improper = 0x7f0e005a;
        public static final int loading = 0x7f0e005b;
        public static final int location_service_not_enabled = 0x7f0e005c;
        public static final int lost_acc = 0x7f0e005d;
        public static final int lost_signal_camera = 0x7f0e005e;
        public static final int lost_signal_temperature = 0x7f0e005f;
        public static final int lostcontact = 0x7f0e0060;
        public static final int maintenance = 0x7f0e0061;
        public static final int network_unavailable = 0x7f0e0062;
        public static final int notification_unread_content = 0x7f0e0064;
        public static final int notification_unread_title = 0x7f0e0065;
        public static final int notify_dialog = 0x7f0e0066;
        public static final int notify_update_app = 0x7f0e0067;
        public static final int notify_update_app2 = 0x7f0e0068;
        public static final int ok = 0x7f0e0069;
        public static final int ok2 = 0x7f0e006a;
        public static final int open = 0x7f0e006b;
        public static final int permission_request_readphone_content = 0x7f0e006c;
        public static final int permission_title = 0x7f0e006d;
        public static final int please_turnon_location = 0x7f0e006e;
        public static final int powerOff = 0x7f0e006f;
        public static final int project_id = 0x7f0e0071;
        public static final int remindOnce = 0x7f0e0072;
        public static final int retry_text = 0x7f0e0073;
        public static final int seconds = 0x7f0e0075;
        public static final int speed = 0x7f0e0076;
        public static final int temUnusaul = 0x7f0e0079;
        public static final int text_dialog_adnormal = 0x7f0e007a;
        public static final int tirePressure = 0x7f0e007b;
        public static final int title_dialog_adnormal = 0x7f0e007c;
        public static final int trailerAbnormalDisconnect = 0x7f0e007d;
        public static final int unusualFence = 0x7f0e007e;
        public static final int unusualSaveOK = 0x7f0e007f;
        public static final int unusualSavefalire = 0x7f0e0080;
        public static final int unusualset = 0x7f0e0081;
        public static final int update_dialog_button_cancel = 0x7f0e0082;
        public static final int update_dialog_button_ok = 0x7f0e0083;
        public static final int update_dialog_content = 0x7f0e0084;
        public static final int update_dialog_title = 0x7f0e0085;
        public static final int useTime = 0x7f0e0086;
        public static final int warning_dialog = 0x7f0e0089;
        public static final int worktime = 0x7f0e008a;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0f0005;
        public static final int AppTheme = 0x7f0f0006;
        public static final int FullHeightDialog = 0x7f0f00a8;
        public static final int SplashscreenTheme = 0x7f0f00e3;

        private style() {
        }
    }

    public static final class xml {
        public static final int nfc_tech_filter = 0x7f110001;
        public static final int provider_paths = 0x7f110002;

        private xml() {
        }
    }
}
