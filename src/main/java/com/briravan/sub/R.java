package com.briravan.sub;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int accent_pink = 0x7f05001b;
        public static int brand_primary = 0x7f050023;
        public static int ic_calc_background = 0x7f05006d;
        public static int ic_launcher_background = 0x7f05006e;
        public static int notification_accent = 0x7f0502fd;
        public static int purple_500 = 0x7f050308;
        public static int purple_700 = 0x7f050309;
        public static int white = 0x7f05031a;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_app_gradient = 0x7f070079;
        public static int bg_balance_card = 0x7f07007a;
        public static int bg_button_brand = 0x7f07007b;
        public static int bg_button_pink = 0x7f07007c;
        public static int bg_card = 0x7f07007d;
        public static int bg_glass_card = 0x7f07007e;
        public static int bg_pill = 0x7f07007f;
        public static int bg_pill_gradient = 0x7f070080;
        public static int bg_tabs_bar = 0x7f070081;
        public static int bg_tabs_bar_gradient = 0x7f070082;
        public static int ic_calc_foreground = 0x7f0700a6;
        public static int ic_key = 0x7f0700af;
        public static int ic_launcher_foreground = 0x7f0700b1;
        public static int ic_lock = 0x7f0700b2;
        public static int ic_login = 0x7f0700b3;
        public static int ic_notification_shield = 0x7f0700bb;
        public static int ic_stat_notification = 0x7f0700bd;
        public static int ic_tile_shield = 0x7f0700be;
    }

    public static final class id {
        private id() {}

        public static int appContainer = 0x7f08004e;
        public static int applyPromoButton = 0x7f08004f;
        public static int authStatus = 0x7f080053;
        public static int balanceCardContainer = 0x7f080058;
        public static int balanceText = 0x7f080059;
        public static int checkAccountButton = 0x7f08006d;
        public static int codeInput = 0x7f080076;
        public static int copyRefButton = 0x7f080081;
        public static int diagAccountStatus = 0x7f080094;
        public static int diagInstruction = 0x7f080095;
        public static int diagResultText = 0x7f080096;
        public static int diagSection = 0x7f080097;
        public static int emailInput = 0x7f0800ad;
        public static int globalProgress = 0x7f0800c9;
        public static int homeInfoText = 0x7f0800d6;
        public static int homeSection = 0x7f0800d7;
        public static int loginButton = 0x7f0800f5;
        public static int logoutButton = 0x7f0800f6;
        public static int modeCodeButton = 0x7f080113;
        public static int modeLoginButton = 0x7f080114;
        public static int modeRegisterButton = 0x7f080115;
        public static int networkTestButton = 0x7f080149;
        public static int openSiteButton = 0x7f080153;
        public static int openSubsButton = 0x7f080154;
        public static int passwordInput = 0x7f08016b;
        public static int promoArrow = 0x7f080178;
        public static int promoCard = 0x7f080179;
        public static int promoContent = 0x7f08017a;
        public static int promoHeader = 0x7f08017b;
        public static int promoInput = 0x7f08017c;
        public static int refLinkText = 0x7f080180;
        public static int refSection = 0x7f080181;
        public static int refText = 0x7f080182;
        public static int refreshButton = 0x7f080183;
        public static int repairKeyButton = 0x7f080184;
        public static int shareRefButton = 0x7f0801a4;
        public static int subsSection = 0x7f0801c5;
        public static int subscriptionsList = 0x7f0801c6;
        public static int tariffsList = 0x7f0801d5;
        public static int topupAmountInput = 0x7f0801ed;
        public static int topupButton = 0x7f0801ee;
        public static int userIdText = 0x7f080200;
        public static int walletSection = 0x7f080209;
        public static int walletStatusText = 0x7f08020a;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_calc_launcher = 0x7f0d0000;
        public static int ic_launcher = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;
        public static int calc_app_name = 0x7f100024;
    }

    public static final class style {
        private style() {}

        public static int Theme_BriraVanSubApp = 0x7f11022c;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f130001;
    }
}
