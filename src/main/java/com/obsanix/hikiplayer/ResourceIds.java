/*
 * Holds a fixed table of integer identifiers, one public constant per name, inside the nested Id
 * class that callers reach as ResourceIds.Id.name. Most constants get their value in the
 * declaration, which makes them compile-time constants that the compiler copies into every class
 * reading them. Ten are declared without a value and set in the static block at the end, so they
 * are read at run time and only once Id has been initialized. Every field is final and nothing
 * here computes or changes a value.
 */
package com.obsanix.hikiplayer;

/**
 * Outer holder whose only member is the nested Id class; it declares no fields or methods of its
 * own.
 */
public final class ResourceIds
{
	/**
	 * Names are listed in character-code order, so uppercase letters and digits sort ahead of
	 * lowercase ones and an underscore comes after both, as with editLyrics before edit_query.
	 * Values do not follow that order: action0 is 2131558557 while the next name, action_bar, is
	 * 2131558493, so neither order can be used to find the other. A repeated name is a compile
	 * error wherever it is placed.
	 */
	public static final class Id
	{
        /**
         * A constant-expression initializer makes this a constant variable, so a class reading it
         * has the number fixed in at compile time; changing it here reaches already-compiled users
         * only when they are rebuilt.
         */
        public static final int action0 = 2131558557;
        public static final int action_bar = 2131558493;
        public static final int action_bar_activity_content = 2131558400;
        public static final int action_bar_container = 2131558492;
        public static final int action_bar_root = 2131558488;
        public static final int action_bar_spinner = 2131558401;
        public static final int action_bar_subtitle = 2131558461;
        public static final int action_bar_title = 2131558460;
        public static final int action_context_bar = 2131558494;
        public static final int action_divider = 2131558561;
        public static final int action_menu_divider = 2131558402;
        public static final int action_menu_presenter = 2131558403;
        public static final int action_mode_bar = 2131558490;
        public static final int action_mode_bar_stub = 2131558489;
        public static final int action_mode_close_button = 2131558462;
        public static final int activity_chooser_view_content = 2131558463;
        public static final int add = 2131558426;
        public static final int alertTitle = 2131558475;
        public static final int always = 2131558453;
        public static final int auto = 2131558449;
        public static final int beginning = 2131558451;
        public static final int bottom = 2131558433;
        /**
         * The entries from buttonEq to buttonSleep are plain constants, so each can serve as a
         * case label in a switch over an int id.
         */
        public static final int buttonEq = 2131558523;
        public static final int buttonExtras = 2131558527;
        public static final int buttonLyrics = 2131558524;
        public static final int buttonNext = 2131558522;
        public static final int buttonPanel = 2131558470;
        public static final int buttonPlay = 2131558521;
        public static final int buttonPlayback = 2131558526;
        public static final int buttonPrev = 2131558520;
        public static final int buttonRepeat = 2131558518;
        public static final int buttonRepeatMode = 2131558517;
        public static final int buttonShuffle = 2131558519;
        public static final int buttonSleep = 2131558525;
        public static final int cancel_action = 2131558558;
        public static final int center = 2131558434;
        public static final int center_horizontal = 2131558435;
        public static final int center_vertical = 2131558436;
        /**
         * checkBassBoost, checkEqualizer and checkVirtualizer are blank finals: they get their
         * values in the static block, which must assign each exactly once or the class will not
         * compile.
         */
        public static final int checkBassBoost;
        public static final int checkEqualizer;
        public static final int checkPreference = 2131558571;
        public static final int checkVirtualizer;
        public static final int checkbox = 2131558484;
        public static final int chronometer = 2131558564;
        public static final int clip_horizontal = 2131558445;
        public static final int clip_vertical = 2131558446;
        public static final int collapseActionView = 2131558454;
        public static final int colorPicker = 2131558515;
        public static final int contentPanel = 2131558476;
        public static final int custom = 2131558482;
        public static final int customPanel = 2131558481;
        public static final int decor_content_parent = 2131558491;
        public static final int default_activity_button = 2131558466;
        public static final int design_bottom_sheet = 2131558529;
        public static final int design_menu_item_action_area = 2131558536;
        public static final int design_menu_item_action_area_stub = 2131558535;
        public static final int design_menu_item_text = 2131558534;
        public static final int design_navigation_view = 2131558533;
        public static final int disableHome = 2131558414;
        /**
         * Unlike edit_query just below, editLyrics is not a compile-time constant, so a switch
         * cannot use it as a case label and code has to compare it with == instead.
         */
        public static final int editLyrics;
        public static final int edit_query = 2131558495;
        public static final int end = 2131558437;
        public static final int end_padder = 2131558569;
        public static final int enterAlways = 2131558421;
        public static final int enterAlwaysCollapsed = 2131558422;
        /**
         * Reading this blank final forces Id to initialize first, whereas reading a constant such
         * as exitUntilCollapsed does not.
         */
        public static final int equalizerView;
        public static final int exitUntilCollapsed = 2131558423;
        public static final int expand_activities_button = 2131558464;
        public static final int expanded_menu = 2131558483;
        public static final int fill = 2131558447;
        public static final int fill_horizontal = 2131558448;
        public static final int fill_vertical = 2131558438;
        public static final int fixed = 2131558458;
        public static final int home = 2131558404;
        public static final int homeAsUp = 2131558415;
        public static final int icon = 2131558468;
        public static final int ifRoom = 2131558455;
        public static final int image = 2131558465;
        /**
         * The seven imageBg values all lie from 2131558584 to 2131558590, but their value order
         * differs from the name order: imageBgLeftTop is the lowest and imageBgMiddle the highest.
         */
        public static final int imageBgBottom = 2131558589;
        public static final int imageBgLeftBottom = 2131558587;
        public static final int imageBgLeftTop = 2131558584;
        public static final int imageBgMiddle = 2131558590;
        public static final int imageBgRightBottom = 2131558588;
        public static final int imageBgRightTop = 2131558585;
        public static final int imageBgTop = 2131558586;
        public static final int imageSample = 2131558510;
        public static final int imageScroll = 2131558552;
        public static final int info = 2131558568;
        public static final int item_touch_helper_previous_elevation = 2131558405;
        public static final int left = 2131558439;
        public static final int line1 = 2131558562;
        public static final int line3 = 2131558566;
        public static final int listMode = 2131558411;
        public static final int list_item = 2131558467;
        public static final int mainViewButtons = 2131558582;
        public static final int media_actions = 2131558560;
        public static final int middle = 2131558452;
        public static final int mini = 2131558450;
        public static final int multiply = 2131558427;
        public static final int navigation_header_container = 2131558532;
        public static final int never = 2131558456;
        public static final int none = 2131558416;
        public static final int normal = 2131558412;
        public static final int pager = 2131558548;
        public static final int parallax = 2131558443;
        public static final int parentPanel = 2131558472;
        public static final int pin = 2131558444;
        public static final int progress_circular = 2131558406;
        public static final int progress_horizontal = 2131558407;
        public static final int radio = 2131558486;
        public static final int recyclerDir = 2131558551;
        public static final int recyclerPls = 2131558547;
        public static final int right = 2131558440;
        public static final int screen = 2131558428;
        public static final int scroll;
        public static final int scrollIndicatorDown = 2131558480;
        public static final int scrollIndicatorUp = 2131558477;
        public static final int scrollView = 2131558478;
        public static final int scrollable = 2131558459;
        public static final int search_badge = 2131558497;
        public static final int search_bar = 2131558496;
        public static final int search_button = 2131558498;
        public static final int search_close_btn = 2131558503;
        public static final int search_edit_frame = 2131558499;
        public static final int search_go_btn = 2131558505;
        public static final int search_mag_icon = 2131558500;
        public static final int search_plate = 2131558501;
        public static final int search_src_text = 2131558502;
        public static final int search_voice_btn = 2131558506;
        /**
         * seekBassBoost and seekVirtualizer are blank finals, while seekPosition, seekSample and
         * seekSize between them are constants, so only those three may appear as case labels.
         */
        public static final int seekBassBoost;
        public static final int seekPosition = 2131558549;
        public static final int seekSample = 2131558511;
        public static final int seekSize = 2131558513;
        public static final int seekVirtualizer;
        public static final int select_dialog_listview = 2131558507;
        public static final int shortcut = 2131558485;
        public static final int showCustom = 2131558417;
        public static final int showHome = 2131558418;
        public static final int showTitle = 2131558419;
        public static final int snackbar_action = 2131558531;
        public static final int snackbar_text = 2131558530;
        public static final int snap = 2131558425;
        public static final int spacer = 2131558471;
        public static final int split_action_bar = 2131558408;
        public static final int src_atop = 2131558429;
        public static final int src_in = 2131558430;
        public static final int src_over = 2131558431;
        public static final int start = 2131558441;
        public static final int status_bar_latest_event_content = 2131558559;
        public static final int submenuarrow = 2131558487;
        public static final int submit_area = 2131558504;
        public static final int tabMode = 2131558413;
        public static final int text = 2131558567;
        public static final int text2 = 2131558565;
        public static final int textLength = 2131558575;
        public static final int textPreference = 2131558572;
        public static final int textPreset;
        public static final int textSample = 2131558509;
        public static final int textScroll = 2131558573;
        public static final int textSpacerNoButtons = 2131558479;
        public static final int textTime = 2131558574;
        public static final int textTypeface = 2131558514;
        public static final int time = 2131558563;
        public static final int title = 2131558469;
        public static final int title_template = 2131558474;
        public static final int toolbar = 2131558550;
        public static final int toolbarImageIcon = 2131558577;
        public static final int toolbarProgress = 2131558580;
        public static final int toolbarTextPlaylist = 2131558579;
        public static final int toolbarTextTitle = 2131558578;
        public static final int toolbarViewTitle = 2131558576;
        public static final int top = 2131558442;
        public static final int topPanel = 2131558473;
        public static final int touch_outside = 2131558528;
        public static final int up = 2131558409;
        public static final int useLogo = 2131558420;
        public static final int viewAnchor1 = 2131558553;
        public static final int viewAnchor2 = 2131558554;
        public static final int viewButtons = 2131558516;
        public static final int viewButtonsContainer = 2131558555;
        public static final int viewCheckBoxes = 2131558538;
        /**
         * Last of the ten blank finals; any new field declared this way needs its own assignment
         * in the static block.
         */
        public static final int viewContent;
        public static final int viewPreference = 2131558570;
        public static final int viewSample = 2131558508;
        public static final int viewSeekContainer = 2131558556;
        public static final int viewTypefaceSize = 2131558512;
        public static final int view_offset_helper = 2131558410;
        /**
         * The widget entries, like the rest, are plain int constants; nothing here links a name to
         * a layout or checks that two names hold different numbers.
         */
        public static final int widgetButtonNext = 2131558593;
        public static final int widgetButtonPlay = 2131558592;
        public static final int widgetButtonPrev = 2131558591;
        public static final int widgetCover = 2131558581;
        public static final int widgetTextAlbum = 2131558596;
        public static final int widgetTextArtist = 2131558597;
        public static final int widgetTextTitle = 2131558595;
        public static final int widgetViewButtons = 2131558583;
        public static final int widgetViewMeta = 2131558594;
        public static final int withText = 2131558457;
        public static final int wrap_content = 2131558432;

        static {
            // Runs once, when Id is first initialized, after the inline constants are already set.
            // The assignments follow the same name order as the declarations, and dropping or
            // repeating one is rejected by the compiler.
            checkBassBoost = 2131558540;
            checkEqualizer = 2131558539;
            checkVirtualizer = 2131558541;
            editLyrics = 2131558546;
            equalizerView = 2131558545;
            // scroll sits here by name order among the blank finals, not by value; 2131558424 is
            // the lowest of the ten values this block assigns.
            scroll = 2131558424;
            seekBassBoost = 2131558543;
            seekVirtualizer = 2131558544;
            textPreset = 2131558542;
            // With this last assignment the block ends and Id finishes initializing, so from then
            // on every field holds its final value.
            viewContent = 2131558537;
        }
	}
}
