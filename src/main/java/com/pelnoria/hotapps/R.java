package com.pelnoria.hotapps;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int expander=0x7f020000;
        public static final int fireball=0x7f020001;
        public static final int hot_item_background=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int icon2=0x7f020004;
        public static final int logo=0x7f020005;
        public static final int splash_bg=0x7f020006;
    }
    public static final class id {
        public static final int ImageView01=0x7f060007;
        public static final int LinearLayout01=0x7f060004;
        public static final int app_icon=0x7f060003;
        public static final int application_row_text=0x7f060005;
        public static final int application_row_usage=0x7f060006;
        public static final int categorySpinner=0x7f060002;
        public static final int chartView=0x7f06000c;
        public static final int discoverView=0x7f060001;
        public static final int draw_graph_button=0x7f060008;
        public static final int package_icon=0x7f06000a;
        public static final int package_title=0x7f06000b;
        public static final int shakeText=0x7f060000;
        public static final int shareText=0x7f06000d;
        public static final int share_web_view=0x7f06000e;
        public static final int splash_view=0x7f06000f;
        public static final int upload_icons_button=0x7f060009;
    }
    public static final class layout {
        public static final int discover=0x7f030000;
        public static final int hot_list_layout=0x7f030001;
        public static final int hot_list_row=0x7f030002;
        public static final int main=0x7f030003;
        public static final int share=0x7f030004;
        public static final int splash=0x7f030005;
        public static final int tabbed_hot_list=0x7f030006;
    }
    public static final class string {
        public static final int hello=0x7f050000;
        public static final int app_name=0x7f050001;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
}
