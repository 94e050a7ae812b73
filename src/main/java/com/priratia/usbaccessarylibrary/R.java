package com.priratia.usbaccessarylibrary;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0c027c;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050043;
        public static final int activity_vertical_margin=0x7f050044;
    }
}
