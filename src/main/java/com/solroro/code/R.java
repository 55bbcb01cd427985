package com.solroro.code;

public final class R {
    private R() {}

    public static final class color {
        public static int splash_bg = 0x7f030008;
        private color() {}
    }

    public static final class drawable {
        public static int ic_widget_branch = 0x7f05000a;
        public static int ic_widget_code = 0x7f05000b;
        public static int ic_widget_db = 0x7f05000c;
        public static int ic_widget_folder = 0x7f05000d;
        public static int ic_widget_plus = 0x7f05000e;
        public static int ic_widget_sparkle = 0x7f05000f;
        public static int klix_logo = 0x7f050010;
        public static int splash_logo_round = 0x7f050029;
        public static int splash_window_background = 0x7f05002a;
        public static int widget_badge_code = 0x7f05002b;
        public static int widget_badge_green = 0x7f05002c;
        public static int widget_badge_orange = 0x7f05002d;
        public static int widget_button_dark = 0x7f05002e;
        public static int widget_button_lime = 0x7f05002f;
        public static int widget_card_bg = 0x7f050030;
        public static int widget_companion_explore = 0x7f050031;
        public static int widget_companion_steps = 0x7f050032;
        public static int widget_dot_active = 0x7f050033;
        public static int widget_dot_inactive = 0x7f050034;
        public static int widget_flame = 0x7f050035;
        public static int widget_folder_btn = 0x7f050036;
        public static int widget_hub_header = 0x7f050037;
        public static int widget_mascot_laptop = 0x7f050038;
        public static int widget_project_row_bg = 0x7f050039;
        public static int widget_sparkle = 0x7f05003a;
        private drawable() {}
    }

    public static final class font {
        public static int bodoni_moda = 0x7f070000;
        private font() {}
    }

    public static final class id {
        public static int widget_btn_ask_agent = 0x7f060081;
        public static int widget_btn_new_project = 0x7f060082;
        public static int widget_btn_open_folder = 0x7f060083;
        public static int widget_companion_image = 0x7f060084;
        public static int widget_companion_root = 0x7f060085;
        public static int widget_dot_fri = 0x7f060086;
        public static int widget_dot_mon = 0x7f060087;
        public static int widget_dot_sat = 0x7f060088;
        public static int widget_dot_sun = 0x7f060089;
        public static int widget_dot_thu = 0x7f06008a;
        public static int widget_dot_tue = 0x7f06008b;
        public static int widget_dot_wed = 0x7f06008c;
        public static int widget_hub_header_img = 0x7f06008d;
        public static int widget_hub_root = 0x7f06008e;
        public static int widget_project_badge_1 = 0x7f06008f;
        public static int widget_project_badge_2 = 0x7f060090;
        public static int widget_project_badge_3 = 0x7f060091;
        public static int widget_project_name_1 = 0x7f060092;
        public static int widget_project_name_2 = 0x7f060093;
        public static int widget_project_name_3 = 0x7f060094;
        public static int widget_project_path_1 = 0x7f060095;
        public static int widget_project_path_2 = 0x7f060096;
        public static int widget_project_path_3 = 0x7f060097;
        public static int widget_project_row_1 = 0x7f060098;
        public static int widget_project_row_2 = 0x7f060099;
        public static int widget_project_row_3 = 0x7f06009a;
        public static int widget_project_time_1 = 0x7f06009b;
        public static int widget_project_time_2 = 0x7f06009c;
        public static int widget_project_time_3 = 0x7f06009d;
        public static int widget_recent_root = 0x7f06009e;
        public static int widget_recent_see_all = 0x7f06009f;
        public static int widget_streak_count = 0x7f0600a0;
        public static int widget_streak_root = 0x7f0600a1;
        private id() {}
    }

    public static final class layout {
        public static int widget_companion = 0x7f08000e;
        public static int widget_hub = 0x7f08000f;
        public static int widget_recent_projects = 0x7f080010;
        public static int widget_streak = 0x7f080011;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int widget_companion_desc = 0x7f0a0064;
        public static int widget_hub_desc = 0x7f0a0065;
        public static int widget_recent_desc = 0x7f0a0066;
        public static int widget_streak_desc = 0x7f0a0067;
        private string() {}
    }

    public static final class style {
        public static int Theme_KlixCode = 0x7f0b000a;
        public static int Theme_KlixCode_Splash = 0x7f0b000b;
        private style() {}
    }

    public static final class xml {
        public static int widget_companion_info = 0x7f0d0000;
        public static int widget_hub_info = 0x7f0d0001;
        public static int widget_recent_projects_info = 0x7f0d0002;
        public static int widget_streak_info = 0x7f0d0003;
        private xml() {}
    }
}
