package jp.raltedex.lib;

public final class R {
    public static final class attr {
        public static final int icon=0x7f010000;
        public static final int text=0x7f010001;
    }
    public static final class drawable {
        public static final int balloon_overlay_bg_selector=0x7f02001a;
        public static final int balloon_overlay_close=0x7f02001b;
        public static final int balloon_overlay_focused=0x7f02001c;
        public static final int balloon_overlay_unfocused=0x7f02001d;
        public static final int icon_guide=0x7f02003a;
    }
    public static final class id {
        public static final int alert_chkbox_chk=0x7f070001;
        public static final int alert_chkbox_msg=0x7f070000;
        public static final int balloon_inner_btn1=0x7f070008;
        public static final int balloon_inner_btn2=0x7f070009;
        public static final int balloon_inner_buttons=0x7f070007;
        public static final int balloon_inner_layout=0x7f070003;
        public static final int balloon_item_snippet=0x7f070005;
        public static final int balloon_item_title=0x7f070004;
        public static final int balloon_main_layout=0x7f070002;
        public static final int close_img_button=0x7f070006;
        public static final int simpleitem_icon_guide=0x7f070061;
        public static final int simpleitem_img_category=0x7f070062;
        public static final int simpleitem_panel=0x7f070060;
        public static final int simpleitem_txt_category=0x7f070063;
    }
    public static final class layout {
        public static final int alert_chkbox=0x7f030000;
        public static final int balloon_overlay=0x7f030001;
        public static final int simpleitemview=0x7f030011;
    }
    public static final class styleable {
        public static final int[] SimpleItemView = { 0x7f010000, 0x7f010001 };
        public static final int SimpleItemView_icon=0;
        public static final int SimpleItemView_text=1;
    }
}
