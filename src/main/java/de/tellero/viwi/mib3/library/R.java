package de.tellero.viwi.mib3.library;

public final class R {
    public static final class id {
        public static final int action0 = 2131165184;
        public static final int end_padder = 2131165404;
        public static final int icon = 2131165429;
        public static final int info = 2131165495;
        public static final int text = 2131165780;
        public static final int text2 = 2131165781;
        public static final int time = 2131165784;
        public static final int title = 2131165786;
        public static final int action_divider = 2131165193;
        public static final int cancel_action = 2131165345;
        public static final int chronometer = 2131165357;
        public static final int custom = 2131165367;
        public static final int line1 = 2131165514;
        public static final int line3 = 2131165515;
        public static final int media_actions = 2131165673;
        public static final int normal = 2131165683;
        public static final int status_bar_latest_event_content = 2131165770;
    }

    public static final class color {
        public static final int cardview_dark_background = 2130968605;
        public static final int cardview_light_background = 2130968606;
        public static final int cardview_shadow_end_color = 2130968607;
        public static final int secondary_text_default_material_light = 2130968709;
        public static final int cardview_shadow_start_color = 2130968608;
        public static final int primary_text_default_material_dark = 2130968702;
        public static final int ripple_material_light = 2130968707;
        public static final int secondary_text_default_material_dark = 2130968708;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131230726;
        public static final int cancel_button_image_alpha = 2131230724;
    }

    public static final class string {
        public static final int app_name = 2131493500;
        public static final int status_bar_notification_info_overflow = 2131493541;
    }

    public static final class drawable {
        public static final int notification_template_icon_bg = 2131100207;
        public static final int ic_launcher = 2131100034;
    }

    public static final class layout {
        public static final int notification_template_part_time = 2131296397;
        public static final int notification_media_action = 2131296390;
        public static final int notification_template_media = 2131296395;
        public static final int notification_template_big_media_narrow = 2131296393;
        public static final int notification_template_part_chronometer = 2131296396;
        public static final int notification_media_cancel_action = 2131296391;
        public static final int notification_template_big_media = 2131296392;
    }

    public static final class raw {
        public static final int trusted_keystore = 2131427328;
    }

    public static final class style {
        public static final int CardView_Dark = 2131558549;
        public static final int CardView = 2131558548;
        public static final int CardView_Light = 2131558550;
    }

    public static final class dimen {
        public static final int cardview_default_elevation = 2131034219;
        public static final int cardview_default_radius = 2131034220;
        public static final int cardview_compat_inset_shadow = 2131034218;
        public static final int notification_subtext_size = 2131034313;
        public static final int notification_large_icon_height = 2131034311;
        public static final int notification_large_icon_width = 2131034312;
    }

    public static final class xml {
        public static final int automotive_app_desc = 2131689472;
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2130903040;
    }

    public static final class styleable {
        public static final int FloatingActionButton_fabSize = 4;
        public static final int FloatingActionButton_pressedTranslationZ = 5;
        public static final int CardView_cardMaxElevation = 3;
        public static final int CardView_cardUseCompatPadding = 5;
        public static final int CardView_contentPaddingRight = 9;
        public static final int CardView_contentPaddingLeft = 8;
        public static final int FloatingActionButton_borderWidth = 2;
        public static final int CardView_cardCornerRadius = 1;
        public static final int[] FloatingActionButton = new int[]{2130837549, 2130837550, 2130837553, 2130837629, 2130837641, 2130837732, 2130837740};
        public static final int FloatingActionButton_backgroundTint = 0;
        public static final int FloatingActionButton_elevation = 3;
        public static final int FloatingActionButton_rippleColor = 6;
        public static final int CardView_cardPreventCornerOverlap = 4;
        public static final int CardView_contentPadding = 6;
        public static final int CardView_cardElevation = 2;
        public static final int[] CardView = new int[]{2130837565, 2130837566, 2130837567, 2130837568, 2130837569, 2130837570, 2130837593, 2130837594, 2130837595, 2130837596, 2130837597};
        public static final int FloatingActionButton_backgroundTintMode = 1;
        public static final int CardView_contentPaddingTop = 10;
        public static final int CardView_cardBackgroundColor = 0;
        public static final int CardView_contentPaddingBottom = 7;
    }

    public static final class attr {
        public static final int cardMaxElevation = 2130837568;
        public static final int cardBackgroundColor = 2130837565;
        public static final int cardPreventCornerOverlap = 2130837569;
        public static final int contentPaddingRight = 2130837596;
        public static final int contentPadding = 2130837593;
        public static final int contentPaddingTop = 2130837597;
        public static final int contentPaddingBottom = 2130837594;
        public static final int cardElevation = 2130837567;
        public static final int contentPaddingLeft = 2130837595;
        public static final int cardCornerRadius = 2130837566;
        public static final int cardUseCompatPadding = 2130837570;
    }
}
