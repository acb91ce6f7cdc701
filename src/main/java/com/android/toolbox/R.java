package com.android.toolbox;

/**
 * Автоматически сгенерированный файл. НЕ МОДИФИЦИРОВАТЬ
 *
 * Данный класс был автоматически сгенерирован в результате сборки пакета
 * из ресурсов приложения. При следующей сборки пакета он будет сгенерирован заново.
 */
public final class R {
    public static final class anim {
        public static final int disappear = 0x7f040000;
        public static final int empty = 0x7f040001;
        public static final int grow_from_bottom = 0x7f040002;
        public static final int grow_from_bottomleft_to_topright = 0x7f040003;
        public static final int grow_from_bottomright_to_topleft = 0x7f040004;
        public static final int grow_from_top = 0x7f040005;
        public static final int grow_from_topleft_to_bottomright = 0x7f040006;
        public static final int grow_from_topright_to_bottomleft = 0x7f040007;
        public static final int pump_bottom = 0x7f040008;
        public static final int pump_top = 0x7f040009;
        public static final int shrink_from_bottom = 0x7f04000b;
        public static final int shrink_from_bottomleft_to_topright = 0x7f04000c;
        public static final int shrink_from_bottomright_to_topleft = 0x7f04000d;
        public static final int shrink_from_top = 0x7f04000e;
        public static final int shrink_from_topleft_to_bottomright = 0x7f04000f;
        public static final int shrink_from_topright_to_bottomleft = 0x7f040010;
        public static final int slide_in_left = 0x7f040013;
        public static final int slide_in_right = 0x7f040014;
        public static final int slide_out_down = 0x7f040015;
        public static final int slide_out_left = 0x7f040016;
        public static final int slide_out_right = 0x7f040017;
        public static final int slide_top_to_bottom = 0x7f04001a;
    }
    public static final class drawable {
        public static final int bt_facebook_connection = 0x7f020081;
        public static final int bt_facebook_connection_hover = 0x7f020082;
        public static final int bt_facebook_connection_selector = 0x7f020083;
        public static final int bt_twitter_connection = 0x7f020084;
        public static final int bt_twitter_connection_hover = 0x7f020085;
        public static final int bt_twitter_connection_selector = 0x7f020086;
        public static final int close = 0x7f020088;
        public static final int facebook_icon = 0x7f02009c;
        public static final int ic_launcher = 0x7f02009f;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f060000;
        public static final int AppTheme = 0x7f060001;
        public static final int Animations = 0x7f060002;
        public static final int Animations_PopDownMenu = 0x7f060003;
        public static final int Animations_PopDownMenu_Center = 0x7f060004;
        public static final int Animations_PopDownMenu_Left = 0x7f060005;
        public static final int Animations_PopDownMenu_Reflect = 0x7f060007;
        public static final int Animations_PopDownMenu_Right = 0x7f060006;
        public static final int Animations_PopUpMenu = 0x7f060008;
        public static final int Animations_PopUpMenu_Center = 0x7f060009;
        public static final int Animations_PopUpMenu_Left = 0x7f06000a;
        public static final int Animations_PopUpMenu_Reflect = 0x7f06000c;
        public static final int Animations_PopUpMenu_Right = 0x7f06000b;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int login_txt = 0x7f050001;
        public static final int logout_txt = 0x7f050002;
        public static final int tweet_error = 0x7f050004;
        public static final int tweet_error_date_time = 0x7f050007;
        public static final int tweet_error_duplicate = 0x7f050005;
        public static final int tweet_error_network = 0x7f050006;
        public static final int tweet_success = 0x7f050003;
    }
}
