package ru.bririnix.android;

public final class R {

    private R() {}

    public static final class drawable {

        public static int ic_launcher_monochrome = 0x7f06001e;

        private drawable() {}
    }

    public static final class string {

        public static int allow_action = 0x7f0a0000;
        public static int answer_to_message = 0x7f0a0004;
        public static int app_name = 0x7f0a0005;
        public static int attach = 0x7f0a0006;
        public static int attachments_hint = 0x7f0a0007;
        public static int attachments_ready = 0x7f0a0008;
        public static int attachments_ready_to_send = 0x7f0a0009;
        public static int calendar_preview = 0x7f0a000a;
        public static int cancel = 0x7f0a0012;
        public static int chat_subtitle = 0x7f0a0013;
        public static int chat_use_current_context = 0x7f0a0014;
        public static int close = 0x7f0a0015;
        public static int connect = 0x7f0a002a;
        public static int contacts_preview = 0x7f0a002b;
        public static int context_size = 0x7f0a002c;
        public static int copy = 0x7f0a002d;
        public static int dark_theme = 0x7f0a002e;
        public static int delete = 0x7f0a0031;
        public static int device_accessibility_off = 0x7f0a0032;
        public static int device_accessibility_on = 0x7f0a0033;
        public static int device_accessibility_service_desc = 0x7f0a0034;
        public static int device_accessibility_service_name = 0x7f0a0035;
        public static int device_active_package = 0x7f0a0036;
        public static int device_capabilities_label = 0x7f0a0037;
        public static int device_confirm_hint = 0x7f0a0038;
        public static int device_overview = 0x7f0a0039;
        public static int device_runtime_hint = 0x7f0a003a;
        public static int device_runtime_online = 0x7f0a003b;
        public static int device_runtime_title = 0x7f0a003c;
        public static int device_runtime_token_label = 0x7f0a003d;
        public static int device_runtime_url_label = 0x7f0a003e;
        public static int device_sent_to_chat = 0x7f0a003f;
        public static int device_snapshot = 0x7f0a0040;
        public static int device_title = 0x7f0a0041;
        public static int disconnect = 0x7f0a0042;
        public static int edit = 0x7f0a0044;
        public static int email = 0x7f0a0045;
        public static int empty_chat_title = 0x7f0a0046;
        public static int error_label = 0x7f0a0047;
        public static int files_title = 0x7f0a0048;
        public static int google_signin = 0x7f0a0049;
        public static int input_placeholder = 0x7f0a004c;
        public static int light_theme = 0x7f0a004d;
        public static int local_notification = 0x7f0a004e;
        public static int logout = 0x7f0a004f;
        public static int message_actions = 0x7f0a0089;
        public static int message_attachments_only = 0x7f0a008a;
        public static int model = 0x7f0a008b;
        public static int new_chat = 0x7f0a008d;
        public static int notification_ready_title = 0x7f0a008f;
        public static int offline_banner = 0x7f0a0090;
        public static int open_chat = 0x7f0a0091;
        public static int password = 0x7f0a0092;
        public static int password_repeat = 0x7f0a0093;
        public static int permission_denied = 0x7f0a0094;
        public static int photo = 0x7f0a0095;
        public static int pick_files = 0x7f0a0096;
        public static int pick_images = 0x7f0a0097;
        public static int pin = 0x7f0a0098;
        public static int reasoning_auto = 0x7f0a009b;
        public static int reasoning_deep = 0x7f0a009c;
        public static int reasoning_fast = 0x7f0a009d;
        public static int reminder_preview = 0x7f0a009e;
        public static int rename = 0x7f0a009f;
        public static int reply = 0x7f0a00a0;
        public static int retry = 0x7f0a00a1;
        public static int save = 0x7f0a00a2;
        public static int scroll_to_bottom = 0x7f0a00a3;
        public static int search_chats = 0x7f0a00a4;
        public static int send = 0x7f0a00a6;
        public static int send_to_chat = 0x7f0a00a7;
        public static int session_history = 0x7f0a00a8;
        public static int settings_device_report_sse = 0x7f0a00a9;
        public static int settings_notifications = 0x7f0a00aa;
        public static int settings_tariff = 0x7f0a00ab;
        public static int settings_title = 0x7f0a00ac;
        public static int settings_tokens = 0x7f0a00ad;
        public static int settings_tts = 0x7f0a00ae;
        public static int settings_voice_section = 0x7f0a00af;
        public static int signin = 0x7f0a00b0;
        public static int signup = 0x7f0a00b1;
        public static int stop = 0x7f0a00b6;
        public static int stopped = 0x7f0a00b7;
        public static int suggest_1 = 0x7f0a00b8;
        public static int suggest_2 = 0x7f0a00b9;
        public static int suggest_3 = 0x7f0a00ba;
        public static int suggest_4 = 0x7f0a00bb;
        public static int system_theme = 0x7f0a00bd;
        public static int tab_chats = 0x7f0a00bf;
        public static int tab_device = 0x7f0a00c0;
        public static int tab_settings = 0x7f0a00c1;
        public static int tab_work = 0x7f0a00c2;
        public static int talk_mode = 0x7f0a00c3;
        public static int talk_mode_listening = 0x7f0a00c4;
        public static int temperature = 0x7f0a00c5;
        public static int theme = 0x7f0a00c7;
        public static int thinking = 0x7f0a00c8;
        public static int tool_result = 0x7f0a00c9;
        public static int unpin = 0x7f0a00cc;
        public static int username = 0x7f0a00cd;
        public static int voice = 0x7f0a00ce;
        public static int voice_input = 0x7f0a00cf;
        public static int voice_listening = 0x7f0a00d0;
        public static int voice_no_match = 0x7f0a00d1;
        public static int voice_not_available = 0x7f0a00d2;
        public static int vps_host = 0x7f0a00d3;
        public static int vps_password = 0x7f0a00d4;
        public static int vps_response_label = 0x7f0a00d5;
        public static int vps_section_hint = 0x7f0a00d6;
        public static int vps_ssh_key = 0x7f0a00d7;
        public static int vps_status_idle = 0x7f0a00d8;
        public static int vps_status_ok = 0x7f0a00d9;
        public static int vps_title = 0x7f0a00da;
        public static int vps_user = 0x7f0a00db;
        public static int wipe_data = 0x7f0a00dc;
        public static int wipe_data_confirm = 0x7f0a00dd;
        public static int work_files_hint = 0x7f0a00de;
        public static int work_no_files = 0x7f0a00df;
        public static int work_title = 0x7f0a00e0;

        private string() {}
    }

    public static final class style {

        public static int Theme_BRIRINIX = 0x7f0b0011;
        public static int Theme_BRIRINIX_Splash = 0x7f0b0012;

        private style() {}
    }

    public static final class xml {

        public static int bririnix_accessibility_service = 0x7f0d0000;

        private xml() {}
    }
}
