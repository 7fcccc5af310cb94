package tv.zenvilio.litritv2;

public final class R {

    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f050065;
        public static int onBackground = 0x7f0502f7;
        public static int zenvilio_blue = 0x7f050066;
        public static int white = 0x7f050312;
        public static int black = 0x7f050023;
        public static int background = 0x7f05001d;
        public static int background_dark = 0x7f05001e;
        public static int card_background_dark = 0x7f050030;
        public static int text_secondary = 0x7f05030f;
        public static int button_background_dark = 0x7f05002a;
        public static int button_pressed_dark = 0x7f05002d;
        public static int quality_good = 0x7f050301;
        public static int quality_medium = 0x7f050302;
        public static int quality_bad = 0x7f050300;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165336;
        public static int ic_launcher_foreground = 2131165337;
        public static int ic_lock_closed = 2131165339;
        public static int ic_lock_open = 2131165340;
        public static int ic_zenvilio_monitor = 2131165338;
        public static int litritv2_banner_top = 2131165350;
        public static int logo_transparent = 2131165351;
        public static int bg_app_item = 2131165305;
        public static int bg_button_outline_zenvilio = 2131165307;
        public static int cursor_bg = 2131165320;
        public static int tv_focus_selector = 2131165429;
        public static int splash_bg = 2131165425;
        public static int bg_button_gray = 2131165306;
        public static int bg_card_zenvilio = 2131165308;
        public static int bg_chip_closed = 2131165309;
        public static int bg_chip_open = 2131165310;
        public static int bg_chip_protected = 2131165311;
        public static int menu_item_background = 2131165373;

        private drawable() {
        }
    }

    public static final class id {
        public static int root = 2131231107;
        public static int leftPanel = 2131230959;
        public static int rightPanel = 2131231103;
        public static int logo = 2131230970;
        public static int menuButton = 2131230996;
        public static int cursorView = 2131230852;
        public static int speedGauge = 2131231155;
        public static int tvGaugeUnit = 2131231242;
        public static int tvGaugeStatus = 2131231241;
        public static int progressBar = 2131231093;
        public static int menuPanel = 2131231006;
        public static int menuTitle = 2131231008;
        public static int menuSpeed = 2131231007;
        public static int menuDarkMode = 2131230998;
        public static int menuMaintenanceTitle = 2131231005;
        public static int menuMaintenanceSpeedTest = 2131231004;
        public static int menuMaintenanceApps = 2131231001;
        public static int menuMaintenanceInfo = 2131231002;
        public static int menuMaintenanceSeparator = 2131231003;
        public static int menuClearCache = 2131230997;
        public static int menuDownloads = 2131230999;
        public static int menuToggleCursor = 2131231009;
        public static int menuExit = 2131231000;
        public static int footerRoot = 2131230917;
        public static int rowStartStop = 2131231116;
        public static int btnStart = 2131230810;
        public static int btnStop = 2131230811;
        public static int rowDownloadUpload = 2131231113;
        public static int rowPingLatencyJitter = 2131231114;
        public static int rowQualityStreaming = 2131231115;
        public static int tvDownloadTitle = 2131231238;
        public static int tvDownloadUnit = 2131231239;
        public static int tvDownloadValue = 2131231240;
        public static int tvUploadTitle = 2131231257;
        public static int tvUploadUnit = 2131231258;
        public static int tvUploadValue = 2131231259;
        public static int cardPing = 2131230820;
        public static int tvPingTitle = 2131231248;
        public static int txtPingValue = 2131231261;
        public static int cardLatency = 2131230818;
        public static int tvLatencyTitle = 2131231244;
        public static int tvLatencyValue = 2131231245;
        public static int cardJitter = 2131230817;
        public static int tvJitterTitle = 2131231243;
        public static int txtJitterValue = 2131231260;
        public static int cardQuality = 2131230821;
        public static int tvQualityTitle = 2131231250;
        public static int txtQuality = 2131231262;
        public static int cardStreaming = 2131230822;
        public static int tvStreamingTitle = 2131231253;
        public static int tvStreamingHint = 2131231252;
        public static int tvStreamingValue = 2131231254;
        public static int cardNetwork = 2131230819;
        public static int cardDevice = 2131230815;
        public static int progress = 2131231092;
        public static int txtSpeedValue = 2131231263;
        public static int speedGaugeContainer = 2131231156;
        public static int optionsContainer = 2131231074;
        public static int progressContainer = 2131231094;
        public static int legendRow = 2131230962;
        public static int cardsContainer = 2131230824;
        public static int cardDownload = 2131230816;
        public static int cardUpload = 2131230823;
        public static int emptyView = 2131230895;
        public static int downloadProgress = 2131230874;
        public static int listDownloads = 2131230966;
        public static int titleDownloads = 2131231217;
        public static int buttonClose = 2131230812;
        public static int downloadStatusText = 2131230879;
        public static int downloadStatusPanel = 2131230878;
        public static int downloadProgressText = 2131230877;
        public static int downloadProgressPanel = 2131230876;
        public static int rvAppList = 2131231118;
        public static int tvProgressCount = 2131231249;
        public static int downloadProgressBar = 2131230875;
        public static int btnClose = 2131230808;
        public static int btnCloseAll = 2131230809;
        public static int tvLockLegend = 2131231246;
        public static int tvTitleAppManager = 2131231255;
        public static int ivIcon = 2131230947;
        public static int tvAppName = 2131231236;
        public static int tvPackageName = 2131231247;
        public static int lockIcon = 2131230969;
        public static int cursorHint = 2131230851;
        public static int ivToastBanner = 2131230948;
        public static int toastRoot = 2131231220;
        public static int tvDialogTitle = 2131231237;
        public static int root_speed_test = 2131231111;
        public static int root_app_manager = 2131231110;
        public static int titleView = 2131231218;
        public static int textDate = 2131231195;
        public static int textNetworkValue = 2131231199;
        public static int textAppValue = 2131231193;
        public static int textConnectivityValue = 2131231194;
        public static int textWebViewValue = 2131231204;
        public static int textDeviceValue = 2131231196;
        public static int webview = 2131231276;
        public static int splash = 2131231157;
        public static int rootDownloads = 2131231108;
        public static int textFileName = 2131231198;
        public static int labelNetwork = 2131230954;
        public static int labelApp = 2131230951;
        public static int labelConnectivity = 2131230952;
        public static int labelWebView = 2131230955;
        public static int labelDevice = 2131230953;
        public static int rootSystemInfo = 2131231109;
        public static int tvStateChip = 2131231251;
        public static int tvTitleSpeedTest = 2131231256;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_app_manager = 2131427356;
        public static int activity_downloads = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_speed_test = 2131427359;
        public static int activity_system_info = 2131427360;
        public static int app_manager_footer = 2131427361;
        public static int dialog_app_options = 2131427378;
        public static int item_app_manager = 2131427381;
        public static int item_dialog_option = 2131427382;
        public static int item_download = 2131427383;
        public static int view_toast_remote = 2131427445;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int ZenvilioButtonOverride = 2131755298;
        public static int Theme_ZenvilioTV2 = 2131755560;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }
}
