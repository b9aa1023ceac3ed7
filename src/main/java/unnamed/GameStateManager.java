/*
 * Runs the screens outside gameplay as a machine of numbered states held in the static field
 * currentState. update() reads KeyState once per tick, acts on the current state and moves between
 * states through setState. setState first frees the images and text of the state being left, then
 * loads those of the state being entered. paint(Canvas) draws the current state from those same
 * static fields, so it depends on setState having loaded them. Game's flags, such as soundOn,
 * textMode, saveLevel and its font and image tables, steer both drawing and transitions, while
 * paintOverlay and getLayout form a separate path that draws a dialog frame and an icon from fixed
 * layout tables.
 */
package unnamed;

import media.audio.SoundManager;
import compat.lcdui.Canvas;
import compat.lcdui.Image;

public final class GameStateManager {
    private static Image extraImage;
    private static Image tempImage;
    private static Image iconImage;
    /**
     * Load phase for state 10: setState(10) sets it to 0, and the first update in that state sets
     * it to 1, so the game starts on the second update. Entering state 0 also sets it to 1.
     */
    private static short loadState;
    private static short[] loadBuffer;
    private static short[] loadBuffer2;
    private static String menuHelpText;
    /**
     * Vertical offset of the scrolling help and credits text. Entering those states resets it to
     * element 3 of textBounds, each paint lowers it, and it wraps back once the drawn text has
     * scrolled past.
     */
    private static int scrollY;
    /**
     * Raised by 10 on each update while it is at most 480, so from 0 it stops at 490 after 49
     * updates.
     */
    private static int transitionX;
    private static Image backgroundImage;
    private static String creditsText;
    private static String storyText;
    private static boolean storyFinished;
    private static int storyTimer;
    private static int loadProgress;
    private static Image[] scoreMapImages;
    /**
     * Main-menu entry that update acts on when 327680 is pressed in state 0. In paint, entry 2
     * shows the sound state instead of a highlight.
     */
    public static int selectedIndex;
    protected static Image dialogImage;
    protected static Image dialogImage2;
    /**
     * Entry of the state-8 menu that update acts on: 0 calls reset and Game.setMode(4), 1 flips
     * sound, 2 enters state 4, and 3 arms the confirmation in confirmReturn.
     */
    public static int optionIndex;
    public static Image medalsImage;
    public static Image[] medalImages;
    public static Image scoreNumberImage;
    public static Image[] scoreNumberImages;
    public static Image winChallengeImage;

    // [1] = item count of the shown menu, [2] = 0 for the main menu, 1 for the pause menu
    public static byte[] statusBytes = new byte[3];
    private static String[] pageNames = new String[]{"menu", "load0"};

    private static String[] loadNames = new String[]{"load0"};
    /**
     * previousState is only written by reset. lastState holds the state left by the most recent
     * setState, and state 4 reads it to choose where its back key leads.
     */
    public static int previousState = -1;
    public static int currentState = -1;

    public static int lastState = -1;
    /**
     * When true, entering state 0 reloads res.bin and then clears the flag. Starting a game, or
     * leaving the state-8 menu through its confirmation, sets it again. Its initial value of true
     * makes the first menu entry load the bundle.
     */
    public static boolean needsReload = true;
    private static short actionFlag = 5;
    static Image dialogFrame = null;

    private static Image modeSelectImage = null;
    private static Image moreGameImage = null;
    /**
     * Prompt shown in state 0 when no save exists. saveDialogTimer counts update ticks until the
     * prompt closes itself.
     */
    static boolean saveDialogOpen = false;
    static int saveDialogTimer = 0;
    static Image exitImage = null;
    /**
     * Anchor for titles drawn in text mode: x is 240, and y is UiText.lastIndex plus the 8 that
     * paint adds.
     */
    private static int[] menuTextPos = new int[]{240, UiText.lastIndex};

    /**
     * Bounds passed to drawWrappedText. The horizontal terms leave 2*wideCharWidth on each side;
     * with a width of 16 the box starts at 32 and is 416 wide. Element 3 doubles as the starting
     * scroll offset.
     */
    private static int[] textBounds = new int[]{UiText.wideCharWidth * 2, UiText.lastIndex * 4, 480 - UiText.wideCharWidth * 4, 320 - UiText.lastIndex * 8 - 18};
    private static final short[] tempShorts = new short[2];

    /**
     * Groups selected by getLayout for 327680 to 327683. paintOverlay reads only the second row of
     * a group, taking elements 1 and 2 as its corner and 3 and 4 as its size. The last group has
     * no second row, so paintOverlay draws no icon for it.
     */
    private static int[][][] layoutRects = new int[][][]{
            {{-1, 8, 273, (480 - 16), 44}, {-1, 0, 246, 16, 16}},
            {{-1, 0, 0, 480, 58}, {-1, 464, 246, 16, 16}},
            {{-1, 0, 262, 480, 58}, {-1, 0, 246, 16, 16}},
            {{-1, 170, 140, 136, 36}}
    };
    static Image confirmImage = null;
    /**
     * Same margins as textBounds but 36 pixels taller. Element 3 is the story's starting scroll
     * offset when state 9 is entered.
     */
    private static int[] storyBounds = new int[]{UiText.wideCharWidth * 2, UiText.lastIndex * 4, 480 - UiText.wideCharWidth * 4, 320 - UiText.lastIndex * 8 + 18};
    /**
     * Set by entry 3 of the state-8 menu. While true, paint shows the return prompt, and update
     * waits for 327680 to leave or 131072 to cancel.
     */
    public static boolean confirmReturn = false;
    private static Image shiziImage = null;
    static boolean optionToggle = false;
    /**
     * Set to true on entering state 5. update lets 260 or 1032 flip Game.soundOn only while it
     * holds.
     */
    static boolean optionVisible = false;
    static Image optionImage = null;
    static Image chooseImage = null;
    static Image askImage = null;
    static Image mainMenuImage = null;
    static Image gameBackgroundImage = null;
    static Image okImage = null;
    static Image backImage = null;
    static short[][] screenRects = new short[][]{{0, 0, 0, 240, 320}};

    /**
     * Handles one tick of input for the current state. Most branches test KeyState masks and
     * either change Game fields or call setState. States 9 and 10 need no key and start the game
     * by themselves.
     */
    public static void update() {
        switch (currentState) {
            case 0: {
                // Mask 327680 acts on the highlighted entry. Each branch that changes state
                // records lastState first; setState then overwrites it with the same value.
                if (KeyState.isPressed(327680)) {
                    switch (selectedIndex) {
                        case 0:
                            Game.modeSelectOpen = true;
                            break;
                        case 1: {
                            Game.loadSaveData();
                            // With no save the prompt is toggled rather than opened, so a second
                            // press during the countdown closes it. The return skips this tick's
                            // countdown.
                            if (Game.saveLevel <= 0) {
                                saveDialogOpen = !saveDialogOpen;
                                saveDialogTimer = 10;
                                return;
                            }
                            lastState = currentState;
                            // After startGame, needsReload makes the next entry into state 0
                            // reload res.bin.
                            Game.startGame(Game.saveLevel);
                            needsReload = true;
                            break;
                        }
                        case 3:
                            lastState = currentState;
                            setState(4);
                            break;
                        case 4:
                            lastState = currentState;
                            setState(3);
                            break;
                        case 5:
                            lastState = currentState;
                            setState(7);
                            break;
                        case 6:
                            lastState = currentState;
                            setState(6);
                            break;
                        case 2:
                            lastState = currentState;
                            setState(5);
                            break;
                        default:
                            break;
                    }

                }
                // The prompt opens at 10 and loses 1 per later tick: 9 down to 0 takes ten ticks,
                // and -1 on the eleventh closes it. setState(0) then reloads the menu.
                if (saveDialogOpen && --saveDialogTimer < 0) {
                    saveDialogOpen = !saveDialogOpen;
                    setState(0);
                }
                break;
            }
            case 3: {
                // States 3, 4, 5 and 6 advance transitionX the same way, by 10 per tick up to a
                // final value of 490.
                if (transitionX <= 480) {
                    transitionX += 10;
                }
                if (KeyState.isPressed(131072)) {
                    setState(0);
                }
                break;
            }
            case 4: {
                if (transitionX <= 480) {
                    transitionX += 10;
                }
                if (KeyState.isPressed(131072)) {
                    // Back returns to the menu when state 4 was entered from state 0, and to state
                    // 8 otherwise. Entry 2 of the state-8 menu is the other entry point shown.
                    setState(lastState == 0 ? 0 : 8);
                }
                break;
            }
            case 5: {
                // Mask 260 or 1032 flips only Game.soundOn. SoundManager is left untouched here,
                // and applyOptions or cancelOptions settle the choice on exit.
                if (optionVisible && (KeyState.isPressed(260) || KeyState.isPressed(1032))) {
                    Game.soundOn = !Game.soundOn;
                    if (optionVisible) {
                        boolean adState = Game.soundOn;
                    }
                }
                // Mask 65536 applies the options and 131072 discards them. Both return to state 0,
                // so both paths free the option images.
                if (KeyState.isPressed(65536)) {
                    Game.applyOptions();
                    setState(0);
                } else if (KeyState.isPressed(131072)) {
                    Game.cancelOptions();
                    setState(0);

                }
                if (transitionX <= 480) {
                    transitionX += 10;
                }
                break;
            }
            case 6: {
                if (transitionX <= 480) {
                    transitionX += 10;
                }
                if (KeyState.isPressed(131072)) {
                    setState(0);
                }
                break;
            }

            case 7: {
                // In state 7, mask 327680 calls Game.quit, and 131072 returns to the menu without
                // any other change.
                if (KeyState.isPressed(327680)) {
                    Game.quit();
                } else if (KeyState.isPressed(131072)) {
                    setState(0);
                }
                break;
            }
            case 8: {
                // Confirming clears Game's current map and scene and sets needsReload, so the menu
                // reached through setMode(2) loads res.bin afresh.
                if (confirmReturn) {
                    if (KeyState.isPressed(327680)) {
                        needsReload = true;
                        confirmReturn = false;
                        Game.currentMap = null;
                        Game.currentScene = null;
                        Game.setMode((byte) 2);
                    } else if (KeyState.isPressed(131072)) {
                        confirmReturn = false;
                    }
                }
                if (KeyState.isPressed(327680)) {
                    switch (optionIndex) {
                        case 0: {
                            // reset leaves currentState at -1, so neither update nor paint matches
                            // any case until a later setState.
                            reset();
                            Game.setMode((byte) 4);
                            if (Game.timerActive) {
                                // Replaces the value with now minus its old value. An old value of
                                // 5000 with the clock at 100000 gives 95000, so now minus the
                                // field reads 5000 again.
                                Game.timerStart = System.currentTimeMillis() - Game.timerStart;
                                Game.timerPaused = false;
                                Game.paused = false;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            // Game.soundOn is flipped unconditionally. The SoundManager branch
                            // below follows SoundManager's own enabled flag, and sets enabled and
                            // playing together before stopping or starting playback.
                            Game.soundOn = !Game.soundOn;
                            if (SoundManager.getInstance().enabled) {
                                SoundManager.getInstance().enabled = false;
                                SoundManager.getInstance().playing = false;
                                SoundManager.getInstance().stop();
                                break;
                            }
                            SoundManager.getInstance().enabled = true;
                            SoundManager.getInstance().playing = true;
                            SoundManager.getInstance().start();
                            break;
                        }
                        case 2: {
                            setState(4);
                            break;
                        }
                        case 3: {
                            // Only arms the prompt. The return itself happens on a later 327680
                            // press through the confirmReturn block above.
                            confirmReturn = true;
                            break;
                        }
                    }
                }
                break;
            }
            case 9: {
                // Starts level 0 on the first update after entry. paint draws nothing for this
                // state.
                needsReload = true;
                lastState = currentState;
                Game.saveLevel = 0;
                Game.startGame(0);
                break;
            }
            case 10: {
                // The first tick only moves loadState to 1; the second tick starts level 0. The
                // two ticks leave paint a frame to draw the loading screen through
                // Game.drawLoading.
                if (loadState != 1) {
                    loadState = 1;
                    actionFlag = 0;
                    break;
                }
                lastState = currentState;
                Game.saveLevel = 0;
                Game.startGame(0);
                break;
            }
            case 11: {
                // Mask 327680 wipes progress: level 0, 5 lives, score 0 and Game.resetProgress. It
                // then enters state 9, which starts the game on its next tick.
                if (KeyState.isPressed(327680)) {
                    Game.saveLevel = 0;
                    Game.lives = 5;
                    Game.score = 0;
                    Game.resetProgress();
                    setState(9);
                    needsReload = true;
                } else if (KeyState.isPressed(131072)) {
                    setState(0);
                }
                // Clears key state after every tick in this state, whichever key was pressed.
                KeyState.reset();
                break;
            }
        }
    }

    /**
     * Order matters: lastState and currentState are assigned before both switches, because
     * unloadStateImages reads lastState and loadStateImages reads currentState. Freeing runs
     * before loading, so images that both states use, such as askImage and backImage, are nulled
     * and then loaded again.
     */
    public static void setState(int state) {
        lastState = currentState;
        currentState = state;
        // Frees what the state being left loaded. State 0 has no case here, so the menu's assets
        // stay in memory until unloadMenuImages is called.
        switch (lastState) {
            case 8: {
                unloadExitState();
                break;
            }
            case 10: {
                resetLoadState();
                break;
            }
            case 7: {
                exitImage = null;
                backgroundImage = null;
                gameBackgroundImage = null;
                askImage = null;
                okImage = null;
                backImage = null;
                break;
            }
            case 4: {
                menuHelpText = null;
                backgroundImage = null;
                askImage = null;
                gameBackgroundImage = null;
                backImage = null;
                break;
            }
            case 3: {
                creditsText = null;
                backgroundImage = null;
                gameBackgroundImage = null;
                askImage = null;
                backImage = null;
                break;
            }
            case 5: {
                backgroundImage = null;
                optionImage = null;
                chooseImage = null;
                askImage = null;
                okImage = null;
                backImage = null;
                break;
            }
            case 9: {
                storyText = null;
                backgroundImage = null;
                break;
            }
            case 11: {
                confirmImage = null;
                chooseImage = null;
                tempImage = null;
                askImage = null;
                gameBackgroundImage = null;
                okImage = null;
                backImage = null;
                break;
            }
            case 6: {
                // Leaving the score screen nulls the medal, number and map arrays, so entering
                // state 6 again cuts and loads them afresh.
                String[] names = pageNames;
                unloadStateImages();
                scoreMapImages = null;
                backgroundImage = null;

                medalsImage = null;
                medalImages = null;
                scoreNumberImage = null;
                scoreNumberImages = null;
                winChallengeImage = null;

                break;
            }
        }
        // Loads what the new state draws. Most cases call KeyState.reset first, so the key that
        // caused the transition is not seen again by the new state.
        switch (state) {
            case 8: {
                KeyState.reset();

                exitImage = ResourceLoader.load("exitImage");
                askImage = ResourceLoader.load("ask");
                okImage = ResourceLoader.load("Ok_2");
                backImage = ResourceLoader.load("Back_2");
                String[] names = loadNames;
                loadStateImages();
                // statusBytes is updated only when Game.deviceType is not 7. Otherwise it keeps
                // the values of the last menu that set it.
                if (Game.deviceType != 7) {
                    setStatusBytes(UiText.pauseMenuLabels.length, 1);
                }
                break;
            }
            case 9: {
                KeyState.reset();
                storyText = "\u5046\u54e5\u7eaf\u7237\u4eec\uff0c&\u94c1\u8840\u771f\u6c49\u5b50\uff0c&\u7236\u4eb2\u597d\u513f\u5b50\uff0c&\u4eba\u6c11\u597d\u5144\u5f1f\uff0c&\u80f8\u53e3\u788e\u5927\u77f3\uff0c&\u53cc\u62f3\u80fd\u7ad9\u4eba\uff0c&\u53cc\u81c2\u80fd\u8fc7\u9a6c\u3002&\u82e5\u95ee\u6c49\u5b50\u8c01\u80fd\u654c\uff1f&\u4e2a\u4e2a\u6446\u624b\u9762\u8272\u60ca\uff01&\u82e5\u95ee\u6625\u54e5\u591a\u5f3a\u58ee\uff1f&\u4f38\u76f4\u53cc\u81c2\u8fc7\u706b\u8f66\uff01&\u82e5\u95ee\u7237\u4eec\u529b\u591a\u5927\uff1f&\u4e00\u547c\u4e00\u5438\u9f99\u5377\u98ce\uff01&\u82e5\u95ee\u6cd5\u529b\u6709\u591a\u5927\uff1f&\u8036\u7a23\u5982\u6765\u907f\u4e09\u5206\uff01&\u4e3e\u5934\u6c89\u9ed8\u671b\u9752\u5c71\uff0c&\u5c71\u4e2d\u91ce\u517d\u4ff1\u54c0\u9e23\uff01";
                // The story starts from the bottom of its taller bounds, with its timer at 20 and
                // the finished flag clear.
                scrollY = storyBounds[3];
                transitionX = 0;
                storyTimer = 20;
                storyFinished = false;
                break;
            }
            case 11: {
                confirmImage = ResourceLoader.load("dlg2");
                askImage = ResourceLoader.load("ask");
                mainMenuImage = ResourceLoader.load("mainmenu");
                gameBackgroundImage = ResourceLoader.load("gamebackground");

                okImage = ResourceLoader.load("Ok_2");
                backImage = ResourceLoader.load("Back_2");
                break;
            }
            case 10: {

                // Resets the load progress and phase fields that update reads, after asking Game
                // to start loading.
                loadProgress = 0;
                Game.startLoading(1, 2000);
                loadBuffer = new short[2];
                loadState = 0;
                actionFlag = 0;

                break;
            }

            case 0: {
                KeyState.reset();
                String[] names = pageNames;
                loadStateImages();
                setStatusBytes(UiText.mainMenuItems.length, 0);
                // These three menu images are loaded only when absent. Leaving most other states
                // nulls backImage, so it is usually reloaded here.
                if (modeSelectImage == null) {
                    modeSelectImage = ResourceLoader.load("modeSelect");
                }
                if (backImage == null) {
                    backImage = ResourceLoader.load("Back_2");
                }
                if (moreGameImage == null) {
                    moreGameImage = ResourceLoader.load("moreGame");
                }


                // dialogFrame is reloaded on every menu entry, unlike the lazily kept images
                // above.
                dialogFrame = ResourceLoader.load("dlg2");
                loadBuffer = new short[2];
                loadBuffer2 = new short[2];
                loadState = 1;
                actionFlag = 1;

                Game.resourceGroup = 0;

                // res.bin is read for groups 0 and 1 only while needsReload is set. A plain return
                // from help or options reuses what is already loaded.
                if (needsReload) {
                    Game.loadResources("res.bin", new int[]{Game.resourceGroup, 1}, Game.resourceData, Game.resourceSprites);

                    needsReload = false;
                }
                iconImage = ResourceLoader.load("tubiao");


                break;

            }
            case 3: {
                KeyState.reset();
                mainMenuImage = ResourceLoader.load("mainmenu");
                gameBackgroundImage = ResourceLoader.load("gamebackground");
                askImage = ResourceLoader.load("ask");
                backImage = ResourceLoader.load("Back_2");
                // Credits scroll from the bottom of textBounds; state 4 below does the same for
                // its help text.
                scrollY = textBounds[3];
                creditsText = "\u6e38\u620f\u540d\u79f0\uff1a\u5730\u4e0b\u57ce\u4e4b\u6697\u9ed1\u52c7\u58eb&\u661f\u6cb3\u5a31\u4e50\u5de5\u4f5c\u5ba4&\u5ba2\u670d\u7535\u8bdd\uff1a000-0000000";
                transitionX = 0;
                break;
            }
            case 4: {
                KeyState.reset();
                scrollY = textBounds[3];
                menuHelpText = "\u83dc\u5355\u64cd\u4f5c\uff1a&\u865a\u62df\u6309\u952e:&\u9009\u4e2d\u9009\u9879&\u865a\u62df\u5de6\u8f6f\u952e:&\u786e\u5b9a&\u865a\u62df\u53f3\u8f6f\u952e:&\u8fd4\u56de&&\u6e38\u620f\u64cd\u4f5c\uff1a&\u865a\u62df\u65b9\u5411\u952e:&\u63a7\u5236\u4e3b\u89d2\u79fb\u52a8&\u8fde\u7eed\u6309\u4e24\u4e0b\u865a\u62df\u65b9\u5411\u952e&:&\u63a7\u5236\u4e3b\u89d2\u8dd1\u52a8&\u865a\u62df\u653b\u51fb\u952e:&\u653b\u51fb\u548c\u5bf9\u8bdd&\u865a\u62df\u6280\u80fd\u952e:&\u63a7\u5236\u4e3b\u89d2\u91ca\u653e\u5927\u62db\u3002&\u865a\u62df\u5de6\u8f6f\u952e\uff1a&\u8c03\u51fa\u83dc\u5355\u3002&\u6e38\u620f\u4e2d\u5f97\u5230\u7684\u7269\u54c1\u53ef\u4ee5&\u589e\u52a0\u751f\u547d\u503c\uff0c\u9b54\u6cd5\u503c\u6216\u5206\u6570\u3002";
                transitionX = 0;
                askImage = ResourceLoader.load("ask");
                mainMenuImage = ResourceLoader.load("mainmenu");
                gameBackgroundImage = ResourceLoader.load("gamebackground");
                backImage = ResourceLoader.load("Back_2");
                break;
            }
            case 5: {
                KeyState.reset();
                optionToggle = false;
                optionVisible = true;
                transitionX = 0;
                optionImage = ResourceLoader.load("option");
                chooseImage = ResourceLoader.load("choose");
                askImage = ResourceLoader.load("ask");
                mainMenuImage = ResourceLoader.load("mainmenu");
                okImage = ResourceLoader.load("Ok_2");
                backImage = ResourceLoader.load("Back_2");
                break;
            }
            case 6: {
                KeyState.reset();
                String[] names = pageNames;
                loadStateImages();
                medalsImage = ResourceLoader.load("medals");
                scoreNumberImage = ResourceLoader.load("scorenumber");
                winChallengeImage = ResourceLoader.load("WinChallenge3");
                // Cuts the medal strip into three slices 25 pixels wide, at x = 0, 25 and 50, each
                // the full strip height.
                if (medalImages == null) {
                    medalImages = new Image[3];
                    for (int i = 0; i < 3; ++i) {
                        medalImages[i] = Image.createImage(medalsImage, i * 25, 0, 25, medalsImage.getHeight());
                    }
                }
                if (scoreNumberImages == null) {
                    // Six 20x12 slices at x = 0, 20, ..., 100 of the score-number strip.
                    scoreNumberImages = new Image[6];
                    for (int i = 0; i < 6; ++i) {
                        scoreNumberImages[i] = Image.createImage(scoreNumberImage, i * 20, 0, 20, 12);
                    }
                }
                if (scoreMapImages == null) {
                    // Seven map images: paint draws the first six as thumbnails and uses index 6
                    // as the overlay for locked levels.
                    scoreMapImages = new Image[7];
                    for (int i = 0; i < 7; ++i) {
                        scoreMapImages[i] = ResourceLoader.load("scoremap" + i);
                    }
                }
                // loadScores runs first because the DigitPacket is sized from Game.scores.length.
                Game.loadScores();
                Game.scoreDigits = new DigitPacket(Game.scores.length);
                transitionX = 0;
                backgroundImage = ResourceLoader.load("bg");
                break;
            }

            case 7: {
                KeyState.reset();
                mainMenuImage = ResourceLoader.load("mainmenu");
                exitImage = ResourceLoader.load("exitImage");
                gameBackgroundImage = ResourceLoader.load("gamebackground");
                askImage = ResourceLoader.load("ask");
                okImage = ResourceLoader.load("Ok_2");
                backImage = ResourceLoader.load("Back_2");
                break;
            }
        }
    }

    /**
     * Writes the item count into index 1 and the menu kind into index 2. Both are cast to byte, so
     * counts above 127 would wrap.
     */
    private static void setStatusBytes(int b, int b2) {
        statusBytes[1] = (byte) b;
        statusBytes[2] = (byte) b2;
    }

    /**
     * Draws the current state. Each case repeats the currentState check and mostly chooses between
     * text-mode drawing with Game.currentFont and image drawing, selecting font 1, 3 or 4 only
     * when it is not already current.
     */
    public static void paint(Canvas canvas) {
        switch (currentState) {
            case 8: {
                if (currentState != 8) {
                    break;
                }
                // The state-8 menu draws over Game.pauseBackground centred on the 480x320 screen.
                canvas.drawImage(Game.pauseBackground, 240, 160, 3);
                canvas.setClip(0, 0, 480, 320);
                // The confirmation has three paths. Text mode draws the prompt and button labels
                // with font 1. Without the system font, the canvas draws the prompt and
                // ResourceLoader draws the soft keys. With the system font, exit, ok and back
                // images are drawn instead.
                if (confirmReturn) {
                    canvas.setColor(16777215);
                    if (Game.textMode) {
                        if (Game.currentFont != null && Game.currentFont == Game.getFont(1)) {
                        } else {
                            Game.currentFont = Game.getFont(1);
                        }
                        Game.currentFont.drawString(canvas, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 240, 150, 17);
                        Game.currentFont.drawString(canvas, UiText.dialogButtons[1], 320 + 142, 60 + 240, 17);
                        Game.currentFont.drawString(canvas, UiText.dialogButtons[0], 1, 60 + 240, 20);
                    } else {
                        if (!Game.useSystemFont) {
                            canvas.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355?", 240, 150, 17);
                            ResourceLoader.drawSoftKey(canvas, 0);
                            ResourceLoader.drawSoftKey(canvas, 1);
                            break;
                        }
                        Game.systemFont.setColor(16777215);
                        canvas.drawImage(exitImage, 240, 160, 3);
                        canvas.drawImage(okImage, 115, 240, 20);
                        canvas.drawImage(backImage, 360, 240, 24);
                        break;
                    }
                } else {
                    // Each label or image is centred in its Game.pauseRects entry. A rect of {100,
                    // 50, 80, 30} gives the centre (140, 65). Font 4 marks the selected entry and
                    // font 3 the others.
                    for (int i = 0; i < UiText.pauseMenuLabels.length; ++i) {
                        if (Game.textMode) {
                            if (optionIndex == i) {
                                if (Game.currentFont != null && Game.currentFont == Game.getFont(4)) {
                                } else {
                                    Game.currentFont = Game.getFont(4);
                                }
                            } else if (Game.currentFont != null && Game.currentFont == Game.getFont(3)) {
                            } else {
                                Game.currentFont = Game.getFont(3);
                            }
                            if (i == 1) {
                                // Entry 1 gets an on or off suffix that follows Game.soundOn.
                                Game.currentFont.drawString(canvas, UiText.pauseMenuLabels[i] + (Game.soundOn ? "\u5f00" : "\u5173"), (Game.pauseRects[i][0] + (Game.pauseRects[i][2] >> 1)), (Game.pauseRects[i][1] + (Game.pauseRects[i][3] >> 1)), 17);
                                continue;
                            }
                            Game.currentFont.drawString(canvas, UiText.pauseMenuLabels[i], (Game.pauseRects[i][0] + (Game.pauseRects[i][2] >> 1)), (Game.pauseRects[i][1] + (Game.pauseRects[i][3] >> 1)), 17);
                            continue;
                        } else {
                            if (i == 1) {
                                // In image mode, entry 1 uses image 4 when sound is off, drawn 3
                                // pixels higher. When sound is on and the entry is not selected,
                                // it falls through to the normal image below.
                                if (optionIndex == i) {
                                    if (Game.soundOn) {
                                        canvas.drawImage(Game.pauseSelectedImages[i], (Game.pauseRects[i][0] + (Game.pauseRects[i][2] >> 1)), (Game.pauseRects[i][1] + (Game.pauseRects[i][3] >> 1)), 3);
                                        continue;
                                    }
                                    canvas.drawImage(Game.pauseSelectedImages[4], (Game.pauseRects[i][0] + (Game.pauseRects[i][2] >> 1)), (Game.pauseRects[i][1] + (Game.pauseRects[i][3] >> 1)) - 3, 3);
                                    continue;
                                } else {
                                    if (!Game.soundOn) {
                                        canvas.drawImage(Game.pauseImages[4], (Game.pauseRects[i][0] + (Game.pauseRects[i][2] >> 1)), (Game.pauseRects[i][1] + (Game.pauseRects[i][3] >> 1)) - 3, 3);
                                        continue;
                                    }
                                }
                            } else if (optionIndex == i) {
                                canvas.drawImage(Game.pauseSelectedImages[i], (Game.pauseRects[i][0] + (Game.pauseRects[i][2] >> 1)), (Game.pauseRects[i][1] + (Game.pauseRects[i][3] >> 1)), 3);
                                continue;
                            }
                            canvas.drawImage(Game.pauseImages[i], (Game.pauseRects[i][0] + (Game.pauseRects[i][2] >> 1)), (Game.pauseRects[i][1] + (Game.pauseRects[i][3] >> 1)), 3);
                        }
                    }
                    canvas.setClip(0, 0, 480, 320);
                    break;
                }
                break;
            }
            case 3: {
                if (currentState != 3) {
                    break;
                }
                canvas.drawImage(gameBackgroundImage, 240, 160, 3);
                if (Game.textMode) {
                    if (Game.currentFont != null && Game.currentFont == Game.getFont(1)) {
                    } else {
                        Game.currentFont = Game.getFont(1);
                    }
                    Game.currentFont.drawString(canvas, UiText.mainMenuItems[4], menuTextPos[0], menuTextPos[1] + 8, 17);
                } else {
                    canvas.setColor(16770218);
                    Game.systemFont.setColor(16770218);
                    // Credits move up 3 pixels per frame. drawWrappedText returns a height n, and
                    // the text restarts once scrollY falls below -n. Starting at 250 with n = 200,
                    // that happens on the 151st frame, at -203.
                    scrollY -= 3;
                    int n = ResourceLoader.drawWrappedText(canvas, creditsText, scrollY, textBounds, 17);
                    if (-scrollY > n) {
                        scrollY = textBounds[3];
                    }
                }
                if (Game.textMode) {
                    if (Game.currentFont != null && Game.currentFont == Game.getFont(1)) {
                    } else {
                        Game.currentFont = Game.getFont(1);
                    }
                    Game.currentFont.drawString(canvas, UiText.dialogButtons[1], 320 + 142, 60 + 240, 17);
                } else {
                    canvas.drawImage(backImage, 360, 240, 24);
                }
                canvas.setClip(0, 0, 480, 320);
                break;
            }


            case 4: {
                if (currentState != 4) {
                    break;
                }
                final byte system = Game.deviceType;
                canvas.drawImage(gameBackgroundImage, 240, 160, 3);
                if (Game.textMode) {
                    if (Game.currentFont != null && Game.currentFont == Game.getFont(1)) {
                    } else {
                        Game.currentFont = Game.getFont(1);
                    }
                    // In text mode the help scrolls 4 pixels per frame, against 3 in image mode,
                    // with the same wrap rule.
                    scrollY -= 4;
                    int n = ResourceLoader.drawWrappedText(canvas, menuHelpText, scrollY, textBounds, 17);
                    if (-scrollY > n) {
                        scrollY = textBounds[3];
                    }
                } else {
                    canvas.setColor(16770218);
                    Game.systemFont.setColor(16770218);
                    scrollY -= 3;
                    int n = ResourceLoader.drawWrappedText(canvas, menuHelpText, scrollY, textBounds, 17);
                    if (-scrollY > n) {
                        scrollY = textBounds[3];
                    }
                }
                if (Game.textMode) {
                    if (Game.currentFont != null && Game.currentFont == Game.getFont(1)) {
                    } else {
                        Game.currentFont = Game.getFont(1);
                    }
                    Game.currentFont.drawString(canvas, UiText.dialogButtons[1], 320 + 142, 60 + 240, 17);
                } else {
                    byte b = Game.deviceType;
                    canvas.drawImage(backImage, 360, 240, 24);
                }
                canvas.setClip(0, 0, 480, 320);
                break;
            }


            case 6: {
                if (currentState != 6) {
                    break;
                }
                // The score screen clears to 0, draws the background top-centred, and then either
                // image columns or a text title, followed by Game.drawScores.
                Game.fillScreen(canvas, 0);
                canvas.drawImage(backgroundImage, 240, 0, 17);
                if (!Game.textMode) {
                    for (int n3 = 0; n3 < 6; ++n3) {
                        // Score numbers go down a column at x 80 from y 100 in steps of 32. Map
                        // thumbnails go across at y 44 from x 103 in steps of 55, so thumbnail 5
                        // sits at 378.
                        canvas.drawImage(scoreNumberImages[n3], 80, 100 + n3 * 32, 3);
                    }
                    for (int n3 = 0; n3 < 6; ++n3) {
                        canvas.drawImage(scoreMapImages[n3], 103 + n3 * 55, 44, 3);
                        // The lock overlay is drawn over each thumbnail whose Game.levelsUnlocked
                        // entry is false.
                        if (!Game.levelsUnlocked[n3]) {
                            canvas.drawImage(scoreMapImages[6], 103 + n3 * 55, 44, 3);
                        }
                    }
                    for (int n3 = 0; n3 < 3; ++n3) {
                        canvas.drawImage(medalImages[n3], 400, 100 + n3 * 32, 3);
                    }
                } else {
                    if (Game.currentFont != null && Game.currentFont == Game.getFont(1)) {
                    } else {
                        Game.currentFont = Game.getFont(1);
                    }
                    Game.currentFont.drawString(canvas, UiText.mainMenuItems[6], menuTextPos[0], menuTextPos[1] + 8, 17);
                }
                Game.drawScores(canvas);
                if (Game.textMode) {
                    if (Game.currentFont != null && Game.currentFont == Game.getFont(1)) {
                    } else {
                        Game.currentFont = Game.getFont(1);
                    }
                    Game.currentFont.drawString(canvas, UiText.dialogButtons[1], 320 + 142, 60 + 240, 17);
                } else {
                    canvas.drawImage(winChallengeImage, 448, 302, 3);
                }
                canvas.setClip(0, 0, 480, 320);
                break;
            }
            case 11: {
                if (currentState != 11) {
                    break;
                }

                    // Both branches draw the same 135x25 region of askImage at the screen centre.
                    // They differ only in font selection and the system-font colour.
                    canvas.drawImage(gameBackgroundImage, 240, 160, 3);
                    canvas.setColor(16360448);
                    if (Game.textMode) {
                        if (Game.currentFont != null && Game.currentFont == Game.getFont(1)) {
                        } else {
                            Game.currentFont = Game.getFont(1);
                        }
                        Game.drawRegion(canvas, askImage, 6, 31, 135, 25, 240, 160, 3, 0);
                    } else {
                        if (Game.useSystemFont) {
                            Game.systemFont.setColor(16360448);
                        }
                        Game.drawRegion(canvas, askImage, 6, 31, 135, 25, 240, 160, 3, 0);
                    }
                    canvas.drawImage(okImage, 115, 240, 20);
                    canvas.drawImage(backImage, 360, 240, 24);


                canvas.setClip(0, 0, 480, 320);
                break;
            }

            case 9: {
                if (currentState != 9) {
                    break;
                }

                break;
            }
            case 10: {
                if (currentState != 10) {
                    break;
                }
                // The sprite table is swapped to Game.resourceSprites and straight back to the
                // saved one before the loading screen is drawn.
                SavedState[] spritesBackup = SpriteSheet.getSpriteTable();
                SpriteSheet.setSpriteTable(Game.resourceSprites);
                SpriteSheet.setSpriteTable(spritesBackup);
                Game.drawLoading(canvas);
                break;
            }

            case 7: {
                if (currentState != 7) {
                    break;
                }
                // The exit prompt draws its image over the game background. In text mode, the
                // prompt and labels are also drawn with font 1.
                canvas.drawImage(gameBackgroundImage, 240, 160, 3);
                canvas.drawImage(exitImage, 240, 160, 3);
                if (Game.textMode) {
                    if (Game.currentFont != null && Game.currentFont == Game.getFont(1)) {
                    } else {
                        Game.currentFont = Game.getFont(1);
                    }
                    Game.currentFont.drawString(canvas, "\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f", 240, 150, 17);
                    Game.currentFont.drawString(canvas, UiText.dialogButtons[1], 320 + 142, 60 + 240, 17);
                    Game.currentFont.drawString(canvas, UiText.dialogButtons[0], 1, 60 + 240, 20);
                    break;
                }
                canvas.setColor(16777215);

                canvas.drawImage(okImage, 115, 240, 20);
                canvas.drawImage(backImage, 360, 240, 24);
                break;
            }
            case 5: {
                if (currentState != 5) {
                    break;
                }
                if (Game.textMode && (Game.currentFont == null || Game.currentFont != Game.getFont(1))) {
                    Game.currentFont = Game.getFont(1);
                }
                // The option screen draws a fixed 80x20 header region and then, depending on
                // Game.soundOn, one of two pairs of regions from optionImage, some measured from
                // its bottom or right edge.
                Game.drawRegion(canvas, optionImage, 0, 0, 80, 20, 240, 80, 17, 0);
                if (Game.soundOn) {
                    Game.drawRegion(canvas, optionImage, 0, optionImage.getHeight() - 30, 40, 30, 240 - 80, 160 - 25, 17 + 3, 0);
                    Game.drawRegion(canvas, optionImage, 20, 40, 30, 17, 283, 141, 17 + 3, 0);
                } else {
                    Game.drawRegion(canvas, optionImage, 0, 40, 20, 17, 240 - 70, 160 - 20, 17 + 3, 0);
                    Game.drawRegion(canvas, optionImage, optionImage.getWidth() - 40, 0, 40, 30, 279, 160 - 30, 17 + 3, 0);
                }
                canvas.setColor(16777215);
                if (Game.textMode) {
                    if (Game.currentFont == null || Game.currentFont != Game.getFont(1)) {
                        Game.currentFont = Game.getFont(1);
                    }
                    Game.currentFont.drawString(canvas, UiText.dialogButtons[1], 320 + 142, 60 + 240, 17);
                    Game.currentFont.drawString(canvas, UiText.dialogButtons[0], 1, 60 + 240, 20);
                } else {
                    canvas.drawImage(okImage, 115, 240, 20);
                    canvas.drawImage(backImage, 360, 240, 24);
                }
                canvas.setClip(0, 0, 480, 320);
                break;
            }
            case 0: {
                if (currentState != 0) {
                    break;
                }
                canvas.setClip(0, 0, 480, 320);


                // tubiao is split into left and right halves, drawn at x 180 and 280 on the row at
                // y 268.
                Game.drawRegion(canvas, iconImage, 0, 0, iconImage.getWidth() >> 1, iconImage.getHeight(), (80 + 100), (60 + 208), 0, 0);
                Game.drawRegion(canvas, iconImage, iconImage.getWidth() >> 1, 0, iconImage.getWidth() >> 1, iconImage.getHeight(), (80 + 200), (60 + 208), 0, 0);

                Game.drawMenu(canvas);
                for (int i = 0; i < Game.menuRects.length; i++) {
                    // Entry 2 is excluded here because its image shows the sound state below,
                    // whether or not it is selected.
                    if (i != 2 && Game.menuFocused && selectedIndex == i) {
                        canvas.drawImage(Game.menuSelectedImages[i], Game.menuRects[i][0] + (Game.menuRects[i][2] >> 1), Game.menuRects[i][1] + (Game.menuRects[i][3] >> 1), 3);
                    }
                }
                // The sound entry follows SoundManager's enabled flag rather than Game.soundOn:
                // the active image when enabled, the selected image otherwise.
                if (SoundManager.getInstance().enabled) {
                    canvas.drawImage(Game.menuActiveImages[2], Game.menuRects[2][0] + (Game.menuRects[2][2] >> 1), Game.menuRects[2][1] + (Game.menuRects[2][3] >> 1), 3);
                } else {
                    canvas.drawImage(Game.menuSelectedImages[2], Game.menuRects[2][0] + (Game.menuRects[2][2] >> 1), Game.menuRects[2][1] + (Game.menuRects[2][3] >> 1), 3);
                }
                // The no-save prompt draws over dialogFrame, using font 1 in text mode, the system
                // font if enabled, or the canvas otherwise.
                if (saveDialogOpen) {
                    canvas.drawImage(dialogFrame, 240, 160, 3);
                    canvas.setColor(16360448);
                    if (Game.textMode) {
                        if (Game.currentFont != null && Game.currentFont == Game.getFont(1)) {
                        } else {
                            Game.currentFont = Game.getFont(1);
                        }
                        Game.currentFont.drawString(canvas, "\u6ca1\u6709\u5b58\u6863", 240, 150, 17);
                    } else if (Game.useSystemFont) {
                        Game.systemFont.setColor(16360448);
                        Game.systemFont.drawString(canvas, "\u6ca1\u6709\u5b58\u6863!", 240, 150, 17);
                    } else {
                        canvas.drawString("\u6ca1\u6709\u5b58\u6863!", 240, 150, 17);
                    }
                }
                // When Game.modeSelectOpen is set, the mode image and a back image cover the menu.
                // Case 0 of update sets it, and this class never clears it.
                if (Game.modeSelectOpen) {
                    canvas.drawImage(modeSelectImage, 240, 160, 3);
                    canvas.drawImage(backImage, 320, 240, 3);
                    canvas.setColor(16777215);
                }
                break;
            }
        }
    }

    /**
     * Draws a dialog frame for Game.dialogStyle and, when the layout has an icon row, an event
     * icon centred on it. layoutIndex must be one of 327680 to 327683, because getLayout returns
     * null otherwise and layout.length would then throw. The canvas colour is saved and restored
     * around the drawing.
     */
    public static final void paintOverlay(Canvas canvas, int layoutIndex, int indicatorIndex) {
        int savedColor = canvas.getColor();
        int[][] layout = getLayout(layoutIndex);
        try {
            // Frames are loaded on first use and kept afterwards: dlg for styles 0 and 1, dlg2 for
            // style 3. A failed load is printed and the frame is left null, which skips its
            // drawing below.
            switch (Game.dialogStyle) {
                case 0:
                case 1:
                    if (dialogImage == null) {
                        dialogImage = ResourceLoader.load("dlg");
                    }
                    break;
                case 3:
                    if (dialogImage2 == null) {
                        dialogImage2 = ResourceLoader.load("dlg2");
                        break;
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        switch (Game.dialogStyle) {
            case 0:
            case 1:
                if (dialogImage != null) {
                    // Styles 0 and 1 sit the frame on the bottom edge, at y = 320 minus its
                    // height. Style 3 centres it. Other styles draw no frame.
                    canvas.drawImage(dialogImage, 0, 320 - dialogImage.getHeight(), 20);
                    break;
                }
                break;
            case 3:
                if (dialogImage2 != null) {
                    canvas.drawImage(dialogImage2, 240, 160, 3);
                    break;
                }
                break;
        }
        if (layout.length > 1) {
            final int[] array = layout[1];
            // Centre of the icon row, offset by UiText.centerY. For group 0's row {-1, 0, 246, 16,
            // 16}, this gives x 8 and y 254 + centerY.
            int mouseX = array[1] + (array[3] >> 1);
            int mouseY = array[2] + (array[4] >> 1) + UiText.centerY;
            Game.drawEventIcon(canvas, (byte) 1, indicatorIndex, mouseX, mouseY);
        }
        canvas.setColor(savedColor);
    }

    /**
     * Clears all three state fields to -1, a value no case in update, paint or the unload switch
     * handles.
     */
    public static void reset() {
        previousState = -1;
        currentState = -1;
        lastState = -1;
    }

    /**
     * Maps the four layout codes to their groups in layoutRects. Any other code yields null.
     */
    public static final int[][] getLayout(int layoutIndex) {
        int[][] result = null;
        switch (layoutIndex) {
            case 327680: {
                result = layoutRects[0];
                break;
            }
            case 327681: {
                result = layoutRects[1];
                break;
            }
            case 327682: {
                result = layoutRects[2];
                break;
            }
            case 327683: {
                result = layoutRects[3];
                break;
            }
        }
        return result;
    }

    /**
     * Frees the menu-only assets that setState keeps when leaving state 0. lastState decides what
     * unloadStateImages clears.
     */
    public static final void unloadMenuImages() {
        String[] names = pageNames;
        unloadStateImages();
        modeSelectImage = null;
        backImage = null;
        moreGameImage = null;
        dialogFrame = null;
        tempImage = null;
        iconImage = null;
        if (backgroundImage != null) {
            backgroundImage = null;
        }
    }

    /**
     * Leaving state 10 releases resource group 1 only if Game.resourceData still holds it, then
     * drops the load buffer.
     */
    public static final void resetLoadState() {
        loadProgress = 0;
        if (Game.resourceData[1] != null) {
            Game.releaseResources(new int[]{1}, Game.resourceData, Game.resourceSprites);
        }
        loadBuffer = null;
    }

    /**
     * Called when leaving state 8. It frees the exit dialog images and, through unloadStateImages
     * with lastState 8, extraImage.
     */
    public static final void unloadExitState() {
        String[] names = loadNames;
        unloadStateImages();
        confirmImage = null;
        backgroundImage = null;
        exitImage = null;
        askImage = null;
        okImage = null;
        backImage = null;
    }

    /**
     * Reads currentState, so it must run after setState has assigned it. Only state 6 loads
     * anything: shizi and Game.fontImage.
     */
    private static void loadStateImages() {
        if (extraImage != null) {
            extraImage = null;
        }
        switch (currentState) {
            case 6: {

                shiziImage = ResourceLoader.load("shizi");
                Game.fontImage = ResourceLoader.load("font");
                break;

            }
        }
    }

    /**
     * Reads lastState. States 0 and 6 fall through into the next group, so they clear shizi,
     * Game.fontImage and extraImage. States 3, 4, 5 and 8 clear only extraImage.
     */
    private static final void unloadStateImages() {
        switch (lastState) {
            case 0:
            case 6: {
                shiziImage = null;

                Game.fontImage = null;
            }
            case 3:
            case 4:
            case 5: {
                extraImage = null;
                break;
            }
            case 8: {
                extraImage = null;

                break;

            }
        }
    }
}
