package io.openim;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "chat.chat99.chatpro";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2052;
    public static final String VERSION_NAME = "4.0.0";
    public static final String QLCK_ACCESS_KEY = "YOUR_QLCK_ACCESS_KEY";
    public static final String QLCK_UUID = "f+R47NJs2TLa7MCv+592YhMTHlwdPW+8VHOW7cSVZlpT2nZIbRJiHD5R8yl4CppD7AHo65yuR+nvzjjKoA0zowEWs6gBNu/Bv9Fog4LB50ZkP++kQC6LVBB645Fi5HLmQEum";
}
