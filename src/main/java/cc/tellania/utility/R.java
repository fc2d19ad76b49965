package cc.tellania.utility;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2130837506;
        public static int purple_200 = 2130837511;
        public static int purple_500 = 2130837512;
        public static int purple_700 = 2130837513;
        public static int teal_200 = 2130837514;
        public static int teal_700 = 2130837515;
        public static int white = 2130837518;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2130968584;
        public static int ic_launcher_foreground = 2130968585;
        public static int tellania_logo = 2130968587;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
        public static int ic_launcher_monochrome = 2131230723;
        public static int ic_launcher_round = 2131230724;
    }

    public static final class string {
        private string() {
        }

        public static int about_privacy = 2131296256;
        public static int adc_qualified = 2131296257;
        public static int adc_unqualified = 2131296258;
        public static int add_device = 2131296259;
        public static int agree = 2131296260;
        public static int app_name = 2131296264;
        public static int available_devices = 2131296265;
        public static int back = 2131296266;
        public static int balance = 2131296267;
        public static int balance_sides = 2131296268;
        public static int balance_value = 2131296269;
        public static int basic_information = 2131296270;
        public static int battery = 2131296271;
        public static int battery_level = 2131296272;
        public static int bluetooth_low_energy = 2131296273;
        public static int bluetooth_off = 2131296274;
        public static int bluetooth_unavailable = 2131296275;
        public static int cadence = 2131296276;
        public static int calibrate = 2131296277;
        public static int calibrate_supporting = 2131296278;
        public static int calibrating = 2131296279;
        public static int calibration_confirm = 2131296280;
        public static int calibration_failed = 2131296281;
        public static int calibration_offsets = 2131296282;
        public static int calibration_success = 2131296283;
        public static int calibration_zero = 2131296284;
        public static int cancel = 2131296292;
        public static int clear_logs = 2131296293;
        public static int clear_logs_warning = 2131296294;
        public static int confirm = 2131296297;
        public static int connect_action = 2131296298;
        public static int connected = 2131296299;
        public static int connecting = 2131296300;
        public static int contact_intro = 2131296301;
        public static int contact_us = 2131296302;
        public static int csv_headers = 2131296303;
        public static int csv_temperature = 2131296304;
        public static int current_abnormal = 2131296305;
        public static int current_charging = 2131296306;
        public static int current_five_second_average = 2131296307;
        public static int current_normal = 2131296308;
        public static int current_realtime = 2131296309;
        public static int current_value = 2131296310;
        public static int current_version = 2131296311;
        public static int deep_sleep = 2131296312;
        public static int deep_sleep_final = 2131296313;
        public static int deep_sleep_supporting = 2131296314;
        public static int deep_sleep_warning = 2131296315;
        public static int delete = 2131296318;
        public static int delete_device_confirm = 2131296319;
        public static int device_controls = 2131296320;
        public static int device_details = 2131296321;
        public static int device_id = 2131296322;
        public static int device_identity = 2131296323;
        public static int device_logs = 2131296324;
        public static int device_management = 2131296325;
        public static int devices_discovered = 2131296326;
        public static int dfu_progress = 2131296330;
        public static int dfu_rescue = 2131296331;
        public static int disagree = 2131296356;
        public static int disconnected = 2131296357;
        public static int email_support = 2131296359;
        public static int error = 2131296360;
        public static int event_calibration = 2131296361;
        public static int event_history = 2131296362;
        public static int event_power_on = 2131296363;
        public static int event_running = 2131296364;
        public static int event_sleep = 2131296365;
        public static int event_unknown = 2131296366;
        public static int export_csv = 2131296367;
        public static int export_logs = 2131296368;
        public static int firmware = 2131296369;
        public static int firmware_available = 2131296370;
        public static int firmware_confirm = 2131296371;
        public static int firmware_no_release_notes = 2131296372;
        public static int firmware_release_notes = 2131296373;
        public static int firmware_rollback_confirm = 2131296374;
        public static int firmware_rollback_hint = 2131296375;
        public static int firmware_rollback_versions = 2131296376;
        public static int firmware_subtitle = 2131296377;
        public static int firmware_supporting = 2131296378;
        public static int firmware_up_to_date = 2131296379;
        public static int firmware_update = 2131296380;
        public static int firmware_upgrade_now = 2131296381;
        public static int firmware_version = 2131296382;
        public static int firmware_wireless_hint = 2131296383;
        public static int firmware_wireless_title = 2131296384;
        public static int first_ride_body = 2131296385;
        public static int first_ride_title = 2131296386;
        public static int hardware_info = 2131296387;
        public static int hardware_subtitle = 2131296388;
        public static int hardware_supporting = 2131296389;
        public static int help = 2131296390;
        public static int help_calibrate_body = 2131296391;
        public static int help_calibrate_title = 2131296392;
        public static int help_center = 2131296393;
        public static int help_connect_body = 2131296394;
        public static int help_connect_title = 2131296395;
        public static int help_content = 2131296396;
        public static int help_hero_body = 2131296397;
        public static int help_hero_title = 2131296398;
        public static int help_subtitle = 2131296399;
        public static int help_wake_body = 2131296400;
        public static int help_wake_title = 2131296401;
        public static int home_headline_first = 2131296402;
        public static int home_headline_second = 2131296403;
        public static int home_intro = 2131296404;
        public static int install_version = 2131296407;
        public static int latest = 2131296408;
        public static int latest_version = 2131296409;
        public static int live_metrics = 2131296410;
        public static int live_telemetry = 2131296411;
        public static int loading = 2131296412;
        public static int location_permission_message = 2131296413;
        public static int location_permission_title = 2131296414;
        public static int log_receive_progress = 2131296415;
        public static int log_trend = 2131296416;
        public static int logs_subtitle = 2131296417;
        public static int logs_supporting = 2131296418;
        public static int model = 2131296485;
        public static int name = 2131296486;
        public static int no_device_logs = 2131296488;
        public static int no_devices_found = 2131296489;
        public static int no_firmware = 2131296490;
        public static int no_saved_devices = 2131296491;
        public static int official_website = 2131296493;
        public static int offset = 2131296494;
        public static int open_settings = 2131296495;
        public static int permission_denied = 2131296496;
        public static int permission_message = 2131296497;
        public static int permission_title = 2131296498;
        public static int power = 2131296499;
        public static int power_adjustment = 2131296500;
        public static int power_meter = 2131296501;
        public static int power_scale = 2131296502;
        public static int power_scale_hint = 2131296503;
        public static int privacy_content = 2131296504;
        public static int privacy_summary_body = 2131296505;
        public static int privacy_summary_title = 2131296506;
        public static int privacy_title = 2131296507;
        public static int quick_guide = 2131296508;
        public static int read_device_logs = 2131296511;
        public static int read_logs = 2131296512;
        public static int reading_logs = 2131296513;
        public static int realtime_data = 2131296514;
        public static int realtime_offset = 2131296515;
        public static int records = 2131296516;
        public static int records_label = 2131296517;
        public static int refresh = 2131296518;
        public static int rescue_subtitle = 2131296519;
        public static int retry = 2131296520;
        public static int rollback = 2131296521;
        public static int rpm = 2131296522;
        public static int save = 2131296523;
        public static int saved_devices = 2131296524;
        public static int scan_complete = 2131296525;
        public static int scan_devices = 2131296526;
        public static int scan_hint = 2131296527;
        public static int scan_subtitle = 2131296528;
        public static int scanning = 2131296529;
        public static int select_product = 2131296530;
        public static int sensor_data = 2131296532;
        public static int sensors = 2131296533;
        public static int serial_number = 2131296534;
        public static int settings = 2131296535;
        public static int settings_subtitle = 2131296536;
        public static int settings_supporting = 2131296537;
        public static int signal = 2131296538;
        public static int signal_good = 2131296539;
        public static int signal_strength = 2131296540;
        public static int signal_weak = 2131296541;
        public static int status_connecting = 2131296547;
        public static int status_error = 2131296548;
        public static int status_offline = 2131296549;
        public static int status_online = 2131296550;
        public static int tap_to_connect = 2131296553;
        public static int temperature = 2131296554;
        public static int unavailable = 2131296558;
        public static int unknown_product_blocked = 2131296559;
        public static int updates = 2131296560;
        public static int version_format = 2131296561;
        public static int waiting_for_log_data = 2131296562;
        public static int watts = 2131296563;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Tellania_utility_android = 2131361801;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;
    }
}
