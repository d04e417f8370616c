/*
 * Holds opaque ARGB colour constants and numeric size constants, plus static helpers that style
 * TextViews and Buttons with them. Each text style helper sets one dip text size and one colour,
 * and does nothing when given null. The button helpers first apply a shared white text style and
 * then set a background drawable loaded from a PluginPage or a MainActivityProxy. They skip all
 * work when either argument is null.
 */
package com.priravan.usercenter.single.sdk.util;

import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import com.priravan.plugin.framework.PluginPage;
import com.priravan.usercenter.plugin.R;
import com.priravan.usercenter.single.sdk.activity.MainActivityProxy;

public class DrawableUtil {

	/**
	 * The number in each name does not match the value: SIZE_PT_18 is 13, for example. Every
	 * helper passes these as dip, so a SIZE_PT_20 text is 15 dip.
	 */
	public static final int SIZE_PT_14 = 11;
	public static final int SIZE_PT_16 = 12;
	public static final int SIZE_PT_18 = 13;
	public static final int SIZE_PT_20 = 15;
	public static final int SIZE_PT_22 = 16;
	public static final int SIZE_PT_24 = 17;
	public static final int SIZE_PT_26 = 18;
	/**
	 * Each colour has an alpha byte of FF, so it is fully opaque and can be passed straight to
	 * setTextColor.
	 */
	public static final int colorWhite = 0xFFFFFFFF;

	public static final int colorOrangeLight = 0xFFFF903F;

	public static final int colorPurple = 0xFF7327C9;

	public static final int colorLightGrey = 0xFFECECEC;

	public static final int colorMidGrey = 0xFFA6A6A6;

	public static final int colorGrey8A = 0xFF8A8A8A;

	public static final int colorGrey66 = 0xFF666666;

	public static final int colorDarkGrey = 0xFF494949;

	public static final int colorBlue = 0xFF1EBAFF;

	public static final int colorGreen = 0xFF61CF76;
	public static final int colorOrangeRed = 0xFFFF4C06;


	/**
	 * Each name holds its RGB hex value. Several repeat a named colour: c_494949 equals
	 * colorDarkGrey, c_8a8a8a equals colorGrey8A, and c_a6a6a6 equals colorMidGrey.
	 */
	public static final int c_474747 = 0xFF474747;
	public static final int c_ff743e = 0xFFFF743e;
	public static final int c_494949 = 0xFF494949;
	public static final int c_8a8a8a = 0xFF8A8A8A;
	public static final int c_a6a6a6 = 0xFFA6A6A6;
	public static final int c_ffffff = 0xFFFFFFFF;

	/**
	 * Holds the same white as colorWhite and c_ffffff; the helpers below read this one.
	 */
	public static final int c_write = 0xFFFFFFFF;



	/**
	 * Unlike the SIZE_PT constants, each of these holds the number shown in its name.
	 */
	public static final int fontSize18 = 18;
	public static final int fontSize17 = 17;
	public static final int fontSize16 = 16;
	public static final int fontSize15 = 15;
	public static final int fontSize13 = 13;
	public static final int fontSize12 = 12;
	public static final int fontSize11 = 11;



	/**
	 * Applies 13 dip text in 0xFF494949.
	 */
	public static void setTextStyle_1(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_18);
			textView.setTextColor(c_494949);
		}
	}

	public static void setTextStyle_2(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_18);
			textView.setTextColor(c_a6a6a6);
		}
	}

	/**
	 * Gives the same result as setTextStyle_7: 15 dip white text.
	 */
	public static void setTextStyle_3(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_20);
			textView.setTextColor(c_write);
		}
	}

	/**
	 * Applies 17 dip text in 0xFF474747.
	 */
	public static void setTextStyle_4(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_24);
			textView.setTextColor(c_474747);
		}
	}

	public static void setTextStyle_5(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_24);
			textView.setTextColor(c_write);
		}
	}


	/**
	 * Gives the same result as setTextStyle_13: 13 dip text in 0xFF8A8A8A, so a change to one
	 * style does not carry over to the other.
	 */
	public static void setTextStyle_6(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_18);
			textView.setTextColor(c_8a8a8a);
		}
	}

	public static void setTextStyle_7(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_20);
			textView.setTextColor(c_write);
		}
	}

	/**
	 * Applies 12 dip text in the orange 0xFFFF743E.
	 */
	public static void setTextStyle_8(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_16);
			textView.setTextColor(c_ff743e);
		}
	}


	public static void setTextStyle_9(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_20);
			textView.setTextColor(c_494949);
		}
	}

	public static void setTextStyle_10(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_16);
			textView.setTextColor(c_a6a6a6);
		}
	}

	/**
	 * Gives the same result as setTextStyle_15: 16 dip text in 0xFF494949.
	 */
	public static void setTextStyle_11(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_22);
			textView.setTextColor(c_494949);
		}
	}

	public static void setTextStyle_12(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_22);
			// Uses colorBlue, one of the named colours, instead of a c_ constant.
			textView.setTextColor(colorBlue);
		}
	}


	public static void setTextStyle_13(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_18);
			textView.setTextColor(c_8a8a8a);
		}
	}

	public static void setTextStyle_14(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_18);
			textView.setTextColor(c_write);
		}
	}

	public static void setTextStyle_15(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_22);
			textView.setTextColor(c_494949);
		}
	}

	public static void setTextStyle_16(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_20);
			textView.setTextColor(colorGrey66);
		}
	}
	
	/**
	 * Applies 18 dip, the largest size in this class.
	 */
	public static void setTextStyle_17(TextView textView) {
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_26);
			textView.setTextColor(c_write);
		}
	}


	/**
	 * Gives the same visible result as setBtn_base, white text at 15 dip, but this one is public.
	 */
	public static void setButtonStyle_3(Button button) {
		if (button != null) {
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_20);
			button.setTextColor(c_write);
		}
	}


	/**
	 * Sets the text style before the background. If the button or the page is null, nothing
	 * changes.
	 */
	public static void setBtn_Red(Button button, PluginPage pluginPage) {
		if (button != null && pluginPage != null) {
			setBtn_base(button);
			button.setBackgroundDrawable(pluginPage.getDrawable(R.drawable.bg_btn_red));
		}
	}

	public static void setBtn_Blue(Button button, PluginPage pluginPage) {
		if (button != null && pluginPage != null) {
			setBtn_base(button);
			button.setBackgroundDrawable(pluginPage.getDrawable(R.drawable.bg_btn_blue));
		}
	}

	public static void setBtn_Grey(Button button, PluginPage pluginPage) {
		if (button != null && pluginPage != null) {
			setBtn_base(button);
			button.setBackgroundDrawable(pluginPage.getDrawable(R.drawable.bg_btn_grey));
		}
	}

	/**
	 * Works like setBtn_Blue, except that the text is 12 dip instead of 15.
	 */
	public static void setBtn_Blue_mini(Button button, PluginPage pluginPage) {
		if (button != null && pluginPage != null) {
			setBtn_base_mini(button);
			button.setBackgroundDrawable(pluginPage.getDrawable(R.drawable.bg_btn_blue));
		}
	}

	public static void setBtn_Green(Button button, PluginPage pluginPage) {
		if (button != null && pluginPage != null) {
			setBtn_base(button);
			button.setBackgroundDrawable(pluginPage.getDrawable(R.drawable.bg_btn_green));
		}
	}

	/**
	 * Runs only from the button helpers above, after they have already checked for null.
	 */
	private static void setBtn_base(Button button) {
		if (button != null) {
			button.setTextColor(c_write);
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_20);
		}
	}

	private static void setBtn_base_mini(Button button) {
		if (button != null) {
			button.setTextColor(c_write);
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
					DrawableUtil.SIZE_PT_16);
		}
	}

	/**
	 * Overload resolution uses the static type of the second argument to choose between this
	 * version and the PluginPage version.
	 */
	public static void setBtn_Blue(Button button, MainActivityProxy main) {
		if (button != null && main != null) {
			setBtn_base(button);
			button.setBackgroundDrawable(main.getDrawable(R.drawable.bg_btn_blue));
		}
	}

}
