package com.lanrilia.library.facemaker;

public final class R {
    public static final class xml{
        public static final int provider_paths=0x7f040000;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020017;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
    }
    public static final class string {
        public static final int action_settings=0x7f050017;
        public static final int app_name=0x7f050018;
        public static final int hello_world=0x7f050019;
        public static final int subscription_key=0x7f05001a;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
    }

}
