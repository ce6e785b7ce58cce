/*
 * Maps symbolic names to fixed int identifiers, grouped by kind into nested classes for
 * animations, attributes, booleans, drawables, strings, view ids, layouts, a menu, styleable
 * groups and XML files. Every member is a public static final field with a constant initializer,
 * so there is no state to prepare and no order of calls; code names an entry as
 * AppResources.Kind.name. Attr and Styleable work as a pair: each int[] in Styleable lists Attr
 * values as literal numbers, and each int constant in Styleable is a position in one of those
 * arrays. The numbers are opaque keys that must match whatever table they identify.
 */
package com.ixtenix.talkingfriends;

/**
 * Final and holding only nested classes, so it is never subclassed. One nested class is named
 * String, and inside AppResources the simple name String resolves to that nested class rather than
 * java.lang.String. Any code added to this outer class that needs text must therefore write
 * java.lang.String in full, or it will not compile against the intended type.
 */
public final class AppResources
{
	/**
	 * Holds sixteen entries whose values run without a break from 2130968576 to 2130968591, in the
	 * same order as their alphabetical names. Here the next name does carry the next value, but
	 * several classes below have holes in their numbering, so no code should derive one key from
	 * another by adding to it.
	 */
	public static final class Anim {
		/**
		 * Each field is a compile-time constant int, so javac copies the number itself into every
		 * class that reads it instead of reading the field at run time. If a value here changes,
		 * any class compiled against the old value keeps the old number until it is recompiled as
		 * well, so a partial rebuild can leave callers holding keys that no longer match.
		 */
		public static final int buttonhide = 2130968576;
		public static final int buttonshow = 2130968577;
		public static final int fade_in = 2130968578;
		public static final int fade_out = 2130968579;
		public static final int net_icon_fade_in = 2130968580;
		public static final int net_loading_icon_fade_in = 2130968581;
		/**
		 * Shares its name with Drawable.noads, which holds 2130837679, not 2130968582. The nested
		 * class name is what picks the key, so passing the wrong class's noads hands a caller a
		 * number from another range that names no animation.
		 */
		public static final int noads = 2130968582;
		public static final int push_down_in = 2130968583;
		public static final int push_down_out = 2130968584;
		public static final int push_left_in = 2130968585;
		public static final int push_left_out = 2130968586;
		public static final int push_none = 2130968587;
		public static final int push_right_in = 2130968588;
		public static final int push_right_out = 2130968589;
		/**
		 * Appears in alphabetical order between push_right_out and rotation, and its value
		 * 2130968590 sits numerically between theirs, which holds for every entry in this class
		 * but not for Drawable, String, Id or Layout.
		 */
		public static final int recorder_counter_slide_down = 2130968590;
		public static final int rotation = 2130968591;
	}

	/**
	 * Attribute keys. Apart from numberPickerStyle, each value here is also written out as a
	 * literal element of exactly one Styleable array, and together those arrays cover 2130771969
	 * through 2130772046 with no gaps or overlaps. Nothing links the two places at compile time,
	 * so renumbering an attribute means editing the matching array element too, or reads through
	 * the Styleable index constants will pick up a different number.
	 */
	public static final class Attr {
		/**
		 * adSize and adSizes are separate keys one apart, 2130771969 and 2130771970. They fill
		 * positions 0 and 1 of Styleable.AdsAttrs, with adUnitId at position 2; confusing the two
		 * names selects the neighbouring element.
		 */
		public static final int adSize = 2130771969;
		public static final int adSizes = 2130771970;
		public static final int adUnitId = 2130771971;
		/**
		 * Equals Styleable.WalletFragmentOptions[0], so Styleable.WalletFragmentOptions_appTheme,
		 * which is 0, is the position that reads this key back out of that array.
		 */
		public static final int appTheme = 2130772009;
		public static final int auxiliary_view_position = 2130772028;
		public static final int buyButtonAppearance = 2130772016;
		public static final int buyButtonHeight = 2130772013;
		public static final int buyButtonText = 2130772015;
		public static final int buyButtonWidth = 2130772014;
		/**
		 * The camera entries run 2130771977 to 2130771981 and occupy positions 1 to 5 of
		 * Styleable.MapAttrs; position 0 belongs to mapType, 2130771976, which is declared further
		 * down because the names are sorted, not the numbers.
		 */
		public static final int cameraBearing = 2130771977;
		public static final int cameraTargetLat = 2130771978;
		public static final int cameraTargetLng = 2130771979;
		public static final int cameraTilt = 2130771980;
		public static final int cameraZoom = 2130771981;
		public static final int confirm_logout = 2130772030;
		public static final int done_button_background = 2130772040;
		public static final int done_button_text = 2130772038;
		/**
		 * Holds 2130772010, element 1 of Styleable.WalletFragmentOptions; fragmentStyle
		 * (2130772011) and fragmentMode (2130772012) follow it in that array at positions 2 and 3.
		 */
		public static final int environment = 2130772010;
		public static final int extra_fields = 2130772035;
		public static final int fetch_user_info = 2130772031;
		public static final int foreground_color = 2130772025;
		public static final int fragmentMode = 2130772012;
		public static final int fragmentStyle = 2130772011;
		public static final int horizontal_alignment = 2130772029;
		/**
		 * The internal size and layout keys run 2130771994 to 2130771998 and sit at positions 4 to
		 * 8 of Styleable.NumberPicker, in numeric order rather than the order of their names:
		 * internalMinHeight is 4, internalMaxHeight 5, internalMinWidth 6, internalMaxWidth 7 and
		 * internalLayout 8.
		 */
		public static final int internalLayout = 2130771998;
		public static final int internalMaxHeight = 2130771995;
		public static final int internalMaxWidth = 2130771997;
		public static final int internalMinHeight = 2130771994;
		public static final int internalMinWidth = 2130771996;
		public static final int is_cropped = 2130772046;
		public static final int login_text = 2130772032;
		public static final int logout_text = 2130772033;
		public static final int mapType = 2130771976;
		public static final int maskedWalletDetailsBackground = 2130772019;
		public static final int maskedWalletDetailsButtonBackground = 2130772021;
		public static final int maskedWalletDetailsButtonTextAppearance = 2130772020;
		public static final int maskedWalletDetailsHeaderTextAppearance = 2130772018;
		public static final int maskedWalletDetailsLogoImageType = 2130772023;
		public static final int maskedWalletDetailsLogoTextColor = 2130772022;
		public static final int maskedWalletDetailsTextAppearance = 2130772017;
		/**
		 * maxTextSize is declared before minTextSize but holds the larger value, 2130771973
		 * against 2130771972, so in Styleable.AutoResizeTextView the minimum is element 0 and the
		 * maximum element 1.
		 */
		public static final int maxTextSize = 2130771973;
		public static final int minTextSize = 2130771972;
		public static final int multi_select = 2130772024;
		/**
		 * The lowest value in this class and the only one that appears in no Styleable array, so
		 * no index constant there refers to it; it can be used only as a key on its own.
		 */
		public static final int numberPickerStyle = 2130771968;
		public static final int object_id = 2130772026;
		public static final int preset_size = 2130772045;
		public static final int radius_in_meters = 2130772041;
		public static final int results_limit = 2130772042;
		public static final int search_text = 2130772043;
		/**
		 * The three selection divider keys, 2130771991 to 2130771993, are elements 1 to 3 of
		 * Styleable.NumberPicker, just after solidColor at element 0.
		 */
		public static final int selectionDivider = 2130771991;
		public static final int selectionDividerHeight = 2130771992;
		public static final int selectionDividersDistance = 2130771993;
		public static final int show_pictures = 2130772034;
		public static final int show_search_box = 2130772044;
		public static final int show_title_bar = 2130772036;
		public static final int solidColor = 2130771990;
		public static final int spacingAdd = 2130771975;
		public static final int spacingMultiplier = 2130771974;
		/**
		 * Holds 2130772027, element 2 of Styleable.com_facebook_like_view, which
		 * Styleable.com_facebook_like_view_style indexes. No other class in this file has a member
		 * with this name, so the name alone does not clash.
		 */
		public static final int style = 2130772027;
		public static final int switchMinWidth = 2130772006;
		public static final int switchPadding = 2130772007;
		/**
		 * Holds 2130772008, the only element of Styleable.Theme. Its value directly follows
		 * switchPadding (2130772007), the last element of Styleable.Switch, yet it belongs to a
		 * different array, so Switch indices 0 to 7 never reach it.
		 */
		public static final int switchStyle = 2130772008;
		public static final int switchTextAppearance = 2130772005;
		public static final int textOff = 2130772003;
		public static final int textOn = 2130772002;
		public static final int thumb = 2130772000;
		public static final int thumbTextPadding = 2130772004;
		public static final int title_bar_background = 2130772039;
		public static final int title_text = 2130772037;
		/**
		 * thumb and track are 2130772000 and 2130772001 and open Styleable.Switch at positions 0
		 * and 1, ahead of textOn at 2 even though track sorts last among the switch names.
		 */
		public static final int track = 2130772001;
		public static final int uiCompass = 2130771982;
		public static final int uiRotateGestures = 2130771983;
		public static final int uiScrollGestures = 2130771984;
		public static final int uiTiltGestures = 2130771985;
		public static final int uiZoomControls = 2130771986;
		public static final int uiZoomGestures = 2130771987;
		/**
		 * useViewLifecycle and zOrderOnTop close Styleable.MapAttrs at positions 12 and 13, the
		 * two highest numbers in that array.
		 */
		public static final int useViewLifecycle = 2130771988;
		public static final int virtualButtonPressedDrawable = 2130771999;
		public static final int zOrderOnTop = 2130771989;
	}

	/**
	 * Three boolean keys with consecutive values 2131230720 to 2131230722, declared in
	 * alphabetical order, which here matches numeric order.
	 */
	public static final class Bool {
		public static final int isTablet = 2131230720;
		public static final int useInterstitials = 2131230721;
		public static final int xlargeLayout = 2131230722;
	}

	/**
	 * Drawable keys declared alphabetically. The values have holes: none of the members hold
	 * 2130837509, 2130837510, 2130837516, 2130837521, 2130837522, 2130837528 to 2130837530,
	 * 2130837682 to 2130837689, 2130837762 to 2130837775 or 2130837777. Adding an offset to a
	 * neighbour's value can land on such a hole, which no member here holds, so every lookup
	 * should name its constant directly.
	 */
	public static final class Drawable {
		public static final int age_picker_background_shape = 2130837504;
		public static final int badge = 2130837505;
		public static final int bubble_reward_icon = 2130837506;
		public static final int bubblebig = 2130837507;
		public static final int bubblesmall = 2130837508;
		/**
		 * Value 2130837511; the previous member, bubblesmall, is 2130837508, so nothing in this
		 * class uses the two numbers between them.
		 */
		public static final int button_close = 2130837511;
		public static final int button_close_disabled = 2130837512;
		public static final int button_close_normal = 2130837513;
		public static final int button_close_pressed = 2130837514;
		public static final int button_close_video_gallery = 2130837515;
		public static final int button_info = 2130837517;
		public static final int button_input_clear = 2130837518;
		public static final int button_menu_sharing = 2130837519;
		public static final int button_number_small = 2130837520;
		/**
		 * button_rec0 to button_rec2 run 2130837523 to 2130837525, with button_rec_stop next at
		 * 2130837526. The run is consecutive, but the class has holes elsewhere, so selecting
		 * among these by name stays correct if entries are added or removed.
		 */
		public static final int button_rec0 = 2130837523;
		public static final int button_rec1 = 2130837524;
		public static final int button_rec2 = 2130837525;
		public static final int button_rec_stop = 2130837526;
		public static final int button_refresh = 2130837527;
		public static final int button_video_sharing = 2130837531;
		public static final int buttonbuy = 2130837532;
		public static final int buttonbuy_noads = 2130837533;
		public static final int buttonbuy_noads_out = 2130837534;
		public static final int buttonbuy_noads_over = 2130837535;
		public static final int buttonbuy_out = 2130837536;
		public static final int buttonbuy_over = 2130837537;
		public static final int childlock_bubble = 2130837538;
		public static final int childmode_instructions = 2130837539;
		public static final int childmode_instructions_button = 2130837540;
		public static final int childmode_instructions_goldcoins = 2130837541;
		public static final int childmode_instructions_tf = 2130837542;
		public static final int childmode_instructions_tffriends = 2130837543;
		public static final int close_news = 2130837544;
		/**
		 * Several classes here declare names beginning com_facebook_, and the same name in two
		 * classes holds unrelated values; Id.com_facebook_picker_checkbox is 2131361852 while
		 * Layout.com_facebook_picker_checkbox is 2130903051.
		 */
		public static final int com_facebook_button_blue = 2130837545;
		public static final int com_facebook_button_blue_focused = 2130837546;
		public static final int com_facebook_button_blue_normal = 2130837547;
		public static final int com_facebook_button_blue_pressed = 2130837548;
		public static final int com_facebook_button_check = 2130837549;
		public static final int com_facebook_button_check_off = 2130837550;
		public static final int com_facebook_button_check_on = 2130837551;
		public static final int com_facebook_button_grey_focused = 2130837552;
		public static final int com_facebook_button_grey_normal = 2130837553;
		public static final int com_facebook_button_grey_pressed = 2130837554;
		public static final int com_facebook_button_like = 2130837555;
		public static final int com_facebook_button_like_background = 2130837556;
		public static final int com_facebook_button_like_background_selected = 2130837557;
		public static final int com_facebook_button_like_icon = 2130837558;
		public static final int com_facebook_button_like_icon_selected = 2130837559;
		public static final int com_facebook_button_like_pressed = 2130837560;
		public static final int com_facebook_button_like_selected = 2130837561;
		public static final int com_facebook_close = 2130837562;
		public static final int com_facebook_inverse_icon = 2130837563;
		public static final int com_facebook_list_divider = 2130837564;
		public static final int com_facebook_list_section_header_background = 2130837565;
		public static final int com_facebook_loginbutton_silver = 2130837566;
		public static final int com_facebook_logo = 2130837567;
		/**
		 * Holds 2130837779, the highest value in this class, even though it is declared between
		 * entries holding 2130837567 and 2130837568; source order follows the names only, so
		 * position in the list says nothing about the number.
		 */
		public static final int com_facebook_picker_default_separator_color = 2130837779;
		public static final int com_facebook_picker_item_background = 2130837568;
		public static final int com_facebook_picker_list_focused = 2130837569;
		public static final int com_facebook_picker_list_longpressed = 2130837570;
		public static final int com_facebook_picker_list_pressed = 2130837571;
		public static final int com_facebook_picker_list_selector = 2130837572;
		public static final int com_facebook_picker_list_selector_background_transition = 2130837573;
		public static final int com_facebook_picker_list_selector_disabled = 2130837574;
		public static final int com_facebook_picker_magnifier = 2130837575;
		public static final int com_facebook_picker_top_button = 2130837576;
		public static final int com_facebook_place_default_icon = 2130837577;
		public static final int com_facebook_profile_default_icon = 2130837578;
		public static final int com_facebook_profile_picture_blank_portrait = 2130837579;
		public static final int com_facebook_profile_picture_blank_square = 2130837580;
		public static final int com_facebook_tooltip_black_background = 2130837581;
		public static final int com_facebook_tooltip_black_bottomnub = 2130837582;
		public static final int com_facebook_tooltip_black_topnub = 2130837583;
		public static final int com_facebook_tooltip_black_xout = 2130837584;
		public static final int com_facebook_tooltip_blue_background = 2130837585;
		public static final int com_facebook_tooltip_blue_bottomnub = 2130837586;
		public static final int com_facebook_tooltip_blue_topnub = 2130837587;
		public static final int com_facebook_tooltip_blue_xout = 2130837588;
		public static final int com_facebook_top_background = 2130837589;
		public static final int com_facebook_top_button = 2130837590;
		public static final int com_facebook_usersettingsfragment_background_gradient = 2130837591;
		public static final int common_full_open_on_phone = 2130837592;
		public static final int common_ic_googleplayservices = 2130837593;
		public static final int common_signin_btn_icon_dark = 2130837594;
		public static final int common_signin_btn_icon_disabled_dark = 2130837595;
		public static final int common_signin_btn_icon_disabled_focus_dark = 2130837596;
		public static final int common_signin_btn_icon_disabled_focus_light = 2130837597;
		public static final int common_signin_btn_icon_disabled_light = 2130837598;
		public static final int common_signin_btn_icon_focus_dark = 2130837599;
		public static final int common_signin_btn_icon_focus_light = 2130837600;
		public static final int common_signin_btn_icon_light = 2130837601;
		public static final int common_signin_btn_icon_normal_dark = 2130837602;
		public static final int common_signin_btn_icon_normal_light = 2130837603;
		public static final int common_signin_btn_icon_pressed_dark = 2130837604;
		public static final int common_signin_btn_icon_pressed_light = 2130837605;
		public static final int common_signin_btn_text_dark = 2130837606;
		public static final int common_signin_btn_text_disabled_dark = 2130837607;
		public static final int common_signin_btn_text_disabled_focus_dark = 2130837608;
		public static final int common_signin_btn_text_disabled_focus_light = 2130837609;
		public static final int common_signin_btn_text_disabled_light = 2130837610;
		public static final int common_signin_btn_text_focus_dark = 2130837611;
		public static final int common_signin_btn_text_focus_light = 2130837612;
		public static final int common_signin_btn_text_light = 2130837613;
		public static final int common_signin_btn_text_normal_dark = 2130837614;
		public static final int common_signin_btn_text_normal_light = 2130837615;
		public static final int common_signin_btn_text_pressed_dark = 2130837616;
		public static final int common_signin_btn_text_pressed_light = 2130837617;
		public static final int cropped_arrow_left = 2130837618;
		public static final int cropped_arrow_right = 2130837619;
		public static final int dialog_background = 2130837620;
		public static final int dialog_background_short = 2130837621;
		public static final int dialogbg = 2130837622;
		public static final int empty_star = 2130837623;
		public static final int empty_star_happy = 2130837624;
		public static final int empty_star_neutral = 2130837625;
		public static final int empty_star_sad = 2130837626;
		/**
		 * Same name as String.facebook, which is 2131558522; this Drawable key is 2130837627, and
		 * the two are not interchangeable.
		 */
		public static final int facebook = 2130837627;
		public static final int facebook_close = 2130837628;
		public static final int facebook_icon = 2130837629;
		public static final int facebookbtn = 2130837630;
		public static final int free = 2130837631;
		public static final int full_movie = 2130837632;
		public static final int full_movie_enabled = 2130837633;
		public static final int full_movie_pressed = 2130837634;
		public static final int full_star = 2130837635;
		public static final int full_star_happy = 2130837636;
		public static final int full_star_neutral = 2130837637;
		public static final int full_star_sad = 2130837638;
		public static final int gray_btn = 2130837639;
		public static final int grid_icon_placeholder = 2130837640;
		public static final int ic_plusone_medium_off_client = 2130837641;
		public static final int ic_plusone_small_off_client = 2130837642;
		public static final int ic_plusone_standard_off_client = 2130837643;
		public static final int ic_plusone_tall_off_client = 2130837644;
		/**
		 * Holds 2130837645. The preceding ic_plusone entries take 2130837641 to 2130837644, and
		 * info_web_arrow follows at 2130837646.
		 */
		public static final int icon = 2130837645;
		public static final int info_web_arrow = 2130837646;
		public static final int info_web_button_achievement = 2130837647;
		public static final int info_web_button_background = 2130837648;
		public static final int info_web_button_game_center_signed_in = 2130837649;
		public static final int info_web_button_game_center_signed_out = 2130837650;
		public static final int info_web_button_htp = 2130837651;
		public static final int info_web_button_noads = 2130837652;
		public static final int info_web_button_store = 2130837653;
		public static final int info_web_button_website = 2130837654;
		public static final int info_web_header = 2130837655;
		public static final int invite_friends = 2130837656;
		public static final int item_background_holo_dark = 2130837657;
		public static final int item_background_holo_light = 2130837658;
		public static final int line = 2130837659;
		public static final int list_focused_holo = 2130837660;
		public static final int list_longpressed_holo = 2130837661;
		public static final int list_pressed_holo_dark = 2130837662;
		public static final int list_pressed_holo_light = 2130837663;
		public static final int list_selector_background_transition_holo_dark = 2130837664;
		public static final int list_selector_background_transition_holo_light = 2130837665;
		public static final int list_selector_disabled_holo_dark = 2130837666;
		public static final int list_selector_disabled_holo_light = 2130837667;
		public static final int mailbtn = 2130837668;
		public static final int menu_sharing_button_icon_facebook = 2130837669;
		public static final int menu_sharing_button_icon_facebook_disabled = 2130837670;
		public static final int menu_sharing_button_icon_facebook_enabled = 2130837671;
		public static final int menu_sharing_button_icon_gallery = 2130837672;
		public static final int menu_sharing_button_icon_gallery_disabled = 2130837673;
		public static final int menu_sharing_button_icon_gallery_enabled = 2130837674;
		public static final int menu_sharing_button_icon_mms_disabled = 2130837675;
		public static final int menu_sharing_button_icon_mms_enabled = 2130837676;
		public static final int menu_sharing_button_icon_mss = 2130837677;
		public static final int mini_thumb = 2130837678;
		/**
		 * Holds 2130837679, distinct from Anim.noads (2130968582); noadsbtn follows at 2130837680.
		 */
		public static final int noads = 2130837679;
		public static final int noadsbtn = 2130837680;
		public static final int np_numberpicker_selection_divider = 2130837681;
		/**
		 * Holds 2130837690, while np_numberpicker_selection_divider just above is 2130837681, so
		 * the eight values between them belong to no member of this class.
		 */
		public static final int powered_by_google_dark = 2130837690;
		public static final int powered_by_google_light = 2130837691;
		public static final int progress_bar1_layer1 = 2130837692;
		public static final int progress_bar1_layer2 = 2130837693;
		public static final int progress_bar1_mask = 2130837694;
		public static final int purchase_time_notification = 2130837695;
		public static final int push_bg = 2130837696;
		public static final int rate_star = 2130837697;
		public static final int rate_star_happy = 2130837698;
		public static final int rate_star_neutral = 2130837699;
		public static final int rate_star_sad = 2130837700;
		public static final int record_tray = 2130837701;
		public static final int recorder_menu_background_2x = 2130837702;
		public static final int recorder_menu_button_icon_facebook = 2130837703;
		public static final int recorder_menu_button_icon_facebook_large = 2130837704;
		public static final int recorder_menu_button_icon_gallery = 2130837705;
		public static final int recorder_menu_button_icon_gallery_large = 2130837706;
		public static final int recorder_menu_button_icon_mail = 2130837707;
		public static final int recorder_menu_button_icon_mms = 2130837708;
		public static final int recorder_menu_button_icon_play = 2130837709;
		public static final int recorder_menu_button_icon_ringtone = 2130837710;
		public static final int recorder_menu_button_icon_youtube = 2130837711;
		public static final int recorder_menu_button_icon_youtube_large = 2130837712;
		public static final int recorder_menu_button_play = 2130837713;
		public static final int report_button2x = 2130837714;
		public static final int settings_arrow = 2130837715;
		public static final int sharing_button_icon_gallery = 2130837716;
		public static final int sharing_button_icon_ringtone = 2130837717;
		public static final int sharing_list_coin_status = 2130837718;
		public static final int sharing_title_line_left = 2130837719;
		public static final int sharing_title_line_right = 2130837720;
		public static final int switch_bg_disabled_holo_dark = 2130837721;
		public static final int switch_bg_focused_holo_dark = 2130837722;
		public static final int switch_bg_holo_dark = 2130837723;
		public static final int switch_inner_holo_dark = 2130837724;
		public static final int switch_thumb_activated_holo_dark = 2130837725;
		public static final int switch_thumb_disabled_holo_dark = 2130837726;
		public static final int switch_thumb_holo_dark = 2130837727;
		public static final int switch_thumb_pressed_holo_dark = 2130837728;
		public static final int switch_track_holo_dark = 2130837729;
		public static final int text_field = 2130837730;
		public static final int text_input_single_line = 2130837731;
		public static final int thumbs_down_button2x = 2130837732;
		public static final int thumbs_up_button2x = 2130837733;
		public static final int twitterbtn = 2130837734;
		public static final int unlock = 2130837735;
		public static final int update_notification_arrow = 2130837736;
		public static final int update_notification_bg = 2130837737;
		public static final int update_notification_button = 2130837738;
		public static final int video_gallery_button_like = 2130837739;
		public static final int video_gallery_button_like_enabled = 2130837740;
		public static final int video_gallery_button_like_enabled_land = 2130837741;
		public static final int video_gallery_button_like_land = 2130837742;
		public static final int video_gallery_button_like_pressed = 2130837743;
		public static final int video_gallery_button_like_pressed_land = 2130837744;
		public static final int video_gallery_button_new = 2130837745;
		public static final int video_gallery_button_new_enabled = 2130837746;
		public static final int video_gallery_button_new_enabled_land = 2130837747;
		public static final int video_gallery_button_new_land = 2130837748;
		public static final int video_gallery_button_new_pressed = 2130837749;
		public static final int video_gallery_button_new_pressed_land = 2130837750;
		public static final int video_gallery_button_top = 2130837751;
		public static final int video_gallery_button_top_enabled = 2130837752;
		public static final int video_gallery_button_top_enabled_land = 2130837753;
		public static final int video_gallery_button_top_land = 2130837754;
		public static final int video_gallery_button_top_pressed = 2130837755;
		public static final int video_gallery_button_top_pressed_land = 2130837756;
		public static final int video_gallery_header_2x = 2130837757;
		public static final int video_gallery_header_2x_land = 2130837758;
		public static final int videonew = 2130837759;
		public static final int view_background_fullscreen = 2130837760;
		public static final int view_background_popup = 2130837761;
		/**
		 * Holds 2130837776. view_background_popup above it is 2130837761, leaving 2130837762 to
		 * 2130837775 unused, and yellow_btn below skips 2130837777 to reach 2130837778.
		 */
		public static final int wardrobe_reward_coins = 2130837776;
		public static final int yellow_btn = 2130837778;
	}

	/**
	 * Text keys. Besides the shadowing inside AppResources, a single-type import of
	 * AppResources.String in another source file makes the simple name String mean this class
	 * throughout that file, because such an import shadows the implicit on-demand import of
	 * java.lang; that file would then have to write java.lang.String for text.
	 */
	public static final class String {
		/**
		 * Holds 2131558400, the lowest value among the text keys.
		 */
		public static final int O7DialogPathToCustomFont = 2131558400;
		public static final int accept = 2131558401;
		public static final int account_not_whitelisted = 2131558402;
		public static final int addons_installed = 2131558403;
		public static final int animationPushAlphaDuration = 2131558404;
		public static final int animationPushTranslateDuration = 2131558405;
		/**
		 * Holds 2131558406; the next member, app_update_dialog_button, is 2131558408, so no member
		 * holds 2131558407.
		 */
		public static final int app_name = 2131558406;
		public static final int app_update_dialog_button = 2131558408;
		public static final int app_update_dialog_title = 2131558409;
		public static final int audio_reboot = 2131558410;
		public static final int audio_reboot_button = 2131558411;
		public static final int audio_reboot_title = 2131558412;
		/**
		 * The six auth_client entries hold 2131558721 to 2131558726, above every other value in
		 * this class, including yt_uploading_cancelled (2131558720), even though their names place
		 * them near the top of the list.
		 */
		public static final int auth_client_needs_enabling_title = 2131558721;
		public static final int auth_client_needs_installation_title = 2131558722;
		public static final int auth_client_needs_update_title = 2131558723;
		public static final int auth_client_play_services_err_notification_msg = 2131558724;
		public static final int auth_client_requested_by_msg = 2131558725;
		public static final int auth_client_using_bad_version_title = 2131558726;
		/**
		 * The numbered billing error keys (msg1 to msg3 at 2131558414 to 2131558416, title1 and
		 * title2 at 2131558417 and 2131558418) are separate members; picking message n should name
		 * the constant, because an arithmetic offset from msg1 past msg3 lands on a title key
		 * instead.
		 */
		public static final int billing_error_close = 2131558413;
		public static final int billing_error_msg1 = 2131558414;
		public static final int billing_error_msg2 = 2131558415;
		public static final int billing_error_msg3 = 2131558416;
		public static final int billing_error_title1 = 2131558417;
		public static final int billing_error_title2 = 2131558418;
		public static final int cancel = 2131558419;
		public static final int cantRecord = 2131558420;
		public static final int caps_no = 2131558421;
		public static final int caps_yes = 2131558422;
		public static final int childmode_bubble = 2131558423;
		public static final int childmode_enable_dialog = 2131558424;
		public static final int childmode_summary = 2131558425;
		public static final int childmode_title = 2131558426;
		public static final int clear_summary = 2131558427;
		public static final int clear_title = 2131558428;
		public static final int clear_toast = 2131558429;
		public static final int com_facebook_choose_friends = 2131558430;
		public static final int com_facebook_dialogloginactivity_ok_button = 2131558431;
		public static final int com_facebook_image_download_unknown_error = 2131558432;
		public static final int com_facebook_internet_permission_error_message = 2131558433;
		public static final int com_facebook_internet_permission_error_title = 2131558434;
		public static final int com_facebook_like_button_liked = 2131558435;
		public static final int com_facebook_like_button_not_liked = 2131558436;
		public static final int com_facebook_loading = 2131558437;
		public static final int com_facebook_loginview_cancel_action = 2131558438;
		public static final int com_facebook_loginview_log_in_button = 2131558439;
		public static final int com_facebook_loginview_log_out_action = 2131558440;
		public static final int com_facebook_loginview_log_out_button = 2131558441;
		public static final int com_facebook_loginview_logged_in_as = 2131558442;
		public static final int com_facebook_loginview_logged_in_using_facebook = 2131558443;
		public static final int com_facebook_logo_content_description = 2131558444;
		public static final int com_facebook_nearby = 2131558445;
		public static final int com_facebook_picker_done_button_text = 2131558446;
		public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131558447;
		public static final int com_facebook_placepicker_subtitle_format = 2131558448;
		public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131558449;
		public static final int com_facebook_requesterror_password_changed = 2131558450;
		public static final int com_facebook_requesterror_permissions = 2131558451;
		public static final int com_facebook_requesterror_reconnect = 2131558452;
		public static final int com_facebook_requesterror_relogin = 2131558453;
		public static final int com_facebook_requesterror_web_login = 2131558454;
		public static final int com_facebook_tooltip_default = 2131558455;
		public static final int com_facebook_usersettingsfragment_log_in_button = 2131558456;
		public static final int com_facebook_usersettingsfragment_logged_in = 2131558457;
		public static final int com_facebook_usersettingsfragment_not_logged_in = 2131558458;
		public static final int common_android_wear_notification_needs_update_text = 2131558459;
		public static final int common_android_wear_update_text = 2131558460;
		public static final int common_android_wear_update_title = 2131558461;
		public static final int common_google_play_services_enable_button = 2131558462;
		public static final int common_google_play_services_enable_text = 2131558463;
		public static final int common_google_play_services_enable_title = 2131558464;
		public static final int common_google_play_services_error_notification_requested_by_msg = 2131558465;
		public static final int common_google_play_services_install_button = 2131558466;
		public static final int common_google_play_services_install_text_phone = 2131558467;
		public static final int common_google_play_services_install_text_tablet = 2131558468;
		public static final int common_google_play_services_install_title = 2131558469;
		public static final int common_google_play_services_invalid_account_text = 2131558470;
		public static final int common_google_play_services_invalid_account_title = 2131558471;
		public static final int common_google_play_services_needs_enabling_title = 2131558472;
		public static final int common_google_play_services_network_error_text = 2131558473;
		public static final int common_google_play_services_network_error_title = 2131558474;
		public static final int common_google_play_services_notification_needs_installation_title = 2131558475;
		public static final int common_google_play_services_notification_needs_update_title = 2131558476;
		public static final int common_google_play_services_notification_ticker = 2131558477;
		public static final int common_google_play_services_unknown_issue = 2131558478;
		public static final int common_google_play_services_unsupported_text = 2131558479;
		public static final int common_google_play_services_unsupported_title = 2131558480;
		public static final int common_google_play_services_update_button = 2131558481;
		public static final int common_google_play_services_update_text = 2131558482;
		public static final int common_google_play_services_update_title = 2131558483;
		public static final int common_open_on_phone = 2131558484;
		public static final int common_signin_button_text = 2131558485;
		public static final int common_signin_button_text_long = 2131558486;
		public static final int converting_video = 2131558487;
		/**
		 * Holds 2131558490; converting_video above is 2131558487, so 2131558488 and 2131558489 are
		 * not held by any member.
		 */
		public static final int create_calendar_message = 2131558490;
		public static final int create_calendar_title = 2131558491;
		public static final int custom_bubble_font = 2131558492;
		public static final int decline = 2131558493;
		public static final int deleting_video = 2131558494;
		public static final int dialog_parental_message = 2131558495;
		public static final int dialog_parental_title = 2131558496;
		public static final int dialog_push_subscribe_text = 2131558497;
		public static final int dialog_push_subscribe_title = 2131558498;
		public static final int dont_allow = 2131558499;
		public static final int download_ask = 2131558500;
		/**
		 * download_error1 to download_error4 run 2131558501 to 2131558504, and download_no follows
		 * at 2131558505, so an offset from download_error1 past 3 reaches a different message.
		 */
		public static final int download_error1 = 2131558501;
		public static final int download_error2 = 2131558502;
		public static final int download_error3 = 2131558503;
		public static final int download_error4 = 2131558504;
		public static final int download_no = 2131558505;
		public static final int download_update = 2131558506;
		public static final int download_yes = 2131558507;
		public static final int downloaded_notify_text = 2131558508;
		public static final int downloaded_notify_title = 2131558509;
		public static final int downloading = 2131558510;
		public static final int downloading_mb = 2131558511;
		/**
		 * Holds 2131558513; downloading_mb above is 2131558511, leaving 2131558512 unused in this
		 * class.
		 */
		public static final int email_title = 2131558513;
		public static final int error = 2131558514;
		public static final int error_click_for_info = 2131558515;
		public static final int eula_do_you_accept = 2131558516;
		public static final int eula_eula = 2131558517;
		public static final int eula_no_internet = 2131558518;
		public static final int eula_read_more = 2131558519;
		public static final int extracting = 2131558520;
		public static final int extracting_files = 2131558521;
		public static final int facebook = 2131558522;
		public static final int facebook_invite_friend = 2131558523;
		public static final int facebook_invite_message = 2131558524;
		public static final int facebook_invite_text = 2131558525;
		public static final int fb_add_comment = 2131558526;
		public static final int fb_add_comment_cancel = 2131558527;
		public static final int fb_add_comment_upload = 2131558528;
		public static final int fb_conacting_facebook = 2131558529;
		/**
		 * Holds 2131558531; fb_conacting_facebook above is 2131558529, so 2131558530 belongs to no
		 * member. The name fb_conacting_facebook is spelled that way in the code and any reference
		 * must use it exactly.
		 */
		public static final int fb_login_cancelled = 2131558531;
		public static final int fb_login_failed = 2131558532;
		public static final int fb_upload_cancel = 2131558533;
		public static final int fb_upload_cancelled = 2131558534;
		public static final int fb_upload_checking_limits = 2131558535;
		public static final int fb_upload_checking_limits_failed = 2131558536;
		public static final int fb_upload_failed = 2131558537;
		public static final int fb_upload_limits_reached = 2131558538;
		public static final int fb_uploaded_close = 2131558539;
		public static final int fb_uploaded_mail = 2131558540;
		public static final int fb_uploaded_message = 2131558541;
		public static final int fb_uploading = 2131558542;
		public static final int friend_subject = 2131558543;
		public static final int getting_addons = 2131558544;
		public static final int grid_button_size = 2131558545;
		public static final int grid_close = 2131558546;
		public static final int grid_title = 2131558547;
		public static final int hide = 2131558548;
		public static final int how_old_are_you = 2131558549;
		public static final int image_uploaded_to_facebook = 2131558551;
		public static final int image_uploading = 2131558552;
		public static final int info_o7link = 2131558553;
		public static final int info_privacyPolicy_EULA = 2131558554;
		public static final int info_web_button_achievements = 2131558555;
		public static final int info_web_button_how_to_play = 2131558556;
		public static final int info_web_button_store = 2131558557;
		public static final int info_web_button_website = 2131558558;
		public static final int instructions_switch_this = 2131558559;
		public static final int listen_summary = 2131558560;
		public static final int listen_title = 2131558561;
		public static final int loading = 2131558562;
		public static final int more_settings = 2131558563;
		public static final int no = 2131558564;
		public static final int no_ads = 2131558565;
		public static final int no_internet_connection = 2131558566;
		public static final int noads_buy_dialog = 2131558567;
		public static final int noads_instructions = 2131558568;
		public static final int notification_free = 2131558569;
		public static final int notifications = 2131558570;
		public static final int notifications_dialog = 2131558571;
		public static final int notifications_dialog_title = 2131558572;
		public static final int notifications_summary = 2131558573;
		public static final int notifications_title = 2131558574;
		public static final int offer_error_label = 2131558575;
		public static final int offer_instructions = 2131558576;
		/**
		 * Holds 2131558583; offer_instructions above is 2131558576, so the six values 2131558577
		 * to 2131558582 have no member here.
		 */
		public static final int ok = 2131558583;
		public static final int pirate_close = 2131558584;
		public static final int pirate_message = 2131558585;
		public static final int pirate_title = 2131558586;
		public static final int plus_no_ads = 2131558587;
		public static final int preferences_debug_summary = 2131558588;
		public static final int preferences_debug_title = 2131558589;
		public static final int proceed_instructions = 2131558590;
		public static final int promo_free = 2131558591;
		public static final int promo_noads = 2131558592;
		public static final int promo_paid = 2131558593;
		/**
		 * Holds 2131558595; promo_paid above is 2131558593, leaving 2131558594 unused.
		 */
		public static final int publish_menu_close = 2131558595;
		public static final int publish_menu_delete = 2131558596;
		public static final int publish_menu_email = 2131558597;
		public static final int publish_menu_facebook = 2131558598;
		public static final int publish_menu_mms = 2131558599;
		public static final int publish_menu_mms_intent = 2131558600;
		public static final int publish_menu_play = 2131558601;
		public static final int publish_menu_sdcard = 2131558602;
		public static final int publish_menu_sdcard_dialog = 2131558603;
		public static final int publish_menu_sdcard_toast = 2131558604;
		public static final int publish_menu_youtube = 2131558605;
		public static final int purchase_instructions = 2131558606;
		public static final int rate_button = 2131558607;
		public static final int rate_can_you_also_rate_it = 2131558608;
		public static final int rate_can_you_also_rate_it_amazon = 2131558609;
		public static final int rate_how_much_do_you_like = 2131558610;
		public static final int rate_message = 2131558611;
		public static final int rate_message_amazon = 2131558612;
		public static final int rate_no = 2131558613;
		public static final int rate_send_button = 2131558614;
		public static final int rate_thanks = 2131558615;
		public static final int rate_title = 2131558616;
		public static final int rate_what_you_didnt_like = 2131558617;
		public static final int rate_yes = 2131558618;
		public static final int rate_your_text = 2131558619;
		public static final int recorder_menu_after_upload_weight_buttons = 2131558620;
		public static final int recorder_menu_after_upload_weight_status = 2131558621;
		public static final int recorder_menu_audio_set_as_ringtone = 2131558622;
		public static final int recorder_menu_audio_set_as_ringtone_hold_button = 2131558623;
		public static final int recorder_menu_audio_set_as_ringtone_question = 2131558624;
		public static final int recorder_menu_button_facebook = 2131558625;
		public static final int recorder_menu_button_gallery = 2131558626;
		public static final int recorder_menu_button_mail = 2131558627;
		public static final int recorder_menu_button_mms = 2131558628;
		public static final int recorder_menu_button_play = 2131558629;
		public static final int recorder_menu_button_ringtone = 2131558630;
		public static final int recorder_menu_button_youtube = 2131558631;
		public static final int recorder_menu_converting_audio = 2131558632;
		public static final int recorder_menu_converting_audio_failed_text = 2131558633;
		public static final int recorder_menu_converting_audio_failed_title = 2131558634;
		public static final int recorder_menu_converting_video = 2131558635;
		public static final int recorder_menu_converting_video_failed_text = 2131558636;
		public static final int recorder_menu_converting_video_failed_title = 2131558637;
		public static final int recorder_menu_facebook_upload_button = 2131558638;
		public static final int recorder_menu_share_link = 2131558639;
		public static final int recorder_menu_share_to = 2131558640;
		public static final int recorder_menu_uploading_video_to_facebook = 2131558641;
		public static final int recorder_menu_uploading_video_to_youtube = 2131558642;
		public static final int recorder_menu_video_saved_to_gallery = 2131558643;
		public static final int recorder_menu_youtube_upload_button = 2131558644;
		public static final int recycle_in_progress = 2131558645;
		/**
		 * Holds 2131558656; recycle_in_progress above is 2131558645, so 2131558646 to 2131558655
		 * belong to no member.
		 */
		public static final int reminder_offer_day = 2131558656;
		public static final int scaleFactor = 2131558657;
		public static final int sd_card_missing = 2131558658;
		public static final int send = 2131558659;
		/**
		 * Three members in this file are named settings: this one (2131558660), Id.settings
		 * (2131362105) and Menu.settings (2131689472). Each is a different key, and the enclosing
		 * class name is the only thing that tells them apart at a call site.
		 */
		public static final int settings = 2131558660;
		public static final int sharing_list_postcard_save_fail = 2131558661;
		public static final int sharing_list_postcard_save_success = 2131558662;
		public static final int sharing_not_available_image = 2131558663;
		public static final int sharing_not_available_video = 2131558664;
		public static final int store_picture_message = 2131558665;
		public static final int store_picture_title = 2131558666;
		public static final int subscribe_body = 2131558667;
		public static final int subscribe_dialog = 2131558668;
		public static final int subscribe_dialog_title = 2131558669;
		public static final int subscribe_title = 2131558670;
		public static final int superstar_title = 2131558671;
		public static final int switch_off = 2131558672;
		public static final int switch_on = 2131558673;
		public static final int transaction_cannot_be_completed = 2131558674;
		public static final int upload_failed = 2131558675;
		public static final int uploading_video = 2131558676;
		public static final int video_gallery_list_new = 2131558677;
		public static final int video_gallery_list_top = 2131558678;
		public static final int video_gallery_no_youtube_app = 2131558679;
		public static final int video_gallery_prefs_summary = 2131558680;
		public static final int video_gallery_prefs_title = 2131558681;
		public static final int video_gallery_report_hold_button = 2131558682;
		public static final int video_gallery_report_video_question = 2131558683;
		public static final int views = 2131558684;
		/**
		 * Holds 2131558686; views above is 2131558684, so 2131558685 has no member.
		 */
		public static final int violence_title = 2131558686;
		public static final int waiting_for_download = 2131558687;
		public static final int wallet_buy_button_place_holder = 2131558688;
		/**
		 * Holds 2131558695; wallet_buy_button_place_holder above is 2131558688, leaving 2131558689
		 * to 2131558694 unused.
		 */
		public static final int warning = 2131558695;
		public static final int what_year = 2131558696;
		public static final int yes = 2131558697;
		public static final int yt_field_description = 2131558699;
		public static final int yt_field_description_hint = 2131558700;
		public static final int yt_field_password = 2131558701;
		public static final int yt_field_password_hint = 2131558702;
		public static final int yt_field_title = 2131558703;
		/**
		 * Holds 2131558705; yt_field_title above is 2131558703, so 2131558704 belongs to no
		 * member, and yt_field_password_hint at 2131558702 precedes them.
		 */
		public static final int yt_field_username = 2131558705;
		public static final int yt_field_username_hint = 2131558706;
		public static final int yt_fields_missing_message = 2131558707;
		public static final int yt_link_my_account = 2131558708;
		public static final int yt_missing_username = 2131558709;
		public static final int yt_not_linked = 2131558710;
		public static final int yt_upload_button = 2131558711;
		public static final int yt_upload_failed = 2131558712;
		public static final int yt_upload_failed_auth = 2131558713;
		public static final int yt_upload_failed_captcha = 2131558714;
		public static final int yt_uploaded_close = 2131558715;
		public static final int yt_uploaded_mail = 2131558716;
		public static final int yt_uploaded_message = 2131558717;
		public static final int yt_uploaded_not_published_to_fb_wall = 2131558718;
		public static final int yt_uploaded_post_to_fb = 2131558719;
		public static final int yt_uploading_cancelled = 2131558720;
	}

	/**
	 * View identifier keys, declared alphabetically, with values spread from 2131361792 (none) up
	 * to 2131362105 (settings). Numeric order and name order differ throughout, and several names
	 * here also appear in Layout, Drawable, String or Menu with other values.
	 */
	public static final class Id {
		public static final int activead = 2131361826;
		public static final int adLayout = 2131361825;
		public static final int app_icon = 2131361918;
		public static final int background = 2131361909;
		public static final int book_now = 2131361808;
		public static final int bottom = 2131361815;
		public static final int box_count = 2131361814;
		public static final int button = 2131361813;
		public static final int buttonInfo = 2131361835;
		public static final int buyButton = 2131361802;
		public static final int buy_now = 2131361807;
		public static final int buy_with_google = 2131361806;
		public static final int center = 2131361818;
		public static final int childModeDialog = 2131361842;
		public static final int childModeDialogLayout = 2131361843;
		public static final int childModeOffCheckbox = 2131361845;
		public static final int childModeOffText = 2131361844;
		public static final int childmodeBubbleLayout = 2131361846;
		public static final int childmodeBubbleText = 2131361847;
		public static final int classic = 2131361809;
		public static final int closeGridHtml = 2131361885;
		public static final int closeInterstitial = 2131361947;
		public static final int closeNewsHtml = 2131361915;
		public static final int closeVideoGalleryHtml = 2131361913;
		public static final int com_facebook_body_frame = 2131361866;
		public static final int com_facebook_button_xout = 2131361868;
		public static final int com_facebook_login_activity_progress_bar = 2131361850;
		public static final int com_facebook_picker_activity_circle = 2131361849;
		/**
		 * Same name as Layout.com_facebook_picker_checkbox (2130903051); this view key is
		 * 2131361852, so using the Layout member where a view key is expected passes a number from
		 * the layout range.
		 */
		public static final int com_facebook_picker_checkbox = 2131361852;
		public static final int com_facebook_picker_checkbox_stub = 2131361856;
		public static final int com_facebook_picker_divider = 2131361860;
		public static final int com_facebook_picker_done_button = 2131361859;
		public static final int com_facebook_picker_image = 2131361853;
		public static final int com_facebook_picker_list_section_header = 2131361857;
		public static final int com_facebook_picker_list_view = 2131361848;
		public static final int com_facebook_picker_profile_pic_stub = 2131361854;
		public static final int com_facebook_picker_row_activity_circle = 2131361851;
		public static final int com_facebook_picker_search_text = 2131361865;
		public static final int com_facebook_picker_title = 2131361855;
		public static final int com_facebook_picker_title_bar = 2131361862;
		public static final int com_facebook_picker_title_bar_stub = 2131361861;
		public static final int com_facebook_picker_top_bar = 2131361858;
		public static final int com_facebook_search_bar_view = 2131361864;
		public static final int com_facebook_tooltip_bubble_view_bottom_pointer = 2131361870;
		public static final int com_facebook_tooltip_bubble_view_text_body = 2131361869;
		public static final int com_facebook_tooltip_bubble_view_top_pointer = 2131361867;
		public static final int com_facebook_usersettingsfragment_login_button = 2131361873;
		public static final int com_facebook_usersettingsfragment_logo_image = 2131361871;
		public static final int com_facebook_usersettingsfragment_profile_name = 2131361872;
		public static final int downloadProgressNotification = 2131361874;
		public static final int eulaProgressBar = 2131361882;
		public static final int eulaTextView = 2131361880;
		public static final int eulaWebView = 2131361881;
		/**
		 * Layout.floater holds 2130903065, a different key from this one (2131361883).
		 */
		public static final int floater = 2131361883;
		public static final int grayscale = 2131361810;
		public static final int gridButton = 2131361834;
		public static final int gridButtonLayout = 2131361832;
		public static final int gridButtonPlaceholder = 2131361833;
		public static final int gridWebView = 2131361884;
		public static final int holo_dark = 2131361797;
		public static final int holo_light = 2131361798;
		public static final int hybrid = 2131361796;
		public static final int icon_layout = 2131361875;
		public static final int infoWebButtonAchievements = 2131361895;
		public static final int infoWebButtonChildMode = 2131361889;
		public static final int infoWebButtonChildModeSwitch = 2131361890;
		public static final int infoWebButtonClose = 2131361887;
		public static final int infoWebButtonHowToPlay = 2131361896;
		public static final int infoWebButtonMoreSettings = 2131361891;
		public static final int infoWebButtonNoAds = 2131361892;
		public static final int infoWebButtonUrlShop = 2131361893;
		public static final int infoWebButtonUrlWebsite = 2131361894;
		public static final int infoWebHeaderTitle = 2131361899;
		public static final int infoWebLinkLink = 2131361897;
		public static final int infoWebLinkPrivacyPolicyAndEULA = 2131361898;
		public static final int infoWebMainView = 2131361886;
		public static final int infoWebWebView = 2131361901;
		public static final int infoWebWebViewLoadingProgresBar = 2131361900;
		public static final int infoWebWebViewStub = 2131361888;
		public static final int inline = 2131361816;
		public static final int interstitialWebView = 2131361946;
		public static final int large = 2131361822;
		public static final int left = 2131361819;
		public static final int match_parent = 2131361804;
		public static final int monochrome = 2131361811;
		public static final int myVideoList = 2131362066;
		public static final int newVideoList = 2131362065;
		public static final int newsWebViewPlaceholder = 2131361914;
		public static final int noadsSashImg = 2131361962;
		public static final int noadsSashText = 2131361963;
		public static final int none = 2131361792;
		public static final int normal = 2131361793;
		public static final int notification = 2131361917;
		public static final int notification_text = 2131361919;
		/**
		 * np__decrement and np__increment hold 2131361823 and 2131361824, while
		 * np__numberpicker_input is far off at 2131361920; the double underscore is part of each
		 * name and must be written as is.
		 */
		public static final int np__decrement = 2131361823;
		public static final int np__increment = 2131361824;
		public static final int np__numberpicker_input = 2131361920;
		public static final int o7DialogButtonClose = 2131361929;
		public static final int o7DialogButtonNegative = 2131361928;
		public static final int o7DialogButtonNeutral = 2131361927;
		/**
		 * The four o7Dialog button keys are consecutive but in reverse of their alphabetical
		 * order: Positive 2131361926, Neutral 2131361927, Negative 2131361928 and Close
		 * 2131361929.
		 */
		public static final int o7DialogButtonPositive = 2131361926;
		public static final int o7DialogMainLayout = 2131361921;
		public static final int o7DialogMessage = 2131361924;
		public static final int o7DialogMessageIcon = 2131361925;
		public static final int o7DialogParentButtonsLayout1 = 2131361940;
		public static final int o7DialogParentButtonsLayout2 = 2131361941;
		public static final int o7DialogParentNumberInputClear = 2131361939;
		public static final int o7DialogParentNumberInputFirst = 2131361936;
		public static final int o7DialogParentNumberInputLayout = 2131361935;
		public static final int o7DialogParentNumberInputSecond = 2131361937;
		public static final int o7DialogParentNumberInputThird = 2131361938;
		public static final int o7DialogParentNumberShowFirst = 2131361932;
		public static final int o7DialogParentNumberShowLayout = 2131361931;
		public static final int o7DialogParentNumberShowSecond = 2131361933;
		public static final int o7DialogParentNumberShowThird = 2131361934;
		public static final int o7DialogParentalTitle = 2131361930;
		public static final int o7DialogPushTextReward = 2131361942;
		public static final int o7DialogSeparatorLine = 2131361923;
		public static final int o7DialogTitle = 2131361922;
		public static final int o7ProgressBarImage = 2131361944;
		public static final int o7ProgressBarIndeterminateProgressBar = 2131361945;
		public static final int o7ProgressBarText = 2131361943;
		public static final int picker_subtitle = 2131361863;
		public static final int popupAmount = 2131361956;
		public static final int popupAmountLayout = 2131361954;
		public static final int popupAmountWrapper = 2131361955;
		public static final int popupAppIcon = 2131361953;
		public static final int popupBubbleLayout = 2131361950;
		public static final int popupFreeText = 2131361952;
		public static final int popupFreeTextLayout = 2131361951;
		/**
		 * Layout.premium is 2130903085, a separate key from this view key (2131361958).
		 */
		public static final int premium = 2131361958;
		public static final int production = 2131361799;
		public static final int progress_text = 2131361877;
		public static final int promoBackground = 2131361959;
		public static final int promoButtonsLayout = 2131361964;
		public static final int promoFreeBtn = 2131361966;
		public static final int promoMenuButtonClose = 2131361967;
		public static final int promoPaidBtn = 2131361965;
		public static final int promotextview = 2131361961;
		public static final int rateBadRatingButton = 2131361982;
		public static final int rateBadRatingEditText = 2131361981;
		public static final int rateBadRatingLayout = 2131361980;
		public static final int rateButtonClose = 2131361983;
		public static final int rateDialogTitle = 2131361969;
		public static final int rateGoodRatingButton = 2131361979;
		public static final int rateGoodRatingLayout = 2131361977;
		public static final int rateGoodRatingOnMarketText = 2131361978;
		public static final int rateMainButton = 2131361976;
		public static final int rateMainLayout = 2131361968;
		public static final int rateMainStarLayout = 2131361970;
		/**
		 * rate_star1 to rate_star5 hold 2131361971 to 2131361975, so in this run rate_star1 plus 2
		 * gives 2131361973, which is rate_star3; rateMainButton follows at 2131361976, so stepping
		 * past star 5 lands on a different view key.
		 */
		public static final int rate_star1 = 2131361971;
		public static final int rate_star2 = 2131361972;
		public static final int rate_star3 = 2131361973;
		public static final int rate_star4 = 2131361974;
		public static final int rate_star5 = 2131361975;
		public static final int recorderButton = 2131361838;
		public static final int recorderCounterText = 2131361837;
		public static final int recorderCounterView = 2131361836;
		public static final int recorderMenuAfterUploadButtonsLinearLayout = 2131362007;
		public static final int recorderMenuAfterUploadButtonsScrollView = 2131362006;
		public static final int recorderMenuAfterUploadIconFacebook = 2131362003;
		public static final int recorderMenuAfterUploadIconYouTube = 2131362002;
		public static final int recorderMenuAfterUploadIconsLayout = 2131362001;
		public static final int recorderMenuAfterUploadInclude = 2131361998;
		public static final int recorderMenuAfterUploadShareLinkLayout = 2131362005;
		public static final int recorderMenuAfterUploadText = 2131362004;
		public static final int recorderMenuBackground = 2131361985;
		public static final int recorderMenuBackgroundFill = 2131361986;
		public static final int recorderMenuButtonClose = 2131361984;
		public static final int recorderMenuButtonPlay = 2131361988;
		public static final int recorderMenuButtonsLinearLayout = 2131362008;
		public static final int recorderMenuButtonsLinearLayoutLeft = 2131361992;
		public static final int recorderMenuButtonsLinearLayoutRight = 2131361993;
		public static final int recorderMenuButtonsScrollView = 2131361991;
		public static final int recorderMenuFacebookComment = 2131362009;
		public static final int recorderMenuFacebookCommentText = 2131362010;
		public static final int recorderMenuFacebookCommentTextField = 2131362011;
		public static final int recorderMenuFacebookInclude = 2131361995;
		public static final int recorderMenuFacebookUploadButton = 2131362012;
		public static final int recorderMenuMainLayout = 2131362000;
		public static final int recorderMenuMainMenu = 2131361987;
		public static final int recorderMenuPlayBtnText = 2131361989;
		public static final int recorderMenuProgressIcon = 2131362013;
		public static final int recorderMenuProgressInclude = 2131361999;
		public static final int recorderMenuProgressProgressBar = 2131362014;
		public static final int recorderMenuRingtoneInclude = 2131361997;
		public static final int recorderMenuSDCardInclude = 2131361994;
		public static final int recorderMenuTextShareToBitmap = 2131361990;
		public static final int recorderMenuYouTubeDescription = 2131362018;
		public static final int recorderMenuYouTubeInclude = 2131361996;
		public static final int recorderMenuYouTubeTitle = 2131362017;
		public static final int recorderMenuYouTubeUploadButton = 2131362019;
		public static final int rewardIcon = 2131361957;
		public static final int right = 2131361820;
		public static final int sandbox = 2131361800;
		public static final int satellite = 2131361794;
		public static final int selectionDetails = 2131361803;
		/**
		 * Holds 2131362105, the highest view key in this class, and differs from String.settings
		 * and Menu.settings.
		 */
		public static final int settings = 2131362105;
		public static final int sharingAgeGateLayout = 2131362027;
		public static final int sharingAgeScreeningAgeScreen = 2131362029;
		public static final int sharingAgeScreeningBackground = 2131362037;
		public static final int sharingAgeScreeningButtonClose = 2131362036;
		public static final int sharingAgeScreeningButtonOk = 2131362031;
		public static final int sharingAgeScreeningMainLayout = 2131362028;
		public static final int sharingAgeScreeningNotAvailable = 2131362032;
		public static final int sharingAgeScreeningNotAvailableButtonGallery = 2131362034;
		public static final int sharingAgeScreeningNotAvailableButtonRingtone = 2131362035;
		public static final int sharingAgeScreeningNotAvailableText = 2131362033;
		public static final int sharingAgeScreeningPicker = 2131362030;
		public static final int sharingIconsItemIcon = 2131362039;
		public static final int sharingIconsItemTextView = 2131362040;
		public static final int sharingIconsView = 2131362038;
		public static final int sharingListButtonClose = 2131362045;
		public static final int sharingListButtonsList = 2131362044;
		public static final int sharingListMainView = 2131362042;
		public static final int sharingListScrollView = 2131362043;
		public static final int sharingListStatusIcon = 2131362046;
		public static final int sharingListStatusIndeterminateProgressBar = 2131362048;
		public static final int sharingListStatusInvite = 2131362049;
		public static final int sharingListStatusInviteButton = 2131362050;
		public static final int sharingListStatusText = 2131362047;
		public static final int sharingListStatusViewInclude = 2131362041;
		public static final int slide = 2131361960;
		public static final int small = 2131361821;
		public static final int softViewPlaceholder = 2131362051;
		/**
		 * Layout.splash is 2130903104; this view key is 2131362052, followed by splashScreen and
		 * splashView at 2131362053 and 2131362054.
		 */
		public static final int splash = 2131362052;
		public static final int splashScreen = 2131362053;
		public static final int splashView = 2131362054;
		public static final int standard = 2131361812;
		public static final int status_icon = 2131361876;
		public static final int status_progress = 2131361879;
		public static final int status_text = 2131361878;
		public static final int stopbtn = 2131361949;
		public static final int strict_sandbox = 2131361801;
		public static final int surface = 2131361904;
		public static final int surfaceoverlay = 2131361948;
		public static final int terrain = 2131361795;
		public static final int top = 2131361817;
		public static final int topLevel = 2131361902;
		public static final int topVideoList = 2131362064;
		public static final int update_app_background = 2131362055;
		public static final int update_app_icon = 2131362058;
		public static final int update_app_inner_layout = 2131362056;
		public static final int update_app_text_new_update_available = 2131362059;
		public static final int update_app_text_update_now = 2131362057;
		public static final int videoButtonsLayout = 2131362067;
		public static final int videoGalleryCloseButton = 2131362063;
		public static final int videoGalleryNewButtonText = 2131362061;
		public static final int videoGalleryObjectAuthor = 2131362079;
		public static final int videoGalleryObjectButtonRateDown = 2131362073;
		public static final int videoGalleryObjectButtonRateUp = 2131362072;
		public static final int videoGalleryObjectButtonReport = 2131362074;
		public static final int videoGalleryObjectDescription = 2131362075;
		public static final int videoGalleryObjectDuration = 2131362080;
		public static final int videoGalleryObjectRateVideoLayout = 2131362071;
		public static final int videoGalleryObjectThumbUpCount = 2131362077;
		public static final int videoGalleryObjectThumbUpIcon = 2131362076;
		public static final int videoGalleryObjectThumbnail = 2131362069;
		public static final int videoGalleryObjectTitle = 2131362070;
		public static final int videoGalleryObjectViewsCount = 2131362078;
		public static final int videoGalleryThumbnailProgressBar = 2131362068;
		public static final int videoGalleryThumbsUpImageButton = 2131362062;
		public static final int videoGalleryTopButtonText = 2131362060;
		public static final int videoGalleryWebView = 2131361912;
		public static final int videoSharingGalleryButton = 2131361839;
		public static final int videoSharingGalleryButtonBadge = 2131361841;
		public static final int videoSharingGalleryButtonImage = 2131361840;
		public static final int wrap_content = 2131361805;
		public static final int youTubeForm = 2131362016;
		public static final int youTubeWeb = 2131362015;
	}

	/**
	 * Layout keys, declared alphabetically. No member holds 2130903041, 2130903070, 2130903071,
	 * 2130903074 or 2130903096, so as in Drawable and String, values must be taken by name.
	 */
	public static final class Layout {
		/**
		 * Holds 2130903040, the lowest layout key; the next member, button_grid, is 2130903042.
		 */
		public static final int ads = 2130903040;
		public static final int button_grid = 2130903042;
		public static final int button_info = 2130903043;
		public static final int button_recording = 2130903044;
		public static final int button_video_sharing = 2130903045;
		public static final int child_mode_off = 2130903046;
		public static final int childmode_notification = 2130903047;
		public static final int com_facebook_friendpickerfragment = 2130903048;
		public static final int com_facebook_login_activity_layout = 2130903049;
		public static final int com_facebook_picker_activity_circle_row = 2130903050;
		public static final int com_facebook_picker_checkbox = 2130903051;
		public static final int com_facebook_picker_image = 2130903052;
		public static final int com_facebook_picker_list_row = 2130903053;
		public static final int com_facebook_picker_list_section_header = 2130903054;
		public static final int com_facebook_picker_search_box = 2130903055;
		public static final int com_facebook_picker_title_bar = 2130903056;
		public static final int com_facebook_picker_title_bar_stub = 2130903057;
		public static final int com_facebook_placepickerfragment = 2130903058;
		public static final int com_facebook_placepickerfragment_list_row = 2130903059;
		public static final int com_facebook_search_bar_layout = 2130903060;
		public static final int com_facebook_tooltip_bubble = 2130903061;
		public static final int com_facebook_usersettingsfragment = 2130903062;
		public static final int download_progress = 2130903063;
		public static final int eula_dialog = 2130903064;
		public static final int floater = 2130903065;
		public static final int grid_html = 2130903066;
		public static final int info_web = 2130903067;
		public static final int info_web_main_view = 2130903068;
		public static final int info_web_web_view = 2130903069;
		/**
		 * Holds 2130903072; info_web_web_view above is 2130903069, so 2130903070 and 2130903071
		 * belong to no member here.
		 */
		public static final int new_video_gallery = 2130903072;
		public static final int news_html_fullscreen = 2130903073;
		public static final int notification = 2130903075;
		public static final int number_picker_with_selector_wheel = 2130903076;
		public static final int o7_alert_dialog = 2130903077;
		public static final int o7_dialog_parental_gate = 2130903078;
		public static final int o7_dialog_push = 2130903079;
		public static final int o7_image_button = 2130903080;
		public static final int o7_progress_bar = 2130903081;
		public static final int o7interstitial = 2130903082;
		public static final int play = 2130903083;
		public static final int popup_notification = 2130903084;
		public static final int premium = 2130903085;
		public static final int promo = 2130903086;
		public static final int rate_this_app = 2130903087;
		public static final int recorder_menu = 2130903088;
		public static final int recorder_menu_after_upload = 2130903089;
		public static final int recorder_menu_content = 2130903090;
		public static final int recorder_menu_facebook = 2130903091;
		public static final int recorder_menu_progress = 2130903092;
		public static final int recorder_menu_ringtone = 2130903093;
		public static final int recorder_menu_sdcard = 2130903094;
		public static final int recorder_menu_youtube = 2130903095;
		/**
		 * Holds 2130903097; recorder_menu_youtube above is 2130903095, leaving 2130903096 without
		 * a member.
		 */
		public static final int sharing_age_screening = 2130903097;
		public static final int sharing_icons = 2130903098;
		public static final int sharing_icons_item = 2130903099;
		public static final int sharing_list = 2130903100;
		public static final int sharing_list_status = 2130903101;
		public static final int soft_view_placeholder = 2130903102;
		public static final int spinner_item = 2130903103;
		public static final int splash = 2130903104;
		public static final int splash_view = 2130903105;
		public static final int update_app = 2130903106;
		public static final int video_sharing_gallery = 2130903107;
		public static final int video_sharing_gallery_object = 2130903108;
	}

	/**
	 * Holds a single key, 2131689472, under the name settings, which also names a String and an Id
	 * member with other values.
	 */
	public static final class Menu {
		public static final int settings = 2131689472;
	}

	/**
	 * Pairs each int[] group with index constants named Group_attribute. Group[Group_attribute]
	 * gives the Attr value for that attribute; for example, Switch[Switch_textOn] is Switch[2],
	 * which is 2130772002, equal to Attr.textOn. The arrays are written as literal numbers, not
	 * references to Attr, so they must be kept equal by hand.
	 */
	public static final class Styleable {
		/**
		 * Index constants come before the arrays, sorted by name; their numbers give array
		 * positions, not declaration order. For AdsAttrs, adSize 0 reads 2130771969, adSizes 1
		 * reads 2130771970 and adUnitId 2 reads 2130771971.
		 */
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
		/**
		 * Indexes the Android array, whose seven elements are not values from Attr. By position:
		 * textSize 0, typeface 1, textStyle 2, textColor 3, textColorHighlight 4, textColorHint 5,
		 * textColorLink 6; the alphabetical listing puts textColor first even though its position
		 * is 3.
		 */
		public static final int Android_android_textColor = 3;
		public static final int Android_android_textColorHighlight = 4;
		public static final int Android_android_textColorHint = 5;
		public static final int Android_android_textColorLink = 6;
		public static final int Android_android_textSize = 0;
		public static final int Android_android_textStyle = 2;
		public static final int Android_android_typeface = 1;
		/**
		 * AutoResizeTextView positions: minTextSize 0, maxTextSize 1, spacingMultiplier 2,
		 * spacingAdd 3, each reading back the Attr value of the same name (2130771972 to
		 * 2130771975).
		 */
		public static final int AutoResizeTextView_maxTextSize = 1;
		public static final int AutoResizeTextView_minTextSize = 0;
		public static final int AutoResizeTextView_spacingAdd = 3;
		public static final int AutoResizeTextView_spacingMultiplier = 2;
		public static final int MapAttrs_cameraBearing = 1;
		public static final int MapAttrs_cameraTargetLat = 2;
		public static final int MapAttrs_cameraTargetLng = 3;
		public static final int MapAttrs_cameraTilt = 4;
		public static final int MapAttrs_cameraZoom = 5;
		/**
		 * mapType is position 0 of MapAttrs (2130771976), though it is declared after the camera
		 * indices; positions 1 to 13 then follow in the order of the declarations below it.
		 */
		public static final int MapAttrs_mapType = 0;
		public static final int MapAttrs_uiCompass = 6;
		public static final int MapAttrs_uiRotateGestures = 7;
		public static final int MapAttrs_uiScrollGestures = 8;
		public static final int MapAttrs_uiTiltGestures = 9;
		public static final int MapAttrs_uiZoomControls = 10;
		public static final int MapAttrs_uiZoomGestures = 11;
		public static final int MapAttrs_useViewLifecycle = 12;
		public static final int MapAttrs_zOrderOnTop = 13;
		/**
		 * NumberPicker positions run 0 to 9, from solidColor at 0 to virtualButtonPressedDrawable
		 * at 9; reading index 8 gives 2130771998, which is Attr.internalLayout.
		 */
		public static final int NumberPicker_internalLayout = 8;
		public static final int NumberPicker_internalMaxHeight = 5;
		public static final int NumberPicker_internalMaxWidth = 7;
		public static final int NumberPicker_internalMinHeight = 4;
		public static final int NumberPicker_internalMinWidth = 6;
		public static final int NumberPicker_selectionDivider = 1;
		public static final int NumberPicker_selectionDividerHeight = 2;
		public static final int NumberPicker_selectionDividersDistance = 3;
		public static final int NumberPicker_solidColor = 0;
		public static final int NumberPicker_virtualButtonPressedDrawable = 9;
		/**
		 * Switch positions 0 to 7 run thumb, track, textOn, textOff, thumbTextPadding,
		 * switchTextAppearance, switchMinWidth, switchPadding, matching Attr values 2130772000 to
		 * 2130772007 in that order.
		 */
		public static final int Switch_switchMinWidth = 6;
		public static final int Switch_switchPadding = 7;
		public static final int Switch_switchTextAppearance = 5;
		public static final int Switch_textOff = 3;
		public static final int Switch_textOn = 2;
		public static final int Switch_thumb = 0;
		public static final int Switch_thumbTextPadding = 4;
		public static final int Switch_track = 1;
		/**
		 * The only index for Theme; Theme[0] is 2130772008, which is Attr.switchStyle.
		 */
		public static final int Theme_switchStyle = 0;
		public static final int WalletFragmentOptions_appTheme = 0;
		public static final int WalletFragmentOptions_environment = 1;
		/**
		 * fragmentMode is position 3 and fragmentStyle position 2, the reverse of their listing
		 * here, so WalletFragmentOptions[3] is 2130772012 (Attr.fragmentMode) and [2] is
		 * 2130772011 (Attr.fragmentStyle).
		 */
		public static final int WalletFragmentOptions_fragmentMode = 3;
		public static final int WalletFragmentOptions_fragmentStyle = 2;
		public static final int WalletFragmentStyle_buyButtonAppearance = 3;
		/**
		 * WalletFragmentStyle positions 0 to 10 follow the Attr values 2130772013 to 2130772023 in
		 * numeric order: buyButtonHeight 0, buyButtonWidth 1, buyButtonText 2, buyButtonAppearance
		 * 3, then the masked wallet entries from 4 to 10.
		 */
		public static final int WalletFragmentStyle_buyButtonHeight = 0;
		public static final int WalletFragmentStyle_buyButtonText = 2;
		public static final int WalletFragmentStyle_buyButtonWidth = 1;
		public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 6;
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 8;
		public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 7;
		public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 5;
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 10;
		public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
		public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 4;
		/**
		 * The only index for com_facebook_friend_picker_fragment; element 0 is 2130772024, which
		 * is Attr.multi_select.
		 */
		public static final int com_facebook_friend_picker_fragment_multi_select = 0;
		public static final int com_facebook_like_view_auxiliary_view_position = 3;
		public static final int com_facebook_like_view_foreground_color = 0;
		public static final int com_facebook_like_view_horizontal_alignment = 4;
		public static final int com_facebook_like_view_object_id = 1;
		public static final int com_facebook_like_view_style = 2;
		/**
		 * com_facebook_login_view positions 0 to 3 read confirm_logout, fetch_user_info,
		 * login_text and logout_text, which are Attr values 2130772030 to 2130772033.
		 */
		public static final int com_facebook_login_view_confirm_logout = 0;
		public static final int com_facebook_login_view_fetch_user_info = 1;
		public static final int com_facebook_login_view_login_text = 2;
		public static final int com_facebook_login_view_logout_text = 3;
		public static final int com_facebook_picker_fragment_done_button_background = 6;
		public static final int com_facebook_picker_fragment_done_button_text = 4;
		public static final int com_facebook_picker_fragment_extra_fields = 1;
		/**
		 * com_facebook_picker_fragment positions: show_pictures 0, extra_fields 1, show_title_bar
		 * 2, title_text 3, done_button_text 4, title_bar_background 5, done_button_background 6;
		 * the alphabetical listing puts done_button_background first even though it is last.
		 */
		public static final int com_facebook_picker_fragment_show_pictures = 0;
		public static final int com_facebook_picker_fragment_show_title_bar = 2;
		public static final int com_facebook_picker_fragment_title_bar_background = 5;
		public static final int com_facebook_picker_fragment_title_text = 3;
		public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
		public static final int com_facebook_place_picker_fragment_results_limit = 1;
		public static final int com_facebook_place_picker_fragment_search_text = 2;
		public static final int com_facebook_place_picker_fragment_show_search_box = 3;
		/**
		 * is_cropped is position 1 and preset_size position 0 of
		 * com_facebook_profile_picture_view, so element 0 is 2130772045 (Attr.preset_size).
		 */
		public static final int com_facebook_profile_picture_view_is_cropped = 1;
		public static final int com_facebook_profile_picture_view_preset_size = 0;
		/**
		 * Each array lists its elements in ascending order, and its length equals the number of
		 * index constants for that group, so every index above is in bounds. The arrays are final
		 * references but not constant expressions, so unlike the int fields they are read at run
		 * time from this one shared array rather than being copied into callers.
		 */
		public static final int[] AdsAttrs = {2130771969, 2130771970, 2130771971};
		/**
		 * The only array whose values are not Attr members: seven consecutive numbers from
		 * 16842901 to 16842907, read at positions 0 to 6 through the Android_android_ index
		 * constants.
		 */
		public static final int[] Android = {16842901, 16842902, 16842903, 16842904, 16842905, 16842906, 16842907};
		/**
		 * Four elements, 2130771972 to 2130771975, matching the four AutoResizeTextView index
		 * constants 0 to 3.
		 */
		public static final int[] AutoResizeTextView = {2130771972, 2130771973, 2130771974, 2130771975};
		/**
		 * Fourteen elements, 2130771976 to 2130771989, covering every MapAttrs index from 0 to 13.
		 */
		public static final int[] MapAttrs = {2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981,
				2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989};
		/**
		 * Ten elements, 2130771990 to 2130771999, one for each NumberPicker index from 0 to 9;
		 * Attr.numberPickerStyle (2130771968) is not among them.
		 */
		public static final int[] NumberPicker = {2130771990, 2130771991, 2130771992, 2130771993, 2130771994,
				2130771995, 2130771996, 2130771997, 2130771998, 2130771999};
		/**
		 * Eight elements, 2130772000 to 2130772007, for Switch indices 0 to 7; switchStyle, the
		 * next number, lives in Theme instead.
		 */
		public static final int[] Switch = {2130772000, 2130772001, 2130772002, 2130772003, 2130772004, 2130772005,
				2130772006, 2130772007};
		/**
		 * A one-element array holding Attr.switchStyle, read only through Theme_switchStyle, which
		 * is 0.
		 */
		public static final int[] Theme = {2130772008};
		/**
		 * Four elements, 2130772009 to 2130772012, for WalletFragmentOptions indices 0 to 3.
		 */
		public static final int[] WalletFragmentOptions = {2130772009, 2130772010, 2130772011, 2130772012};
		/**
		 * Eleven elements, 2130772013 to 2130772023, the largest group, indexed 0 to 10 by the
		 * WalletFragmentStyle constants.
		 */
		public static final int[] WalletFragmentStyle = {2130772013, 2130772014, 2130772015, 2130772016, 2130772017,
				2130772018, 2130772019, 2130772020, 2130772021, 2130772022, 2130772023};
		/**
		 * A one-element array holding 2130772024 (Attr.multi_select), read through index 0.
		 */
		public static final int[] com_facebook_friend_picker_fragment = {2130772024};
		/**
		 * Five elements, 2130772025 to 2130772029, for like_view indices 0 to 4.
		 */
		public static final int[] com_facebook_like_view = {2130772025, 2130772026, 2130772027, 2130772028, 2130772029};
		/**
		 * Four elements, 2130772030 to 2130772033, for login_view indices 0 to 3.
		 */
		public static final int[] com_facebook_login_view = {2130772030, 2130772031, 2130772032, 2130772033};
		/**
		 * Seven elements, 2130772034 to 2130772040, for picker_fragment indices 0 to 6.
		 */
		public static final int[] com_facebook_picker_fragment = {2130772034, 2130772035, 2130772036, 2130772037,
				2130772038, 2130772039, 2130772040};
		/**
		 * Four elements, 2130772041 to 2130772044, for place_picker_fragment indices 0 to 3:
		 * radius_in_meters, results_limit, search_text and show_search_box in that order.
		 */
		public static final int[] com_facebook_place_picker_fragment = {2130772041, 2130772042, 2130772043, 2130772044};
		/**
		 * Two elements, 2130772045 and 2130772046; the second is the highest Attr value, so this
		 * array closes the unbroken run of attribute numbers that began with AdsAttrs at
		 * 2130771969.
		 */
		public static final int[] com_facebook_profile_picture_view = {2130772045, 2130772046};
	}

	/**
	 * Two keys with consecutive values, 2131034113 and 2131034114; no member of this class holds
	 * 2131034112.
	 */
	public static final class Xml {
		public static final int preferences_common = 2131034113;
		public static final int preferences_debug = 2131034114;
	}
}
