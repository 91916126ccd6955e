package com.brirerex.bleandroid;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 0x7f030018;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 0x7f080000;
        public static final int AppTheme = 0x7f080001;
    }
}
