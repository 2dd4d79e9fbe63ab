package androidx.navigation.common;

public final class R {
    private R() { }

    public static final class attr {
        public static final int action = 0x7F030000;
        public static final int argType = 0x7F030035;
        public static final int destination = 0x7F030148;
        public static final int enterAnim = 0x7F03017B;
        public static final int exitAnim = 0x7F030183;
        public static final int launchSingleTop = 0x7F03022A;
        public static final int mimeType = 0x7F0302C0;
        public static final int nullable = 0x7F0302EC;
        public static final int popEnterAnim = 0x7F030313;
        public static final int popExitAnim = 0x7F030314;
        public static final int popUpTo = 0x7F030315;
        public static final int popUpToInclusive = 0x7F030316;
        public static final int popUpToSaveState = 0x7F030317;
        public static final int restoreState = 0x7F030330;
        public static final int route = 0x7F030335;
        public static final int startDestination = 0x7F030364;
        public static final int uri = 0x7F030424;

        private attr() {}
    }

    public static final class styleable {

        public static final int[] NavAction = {
            0x010100D0, 0x7f030148, 0x7f03017b, 0x7f030183,
            0x7f03022a, 0x7f030313, 0x7f030314, 0x7f030315,
            0x7f030316, 0x7f030317, 0x7f030330
        };

        public static final int NavAction_android_id = 0;
        public static final int NavAction_destination = 1;
        public static final int NavAction_enterAnim = 2;
        public static final int NavAction_exitAnim = 3;
        public static final int NavAction_launchSingleTop = 4;
        public static final int NavAction_popEnterAnim = 5;
        public static final int NavAction_popExitAnim = 6;
        public static final int NavAction_popUpTo = 7;
        public static final int NavAction_popUpToInclusive = 8;
        public static final int NavAction_popUpToSaveState = 9;
        public static final int NavAction_restoreState = 10;

        public static final int[] NavArgument = {
            0x01010003, 0x010101ed, 0x7f030035, 0x7f0302ec
        };

        public static final int NavArgument_android_defaultValue = 1;
        public static final int NavArgument_android_name = 0;
        public static final int NavArgument_argType = 2;
        public static final int NavArgument_nullable = 3;

        public static final int[] NavDeepLink = {
            0x010104ee, 0x7f030000, 0x7f0302c0, 0x7f030424
        };

        public static final int NavDeepLink_android_autoVerify = 0;
        public static final int NavDeepLink_action = 1;
        public static final int NavDeepLink_mimeType = 2;
        public static final int NavDeepLink_uri = 3;

        public static final int[] NavGraphNavigator = {
            0x7f030364
        };

        public static final int NavGraphNavigator_startDestination = 0;

        public static final int[] Navigator = {
            0x01010001, 0x010100D0, 0x7f030335
        };

        public static final int Navigator_android_id = 1;
        public static final int Navigator_android_label = 0;
        public static final int Navigator_route = 2;

        private styleable() {}
    }

}
