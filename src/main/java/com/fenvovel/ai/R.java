package com.fenvovel.ai;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_FenvoVelAI = 0x7f0e010d;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f100000;

        private xml() {}
    }

    public static final class drawable {
        public static int img_advisor_1    = 0x7f07005e;
        public static int img_advisor_2    = 0x7f07005f;
        public static int img_advisor_3    = 0x7f070060;
        public static int img_advisor_4    = 0x7f070061;
        public static int img_advisor_5    = 0x7f070062;
        public static int img_advisor_6    = 0x7f070063;
        public static int img_advisor_7    = 0x7f070064;
        public static int img_advisor_8    = 0x7f070065;
        public static int img_advisor_9    = 0x7f070066;
        public static int img_robot_avatar = 0x7f070068;
        public static int img_subscribe_banner = 0x7f070069;
        public static int img_money_bag    = 0x7f070067;
        public static int ic_launcher_foreground = 0x7f07005d;

        private drawable() {}
    }
}
