package cn.syretix.yinsou;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131492865;
        private string() {}
    }

    public static final class style {
        public static int Theme_YinSou = 2131558445;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;
        private mipmap() {}
    }
}
