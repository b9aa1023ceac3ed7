/*
 * Shared fonts, metrics derived from fontLarge, and label tables for menus and dialogs.
 */
package unnamed;

import compat.lcdui.Font;

public final class UiText {

	public static final Font fontLarge = Font.getFont(0, 1, 8);
	public static final Font fontSmall = Font.getFont(0, 1, 0);
	public static final Font fontHeading = Font.getFont(64, 1, 16);
	/**
	 * One less than fontLarge's height; centerY subtracts half of it from the baseline, so height
	 * 17 and baseline 14 give 14 - 8 = 6.
	 */
	public static final int lastIndex = fontLarge.getHeight() - 1;
	/**
	 * Width of one fixed character in fontLarge.
	 */
	public static final int wideCharWidth = fontLarge.stringWidth("\u5bbd");
	private static final int baseHeight = fontLarge.getBaselinePosition();
	public static final int centerY = baseHeight - (lastIndex >> 1);
	/**
	 * Not final, so its entries can be replaced at run time.
	 */
	public static String[] pauseMenuLabels = {
			"\u7ee7\u7eed\u6e38\u620f", "\u97f3\u6548\uff1a", "\u5e2e\u52a9", "\u8fd4\u56de\u4e3b\u83dc\u5355"
	};
	public static final String[] mainMenuItems = {
			"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa", "\u6392\u884c\u699c"
	};
	public static final String[] soundOptions = {
			"\u97f3\u6548\uff1a", "\u5f00", "\u5173", "\u6e38\u620f\u96be\u5ea6", "\u7b80\u5355", "\u56f0\u96be"
	};
	public static final String[] dialogButtons = {
			"\u786e\u5b9a", "\u8fd4\u56de", "\u53d6\u6d88", "\u8df3\u8fc7"
	};
}
