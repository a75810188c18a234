package com.landavio.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int primary = 0x7f060301;
        public static int primary_dark = 0x7f060302;
        public static int danger_red = 0x7f060039;
        public static int dark_bg = 0x7f06003a;
        public static int card_bg = 0x7f060032;
        public static int card_item_bg = 0x7f060034;
        public static int card_border = 0x7f060033;
        public static int text_secondary = 0x7f060318;
        public static int text_muted = 0x7f060317;
        public static int badge_green_bg = 0x7f060025;
        public static int badge_green_text = 0x7f060026;
        public static int badge_amber_bg = 0x7f060021;
        public static int badge_amber_text = 0x7f060022;
        public static int badge_blue_bg = 0x7f060023;
        public static int badge_blue_text = 0x7f060024;
        public static int white = 0x7f06031b;
        public static int black = 0x7f060027;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_pin_shield_badge = 0x7f080082;
        public static int bg_pin_button = 0x7f080080;
        public static int bg_admin_dialog = 0x7f080079;
        public static int bg_admin_section = 0x7f08007a;
        public static int bg_badge_pill = 0x7f08007b;
        public static int bg_pin_pad_card = 0x7f080081;
        public static int pin_dot_empty = 0x7f080143;
        public static int pin_dot_filled = 0x7f080145;
        public static int pin_dot_success = 0x7f080146;
        public static int pin_dot_error = 0x7f080144;
        public static int pairing_code_background = 0x7f080142;
        public static int ic_launcher_background = 0x7f0800e9;
        public static int ic_launcher_foreground = 0x7f0800ea;
        // Nav bar drawables
        public static int bg_nav_bar = 0x7f08007c;
        public static int bg_nav_pill = 0x7f08007f;
        public static int bg_nav_btn = 0x7f08007d;
        public static int bg_nav_logo_container = 0x7f08007e;
        public static int nav_gradient_overlay = 0x7f080133;
        public static int ic_nav_arrow_back = 0x7f0800f2;
        public static int ic_nav_arrow_forward = 0x7f0800f3;
        public static int ic_nav_home = 0x7f0800f4;
        public static int ic_nav_refresh = 0x7f0800f5;
        public static int ic_pin_backspace = 0x7f0800f6;
        public static int ic_pin_shield = 0x7f0800f7;
    }

    public static final class id {
        private id() {}
        // PIN dialog
        public static int tvPinSubtitle = 0x7f0a025f;
        public static int pinDotsContainer = 0x7f0a01b7;
        public static int tvPinError = 0x7f0a025e;
        public static int btnPinClose = 0x7f0a0074;
        public static int btnKey0 = 0x7f0a0064;
        public static int btnKey1 = 0x7f0a0065;
        public static int btnKey2 = 0x7f0a0066;
        public static int btnKey3 = 0x7f0a0067;
        public static int btnKey4 = 0x7f0a0068;
        public static int btnKey5 = 0x7f0a0069;
        public static int btnKey6 = 0x7f0a006a;
        public static int btnKey7 = 0x7f0a006b;
        public static int btnKey8 = 0x7f0a006c;
        public static int btnKey9 = 0x7f0a006d;
        public static int btnKeyBackspace = 0x7f0a006e;
        public static int btnKeyClear = 0x7f0a006f;
        // Admin menu
        public static int tvAdminDeviceInfo = 0x7f0a024f;
        public static int rowAndroidSettings = 0x7f0a01c9;
        public static int rowSignageMode = 0x7f0a01d8;
        public static int rowToggleLock = 0x7f0a01da;
        public static int rowAutoRunOnBoot = 0x7f0a01ca;
        public static int rowConnectPrinter = 0x7f0a01cd;
        public static int rowPrinterSetup = 0x7f0a01d4;
        public static int rowExitApp = 0x7f0a01d0;
        public static int rowReload = 0x7f0a01d5;
        public static int rowClearCache = 0x7f0a01cc;
        public static int rowPairing = 0x7f0a01d3;
        public static int rowServerUrl = 0x7f0a01d7;
        public static int rowTargetUrl = 0x7f0a01d9;
        public static int rowUpdatePermission = 0x7f0a01db;
        public static int rowCheckUpdate = 0x7f0a01cb;
        public static int rowSecurityHardening = 0x7f0a01d6;
        public static int rowDefaultLauncher = 0x7f0a01ce;
        public static int rowKioskSetupDefaults = 0x7f0a01d2;
        public static int rowDeviceOwner = 0x7f0a01cf;
        public static int rowActiveExperience = 0x7f0a01c8;
        public static int rowHomeLauncher = 0x7f0a01d1;
        public static int tvLauncherSubtitle = 0x7f0a0257;
        public static int tvUpdatePermissionIcon = 0x7f0a0270;
        public static int tvUpdatePermissionSubtitle = 0x7f0a0271;
        public static int tvSignageModeSubtitle = 0x7f0a026e;
        public static int tvSignageModeBadge = 0x7f0a026d;
        public static int tvKioskLockSubtitle = 0x7f0a0256;
        public static int tvKioskLockBadge = 0x7f0a0255;
        public static int tvAutoRunSubtitle = 0x7f0a0251;
        public static int tvAutoRunBadge = 0x7f0a0250;
        public static int tvPrinterStatusSubtitle = 0x7f0a0261;
        public static int tvPrinterBadge = 0x7f0a0260;
        public static int tvQuickInfoSub = 0x7f0a0267;
        public static int tvQuickSerialNumber = 0x7f0a0269;
        public static int tvQuickKioskStatus = 0x7f0a0268;
        public static int tvQuickDeviceId = 0x7f0a0265;
        public static int tvQuickDeviceName = 0x7f0a0266;
        public static int btnQuickInfoClose = 0x7f0a0076;
        public static int tvProfileSubtitle = 0x7f0a0263;
        public static int tvProfileBadge = 0x7f0a0262;
        public static int tvSecurityHardeningSubtitle = 0x7f0a026b;
        public static int tvSecurityHardeningBadge = 0x7f0a026a;
        public static int tvDeviceOwnerSubtitle = 0x7f0a0254;
        public static int tvDeviceOwnerBadge = 0x7f0a0253;
        public static int tvPairingSubtitle = 0x7f0a025d;
        public static int tvPairingBadge = 0x7f0a025a;
        public static int tvServerUrlSubtitle = 0x7f0a026c;
        public static int tvTargetUrlSubtitle = 0x7f0a026f;
        public static int tvUpdateSubtitle = 0x7f0a0272;
        public static int btnAdminClose = 0x7f0a0063;
        // Pairing
        public static int pairingOverlay = 0x7f0a01aa;
        public static int tvPairingCode = 0x7f0a025b;
        public static int tvDeviceId = 0x7f0a0252;
        public static int tvPairingStatus = 0x7f0a025c;
        public static int pairingProgressBar = 0x7f0a01ab;
        // Screensaver
        public static int screensaverOverlay = 0x7f0a01e2;
        public static int screensaverPlayerView = 0x7f0a01e3;
        // WebView
        public static int webView = 0x7f0a0283;
        public static int topGestureBarrier = 0x7f0a0244;
        public static int btnQuickDismiss = 0x7f0a0075;
        public static int tvQuickAppVersion = 0x7f0a0264;
        // Nav bar
        public static int navLogoContainer = 0x7f0a0180;
        public static int ivNavBackground = 0x7f0a0131;
        public static int ivNavLogo = 0x7f0a0132;
        public static int navTitleGroup = 0x7f0a0181;
        public static int tvNavTitle = 0x7f0a0259;
        public static int tvNavSubtitle = 0x7f0a0258;
        public static int navDivider = 0x7f0a017f;
        public static int navControlsPill = 0x7f0a017e;
        public static int vNavOverlay = 0x7f0a0278;
        public static int navBarLayout = 0x7f0a017d;
        public static int btnNavBack = 0x7f0a0070;
        public static int btnNavHome = 0x7f0a0072;
        public static int btnNavForward = 0x7f0a0071;
        public static int btnNavRefresh = 0x7f0a0073;
        public static int ivKioskLogo = 0x7f0a0130;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
        public static int device_admin_description = 0x7f11002f;
        public static int device_admin_label = 0x7f110030;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0d001c;
        public static int dialog_admin_pin = 0x7f0d002e;
        public static int dialog_admin_menu = 0x7f0d002d;
        public static int dialog_quick_device_info = 0x7f0d002f;
    }

    public static final class style {
        private style() {}
        public static int Theme_LandaVio_NoActionBar = 0x7f12024d;
        public static int Theme_LandaVio_Fullscreen = 0x7f12024c;
        public static int Widget_LandaVio_PinButton = 0x7f120360;
        public static int Widget_LandaVio_PinButton_Secondary = 0x7f120361;
    }

    public static final class xml {
        private xml() {}
        public static int device_filter = 0x7f140001;
        public static int device_admin = 0x7f140000;
        public static int file_paths = 0x7f140002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
    }
}
