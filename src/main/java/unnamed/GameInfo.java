/*
 * Holds the title and three version numbers and prints them as two lines; values 1, 0 and 0 print
 * as v1.0.0 after a tab.
 */
package unnamed;

public final class GameInfo {
	
	public static String gameTitle = "Engine Of \u6a2a\u7248\u8fc7\u5173";

	public static int majorVersion = 1;
	
	public static int minorVersion = 0;
	
	public static int patchVersion = 0;
	
	public static final void printBanner() {
		System.out.println((new StringBuilder()).append("<<< ").append(gameTitle)
		.append(" >>>").toString());
		System.out.println(new StringBuilder()
		.append("\tCurrent Version: v")
		.append(majorVersion).append(".")
		.append(minorVersion).append(".")
		.append(patchVersion).toString());
	}
}
