package com.android.databinding.library;

public final class R {

    private R(){}
    public static final class integer{
        private integer(){}

        public static final int status_bar_notification_info_maxnum=0x7f0a000f;
    }
    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material=0x7f07006b;
        public static final int compat_button_inset_vertical_material=0x7f07006c;
        public static final int compat_button_padding_horizontal_material=0x7f07006d;
        public static final int compat_button_padding_vertical_material=0x7f07006e;
        public static final int compat_control_corner_material=0x7f07006f;
        public static final int notification_action_icon_size=0x7f07011e;
        public static final int notification_action_text_size=0x7f07011f;
        public static final int notification_big_circle_margin=0x7f070120;
        public static final int notification_content_margin_start=0x7f070121;
        public static final int notification_large_icon_height=0x7f070122;
        public static final int notification_large_icon_width=0x7f070123;
        public static final int notification_main_column_padding_top=0x7f070124;
        public static final int notification_media_narrow_margin=0x7f070125;
        public static final int notification_right_icon_size=0x7f070126;
        public static final int notification_right_side_padding_top=0x7f070127;
        public static final int notification_small_icon_background_padding=0x7f070128;
        public static final int notification_small_icon_size_as_large=0x7f070129;
        public static final int notification_subtext_size=0x7f07012a;
        public static final int notification_top_pad=0x7f07012b;
        public static final int notification_top_pad_large_text=0x7f07012c;
    }

    public static final class drawable {
        private drawable() {}

        public static final int notification_action_background=0x7f080146;
        public static final int notification_bg=0x7f080147;
        public static final int notification_bg_low=0x7f080148;
        public static final int notification_bg_low_normal=0x7f080149;
        public static final int notification_bg_low_pressed=0x7f08014a;
        public static final int notification_bg_normal=0x7f08014b;
        public static final int notification_bg_normal_pressed=0x7f08014c;
        public static final int notification_icon_background=0x7f08014e;
        public static final int notification_template_icon_bg=0x7f08014f;
        public static final int notification_template_icon_low_bg=0x7f080150;
        public static final int notification_tile_bg=0x7f080151;
        public static final int notify_panel_notification_icon_bg=0x7f080152;
    }

    public static final class attr {
        private attr() {}

        public static final int font=0x7f040103;
        public static final int fontProviderAuthority=0x7f040105;
        public static final int fontProviderCerts=0x7f040106;
        public static final int fontProviderFetchStrategy=0x7f040107;
        public static final int fontProviderFetchTimeout=0x7f040108;
        public static final int fontProviderPackage=0x7f040109;
        public static final int fontProviderQuery=0x7f04010a;
        public static final int fontStyle=0x7f04010b;
        public static final int fontWeight=0x7f04010d;
    }

    public static final class bool {
        private bool() {}

        public static final int abc_action_bar_embed_tabs=0x7f050000;
    }

    public static final class color {
        private color() {}

        public static final int notification_action_color_filter=0x7f0600a7;
        public static final int notification_icon_bg_color=0x7f0600a8;
        public static final int ripple_material_light=0x7f0600b6;
        public static final int secondary_text_default_material_light=0x7f0600b8;
    }

    public static final class id {
        private id() {}

        public static final int action_container=0x7f090012;
        public static final int action_divider=0x7f090014;
        public static final int action_image=0x7f090017;
        public static final int action_text=0x7f090024;
        public static final int actions=0x7f090027;
        public static final int async=0x7f09003c;
        public static final int blocking=0x7f090048;
        public static final int chronometer=0x7f090081;
        public static final int dataBinding;
        public static final int forever=0x7f090127;
        public static final int icon=0x7f090144;
        public static final int icon_group=0x7f090145;
        public static final int info=0x7f090164;
        public static final int italic=0x7f09016b;
        public static final int line1=0x7f090195;
        public static final int line3=0x7f090196;
        public static final int normal=0x7f0901f0;
        public static final int notification_background=0x7f0901f2;
        public static final int notification_main_column=0x7f0901f3;
        public static final int notification_main_column_container=0x7f0901f4;
        public static final int right_icon=0x7f090242;
        public static final int right_side=0x7f090243;
        public static final int text=0x7f090292;
        public static final int text2=0x7f090293;
        public static final int time=0x7f0902d2;
        public static final int title=0x7f0902d3;

        static {
            dataBinding=0x7f0900ae;
        }
    }

    public static final class layout {
        private layout() {}

        public static final int notification_action=0x7f0c0101;
        public static final int notification_action_tombstone=0x7f0c0102;
        public static final int notification_template_custom_big=0x7f0c010b;
        public static final int notification_template_icon_group=0x7f0c010c;
        public static final int notification_template_part_chronometer=0x7f0c0110;
        public static final int notification_template_part_time=0x7f0c0111;
    }

    public static final class string {
        private string() {}

        public static final int status_bar_notification_info_overflow=0x7f100147;
    }

    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification=0x7f110139;
        public static final int TextAppearance_Compat_Notification_Info=0x7f11013a;
        public static final int TextAppearance_Compat_Notification_Line2=0x7f11013c;
        public static final int TextAppearance_Compat_Notification_Time=0x7f11013f;
        public static final int TextAppearance_Compat_Notification_Title=0x7f110141;
        public static final int Widget_Compat_NotificationActionContainer=0x7f1101eb;
        public static final int Widget_Compat_NotificationActionText=0x7f1101ec;
    }

    public static final class styleable {
        private styleable() {}

        public static final int FontFamily_fontProviderAuthority=0x00000000;
        public static final int FontFamily_fontProviderCerts=0x00000001;
        public static final int FontFamily_fontProviderFetchStrategy=0x00000002;
        public static final int FontFamily_fontProviderFetchTimeout=0x00000003;
        public static final int FontFamily_fontProviderPackage=0x00000004;
        public static final int FontFamily_fontProviderQuery=0x00000005;
        public static final int FontFamilyFont_android_font=0;
        public static final int FontFamilyFont_android_fontStyle=2;
        public static final int FontFamilyFont_android_fontVariationSettings=4;
        public static final int FontFamilyFont_android_fontWeight=1;
        public static final int FontFamilyFont_android_ttcIndex=3;
        public static final int FontFamilyFont_font=5;
        public static final int FontFamilyFont_fontStyle=6;
        public static final int FontFamilyFont_fontVariationSettings=7;
        public static final int FontFamilyFont_fontWeight=8;
        public static final int FontFamilyFont_ttcIndex=9;
        public static final int[] FontFamily = {
                0x7f040105, 0x7f040106, 0x7f040107, 0x7f040108,
                0x7f040109, 0x7f04010a
        };
        public static final int[] FontFamilyFont = {
                0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
                0x01010570, 0x7f040103, 0x7f04010b, 0x7f04010c,
                0x7f04010d, 0x7f040260
        };
    }
}
