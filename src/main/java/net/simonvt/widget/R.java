package net.simonvt.widget;

public final class R {
	public static final class attr {
		public static final int flingable = 0x7f010010;
		public static final int numberPickerDownButtonStyle = 0x7f01000d;
		public static final int numberPickerInputTextStyle = 0x7f01000e;
		public static final int numberPickerStyle = 0x7f01000b;
		public static final int numberPickerUpButtonStyle = 0x7f01000c;
		public static final int selectionDivider = 0x7f010011;
		public static final int selectionDividerHeight = 0x7f010012;
		public static final int solidColor = 0x7f01000f;
	}
	public static final class drawable {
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
	}
	public static final class id {
		public static final int np_decrement=0x7f09001a;
		public static final int np_increment=0x7f090018;
		public static final int np_numberpicker_input=0x7f090019;
	}
	public static final class integer {
		public static final int np_config_longAnimTime=0x7f040000;
	}
	public static final class layout {
		public static final int number_picker=0x7f03000f;
	}
	public static final class string {
		public static final int np_number_picker_decrement_button=0x7f050003;
		public static final int np_number_picker_increment_button=0x7f050002;
		public static final int np_number_picker_increment_scroll_action=0x7f050001;
		public static final int np_number_picker_increment_scroll_mode=0x7f050000;
	}
	public static final class style {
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
	}
	public static final class styleable {
		public static final int[] NumberPicker={
			0x010100c4,0x010100e0,0x0101011f,
			0x01010120,0x0101013f,0x01010140,
			0x7f01000f,0x7f010010,0x7f010011,
			0x7f010012
		};
		public static final int NumberPicker_android_fadingEdgeLength = 1;
		public static final int NumberPicker_android_maxHeight = 3;
		public static final int NumberPicker_android_maxWidth = 2;
		public static final int NumberPicker_android_minHeight = 5;
		public static final int NumberPicker_android_minWidth = 4;
		public static final int NumberPicker_android_orientation = 0;
		public static final int NumberPicker_flingable = 7;
		public static final int NumberPicker_selectionDivider = 8;
		public static final int NumberPicker_selectionDividerHeight = 9;
		public static final int NumberPicker_solidColor = 6;
	};
}
