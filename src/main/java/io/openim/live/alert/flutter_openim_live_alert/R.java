package io.openim.live.alert.flutter_openim_live_alert;

public final class R {
    private R() {}

    public static final class drawable {
        public static int accept_button = 0x7f08004f;
        public static int accept_button_nor = 0x7f080050;
        public static int accept_button_sel = 0x7f080051;
        public static int call_background = 0x7f08005d;
        public static int reject_button = 0x7f08008d;
        public static int reject_button_nor = 0x7f08008e;
        public static int reject_button_sel = 0x7f08008f;

        private drawable() {}
    }

    public static final class layout {
        public static int call = 0x7f0c001e;

        private layout() {}
    }

    public static final class id {
        public static int btn_accept = 0x7f09006c;
        public static int btn_reject = 0x7f09006d;
        public static int tv_title = 0x7f090180;

        private id() {}
    }
}
