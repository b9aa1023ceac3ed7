/*
 * Android host for one Game scene: onStart creates it only when none exists and makes it the
 * current display, onPause pauses it, and onDestroy notifies the host and clears both static
 * references.
 */
package unnamed;

import com.mr.mssjlrs.sikai.MSSJLRS_SiKai;
import com.mr.mssjlrs.sikai.ScreenBuffer;

import compat.lcdui.Display;

public class GameHost extends ScreenBuffer {

	public static Game gameScene;
	public static GameHost instance;

	public GameHost() {
		instance = this;
		GameInfo.printBanner();
	}

	@Override
	public final void onStart() {
		if (gameScene == null) {
			gameScene = new Game();
		}
		Display.getDisplay(instance).setCurrent(gameScene);
		instance.notifyResumed();
		MSSJLRS_SiKai.onHostStarted();
		instance.notifyResumed();
		MSSJLRS_SiKai.onHostResumed();
	}

	// 处理游戏暂停.
	@Override
	public final void onPause() {
		if (gameScene != null) {
			gameScene.pause();
		}
	}

	// 处理游戏销毁.
	@Override
	public final void onDestroy() {
		instance.notifyDestroyed();
		instance = null;
		gameScene = null;
	}
}
