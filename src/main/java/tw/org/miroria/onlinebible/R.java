package tw.org.miroria.onlinebible;

public final class R {
    public static final class array {
        public static final int text_size_setttings=0x7f0a0000;
    }
    public static final class attr {
        public static final int actionbarCompatItemHomeStyle=0x7f010015;
        public static final int actionbarCompatItemStyle=0x7f010014;
        /** Drawable to use for the indeterminate mode
         */
        public static final int actionbarCompatProgressIndicatorStyle=0x7f010016;
        /** Compatible attrs for honeycomb's ActionBar.
         */
        public static final int actionbarCompatTitleStyle=0x7f010013;
        public static final int borderDrawable=0x7f010018;
        /** Color for the bottom divider
         */
        public static final int dividerColor=0x7f010007;
        public static final int dividerDrawable=0x7f01000a;
        /** Margin to add above and below dividers. No value provides
             default behavior.
         */
        public static final int dividerMarginBottom=0x7f010009;
        /** Margin to add above and below dividers. No value provides
             default behavior.
         */
        public static final int dividerMarginTop=0x7f010008;
        /** Length of delay before fading indicator after the view pager changes visibility
         */
        public static final int fadeOutDelay=0x7f010000;
        /** Length of time to fade out indicator after the view pager changes visibility
         */
        public static final int fadeOutDuration=0x7f010001;
        /** Whether or not the number picker can be "flung"
         */
        public static final int flingable=0x7f010010;
        /** Color for view pager title strip lines
         */
        public static final int lineColor=0x7f010003;
        /** Color for selected view pager title strip lines
         */
        public static final int lineColorSelected=0x7f010004;
        /** Height to use for view pager title strip lines
         */
        public static final int lineHeight=0x7f010005;
        /** Height to use for selected view pager title strip lines
         */
        public static final int lineHeightSelected=0x7f010006;
        /** Drawable to use for the mask of the bezel image.
         */
        public static final int maskDrawable=0x7f010017;
        public static final int numberPickerDownButtonStyle=0x7f01000d;
        /** compat numberpicker styles
         */
        public static final int numberPickerInputTextStyle=0x7f01000e;
        public static final int numberPickerStyle=0x7f01000b;
        public static final int numberPickerUpButtonStyle=0x7f01000c;
        public static final int selectionDivider=0x7f010011;
        /** Height for numberpicker selection divider
         */
        public static final int selectionDividerHeight=0x7f010012;
        public static final int solidColor=0x7f01000f;
        /** Color for view pager title strip selected text
         */
        public static final int textColorSelected=0x7f010002;
    }
    public static final class color {
        public static final int ActionBarBgColor=0x7f070006;
        public static final int DialogTitleColor=0x7f070008;
        public static final int FootnoteNumeralColor=0x7f070001;
        public static final int OutlineNumeralColor=0x7f070002;
        public static final int PaneBgColor=0x7f070009;
        public static final int SearchHintColor=0x7f070007;
        public static final int SearchResultHighlightColor=0x7f070005;
        public static final int SearchResultNumeralColor=0x7f070004;
        public static final int VerseNumeralColor=0x7f070003;
        public static final int actionbar_title_color=0x7f070000;
        public static final int bodyColor=0x7f07000c;
        public static final int separatorColor=0x7f07000a;
        public static final int titleColor=0x7f07000b;
    }
    public static final class dimen {
    /** Width and Height of the action bar
         */
        public static final int actionbar_compat_button_home_width=0x7f080002;
        /** Width and Height of the action bar
         */
        public static final int actionbar_compat_button_width=0x7f080001;
        /** Width and Height of the action bar
         */
        public static final int actionbar_compat_height=0x7f080000;
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        /** The set of background resources for a standard holo action bar item. The bg is defined as a
         set of named states to match the possible UI states and dependent styles. These are all
         defined with 9-patches.
         */
        public static final int actionbar_compat_item=0x7f020001;
        public static final int actionbar_compat_item_focused=0x7f020002;
        public static final int actionbar_compat_item_pressed=0x7f020003;
        public static final int actionbar_shadow=0x7f020004;
        public static final int btn_check_off_disable_focused_holo_light=0x7f020005;
        public static final int btn_check_off_disable_holo_light=0x7f020006;
        public static final int btn_check_off_disabled_focused_holo_light=0x7f020007;
        public static final int btn_check_off_disabled_holo_light=0x7f020008;
        public static final int btn_check_off_focused_holo_light=0x7f020009;
        public static final int btn_check_off_holo_light=0x7f02000a;
        public static final int btn_check_off_normal_holo_light=0x7f02000b;
        public static final int btn_check_off_pressed_holo_light=0x7f02000c;
        public static final int btn_check_on_disable_focused_holo_light=0x7f02000d;
        public static final int btn_check_on_disable_holo_light=0x7f02000e;
        public static final int btn_check_on_disabled_focused_holo_light=0x7f02000f;
        public static final int btn_check_on_disabled_holo_light=0x7f020010;
        public static final int btn_check_on_focused_holo_light=0x7f020011;
        public static final int btn_check_on_holo_light=0x7f020012;
        public static final int btn_check_on_pressed_holo_light=0x7f020013;
        public static final int btn_checkbox_holo_light=0x7f020014;
        public static final int dialog_full_holo_light=0x7f020015;
        public static final int histories=0x7f020016;
        public static final int ic_action_refresh=0x7f020017;
        public static final int ic_home=0x7f020018;
        public static final int ic_home_up=0x7f020019;
        public static final int ic_launcher=0x7f02001a;
        public static final int jump=0x7f02001b;
        public static final int list_divider_holo_light=0x7f02001c;
        public static final int locale=0x7f02001d;
        public static final int np_numberpicker_down_btn_holo_dark=0x7f02001e;
        public static final int np_numberpicker_down_btn_holo_light=0x7f02001f;
        public static final int np_numberpicker_down_disabled_focused_holo_dark=0x7f020020;
        public static final int np_numberpicker_down_disabled_focused_holo_light=0x7f020021;
        public static final int np_numberpicker_down_disabled_holo_dark=0x7f020022;
        public static final int np_numberpicker_down_disabled_holo_light=0x7f020023;
        public static final int np_numberpicker_down_focused_holo_dark=0x7f020024;
        public static final int np_numberpicker_down_focused_holo_light=0x7f020025;
        public static final int np_numberpicker_down_longpressed_holo_dark=0x7f020026;
        public static final int np_numberpicker_down_longpressed_holo_light=0x7f020027;
        public static final int np_numberpicker_down_normal_holo_dark=0x7f020028;
        public static final int np_numberpicker_down_normal_holo_light=0x7f020029;
        public static final int np_numberpicker_down_pressed_holo_dark=0x7f02002a;
        public static final int np_numberpicker_down_pressed_holo_light=0x7f02002b;
        public static final int np_numberpicker_selection_divider=0x7f02002c;
        public static final int np_numberpicker_up_btn_holo_dark=0x7f02002d;
        public static final int np_numberpicker_up_btn_holo_light=0x7f02002e;
        public static final int np_numberpicker_up_disabled_focused_holo_dark=0x7f02002f;
        public static final int np_numberpicker_up_disabled_focused_holo_light=0x7f020030;
        public static final int np_numberpicker_up_disabled_holo_dark=0x7f020031;
        public static final int np_numberpicker_up_disabled_holo_light=0x7f020032;
        public static final int np_numberpicker_up_focused_holo_dark=0x7f020033;
        public static final int np_numberpicker_up_focused_holo_light=0x7f020034;
        public static final int np_numberpicker_up_longpressed_holo_dark=0x7f020035;
        public static final int np_numberpicker_up_longpressed_holo_light=0x7f020036;
        public static final int np_numberpicker_up_normal_holo_dark=0x7f020037;
        public static final int np_numberpicker_up_normal_holo_light=0x7f020038;
        public static final int np_numberpicker_up_pressed_holo_dark=0x7f020039;
        public static final int np_numberpicker_up_pressed_holo_light=0x7f02003a;
        public static final int outlines=0x7f02003b;
        public static final int pane_shadow=0x7f02003c;
        public static final int pane_shadow_right=0x7f02003d;
        public static final int range=0x7f02003e;
        public static final int refresh=0x7f02003f;
        public static final int reset=0x7f020040;
        public static final int search=0x7f020041;
        public static final int search_text=0x7f020042;
        public static final int search_text_right=0x7f020043;
        public static final int settings=0x7f020044;
        public static final int splash=0x7f020045;
        public static final int submit=0x7f020046;
        public static final int tab_background=0x7f020047;
        public static final int tab_background_focused=0x7f020048;
        public static final int tab_background_normal=0x7f020049;
        public static final int tab_background_pressed=0x7f02004a;
        public static final int title_strip_bg=0x7f02004b;
    }
    public static final class id {
        public static final int about=0x7f090027;
        public static final int about_containter=0x7f090005;
        public static final int actionbar_compat=0x7f090000;
        public static final int actionbar_compat_item_refresh=0x7f090003;
        public static final int actionbar_compat_item_refresh_progress=0x7f090002;
        public static final int actionbar_compat_title=0x7f090001;
        public static final int ad=0x7f090014;
        public static final int bookPicker=0x7f09000e;
        public static final int chapter=0x7f090009;
        public static final int chapterPicker=0x7f09000f;
        public static final int close_btn=0x7f09000c;
        public static final int colorline=0x7f090012;
        public static final int content=0x7f09001e;
        public static final int footnote=0x7f09000a;
        public static final int footnote_line=0x7f09000b;
        public static final int histories=0x7f090024;
        public static final int historiesPicker=0x7f09000d;
        public static final int id=0x7f09001d;
        public static final int jump=0x7f090023;
        public static final int list=0x7f090020;
        public static final int loading=0x7f090007;
        public static final int locale=0x7f090026;
        public static final int menu_refresh=0x7f090004;
        public static final int no_results=0x7f09001f;
        public static final int notice=0x7f090017;
        public static final int np_decrement=0x7f09001a;
        public static final int np_increment=0x7f090018;
        public static final int np_numberpicker_input=0x7f090019;
        public static final int outlines=0x7f090015;
        public static final int outlines_pane=0x7f090016;
        public static final int pager=0x7f090013;
        public static final int range=0x7f090029;
        public static final int range_btn=0x7f09001b;
        public static final int range_list=0x7f09001c;
        public static final int range_pane=0x7f090021;
        public static final int scroll=0x7f090008;
        public static final int search=0x7f090022;
        public static final int search_text=0x7f090028;
        public static final int settings=0x7f090025;
        public static final int tabs=0x7f090011;
        public static final int unit=0x7f090010;
        public static final int version=0x7f090006;
    }
    public static final class integer {
        public static final int np_config_longAnimTime=0x7f040000;
        public static final int text_padding=0x7f040001;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int actionbar_compat=0x7f030001;
        public static final int actionbar_indeterminate_progress=0x7f030002;
        public static final int chapter=0x7f030003;
        public static final int chapter_text=0x7f030004;
        public static final int footnote=0x7f030005;
        public static final int histories=0x7f030006;
        public static final int jump=0x7f030007;
        public static final int loading_more=0x7f030008;
        public static final int main=0x7f03001a;
        public static final int main_chapter=0x7f030009;
        public static final int main_one_pane=0x7f03000a;
        public static final int main_outlines=0x7f03000b;
        public static final int main_tab=0x7f03000c;
        public static final int main_two_panes=0x7f03000d;
        public static final int notice=0x7f03000e;
        public static final int number_picker=0x7f03000f;
        public static final int outlines=0x7f030010;
        public static final int range_item=0x7f030011;
        public static final int search=0x7f03001b;
        public static final int search_list=0x7f030012;
        public static final int search_one_pane=0x7f030013;
        public static final int search_range=0x7f030014;
        public static final int search_result_item=0x7f030015;
        public static final int search_results=0x7f030016;
        public static final int search_tab=0x7f030017;
        public static final int search_two_panes=0x7f030018;
        public static final int splash=0x7f030019;
    }
    public static final class menu {
        public static final int menu=0x7f0b0000;
        public static final int search_menu=0x7f0b0001;
    }
    public static final class string {
        public static final int about=0x7f05000c;
        public static final int access_premium_content=0x7f050018;
        public static final int all_books=0x7f05002a;
        public static final int app_name=0x7f050005;
        public static final int apply_range=0x7f05001c;
        public static final int chapter=0x7f05002c;
        public static final int close=0x7f05001e;
        public static final int com_crashlytics_android_build_id=0x7f050004;
        public static final int description=0x7f05003f;
        public static final int description_1=0x7f050040;
        public static final int description_2=0x7f050041;
        public static final int description_3=0x7f050042;
        public static final int description_4=0x7f050043;
        public static final int description_5=0x7f050044;
        public static final int description_6=0x7f050045;
        public static final int description_7=0x7f050046;
        public static final int eight=0x7f050038;
        public static final int first_half=0x7f05003c;
        public static final int five=0x7f050035;
        public static final int footnote=0x7f050014;
        public static final int footnote_short=0x7f05002e;
        public static final int four=0x7f050034;
        public static final int gospel_books=0x7f050024;
        public static final int great_prophet_books=0x7f050022;
        public static final int heart_books=0x7f050025;
        public static final int histories=0x7f05000f;
        public static final int history_books=0x7f050020;
        public static final int hundred=0x7f05003b;
        public static final int jump=0x7f05000d;
        public static final int laws_books=0x7f05001f;
        public static final int locale=0x7f05000b;
        public static final int menu_refresh=0x7f050012;
        public static final int new_testament_books=0x7f050029;
        public static final int new_testment=0x7f050007;
        public static final int nine=0x7f050039;
        public static final int no_results=0x7f050015;
        public static final int non_paul_books=0x7f050027;
        public static final int notice_1=0x7f050047;
        public static final int notice_2=0x7f050048;
        public static final int np_number_picker_decrement_button=0x7f050003;
        public static final int np_number_picker_increment_button=0x7f050002;
        public static final int np_number_picker_increment_scroll_action=0x7f050001;
        public static final int np_number_picker_increment_scroll_mode=0x7f050000;
        public static final int numeral=0x7f05002b;
        public static final int old_testament_books=0x7f050028;
        public static final int old_testment=0x7f050006;
        public static final int one=0x7f050031;
        public static final int only_select_and_copy=0x7f050016;
        public static final int outlines=0x7f05000e;
        public static final int pual_books=0x7f050026;
        public static final int range=0x7f05001b;
        public static final int range_applied=0x7f05001d;
        public static final int readable_zero=0x7f05002f;
        public static final int require_connection=0x7f05001a;
        public static final int require_search_conditions=0x7f050017;
        public static final int search=0x7f050009;
        public static final int second_half=0x7f05003d;
        public static final int settings=0x7f05000a;
        public static final int seven=0x7f050037;
        public static final int share=0x7f050011;
        public static final int shared_from=0x7f050010;
        public static final int six=0x7f050036;
        public static final int small_prophet_books=0x7f050023;
        public static final int song_books=0x7f050021;
        public static final int subject=0x7f050008;
        public static final int ten=0x7f05003a;
        public static final int three=0x7f050033;
        public static final int two=0x7f050032;
        public static final int unsupported_purchase=0x7f050019;
        public static final int verse=0x7f050013;
        public static final int version=0x7f05003e;
        public static final int volume=0x7f05002d;
        public static final int zero=0x7f050030;
    }
    public static final class style {
    /** ActionBarCompat styles
         */
        public static final int ActionBar=0x7f06001e;
        public static final int ActionBarCompat=0x7f060011;
        public static final int ActionBarCompatHomeItem=0x7f060017;
        public static final int ActionBarCompatItem=0x7f060016;
        public static final int ActionBarCompatItemBase=0x7f060012;
        public static final int ActionBarCompatProgressIndicator=0x7f060013;
        public static final int ActionBarCompatTitle=0x7f060015;
        public static final int ActionBarCompatTitleBase=0x7f060014;
        public static final int ActionBarTitle=0x7f06001f;
        public static final int AppTheme=0x7f060010;
        public static final int Button=0x7f06001c;
        public static final int Dialog=0x7f06001a;
        public static final int DialogWindowTitle=0x7f060020;
        public static final int DialogWindowTitle_TextAppearance=0x7f060021;
        public static final int Dialog_Alert=0x7f060022;
        public static final int NPSampleTheme=0x7f060000;
        public static final int NPSampleTheme_Light=0x7f060001;
        public static final int NPWidget=0x7f060002;
        public static final int NPWidget_EditText=0x7f06000b;
        public static final int NPWidget_Holo_EditText=0x7f06000a;
        public static final int NPWidget_Holo_EditText_NumberPickerInputText=0x7f060009;
        public static final int NPWidget_Holo_ImageButton=0x7f06000e;
        public static final int NPWidget_Holo_ImageButton_NumberPickerDownButton=0x7f06000d;
        public static final int NPWidget_Holo_ImageButton_NumberPickerUpButton=0x7f06000c;
        public static final int NPWidget_Holo_Light_EditText_NumberPickerInputText=0x7f060006;
        public static final int NPWidget_Holo_Light_ImageButton_NumberPickerDownButton=0x7f060008;
        public static final int NPWidget_Holo_Light_ImageButton_NumberPickerUpButton=0x7f060007;
        public static final int NPWidget_Holo_Light_NumberPicker=0x7f060005;
        public static final int NPWidget_Holo_NumberPicker=0x7f060004;
        public static final int NPWidget_ImageButton=0x7f06000f;
        public static final int NPWidget_NumberPicker=0x7f060003;
        public static final int NoticeDialog=0x7f06001b;
        public static final int ProgressBar=0x7f06001d;
        public static final int SplashAnimation=0x7f060019;
        public static final int SplashScreen=0x7f060018;
    }
    public static final class styleable {
        public static final int AppTheme_actionbarCompatItemHomeStyle=2;
        public static final int AppTheme_actionbarCompatItemStyle=1;
        public static final int AppTheme_actionbarCompatProgressIndicatorStyle=3;
        public static final int AppTheme_actionbarCompatTitleStyle=0;
        public static final int[] AppTheme = new int[] {
            R.attr.actionbarCompatTitleStyle,
            R.attr.actionbarCompatItemStyle,
            R.attr.actionbarCompatItemHomeStyle,
            R.attr.actionbarCompatProgressIndicatorStyle
        };
        public static final int BezelImageView_borderDrawable=1;
        public static final int BezelImageView_maskDrawable=0;
        public static final int[] BezelImageView = new int[] {
            R.attr.maskDrawable,
            R.attr.borderDrawable
        };
        public static final int NumberPicker_android_fadingEdgeLength=0x00000001;
        public static final int NumberPicker_android_maxHeight=0x00000003;
        public static final int NumberPicker_android_maxWidth=0x00000002;
        public static final int NumberPicker_android_minHeight=0x00000005;
        public static final int NumberPicker_android_minWidth=0x00000004;
        public static final int NumberPicker_android_orientation=0x00000000;
        public static final int NumberPicker_flingable=7;
        public static final int NumberPicker_selectionDivider=8;
        public static final int NumberPicker_selectionDividerHeight=9;
        public static final int NumberPicker_solidColor=6;
        public static final int[] NumberPicker = new int[] {
            0x010100c4,
            0x010100e0,
            0x0101011f,
            0x01010120,
            0x0101013f,
            0x01010140,
            R.attr.solidColor,
            R.attr.flingable,
            R.attr.selectionDivider,
            R.attr.selectionDividerHeight
        };
        /** Attributes that can be used with a ViewPagerExtensions.
         */
        public static final int ViewPagerExtensions_dividerColor=7;
        public static final int ViewPagerExtensions_dividerDrawable=10;
        public static final int ViewPagerExtensions_dividerMarginBottom=9;
        public static final int ViewPagerExtensions_dividerMarginTop=8;
        public static final int ViewPagerExtensions_fadeOutDelay=0;
        public static final int ViewPagerExtensions_fadeOutDuration=1;
        public static final int ViewPagerExtensions_lineColor=3;
        public static final int ViewPagerExtensions_lineColorSelected=4;
        public static final int ViewPagerExtensions_lineHeight=5;
        public static final int ViewPagerExtensions_lineHeightSelected=6;
        public static final int ViewPagerExtensions_textColorSelected=2;
        public static final int[] ViewPagerExtensions = new int[] {
            R.attr.fadeOutDelay,
            R.attr.fadeOutDuration,
            R.attr.textColorSelected,
            R.attr.lineColor,
            R.attr.lineColorSelected,
            R.attr.lineHeight,
            R.attr.lineHeightSelected,
            R.attr.dividerColor,
            R.attr.dividerMarginTop,
            R.attr.dividerMarginBottom,
            R.attr.dividerDrawable
        };
    };
}
