package com.brinono.ssbs.installer;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int _color_black_150 = 0x7f050000;
        public static int _color_black_250 = 0x7f050001;
        public static int _color_black_600 = 0x7f050002;
        public static int _color_black_75 = 0x7f050003;
        public static int _color_black_950 = 0x7f050004;
        public static int _color_blue = 0x7f050005;
        public static int _color_brand = 0x7f050006;
        public static int _color_notification = 0x7f050007;
        public static int _color_status_bar = 0x7f050008;
        public static int _color_white = 0x7f050009;
        public static int _color_white_50_alpha = 0x7f05000a;
        public static int btn_flat_text = 0x7f05002f;
        public static int c__text_color = 0x7f050032;
        public static int c__text_color_600 = 0x7f050033;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int _base_padding_lr = 0x7f060000;
        public static int _base_padding_tb = 0x7f060001;
        public static int _base_section_height = 0x7f060002;
        public static int _body_text = 0x7f060003;
        public static int _button_dialog_height = 0x7f060004;
        public static int _button_height = 0x7f060005;
        public static int _button_padding_lr = 0x7f060006;
        public static int _button_text = 0x7f060007;
        public static int _info_panel_margin = 0x7f060008;
        public static int _padding_16 = 0x7f060009;
        public static int _padding_30 = 0x7f06000a;
        public static int _padding_negative_40 = 0x7f06000b;
        public static int _progressbar_height = 0x7f06000c;
        public static int _text_size_body_1 = 0x7f06000d;
        public static int _text_size_button = 0x7f06000e;
        public static int _text_size_caption = 0x7f06000f;
        public static int _text_size_headline = 0x7f060010;
        public static int _text_size_subhead = 0x7f060011;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int _ic_btn_setup_normal = 0x7f070006;
        public static int _ic_btn_synchroniztion_disabled = 0x7f070007;
        public static int _ic_btn_synchroniztion_normal = 0x7f070008;
        public static int _ic_connection_type_svg = 0x7f070009;
        public static int _ic_host_header = 0x7f07000a;
        public static int _ic_notification_error = 0x7f07000b;
        public static int _ic_port_header = 0x7f07000c;
        public static int _logo_and_text = 0x7f07000d;
        public static int _superimage_autumn = 0x7f07000e;
        public static int _superimage_spring = 0x7f07000f;
        public static int _superimage_summer = 0x7f070010;
        public static int _superimage_winter = 0x7f070011;
        public static int btn_flat_background = 0x7f070067;
        public static int btn_install = 0x7f070068;
        public static int btn_selector = 0x7f070069;
        public static int c__btn_radio = 0x7f07006a;
        public static int c__btn_radio_off_disabled = 0x7f07006b;
        public static int c__btn_radio_off_normal = 0x7f07006c;
        public static int c__btn_radio_off_pressed = 0x7f07006d;
        public static int c__btn_radio_on_disabled = 0x7f07006e;
        public static int c__btn_radio_on_normal = 0x7f07006f;
        public static int c__btn_radio_on_pressed = 0x7f070070;
        public static int c__dropdown_disabled = 0x7f070071;
        public static int c__dropdown_normal = 0x7f070072;
        public static int c__dropdown_pressed = 0x7f070073;
        public static int c__dropdown_selector = 0x7f070074;
        public static int c__row_selector_without_check_state = 0x7f070075;
        public static int ic_fastsync_active = 0x7f07007c;
        public static int ic_fastsync_passive = 0x7f07007d;
        public static int ic_launcher = 0x7f07007e;
        public static int ic_launcher_notification = 0x7f07007f;
        public static int ic_launcher_round = 0x7f070080;
        public static int progressbar_horizontal = 0x7f07008e;
    }

    public static final class id {
        private id() {
        }

        public static int container_layout_main_board = 0x7f08002e;
        public static int fg_error_dialog_text_view = 0x7f080043;
        public static int fr_progress_dialog_info = 0x7f080049;
        public static int fr_progress_dialog_progress_bar = 0x7f08004a;
        public static int fr_progress_dialog_status = 0x7f08004b;
        public static int frg_login_logo = 0x7f08004c;
        public static int login_background = 0x7f08005d;
        public static int main_board_connection_types = 0x7f08005e;
        public static int main_board_host = 0x7f08005f;
        public static int main_board_host_area = 0x7f080060;
        public static int main_board_install = 0x7f080061;
        public static int main_board_pin = 0x7f080062;
        public static int main_board_pin_area = 0x7f080063;
        public static int main_board_port = 0x7f080064;
        public static int main_board_port_area = 0x7f080065;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main_board = 0x7f0a001b;
        public static int fr_error_dialog = 0x7f0a002a;
        public static int fr_progress_dialog_fragment = 0x7f0a002b;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0b001d;
        public static int application_already_installed = 0x7f0b001f;
        public static int broadcast_service_is_running = 0x7f0b0021;
        public static int connection_type_http = 0x7f0b0023;
        public static int connection_type_tcp = 0x7f0b0024;
        public static int connection_type_tls = 0x7f0b0025;
        public static int fr_host_connected_http = 0x7f0b003d;
        public static int fr_progress_canceling = 0x7f0b003e;
        public static int fr_progress_load_apk = 0x7f0b003f;
        public static int fr_progress_load_config = 0x7f0b0040;
        public static int fr_progress_load_init_http = 0x7f0b0041;
        public static int fr_progress_title = 0x7f0b0042;
        public static int label_choose_connection_type = 0x7f0b0043;
        public static int label_permission_go_to_settings = 0x7f0b0044;
        public static int label_sync_connection_type = 0x7f0b0045;
        public static int label_sync_notify_passive = 0x7f0b0046;
        public static int label_sync_service_error = 0x7f0b0047;
        public static int label_sync_title = 0x7f0b0048;
        public static int main_board_error = 0x7f0b0049;
        public static int main_board_host = 0x7f0b004a;
        public static int main_board_install = 0x7f0b004b;
        public static int main_board_pin = 0x7f0b004c;
        public static int main_board_port = 0x7f0b004d;
        public static int msg_bad_version_provided_error = 0x7f0b004e;
        public static int msg_error = 0x7f0b004f;
        public static int msg_error_connection_http = 0x7f0b0050;
        public static int msg_error_default = 0x7f0b0051;
        public static int msg_error_host_http = 0x7f0b0052;
        public static int msg_install_packages = 0x7f0b0053;
        public static int msg_install_packages_confirm = 0x7f0b0054;
        public static int msg_no_internet_error = 0x7f0b0055;
        public static int msg_server_response_error = 0x7f0b0056;
        public static int msg_wrong_pin = 0x7f0b0057;
        public static int snack_bar_permission = 0x7f0b005e;
        public static int title_sync = 0x7f0b0060;
    }

    public static final class style {
        private style() {
        }

        public static int AlertDialogButtonBar = 0x7f0c0002;
        public static int AppTheme = 0x7f0c0007;
        public static int Caption = 0x7f0c00a6;
        public static int _AlertDialog = 0x7f0c017b;
        public static int _AlertDialogButtonBar = 0x7f0c017c;
        public static int _AlertDialogButtonBar_Custom = 0x7f0c017d;
        public static int _AlertDialogTheme = 0x7f0c017e;
        public static int _BodyText = 0x7f0c017f;
        public static int _Button = 0x7f0c0180;
        public static int _DialogTheme = 0x7f0c0181;
        public static int _ProgressBar = 0x7f0c0182;
        public static int _Spinner = 0x7f0c0183;
        public static int _SpinnerItem = 0x7f0c0184;
        public static int _TextAppearance = 0x7f0c0185;
        public static int _TextAppearance_Body1 = 0x7f0c0186;
        public static int _TextAppearance_Headline = 0x7f0c0187;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f0e0000;
        public static int provider_paths = 0x7f0e0001;
    }
}
