/*
 * Draws every screen of a phone game on a Nokia full-screen canvas and feeds key and visibility
 * events into the shared GameState. paint picks a drawing path from GameState.screenState, and
 * several paths also move the game on while they draw: they start timers, change screenState and
 * apply battle damage, so what gets painted is part of the game logic. run ticks GameState and
 * then refreshes timerElapsed from timerDeadline, and most screens read that value to time fades,
 * popups and battle phases. Key events are remapped from device codes and then stored in GameState
 * as held, queued and released keys for the game to consume. Screen size, fonts, camera, shake and
 * the scratch values for vision cones sit in static fields that all the drawing methods share.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable lets a timer or thread tick the game through run, and SoundListener lets the canvas
 * restart menu music when a Sound stops.
 */
public class GameCanvas extends FullCanvas implements Runnable, SoundListener {


    /**
     * Set by the constructor so that other code can reach the one canvas; it stays null until a
     * GameCanvas has been built.
     */
    public static GameCanvas instance;

    /**
     * drawMissionScreen appends a dollar amount after each label; the fourth label carries the
     * grand total below a divider line.
     */
    static String[] missionStatLabels = {"Objectives: $", "\nRescued: $", "\nDefeated: $","\n-------------------\nTotal: $"};
    static String missionCompletedText = "Mission Completed!", missionFailedText = "Mission Failed!", completedText = "completed", incompleteText = "incomplete";
    static String leaveShopPrompt = "Leave the shop and start the mission?";
    static String useHintKeys = "\n\n\n\n (Press 0 to use, Move with direction keys)";
    static String holdHintKeys = "\n\n\n\n (Press and hold 0 to use)";
    static String selectStageTitle = "Select Stage";
    static String loadingText = "Loading...";
    static String newFloorText = "New Floor Available";
    static String confirmPrefix = "Please confirm\n";
    static String costPrefix = "\nCost: ";
    static String lowAmmoText = "LOW AMMO!", outOfAmmoText = "OUT OF AMMO!";
    static String keycardText = "You got the Keycard!\n";
    static String doorLockedText = "Door Locked!";
    static String hostageFoundText = "Hostage found! ";
    static String operativeFoundText = "Operative Found!";
    static String pausedText = "-- PAUSED --\nContinue mission?\n Mission will fail if you Quit.";
    static String pauseLabel = "Pause";
    static String defusingLabel = "Defusing";
    static String redCellLabel = "Red Cell";
    static String allTerminatedText = "All Members terminated!";
    static String ammoLabel = "Ammo ";
    static String pleaseWaitText = "Please wait...";
    static String toggleLabel = "Toggle";
    static String soundLabel = "Sound ", onLabel = "on", offLabel = "off";
    static String soundUnavailableText = "Sound not available";

    /**
     * World-pixel offset taken away from every sprite and cone coordinate in drawTacticalView to
     * turn map positions into screen positions.
     */
    static int cameraX, cameraY;

    /**
     * Filled once in the constructor from the canvas size, so every static drawing method depends
     * on a GameCanvas having been built first.
     */
    static int screenWidth, screenHeight, centerX, centerY;

    /**
     * When true, drawTacticalView shows the blue thermal view with plain silhouettes and corner
     * brackets instead of the map.
     */
    static boolean thermalMode = false;
    /**
     * Extra offsets taken away, along with the camera, in the thermal view and for the marker
     * above the selected operative.
     */
    static int shakeX = 0, shakeY = 0;

    /**
     * fadeOffset is the sideways slide of the intro text in pixels; a positive fadeDirection
     * halves it each frame (sliding in) and a negative one doubles it (sliding out); introStep
     * indexes the intro line columns.
     */
    static int fadeOffset = 0, fadeDirection = 1, introStep = 0;

    static Font smallFont, largeFont;
    static int smallFontHeight, largeFontHeight;

    static String watermark = "", backLabel = "Back", continueLabel = "Continue";
    static String exitLabel = "Exit", waitLabel = "Please wait...", selectLabel ="Select";

    static String leaveLabel = "Leave", controlsLabel = "Controls", confirmLabel = "Confirm";
    static String cancelLabel = "Cancel", okLabel = "OK";

    static String unlockMessage = "Complete all missions to unlock Special Ops.";
    static String quitMessage = "Do you really want to quit?";
    static String yesLabel = "Yes", noLabel = "No";
    static String specialOpsMessage = "Congratulations! You unlocked Special Ops!";
    static String overwriteWarning = "Creating a new game will delete any previously\n saved games!\n\nDo you really want to continue?";
    static String objectivesText = "Primary Objective\n\nSecondary Objective";

    static int pendingFlag = 0;

    /**
     * -1 means no popup. Value 2 shows silentImage, 0 shows the operative text, and bits 1, 4, 8
     * and 16 build the message in drawTacticalView. drawTextBox also leaves out its soft keys
     * while any popup is up.
     */
    static int popupType = -1;

    /**
     * phaseDeadline is the random delay before the key cue appears in battle; sightRange is the
     * half-size of the area an enemy scans, and sightRangeInner, 14 less, caps the cone's side
     * spread.
     */
    static int phaseDeadline, sightRange, sightRangeInner;

    /**
     * Four corners of the current enemy's vision polygon, in world pixels while pointInPolygon
     * tests them, and moved into screen pixels afterwards for active enemies.
     */
    static int[] rayX = {0,0,0,0};
    static int[] rayY = {0,0,0,0};

    /**
     * Bounding box of the current vision cone in world pixels; rayScan holds the low (left/top)
     * edges and rayEnd the high ones.
     */
    static int rayScanY, rayScanX, rayEndY, rayEndX;

    /**
     * slideOffset counts pixels for the battle-intro bars and the portrait slide-in; bannerHeight
     * is the height of the top and bottom black bars and is recomputed from the font in the
     * constructor.
     */
    static int slideOffset = 0, bannerHeight = 27;

    /**
     * Indexed by an enemy's speed value 0–3 and passed as the anchor argument of drawImage, so
     * each entry has to be a combination of Graphics anchor flags that places that facing's radar
     * image against the enemy position.
     */
    final static int[] glowRadii = {6, 33, 10, 17};

    /**
     * Mirrors GameState.paused for this canvas; soundStateChanged reads it so that music does not
     * restart while the application is hidden.
     */
    static boolean paused;


    /**
     * Registers this canvas as the shared instance and fills the static layout values that every
     * drawing method reads, so it has to run before anything is painted.
     */
    public GameCanvas() {
        instance = this;

        this.cameraX = 0;
        this.cameraY = 0;
        this.screenWidth = this.getWidth();
        this.screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        phaseDeadline = -1;
        sightRange = 75;
        // With sightRange 75 this gives 61, the largest sideways spread a cone may have.
        sightRangeInner = sightRange-14;
        smallFontHeight = smallFont.getHeight();
        // Bars are one small-font line plus 6 px but never under 18 px: a 12 px font gives 18, and
        // a 10 px font gives 16, which is raised to 18.
        bannerHeight = smallFontHeight+6;
        if(bannerHeight<18)
            bannerHeight = 18;
        largeFontHeight = largeFont.getHeight();
        paused = false;
    }

    /**
     * Splash sequence for state 0: the splash image is shown on the first frame, then a white
     * screen with the vendor image while timerElapsed is between 0 and 3000 ms, then the game
     * moves to state 1.
     */
    void drawFade(Graphics g) {
        if(GameState.splashImage!=null)
        {
            g.drawImage(GameState.splashImage,centerX,centerY,Graphics.HCENTER|Graphics.VCENTER);
            // The timer is restarted as the splash is drawn, so the vendor screen's 3000 ms window
            // is measured from this frame.
            GameState.startTimer(3000);
            // Dropping the reference means this branch runs only once; later frames fall through
            // to the timed branches below.
            GameState.splashImage = null;
            return;
        }
        // While timerElapsed is not yet positive neither branch draws, and exactly 3000 ms also
        // matches neither test.
        if (GameState.timerElapsed > 0 && GameState.timerElapsed < 3000L) {
            g.setGrayScale(255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (GameState.vendorImage != null)
                g.drawImage(GameState.vendorImage, centerX, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
        } else if (GameState.timerElapsed > 3000L) {

            // Resetting the timer and missionIndex before state 1 starts the menu from the first
            // mission with a fresh clock.
            GameState.startTimer(0);
            GameState.screenState = 1;
            GameState.missionIndex = 0;

        }

    }

    /**
     * Chooses one drawing path by screenState, then adds shared overlays: the defuse clock, the
     * HUD for states 18–22, the pause box and the soft keys. Several paths change screenState
     * while painting, so the next frame can take a different path.
     */
    public void paint(Graphics g) {
        // The pause state blanks the screen first, because no branch of the chain below handles
        // state 22 and only the overlays further down draw over it.
        if (GameState.screenState == 22) {

            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);

        }
        DirectUtils.getDirectGraphics(g);
        g.setFont(smallFont);
        if (GameState.screenState == 0)
            drawFade(g);
        else if (GameState.screenState == 1 || GameState.screenState == 8) {

            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.setFont(smallFont);
            g.drawString(pleaseWaitText, centerX, centerY - smallFontHeight, Graphics.TOP | Graphics.HCENTER);
            // State 1 shows the wait text for a single frame and then hands over to the main menu;
            // state 8 shows the same text but stays until other code changes the state.
            if(GameState.screenState == 1)
                GameState.setState(2, selectLabel, "");
        } else if (GameState.screenState == 2 || GameState.screenState == 5 ||
                GameState.screenState == 3 || GameState.screenState == 27) {

            drawMenuScreen(g);
        } else if (GameState.screenState == 4) {

            int offset = 0;
            // The overwrite warning fills the whole screen as a confirm/cancel box, so its soft
            // keys come from drawTextBox.
            drawTextBox(g, overwriteWarning, 0, offset, screenWidth, screenHeight, 0x000000, 0);
        } else if (GameState.screenState == 6) {

            // setColor ignores the top byte of the value, so the fill colour is 0x000020.
            g.setColor(0x05000020);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setFont(largeFont);
            g.setColor(0xfed459);
            g.drawString(controlsLabel, centerX, 2, Graphics.HCENTER | Graphics.TOP);
            // Alignment 3 prints the help text with no box, starting just below the large-font
            // title.
            drawTextBox(g, GameState.controlsHelp, 0, largeFontHeight + 10, screenWidth, screenHeight, 0xffffff, 3);

        } else if (GameState.screenState == 7) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            // After 3000 ms with the text settled at offset 0, a 1 is seeded because doubling 0
            // would stay 0; the direction flip then makes the text slide out by doubling each
            // frame.
            if (GameState.timerElapsed > 3000L && fadeOffset == 0) {
                fadeOffset = 1;
                fadeDirection = -fadeDirection;
            }
            // At 4500 ms the next line starts fully off to the side at 1024, and flipping the
            // direction back makes it halve in: 1024, 512, … down to 0 after eleven frames.
            if (GameState.timerElapsed > 4500L) {

                introStep++;
                GameState.startTimer(0);
                fadeOffset = 1 << 10;
                fadeDirection = -fadeDirection;
            }
            // Once every intro line is shown, this returns to the main menu. When Special Ops was
            // just unlocked, the 6-second timer leads drawMenuScreen to show the unlock message
            // while timerElapsed is below -1000.
            if (introStep >= GameState.introLines[0].length) {

                GameState.setState(2,selectLabel,"");
                if (GameState.specialOpsUnlocked)
                {
                    GameState.startTimer(1000*6);
                }
                return;
            }
            g.setFont(largeFont);
            // Title and body slide by opposite offsets, so they come in from opposite sides;
            // introLines[1] needs at least as many entries as introLines[0].
            drawTextBox(g, GameState.introLines[0][introStep], (fadeOffset), 20, screenWidth, screenHeight, (0xB00000), 3);
            g.setFont(smallFont);
            int offset = 25 + largeFontHeight;
            // On intro step 8 the body starts 5 px from the top instead of below the title.
            if (introStep == 8) {
                offset = 5;
            }
            drawTextBox(g, GameState.introLines[1][introStep], -(fadeOffset), offset, screenWidth, screenHeight, 0xffffff, 3);

            // Halving moves the offset toward 0, which slides text in; doubling moves it away,
            // which slides text out.
            if (fadeDirection > 0)
                fadeOffset = fadeOffset >> 1;
            else {

                fadeOffset = fadeOffset << 1;
            }
            // Clamping at ±1024 keeps repeated doubling from growing without bound and gives the
            // fully-out position that the next step starts from.
            if (fadeOffset > 1 << 10) {

                fadeOffset = 1 << 10;

            } else if (fadeOffset < -(1 << 10)) {

                fadeOffset = -(1 << 10);

            }
            g.setGrayScale(255);
            // A fixed contact line is drawn centred just above the bottom bar on every intro
            // frame.
            g.drawString("support@studio.example", (screenWidth >> 1),
                    (screenHeight - (bannerHeight) - 5),
                    (Graphics.HCENTER | Graphics.BOTTOM));
        } else if ((GameState.screenState >= 9 && GameState.screenState <= 16) || GameState.screenState == 23 || GameState.screenState == 24) {
            drawMissionScreen(g);
        } else if (GameState.screenState == 17) {

            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.setFont(smallFont);
            g.drawString(loadingText, centerX, centerY, Graphics.BOTTOM | Graphics.HCENTER);
        }else if (GameState.screenState == 18) {
            drawTacticalView(g);
        }else if (GameState.screenState == 21) {

            drawTextBox(g, defusingLabel, 20, 30, screenWidth - 40, 40, 0, 0);
            String pb = "";
            // While defusing, timerElapsed runs negative. Every 512 ms adds one dot after the
            // first, so at -2048 ms this gives 3 dots.
            int tc = (int) (-GameState.timerElapsed / 512L) - 1;
            for (int i = 0; i < tc; i++)
            {
                pb = pb + ". ";
            }
            g.setColor(0);
            g.drawString(pb, centerX - 10, 60, Graphics.LEFT|Graphics.BOTTOM);

        }else if (GameState.screenState == 19) {
            // While the battle intro plays, all battle counters are cleared each frame. Setting
            // shakeY equal to panelY hides the minimap (drawn only while shakeY is below panelY)
            // and leaves drawNameBar with no vertical shift.
            GameState.reactionLimit = 0;
            GameState.battleCounter = 0;
            GameState.reactionElapsed = 0;
            GameState.barAttempts = 0;
            phaseDeadline = 0;
            GameState.chargeCounter = 0;
            GameState.mapData.shakeY = GameState.mapData.panelY;
            // titleImage is treated as a sheet of 22-pixel rows; the 44 px clip with the image
            // raised by 110 px shows sheet rows 5 and 6 centred on screen.
            int x = (screenWidth - GameState.titleImage.getWidth()) / 2;
            int y = centerY - 22;
            g.setClip(x, y, GameState.titleImage.getWidth(), 44);
            g.drawImage(GameState.titleImage, x, y - (22 * 5), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            // After 800 ms the top and bottom bars grow by 4 px a frame up to bannerHeight. Once
            // slideOffset reaches 40, after ten frames, the battle itself starts in state 20 with
            // phase 0.
            if (GameState.timerElapsed > 800) {

                slideOffset = slideOffset + 4;
                int barHeight = slideOffset > bannerHeight ? bannerHeight : slideOffset;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, barHeight);
                // The bottom bar starts barHeight above the screen edge but is always bannerHeight
                // tall, so it grows upward and the part that reaches past the edge is clipped.
                g.fillRect(0, screenHeight - barHeight, screenWidth, bannerHeight);
                if (slideOffset >= 40) {

                    // screenState is assigned directly here, and slideOffset is reset so that the
                    // portraits in state 20 slide in from their starting positions.
                    GameState.screenState = 20;
                    GameState.startTimer(0);
                    GameState.battlePhase = 0;
                    GameState.barAttempts = 0;
                    GameState.reactionElapsed = 0;
                    slideOffset = 0;
                }
            }

        } else if (GameState.screenState == 20) {
            // When the primary mode is 6, a battle clears the primary objective flag
            // (fireButtonHeld[0], which decides "Mission Completed" on the results screen) and
            // jumps through state 1 to the results in state 23 without fighting.
            if (GameState.mapData.modes[0] == 6) {
                GameState.fireButtonHeld[0] = false;
                GameState.setState(1,"","");
                GameState.clearMissionList();
                GameState.setState(23,continueLabel,"");
                return;
            }

            // Mode 6 on the secondary objective only clears that flag; the battle goes on.
            if (GameState.mapData.modes[1] == 6)
                GameState.fireButtonHeld[1] = false;
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int by = ((screenHeight - GameState.bannerImage.getHeight()) >> 1);

            g.drawImage(GameState.bannerImage, 0, by, Graphics.TOP | Graphics.LEFT);
            int x = (screenWidth - GameState.titleImage.getWidth()) / 2;
            int y = centerY - 22;
            // Portraits slide 3 px a frame until slideOffset is 30: the left one moves from x -20
            // to 10 and the right one from screenWidth-15 to screenWidth-45.
            if (slideOffset < 10 * 3) {

                slideOffset += 3;

            }

            // Portraits are drawn before the black bars so that the bars cover any part that
            // slides under them.
            drawPortraits(g, -20 + slideOffset, screenWidth - 15 - slideOffset);

            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, (bannerHeight));
            g.fillRect(0, screenHeight - (bannerHeight), screenWidth, (bannerHeight));
            // Passing the "Red Cell" label makes drawNameBar put the enemy's bar at the top; the
            // enemy's health and level fill the HP pips and the count.
            String title = redCellLabel;
            int h = GameState.soldiers[GameState.targetIndex].health, b = GameState.soldiers[GameState.targetIndex].level;
            drawNameBar(g, title, h, b);

            // Phase 0 shows titleImage row 4 and the keypad cell for barAttempts for one second;
            // after that, barAttempts rises and phase 1 begins with a fresh timer.
            if (GameState.battlePhase == 0 && GameState.timerElapsed > 0) {

                if (GameState.timerElapsed < 1000) {

                    g.setClip(x, y, GameState.titleImage.getWidth(), 22);
                    g.drawImage(GameState.titleImage, x, y - (22 * 4), Graphics.TOP | Graphics.LEFT);
                    g.setClip(centerX - (22 >> 1), y + (22), 22 + 4, 22);
                    // Keypad cells form a grid with 27 px columns and 22 px rows: attempt n shows
                    // column n%3 and row n/3, so attempt 4 shows column 1, row 1.
                    int x2 = (GameState.barAttempts % 3) * (27);
                    int y2 = ((GameState.barAttempts / 3) - 1) * (22);
                    g.drawImage(GameState.titleImage, (centerX - (22 >> 1)) - x2, y - y2, Graphics.TOP | Graphics.LEFT);
                } else {

                    GameState.barAttempts++;
                    GameState.startTimer(0);
                    GameState.battlePhase++;
                    GameState.reactionElapsed = 0;
                }

            } else if (GameState.battlePhase == 1) {

                // Phase 1 shows titleImage row 3 for 800 ms, then sets up the random cue for phase
                // 2.
                if (GameState.timerElapsed < 1000 - 200) {

                    g.setClip(x, y, GameState.titleImage.getWidth(), 22);
                    g.drawImage(GameState.titleImage, x, y - (22 * (3)), Graphics.TOP | Graphics.LEFT);
                } else {

                    GameState.startTimer(0);
                    GameState.battlePhase++;
                    // Java's % keeps the sign of the dividend, so nextInt() % 250 gives a delay
                    // from 551 to 1049 ms. The reaction limit shrinks with missionIndex and
                    // difficulty but is floored at 700 ms. For example, 1350 - 2*50 - 1*220 =
                    // 1030, plus or minus 99.
                    phaseDeadline = 800 + GameState.random.nextInt() % 250;
                    // The remainder lies from -8 to 8, so the absolute value plus one gives a
                    // target key from 1 to 9.
                    int tri = (GameState.random.nextInt() % 9);
                    GameState.targetKeyCode = (tri < 0 ? -tri : tri) + 1;
                    GameState.reactionLimit = GameState.random.nextInt() % 100 + 1350 - GameState.missionIndex * 50 - GameState.mode * 220;
                    if (GameState.reactionLimit < 700)
                        GameState.reactionLimit = 700;
                    // roundStartTime marks the moment the key cue is due to appear, phaseDeadline
                    // ms from now.
                    GameState.roundStartTime =
                            System.currentTimeMillis() + phaseDeadline;

                }

            } else if (GameState.battlePhase == 2) {

                // Nothing is drawn in phase 2 until phaseDeadline has passed. Key k is then taken
                // from column (k-1)%3 and row (k-1)/3 of the same grid, so key 5 uses column 1,
                // row 1.
                if (GameState.timerElapsed >= phaseDeadline) {

                    int x2 = (((GameState.targetKeyCode - 1) % 3) * (27));
                    int y2 = ((((GameState.targetKeyCode - 1) / 3) - 1) * (22));
                    g.setClip(centerX - (22 >> 1), y + (22), 22 + 4, 22);
                    g.drawImage(GameState.titleImage, (centerX - (22 >> 1)) - x2, y - y2, Graphics.TOP | Graphics.LEFT);
                    int eal = 2000;
                    // No reaction within 2000 ms counts as a 2000 ms reaction; phase 4 resolves
                    // it.
                    if (GameState.reactionElapsed >= eal) {

                        GameState.battlePhase = 4;
                        GameState.startTimer(0);
                        GameState.reactionElapsed = eal;
                    }
                }

            } else if (GameState.battlePhase == 4) {
                if (GameState.timerElapsed < 100) {
                    // A slow reaction plays the tone once. The 100 added to timerElapsed, and
                    // taken from the deadline it is recomputed from, pushes the timer past the
                    // 100 ms window so the tone does not repeat.
                    if (GameState.reactionElapsed > GameState.reactionLimit) {
                        GameState.vibrate(100, 400);
                        GameState.timerElapsed += 100;
                        GameState.timerDeadline -= 100;

                    }
                }
                // The player's reaction time is printed above the bottom bar and the limit it had
                // to beat just below the top bar.
                g.setColor(0xb00000);
                g.setFont(smallFont);
                g.drawString("r: " + GameState.reactionElapsed, centerX, screenHeight - (bannerHeight) - 2, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString("r: " + GameState.reactionLimit, centerX, bannerHeight + 2, Graphics.TOP | Graphics.HCENTER);
                // Results stay on screen for 700 ms before damage is applied, after which the
                // round returns to phase 0.
                if (GameState.timerElapsed > 700) {

                    int dmg = 1;
                    // A fast enough reaction deals damage of 1 + (weapon+1)/2, capped at 3, and
                    // spends ammo by weapon class: 1 for weapon 0, 2 for weapons 1–2, 3 above
                    // that. With cheatMode, the target dies and no ammo is spent.
                    if (GameState.reactionElapsed <= GameState.reactionLimit) {
                        // Worked example: weapon 0 gives 1 + 0 = 1, weapon 1 gives 2, weapon 3
                        // gives 3, and weapon 5 would give 4 but is capped at 3.
                        dmg = 1 + ((GameState.soldiers[GameState.selectedSoldier].targetId + 1) >> 1);
                        if (dmg > 3) {
                            dmg = 3;
                        }
                        if (GameState.cheatMode)
                        {
                            GameState.soldiers[GameState.targetIndex].health = 0;
                        }else
                        {
                            GameState.soldiers[GameState.targetIndex].health -= dmg;
                        }

                        // The weapon id is read again to pick the ammo cost; dmg is reused as that
                        // cost from here on.
                        int deg = GameState.soldiers[GameState.selectedSoldier].targetId;
                        dmg = 0;
                        if(GameState.cheatMode ==false)
                        {
                            dmg = 1;
                            if (deg > 0 && deg <= 2)
                            {
                                dmg = 1 + 1;
                            }
                            else if (deg > 2)
                            {
                                dmg = 1 + 2;
                            }
                        }

                        // level is the operative's ammo count and is floored at 0, so a cost
                        // larger than what is left empties it.
                        GameState.soldiers[GameState.selectedSoldier].level -= dmg;
                        if (GameState.soldiers[GameState.selectedSoldier].level < 0)
                            GameState.soldiers[GameState.selectedSoldier].level = 0;
                    } else {

                        // Otherwise the player takes flags+1 damage. With item 2 it is reduced by
                        // armor, and armor wears down by the same amount; the item is removed when
                        // armor reaches 0.
                        dmg = (GameState.soldiers[GameState.targetIndex].flags + 1);
                        // Worked example: an enemy with flags 1 deals 2; with item 2 and armor 1
                        // the operative takes 1, armor falls to -1, and the item is dropped with
                        // armor reset to 0.
                        if (GameState.soldiers[GameState.selectedSoldier].linkId == 2) {
                            dmg = dmg - GameState.soldiers[GameState.selectedSoldier].phase;
                            if (dmg < 0) {
                                dmg = 0;
                            }
                            GameState.soldiers[GameState.selectedSoldier].phase -= (GameState.soldiers[GameState.targetIndex].flags + 1);
                            if (GameState.soldiers[GameState.selectedSoldier].phase <= 0) {
                                GameState.soldiers[GameState.selectedSoldier].linkId = -1;
                                GameState.soldiers[GameState.selectedSoldier].phase = 0;
                            }
                        }
                        GameState.soldiers[GameState.selectedSoldier].health -= dmg;

                    }
                    GameState.startTimer(0);
                    GameState.battlePhase = 0;

                }
            }
            // Checked every frame of state 20, so the battle ends on the frame in which either
            // side's health reaches 0 or below.
            if (GameState.soldiers[GameState.selectedSoldier].health <= 0 || GameState.soldiers[GameState.targetIndex].health <= 0) {

                if (GameState.soldiers[GameState.selectedSoldier].health <= 0) {

                    int deadCount = 0;
                    // Counts the five operatives in slots 0–4. When all are dead, the mission
                    // fails (state 25); otherwise selectNextSoldier runs before returning to the map.
                    for (int i = 0; i < 5; i++) {

                        if (GameState.soldiers[i].health <= 0) {

                            deadCount++;
                        }
                    }
                    if (deadCount == 5) {

                        GameState.startTimer(0);
                        GameState.setState(25,"","");
                        return;
                    } else
                        GameState.selectNextSoldier();
                }

                // State 17 is set first so that the loading screen applies while enemies are
                // refreshed, before setState moves to 18.
                GameState.screenState = 17;
                // The draw order is sorted again because sprite states changed during the battle;
                // battlePhase -1 then marks that no battle is running.
                GameState.sortDrawOrder();
                GameState.setState(18, "", "");
                GameState.battlePhase = -1;

            }

        }else if (GameState.screenState == 25) {

            // The failure screen is static, and levelCount is reset to 0 on every frame it shows.
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.setFont(largeFont);
            g.drawString("MISSION", centerX, 30, Graphics.TOP | Graphics.HCENTER);
            g.drawString("FAILED!", centerX, 30+largeFontHeight, Graphics.TOP | Graphics.HCENTER);
            g.setFont(smallFont);
            g.drawString(allTerminatedText, centerX, 30+largeFontHeight+largeFontHeight+10, Graphics.TOP | Graphics.HCENTER);
            // This resets the level progress, so the stage list afterwards offers only what
            // levelCount allows.
            GameState.levelCount =0;

        }
        // defuse countdown clock
        if (GameState.mapData.modes[0]==5 || GameState.mapData.modes[1]==5)
        {
            if (GameState.screenState>=18 && GameState.screenState<=21)
            {
                // The clock needs a full turn of 360 degrees, and curTime = gameTime /
                // fullTime. For example, mapFlag 36 gives fullTime 1000, so each 1000 progress
                // ticks sweeps one degree. A mapFlag value below 36 makes fullTime zero.
                int fullTime = (GameState.mapData.mapFlag*1000)/36;
                int curTime = (int)(GameState.gameTime/fullTime);

                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                // The clock is a white 16 px disc with a red sector from 0 degrees through curTime
                // degrees (arcs in this API start at three o'clock and run counter-clockwise),
                // then a black outline.
                g.fillArc(5,5,16,16,0,360);
                g.setColor(0xb00000);
                g.fillArc(5,5,16,16,0,curTime);
                g.setColor(0x000000);
                g.drawArc(5,5,16,16,0,360);
            }
        }
        
        // The HUD covers the map, the battle intro, the battle and the pause state, but not the
        // defuse screen.
        if (GameState.screenState >= 18 && GameState.screenState <= 22 && GameState.screenState != 21)
        {
            if (GameState.screenState != 22) {
                // The minimap only shows while shakeY is below panelY; the battle intro sets the
                // two equal, which hides it.
                if (GameState.mapData.shakeY < GameState.mapData.panelY) {
                    GameState.mapData.drawMinimap(g);
                }
                drawNameBar(g, GameState.operatorNames[GameState.selectedSoldier], 
                		GameState.soldiers[GameState.selectedSoldier].health, 
                		GameState.soldiers[GameState.selectedSoldier].level);
            }
            if (GameState.dialogText.compareTo("") != 0) {

                g.setClip(0, 0, screenWidth, screenHeight);

                g.setColor(0xfab445);
                g.fillRect(5, 5, screenWidth - 10, smallFontHeight + 2 + 2);
                g.setColor(0x000000);
                g.drawRect(5, 5, screenWidth - 10, smallFontHeight + 2 + 2);
                // dialogText must contain a newline: the text before it becomes the header and
                // the rest the body.
                int lineIndex = GameState.dialogText.indexOf("\n");
                // The header goes right-aligned in the orange strip at the top.
                g.drawString(GameState.dialogText.substring(0,lineIndex), screenWidth - 10, 5 + 5, Graphics.RIGHT | Graphics.TOP);
                // The body goes in an OK-style box (alignment 2) with room for seven lines,
                // starting two lines down.
                drawTextBox(g,GameState.dialogText.substring(lineIndex+1, GameState.dialogText.length()),5, smallFontHeight * 2 + 5, screenWidth - 10, 7 * smallFontHeight + 10, 0, 2);
            }

        }
        if (GameState.screenState == 22) // paused
        {
            // The pause box uses the yes/no layout, but those soft keys are only drawn when no
            // popup is up.
            drawTextBox(g, pausedText,10, 20, screenWidth - 20, 60, 0x000000, 1);
        }

        // Soft keys are drawn last so they sit above every screen; both labels empty means no bar
        // at all.
        if(!GameState.message.equals("") || !GameState.rightName.equals("")){
            drawSoftKeys(g,GameState.message,GameState.rightName);
        }
    }

    /**
     * Draws a black bar with a name, an ammo icon and count, and three HP pips. The enemy bar sits
     * at the top and any other name at the bottom, and both are shifted by the map's shakeY/panelY
     * difference. On the map it can also show an equipment panel above the operative's bar.
     */
    public static void drawNameBar(Graphics g, String name, int health, int ammo) {

        // A negative difference lifts the bar; while shakeY equals panelY nothing moves.
        int offset = (GameState.mapData.shakeY - GameState.mapData.panelY);
        g.translate(0, offset);
        int y = (0);
        // Only the enemy label keeps y at 0, at the top of the screen; every operative name puts
        // the bar above the bottom edge.
        if (!(name.compareTo(redCellLabel) == 0))
            y = screenHeight - (bannerHeight);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(smallFont);
        // In state 18 with showEquipment set, a rounded white panel 100 px tall starts one bar
        // height above the bar and lists the carried item on the right and the weapon on the left.
        if(GameState.showEquipment && GameState.screenState == 18){
        		g.setColor(0xffffff);
        		g.fillRoundRect(0, y-bannerHeight, screenWidth-1, 100, 10, 10);
        		g.setColor(0x000000);
        		g.drawRoundRect(0, y-bannerHeight, screenWidth-1, 100, 10, 10);
	            g.setFont(smallFont);
	            // linkId is the carried item and -1 means none. Item 2 is shown as "Kevlar", and
	            // items 2 and 4 also show their phase count in brackets.
	            int type = GameState.soldiers[GameState.selectedSoldier].linkId;
	            String s1 ="";
	            if(type != -1)
	            {

	                s1 = GameState.itemNames[0][type];
	                if(type == 2)
	                    s1 = "Kevlar";
	                if(type == 2 || type == 4)
	                {
	                    s1+="("+GameState.soldiers[GameState.selectedSoldier].phase+")";
	                }
	                g.drawString(s1, screenWidth-5, y - bannerHeight+5, Graphics.RIGHT|Graphics.TOP);
	            }
		    // targetId is the weapon: 0 shows "Socom", 3 shows "M4A1", and other ids read
		    // itemNames[1] at id - 1; with -1 an empty string is drawn.
		    type = GameState.soldiers[GameState.selectedSoldier].targetId;
		    s1 ="";
		    if(type != -1)
		    {

		        s1 = (type==0)?"Socom":GameState.itemNames[1][type-1];
		        if(type == 3)
		        {
		            s1 = "M4A1";
		        }
		    }
		    g.drawString(s1, 5, y - bannerHeight+5, Graphics.LEFT|Graphics.TOP);
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        g.setColor(0x000000);
        g.fillRect(0, y, screenWidth, bannerHeight);
        if (GameState.screenState != 22) {

            g.setColor(0xffffff);
            y = y + 2;
            g.drawString(name, 5, y + 2, Graphics.LEFT | Graphics.TOP);
            if (!name.equals("Red Cell")) {

                int x = -16 + centerX;

                // The ammo icon is a 21×18 cut from spriteSheet, 40 px down the sheet.
                g.setClip(x, y, 21, 18);
                if (GameState.spriteSheet != null)
                    g.drawImage(GameState.spriteSheet, x, y - 40, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("" + ammo, 6 + centerX, y + 2, Graphics.LEFT | Graphics.TOP);

            }
            g.drawString("HP", screenWidth - 40, y + 2, Graphics.LEFT | Graphics.TOP);
            // Three pips, red for each point of health and white for the rest; health 2 gives two
            // red and one white, and health above 3 still shows three.
            for (int i = 0; i < 3; i++) {

                g.setColor(0xFFFFFF);
                if (health > i)
                    g.setColor(0xB00000);
                g.fillRect(screenWidth - 22 + (i * 7), y + 2, 4, ((6 + 2)));
            }
        }
        // Moves the origin back to (0, 0) by undoing the current translation, so later drawing
        // does not inherit the shift.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }



    /**
     * Draws the two battle portraits with their weapons. The left portrait shows the enemy's
     * weapon, picked by its flags, and the right shows the selected operative's weapon. In phase 4
     * the side that lost the round swaps to a second frame with no weapon, and a hit mark is drawn
     * near the other side.
     */
    public static void drawPortraits(Graphics g, int offsetLeft, int offsetRight) {

        int gy = ((screenHeight - GameState.bannerImage.getHeight()) >> 1);
        int bb = 0, cc = 0;
        // A fast reaction shifts the left frame 46 px across the sheet and widens its clip by 15,
        // and the left weapon is left out.
        if (GameState.battlePhase == 4 && GameState.reactionLimit > GameState.reactionElapsed) {
            bb = 45 + 1;
            cc = 15;
        }
        g.setClip(offsetLeft, gy + 2, 45 + cc, 100);
        g.drawImage(GameState.ctBattleImage, offsetLeft - bb, gy + 2, Graphics.TOP | Graphics.LEFT);
        // stripX[i] is where weapon i starts in weaponsImage, and its width is
        // stripX[i+1]-stripX[i], so stripX needs one entry more than the highest index used.
        int index = GameState.soldiers[GameState.targetIndex].flags;
        int stripX = GameState.stripX[index];
        // stripY gives each weapon's vertical offset in the strip.
        int stripX2 = GameState.stripX[index + 1] - stripX;
        int stripY2 = GameState.stripY[index];
        if (bb == 0) {
            g.setClip(30 + offsetLeft, gy + 21 + stripY2, stripX2, 21);
            g.drawImage(GameState.weaponsImage, (30 + offsetLeft) - stripX, gy + 21 + stripY2, Graphics.TOP | Graphics.LEFT);
        }
        // The right portrait is bottom-aligned with the banner.
        int x = offsetRight, y = gy + GameState.bannerImage.getHeight() - GameState.tBattleImage.getHeight();
        bb = 0;
        cc = 0;
        if (GameState.battlePhase == 4) {
            // A slow reaction shifts the right frame 49 px and puts the hit mark by the left
            // portrait, moved 5 px more when the enemy's flags are above 0. An exactly equal time
            // takes the else branch, which matches the battle counting an equal time as a hit.
            if (GameState.reactionLimit < GameState.reactionElapsed) {

                bb = 45 + 4;
                cc = (5);
                int y2 = (gy + 21 - cc), x2 = (44 + offsetLeft);
                if (GameState.soldiers[GameState.targetIndex].flags > 0) {

                    y2 += 5;
                    x2 += 5;
                }
                g.setClip(x2, y2, 21, 17 + 2);

                g.drawImage(GameState.spriteSheet, x2, y2 - 58, Graphics.TOP | Graphics.LEFT);
            } else {

                int x2 = x - 8 - 10, y2 = y + 25;
                g.setClip(x2, y2, 21, 17 + 2);

                g.drawImage(GameState.spriteSheet, x2, y2 - 58, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(x, y, 45 + cc, 100);
        g.drawImage(GameState.tBattleImage, x - bb, y, Graphics.TOP | Graphics.LEFT);
        // Weapon id maps to strip 3 + (id+1)/2, capped at 5: id 0 gives 3, ids 1–2 give 4, and id
        // 3 or more gives 5.
        index = (GameState.soldiers[GameState.selectedSoldier].targetId+1)>>1;
        index = 3+index;
        if(index>5)
            index=5;
        stripX = GameState.stripX[index];
        stripX2 = GameState.stripX[index + 1] - stripX;
        stripY2 = GameState.stripY[index];
        // Small sideways nudges for strips 3, 4 and 5, picked by index minus 3.
        byte[] xx = new byte[] {3, 1, -2};

        if (bb == 0) {

            g.setClip(x + xx[index-3] - 8, y + 29 + stripY2, stripX2, 21);
            g.drawImage(GameState.weaponsImage, (x - stripX + xx[index-3] - 8), y + 29 + stripY2, Graphics.TOP | Graphics.LEFT);

        }

    }

    // alignment: 0 confirm/cancel box, 1 yes/no box, 2 OK box with left-aligned text, 3 plain text without box
    public static void drawTextBox(Graphics g, String message, int x, int y, int w, int h, int textColor, int alignment) {
        // Draws word-wrapped text in a box of size w×h, optionally framed, and may add soft-key
        // labels that suit the box type. A null or empty message draws nothing, not even the
        // frame.
        if (message == null) {
            return;
        }
        if (message.compareTo("") == 0) {
            return;
        }
        // Box styles 0–2 get an orange fill with a black border; style 3 is text only.
        if (alignment != 3) {

            g.setColor(0xfab445);
            g.fillRect(x, y, w - 1, h - 1);
            g.setColor(0x000000);
            g.drawRect(x, y, w - 1, h - 1);
        }
        String leftOption = "", rightOption = "";
        // Style 0 offers Confirm/Cancel and style 2 only OK; style 1 gives Yes/No, reversed on the
        // quit screen.
        if (alignment == 0) {

            leftOption = confirmLabel;
            rightOption = cancelLabel;
        } else if (alignment == 2) {

            leftOption = okLabel;
        } else if (alignment == 1) {
            // On the quit screen "No" goes on the left, matching the labels drawMenuScreen sets
            // there.
            if (GameState.screenState == 5) {

                leftOption = noLabel;
                rightOption = yesLabel;
            } else {
                leftOption = yesLabel;
                rightOption = noLabel;
            }
        }
        // Soft keys come from the box only when no popup is up and the screen is not the stage
        // list, the main menu or the defuse screen, since those screens handle their own labels.
        if (alignment != 3
                && popupType==-1
                && GameState.screenState != 9
                && GameState.screenState != 2
                && GameState.screenState != 21)
            drawSoftKeys(g, leftOption, rightOption);
        // The intro keeps the font its caller set, so its titles can use the large font.
        if (!(GameState.screenState == 7)) {
            g.setFont(smallFont);
        }
        g.setColor(textColor);
        g.setClip(x, y, w, h);
        int index = 0, lineIndex = 0, printY = 0;
        int textStep = Graphics.TOP | Graphics.HCENTER;
        int pw = w - 20;
        String tmpLine = "";
        int alignX = w / 2;
        if (alignment == 2) {
            textStep = Graphics.TOP | Graphics.LEFT;
            alignX = 10;
        }
        // The trailing space makes sure the last word ends at a space, which the wrap loop needs
        // to find it; y gets 8 px of top padding.
        message = message + " ";
        y += 8;
        // word-wrap: break at newlines or when the next word would exceed the width
        while (true) {
            // index walks from space to space while the text since lineIndex fits within w - 20. A
            // newline ahead of the next space forces a break just after it; otherwise a break
            // falls at the last space that fit (oldIndex) once the next word would overflow.
            int oldIndex = index;
            int sNewLine = message.indexOf('\n', index);
            index = message.indexOf(' ', index + 1);
            // A newline is handled first, so "a\nb" prints "a" and then "b" however wide the box
            // is.
            if (sNewLine <= index && sNewLine >= 0) {
                index = sNewLine + 1;
                oldIndex = index;
            } else if (index < 0) {
                index = message.length();
            } else if (g.getFont().stringWidth(message.substring(lineIndex, index)) < pw) {

                continue;
            }
            if (message.charAt(lineIndex) == ' ') {
                lineIndex++;
            }
            if (oldIndex >= message.length() || lineIndex >= message.length()) {
                break;
            }
            tmpLine = message.substring(lineIndex, oldIndex);
            tmpLine = tmpLine.replace('\n', ' ');
            tmpLine = tmpLine.replace('\t', ' ');
            tmpLine = tmpLine.replace('\r', ' ');
            // Stops once the next line would start below the box height; lines partly outside are
            // cut by the clip.
            if (printY * g.getFont().getHeight() > h) {
                return;
            }
            g.drawString(tmpLine, x + alignX, y + (printY * g.getFont().getHeight()), textStep);
            printY = printY + 1;
            lineIndex = oldIndex;
            if (index >= message.length()) {
                break;
            }

        }

        g.setClip(0, 0, screenWidth, screenHeight);

    }


    /**
     * Draws a scrolling list with a highlighted cursor row inside a band of the given height,
     * keeping GameState.cursorIndex in range. Some entries are greyed out depending on the screen.
     */
    public static void drawMenuList(Graphics g, int x, int y, int width,
                                    int height, String[] options, int drawColor) {
        // Clipping to the band keeps rows that scroll out of view from drawing over other parts of
        // the screen.
        g.setClip(0, y - 2, screenWidth, height);
        if (options == null)
            return;
        int optionCount = options.length;
        // On the stage list (state 9), only the first levelCount entries can be selected.
        if (GameState.screenState == 9 && GameState.levelCount <= options.length)
            optionCount = GameState.levelCount;
        // cursorIndex wraps in both directions, so stepping past either end lands on the other.
        GameState.cursorIndex = (GameState.cursorIndex >= optionCount) ? 0
                : GameState.cursorIndex;
        GameState.cursorIndex = (GameState.cursorIndex < 0) ? (optionCount - 1)
                : GameState.cursorIndex;
        int needed = 3 + smallFontHeight;
        int align = Graphics.TOP | Graphics.HCENTER;
        if (GameState.screenState == 9) {
            align = Graphics.TOP | Graphics.LEFT;
            x = 10;
            width = width * 2;
        }
        // Rows are one font height plus 3 px apart. Example: height 60 with a 12 px font gives 4
        // visible rows; with 10 options and the cursor on 8, topIndex becomes max(0, 5) = 5, then
        // 6 because 8 ≥ 10 - 4, so rows 6–9 show.
        int visibleCount = height / needed;
        int topIndex = Math.max(0, GameState.cursorIndex - visibleCount + 1);
        // Near the end of the list the window sticks to the last full page; a short list leaves
        // this negative, and the next step resets it to 0.
        if (GameState.cursorIndex >= optionCount - visibleCount)
            topIndex = optionCount - visibleCount;
        if (topIndex < 0) {

            topIndex = 0;
        }
        int bottomIndex = Math.min(topIndex + visibleCount, optionCount);

        int relativeIndex = GameState.cursorIndex - topIndex;
        // Only rows from topIndex to bottomIndex are drawn, each placed by its distance from
        // topIndex.
        for (int i = topIndex; i < bottomIndex; i++) {
            if (i == GameState.cursorIndex) {
                g.setColor(0xb00000);
                // The highlight is a red bar centred on x. On the stage list, x is 10 and the
                // width is doubled, so the bar runs from 10 - width to 10 + width and is cut at
                // the screen edge.
                g.fillRect(x - (width / 2), y + (needed * relativeIndex) - 1, width,
                        smallFontHeight + 2 - 1);
                g.setColor(0xffffff);
            } else {
                g.setColor(0);
                // Greyed rows: dead operatives on the roster (state 13), the second main-menu
                // entry when loading is off, and the second entry of state 3 while Special Ops is
                // locked. The highlighted row is never greyed.
                if ((GameState.screenState == 13 && GameState.soldiers[i].health <= 0)|| 
                		(GameState.screenState == 2 && i == 1 && !GameState.loadEnabled) 
                		|| (GameState.screenState == 3 && i == 1 && !GameState.specialOpsUnlocked)) {
                    g.setColor(0x707070);
                }
            }
            g.drawString(options[i], x, y
                            + ((i - topIndex) * (needed)),
                    align);
        }
        g.setClip(0, 0, screenWidth, screenHeight);

    }

    /**
     * Red bar along the bottom with the left label at the left edge and the right label at the
     * right edge.
     */
    public static void drawSoftKeys(Graphics g, String leftOption, String rightOption) {
        g.setColor(0xb00000);
        g.fillRect(0, screenHeight - (bannerHeight) - 1, screenWidth - 1, (bannerHeight));
        g.setColor(0x000000);
        g.drawRect(0, screenHeight - (bannerHeight) - 1, screenWidth - 1, (bannerHeight));
        g.setFont(smallFont);
        g.setColor(0xffffff);
        g.drawString(leftOption, 5, screenHeight - 2,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(rightOption, screenWidth - 5, screenHeight - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Stores a pressed key as both pendingKey (still held) and queuedKey (a press waiting to be
     * handled), with its game action in spareCounter. keyPressed maps device key -5 to -10, and
     * here -10 becomes -6, so that key ends up as -6.
     */
    protected void handleKeyDown(int keyCode) {
        if (keyCode == -10) {
            keyCode = -6;
        }
        GameState.pendingKey = keyCode;
        GameState.queuedKey = keyCode;

        int result = getGameAction(keyCode);

        GameState.spareCounter = result;
    }

    /**
     * A release clears the held key and its action and records the released code and its game
     * action for GameState to act on.
     */
    protected void handleKeyUp(int keyCode) {
        if (keyCode == -10) {
            keyCode = -6;
        }
        GameState.pendingKey = 0;
        GameState.spareCounter = 0;
        GameState.keyCode = keyCode;
        int result = getGameAction(keyCode);
        GameState.pendingAction = result;
    }

    /**
     * Clears all key state when the canvas comes back, so a key held while it was hidden does not
     * stay pressed.
     */
    protected void showNotify() {
        paused = false;
        GameState.keyCode = 0;
        GameState.queuedKey = 0;
        GameState.pendingKey = 0;
        GameState.paused = false;
        // Menu and briefing screens restart their music when sound is on; any exception from
        // playback is swallowed so the return still goes ahead.
        if (GameState.soundOn) {
            switch (GameState.screenState) {
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 24:
                case 27:
                    try {
                        GameState.playMusic(-1);
                    } catch (Exception e) {
                    }
            }
        }
        // Coming back during play (map, battle intro, battle or defusing) opens the pause screen.
        if (GameState.screenState >= 18 && GameState.screenState <= 21) {

            GameState.setState(22, continueLabel, exitLabel);
        }
    }

    /**
     * Sets both paused flags, which stops run from ticking and soundStateChanged from looping
     * music, and clears keys so none stay held.
     */
    protected void hideNotify() {
        paused = true;
        GameState.keyCode = 0;
        GameState.queuedKey = 0;
        GameState.pendingKey = 0;
        GameState.paused = true;
        if (GameState.soundOn)
            GameState.stopMusic();
    }

    /**
     * Each run ticks the game and then refreshes timerElapsed from timerDeadline, but only while
     * not suspended.
     */
    public void run() {
        if (GameState.paused == false) {
            GameState.instance.updateState();
            // timerElapsed is negative while timerDeadline lies in the future and grows by one per
            // millisecond after it.
            GameState.timerElapsed = System.currentTimeMillis() - GameState.timerDeadline;
        }
    }

    /**
     * Draws the menu background and watermark, then the list box for the main menu (state 2), the
     * second menu (state 3) or the sound option (state 27), plus the quit prompt in state 5, the
     * soft keys and the Special Ops notice.
     */
    void drawMenuScreen(Graphics g) {

        g.drawImage(GameState.menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The watermark is drawn in black and then in white 2 px up and to the left, which gives a
        // shadowed label.
        g.setGrayScale(0);
        g.drawString(watermark, screenWidth - 2, screenHeight - (bannerHeight) - 2, Graphics.RIGHT | Graphics.BOTTOM);
        g.setGrayScale(255);
        g.drawString(watermark, screenWidth - 4, screenHeight - (bannerHeight) - 4, Graphics.RIGHT | Graphics.BOTTOM);


        String left = selectLabel;
        String right = exitLabel;

        int introTime = 2000;
        // && binds before ||, so the main menu waits 2000 ms before its box appears, while state 3
        // shows at once.
        if (GameState.timerElapsed > introTime && GameState.screenState == 2 || GameState.screenState == 3) {
            // The main-menu box has room for its items plus two lines and is centred; state 3 uses
            // a fixed two-line box 40 px down.
            int boxHeight = smallFontHeight * (GameState.menuItems[0].length + 2) + 10;
            int offset = (screenHeight - boxHeight) / 2;
            if (GameState.screenState == 3) {
                boxHeight = smallFontHeight * (2) + 10;
                offset = 40;
            }
            g.setColor(0xfab445);
            g.fillRect(20, offset - (5), screenWidth - 40, boxHeight);
            g.setColor(0x000000);
            g.drawRect(20, offset - (5), screenWidth - 40, boxHeight);

            // menuItems[0] serves state 2 and menuItems[1] state 3.
            drawMenuList(g, centerX, offset, screenWidth - 41, boxHeight,
                    GameState.menuItems[GameState.screenState - 2], -1);
            if (GameState.screenState == 3) {
                right = backLabel;
                if (!GameState.specialOpsUnlocked) {
                    offset = (screenHeight - (bannerHeight)) - (5) - (smallFontHeight*3);
                    drawTextBox(g, unlockMessage, 0, offset,
                            screenWidth, smallFontHeight*(3), 0, 0);
                }
            }
        }

        // Only one entry is built: "Sound " followed by "on" or "off" according to soundOn.
        if (GameState.screenState == 27) {

            String[] options = {""};
            options[0] = soundLabel;
            if (GameState.soundOn) {
                options[0]+=onLabel;
            }else
            {
                options[0]+=offLabel;
            }
            g.setColor(0xfab445);
            g.fillRect(20, 75, screenWidth - 40, 25);
            g.setColor(0x000000);
            g.drawRect(20, 75, screenWidth - 40, 25);
            drawMenuList(g, centerX, 80, screenWidth - 41, 50, options, -1);
        }
        // The quit box draws with No on the left and Yes on the right, and the soft-key labels are
        // set to match.
        if (GameState.screenState == 5) {
            drawTextBox(g, quitMessage, 10, 30, screenWidth - 20, (smallFontHeight * 2) + 20, 0x000000, 1);
            left = noLabel;
            right = yesLabel;
        }


        // Soft keys are held back during the first 2000 ms, which matches the delayed main-menu
        // box.
        if (GameState.timerElapsed > introTime) {
            drawSoftKeys(g, left, right);
        }
        // The unlock message shows only while timerElapsed is below -1000. This implies
        // startTimer with a positive value sets the timer so that elapsed time begins negative.
        if (!(GameState.timerElapsed < -1000) || !GameState.specialOpsUnlocked)
            return;

        drawTextBox(g, specialOpsMessage, 10, 20, screenWidth - 20, (60), 0x000000, 0);
    }

    /**
     * Draws the mission-flow screens: the stage list (state 9), the briefings (10, 11), the roster
     * and shop screens (12–16), and the results (23, 24). The results screen also works out
     * rewardTotal, and finishing the last stage sends the game back to the intro.
     */
    void drawMissionScreen(Graphics g) {
        // When levelCount exceeds defaultLimit, the set is finished. This replays the intro, marks
        // the tutorial done, and unlocks Special Ops the first time through.
        if (GameState.levelCount >GameState.defaultLimit) {

            GameState.screenState = 1;
            GameState.clearMissionList();
            GameState.setState(7, "", backLabel);
            introStep = 0;
            GameState.startTimer(0);
            fadeOffset = 1 << 12;
            fadeDirection = 1;
            GameState.levelCount--;
            if(!GameState.tutorialDone)
                GameState.specialOpsUnlocked = true;
            GameState.tutorialDone = true;
            GameState.persistGame(true);
            return;
        }
        // Every mission screen starts on a yellow background with cancelPortrait across the top,
        // and most layouts hang below that image's height, so the code that uses it expects it to
        // be loaded.
        g.setColor(0xfed459);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (GameState.cancelPortrait != null)
            g.drawImage(GameState.cancelPortrait, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(smallFont);

        String tmpMessage = "";
        int billAmt = 0;
        if (GameState.screenState == 23) {
            tmpMessage = objectivesText;
        } else if (GameState.screenState == 24) {
            // Rewards: primary objective 1000 and secondary 500. Example: primary only, 2 hostages
            // and 3 enemies gives 1000 + 400 + 900 = 2300.
            if (GameState.fireButtonHeld[0])
                billAmt += 1000;
            if (GameState.fireButtonHeld[1])
                billAmt += 1 * 500;
            // rewardTotal is worked out again on every frame this screen paints.
            GameState.rewardTotal = billAmt;
            tmpMessage = missionStatLabels[0] + billAmt;

            int hostagesRescued = 0;
            // Hostages follow the five operatives from slot 5, and enemies follow the hostages.
            // The soldiers array must hold 5 + totalSprites + totalDrops entries.
            for (int i = 0; i < GameState.mapData.totalSprites; i++) {
                if (GameState.soldiers[5 + i].health <= 0)
                    hostagesRescued++;
            }
            // 200 per hostage whose health is 0 or below.
            billAmt = hostagesRescued * 200;
            GameState.rewardTotal += billAmt;
            tmpMessage += missionStatLabels[1] + billAmt;

            int enemiesDefeated = 0;
            for (int i = 0; i < GameState.mapData.totalDrops; i++) {
                if (GameState.soldiers[5 + GameState.mapData.totalSprites + i].health <= 0)
                    enemiesDefeated++;
            }
            // 300 per defeated enemy.
            billAmt = enemiesDefeated * 300;
            GameState.rewardTotal += billAmt;
            tmpMessage += missionStatLabels[2] + billAmt;

            tmpMessage += missionStatLabels[3] + GameState.rewardTotal;
        }
        // The result heading depends only on the primary objective flag.
        if (GameState.screenState == 23 || GameState.screenState == 24) {

            String res = missionCompletedText;
            if (!GameState.fireButtonHeld[0])
                res = missionFailedText;
            g.setColor(0);
            g.drawLine(0, GameState.cancelPortrait.getHeight() + smallFontHeight + 4, screenWidth, GameState.cancelPortrait.getHeight() + smallFontHeight + 4);
            g.drawString(res, centerX, GameState.cancelPortrait.getHeight() + 2, Graphics.TOP | Graphics.HCENTER);
            drawTextBox(g, tmpMessage, 0, GameState.cancelPortrait.getHeight() + smallFontHeight + 15, screenWidth, screenHeight, 0, 3);
            if (GameState.screenState == 23) {
                tmpMessage = "\n " + incompleteText;
                if (GameState.fireButtonHeld[0])
                    tmpMessage = "\n " + completedText;
                if (GameState.fireButtonHeld[1])
                    tmpMessage += "\n\n " + completedText;
                else
                    tmpMessage += "\n\n " + incompleteText;
                drawTextBox(g, tmpMessage, 0, GameState.cancelPortrait.getHeight() + smallFontHeight + 15, screenWidth, screenHeight, 0xb00000, 3);
            }

            drawSoftKeys(g, GameState.message, GameState.rightName);
        } else {

            // States 10–16 are briefing and shop screens; anything lower (the stage list) takes
            // the final else.
            if (GameState.screenState >= 10) {
                g.setColor(0);
                // Shop and roster screens (12 and up) fill the right half in orange behind a
                // vertical divider; the two briefings get a horizontal rule instead.
                if (GameState.screenState > 11) {
                    g.setColor(0xfab445);
                    g.fillRect(centerX, GameState.cancelPortrait.getHeight(), centerX, screenHeight);
                    g.setColor(0);
                    g.drawLine(centerX, GameState.cancelPortrait.getHeight(), centerX, screenHeight);
                } else {
                	g.drawLine(0, (GameState.cancelPortrait.getHeight() + (smallFontHeight + 3) + 1),
                            (screenWidth), (GameState.cancelPortrait.getHeight() + (smallFontHeight + 3) + 1));
                		
                }
                String right = backLabel;
                if (GameState.screenState == 13)
                    right = leaveLabel;
                drawSoftKeys(g, selectLabel, right);

                g.setColor(0);
                
                // The roster is on the left and the highlighted operative's stats on the right: HP
                // bars, ammo count, and weapon and item icons.
                if (GameState.screenState == 13 || GameState.screenState == 12) {

                    int menuX = screenWidth / 4;
                    int menuY = GameState.cancelPortrait.getHeight() + 7;
                    int menuWidth = centerX;
                    int menuHeight = 135 + 55;
                    String options[] = null;
                    options = GameState.operatorNames;
                    drawMenuList(g, menuX, menuY, menuWidth, menuHeight, options, 0);

                    int hpX = centerX + 10;
                    int hpY = (GameState.cancelPortrait.getHeight() + 30);
                    g.setColor(0);
                    g.drawString("HP", hpX, hpY - 10, Graphics.TOP | Graphics.LEFT);
                    // Each health point draws a grey bar and then a red bar 2 px up and to the
                    // left, giving a shadowed pip.
                    for (int i = 0; i < GameState.soldiers[GameState.cursorIndex].health;
                         i++) {
                    	g.setColor(0x656565);
                        g.fillRect(centerX + 42 + (i * 7), hpY - 10, 4,
                                6 + 2);
                        g.setColor(0xb00000);

                        g.fillRect(centerX + 40 + (i * 7), hpY - 12, 4,
                                6 + 2);


                    }
                    
                    g.setColor(0);
                    // level is shown as the operative's ammo.
                    g.drawString(ammoLabel + GameState.soldiers[GameState.cursorIndex].level,
                            hpX, hpY + 5, Graphics.TOP | Graphics.LEFT);
                    hpY = (screenHeight - (bannerHeight) - 10) - 22;
                    if (GameState.soldiers[GameState.cursorIndex].targetId != -1) {
                        g.setClip(hpX, hpY, 22, 22);
                        int index = GameState.soldiers[GameState.cursorIndex].targetId;
                        // Weapon icons come from the second 22 px column of iconSheet: row 0 for
                        // weapon 0, row 1 (22 px) for weapons 1–2, and row 2 (44 px) for higher
                        // ids.
                        int indexY = index;
                        if (index > 0 && index <= 2)
                            indexY = 22;
                        else if (index > 2)
                            indexY = 44;
                        g.drawImage(GameState.iconSheet, (hpX - 22),
                                hpY - indexY,
                                Graphics.TOP | Graphics.LEFT);

                    }if (GameState.soldiers[GameState.cursorIndex].linkId != -1) {
                        // Item icons come from the first column of iconSheet, one 22 px row per
                        // item id.
                        g.setClip(screenWidth-25, hpY, 22, 22);

                        g.drawImage(GameState.iconSheet, (screenWidth-25),
                                hpY - (GameState.soldiers[GameState.cursorIndex].linkId * 22),
                                Graphics.TOP | Graphics.LEFT);
                        // Items 4 and 2 have a charge count, printed in red beside the icon.
                        if(GameState.soldiers[GameState.cursorIndex].linkId == 4 || GameState.soldiers[GameState.cursorIndex].linkId == 2)
                        {
                            g.setColor(0xb00000);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            g.drawString(""+GameState.soldiers[GameState.cursorIndex].phase, screenWidth-5, hpY + 15,
                                    Graphics.RIGHT | Graphics.TOP);
                        }

                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // State 12 shows the roster with a yes/no box asking whether to leave the
                    // shop.
                    if (GameState.screenState == 12) {
                        drawTextBox(g, leaveShopPrompt, 15, 40, screenWidth - 30, (2 * smallFontHeight) + 30, 0x000000, 1);
                    }
                } else if (GameState.screenState == 14) {

                    int menuX = screenWidth / 4;
                    int menuY = GameState.cancelPortrait.getHeight() + 7;
                    int menuWidth = centerX;
                    int menuHeight = smallFontHeight * 2 + 10 + 55;
                    // The category list is given an extra 55 px of height on top of the height
                    // already computed.
                    drawMenuList(g, menuX, menuY, menuWidth, menuHeight + 55, GameState.categoryNames, 0x000000);
                } else if (GameState.screenState == 15) {

                    int menuX = screenWidth / 4;
                    int menuY = GameState.cancelPortrait.getHeight() + 7;
                    int menuWidth = centerX;
                    int menuHeight = screenHeight - (bannerHeight) - GameState.cancelPortrait.getHeight() + 55;
                    String options[] = null;

                    // The items of the current shop tab fill the left list; the right side shows
                    // the highlighted item's icon, description and price.
                    options = GameState.itemNames[GameState.shopTab];
                    drawMenuList(g, menuX, menuY, menuWidth, menuHeight + 55,
                            options, 0x000000);

                    String leftMessage = "";
                    g.setClip(screenWidth * 3 / 4 - 6, GameState.cancelPortrait.getHeight() + 10, 22, 22);
                    leftMessage = GameState.itemDescriptions[GameState.shopTab][GameState.cursorIndex];
                    int tx = 0, ty = 0;
                    // Tab 0 icons come from column 0 at the cursor's row. Tab 1 uses column 1,
                    // moved by 22 px per tab, at row 1 for the first two weapons and row 2 for the
                    // others, and the description is widened by 20 px and gets the magazine size
                    // of weapon cursorIndex+1.
                    if (GameState.shopTab == 0) {
                        ty = 22 * (GameState.cursorIndex);
                    } else {

                        ty = (GameState.cursorIndex > 1) ? 2 : 1;
                        ty *= (22);
                        tx = 10;
                        leftMessage += " " + GameState.magazineSizes[GameState.cursorIndex + 1];

                    }

                    g.drawImage(GameState.iconSheet, (screenWidth * 3 / 4) - 6 - (GameState.shopTab * 22), GameState.cancelPortrait.getHeight() + 10 - ty, Graphics.TOP | Graphics.LEFT);

                    drawTextBox(g, leftMessage, centerX - tx, GameState.cancelPortrait.getHeight() + 10 + 25, centerX + (tx * 2), 45, 0, 3);
                    
                    g.setClip(0, 0, screenWidth, screenHeight); 

                    // The price turns red when buying is pointless or unaffordable: the item is
                    // already held with phase 3, the first item while ammo equals the current
                    // weapon's magazine size, the second item at full health 3, a weapon already
                    // equipped, or too few credits.
                    boolean validPurchase = true;
                    if (GameState.shopTab == 0) {
                        if ((GameState.soldiers[GameState.selectedSoldier].linkId == GameState.cursorIndex && GameState.soldiers[GameState.selectedSoldier].phase == 3)
                                || (GameState.cursorIndex == 0 && GameState.soldiers[GameState.selectedSoldier].level == GameState.magazineSizes[GameState.soldiers[GameState.selectedSoldier].targetId])
                                || (GameState.cursorIndex == 1 && GameState.soldiers[GameState.selectedSoldier].health == 3)) {
                            validPurchase = false;
                        }

                    } else if (GameState.shopTab == 1 && GameState.soldiers[GameState.selectedSoldier].targetId == GameState.cursorIndex + 1) {
                        validPurchase = false;
                    }
                    if (GameState.credits < GameState.prices[GameState.shopTab][GameState.cursorIndex]) {
                        validPurchase = false;
                    }
                    if (validPurchase) {
                        g.setColor(0x000000);
                    } else {
                        g.setColor(0xb00000);
                    }
                    g.drawString("$" + GameState.prices[GameState.shopTab][GameState.cursorIndex], screenWidth * 3 / 4, screenHeight - (bannerHeight) - smallFontHeight - 12, Graphics.HCENTER | Graphics.BOTTOM);
                    g.setColor(0);
                } else if (GameState.screenState == 16) {

                    // The confirm box grows by three lines for tab 0 item 3 and two lines for item
                    // 4, so the usage hint fits below the item, price and operator lines.
                    int boxHeight = 62;
                    String purchaseMessage = confirmPrefix
                            + GameState.itemNames[GameState.shopTab][GameState.selectedItem]
                            + costPrefix
                            + "$" + GameState.prices[GameState.shopTab][GameState.selectedItem] + "\n" + GameState.operatorNames[GameState.selectedSoldier];
                    if (GameState.shopTab == 0) {
                        if (GameState.cursorIndex == 3) {
                            boxHeight += 3 * smallFontHeight;
                        } else if (GameState.cursorIndex == 4) {
                            boxHeight += 2 * smallFontHeight;
                        }
                    }
                    drawTextBox(g, purchaseMessage, 10, 15, screenWidth - 20, boxHeight, 0x000000, 0);

                    // Each hint starts with four newlines, so it prints in red below the confirm
                    // text in the same box.
                    if (GameState.shopTab == 0) {
                        if (GameState.cursorIndex == 3) {
                            drawTextBox(g, useHintKeys, 10, 15, screenWidth - 20, boxHeight, 0xb00000, 3);
                        } else
                            if (GameState.cursorIndex == 4) {
                        	    drawTextBox(g, holdHintKeys, 10, 15, screenWidth - 20, boxHeight, 0xb00000, 3);
                        }
                    }

                } else if (GameState.screenState == 10) {

                    // Every missionTitles entry holds a '@'; the text before it is the briefing
                    // shown here.
                    String content = (String) GameState.missionTitles.elementAt(GameState.missionIndex);
                    int index = content.indexOf("@");
                    content = content.substring(0, index);
                    drawTextBox(g, content, 0, GameState.cancelPortrait.getHeight() - 4, screenWidth, screenHeight, 0, 3);
                } else if (GameState.screenState == 11) {

                    // Entry layout is "header\n…@name@@details". Example: "A\nB@N@@D" gives header
                    // "A", name "N" and details "D". The first '@' found is the name marker, so
                    // the briefing text must not contain '@'.
                    String content = (String) GameState.missionTitles.elementAt(GameState.missionIndex);
                    int index = content.indexOf("@");
                    int index2 = content.indexOf("@@");
                    String name = content.substring(index + 1, index2);
                    String details = content.substring(index2 + 2, content.length());
                    // The header is the entry up to its first newline.
                    int index3 = content.indexOf("\n");
                    String header = content.substring(0, index3);

                    g.setColor(0x000000);

                    g.drawString(header, centerX, GameState.cancelPortrait.getHeight() + 4, Graphics.HCENTER | Graphics.TOP);
                    drawTextBox(g, objectivesText, 0, GameState.cancelPortrait.getHeight() + smallFontHeight + 4, screenWidth, screenHeight, 0, 3);
                    drawTextBox(g, "\n" + name + "\n" + details, 0, GameState.cancelPortrait.getHeight() + smallFontHeight + 4, screenWidth, screenHeight, 0xb00000, 3);
                }

            } else
            {
                // stage selection
                g.setColor(0);
                // Stage list: a title, a rule, then missionNames, of which drawMenuList lets only
                // the first levelCount be selected.
                g.drawString(selectStageTitle, centerX, GameState.cancelPortrait.getHeight() + 5, Graphics.HCENTER | Graphics.TOP);
                g.drawLine(0, GameState.cancelPortrait.getHeight() + smallFontHeight + 4, screenWidth, GameState.cancelPortrait.getHeight() + smallFontHeight + 4);
                int listY = GameState.cancelPortrait.getHeight() + smallFontHeight + 4 + 6;
                drawMenuList(g, centerX, listY, screenWidth, screenHeight - listY - (bannerHeight), GameState.missionNames, 0x000000);
                drawSoftKeys(g, selectLabel, backLabel);

                g.setClip(0, 0, screenWidth, screenHeight);
                // newLevelAvailable starts a 2-second timer once. While timerElapsed is negative, the
                // "New Floor Available" box is shown.
                if (GameState.newLevelAvailable) {

                    GameState.startTimer(1000 << 1);
                    GameState.newLevelAvailable = false;
                }
                if (GameState.timerElapsed < 0)
                {
                    drawTextBox(g, newFloorText, 20, 40, screenWidth - 40, 40, 0, 0);
                }
            }
            // The shop category and item screens show the player's credits in the bottom right
            // under a short rule.
            if(GameState.screenState == 14 || GameState.screenState == 15 )
            {
                g.setColor(0);
                g.drawLine(centerX, screenHeight - (bannerHeight) - smallFontHeight-8, screenWidth,  screenHeight - (bannerHeight) - smallFontHeight-8);
                g.drawString("$" + GameState.credits,
                        screenWidth * 3 / 4, screenHeight - (bannerHeight) - 4, Graphics.HCENTER | Graphics.BOTTOM);
            }

        }

    }

    /**
     * Draws the play field: either the thermal view, or the map with the charge bar, the special
     * sprite, enemy vision cones and all sprites. Then it adds the selected-operative marker, the
     * ammo warning, the fade-in overlay and any popup. Vision cones that catch a living operative
     * switch the game to the battle intro.
     */
    void drawTacticalView(Graphics g) {

        // The thermal view draws no map. Every sprite uses one fixed spriteSheet image, 103 px
        // down the sheet, whatever its facing or animation.
        if (thermalMode) {
            g.setClip(0, 0, screenWidth, screenHeight);

            g.setColor(0x0000ff);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int index = 0;

            // Sprites are visited in drawOrder so that later entries paint over earlier ones; dead
            // sprites are skipped unless their mode is 1.
            for (int i = 0; i < GameState.spriteCount; i++) {
                index = GameState.drawOrder[i];
                Sprite t = GameState.soldiers[index];
                if (t.health <= 0) {
                    if (t.mode == 1) {

                    } else {

                        continue;
                    }
                }
                // The clip is an 18×24 box over each sprite, shifted by camera and shake.
                g.setClip(t.pixelX - cameraX - 6 -(shakeX ),
                        t.pixelY - cameraY
                                -(shakeY) -
                                24, 18, 24);
                if (GameState.spriteSheet != null)
                    g.drawImage(GameState.spriteSheet,
                            t.pixelX - cameraX
                                    -(shakeX),
                            t.pixelY - 103 - cameraY
                                    - (shakeY) -
                                    24,
                            Graphics.TOP | Graphics.HCENTER);

            }

            // Green corner brackets frame the view, with the camera-plus-shake position printed
            // above the bottom-left bracket.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x00ff00);

            g.drawLine(10, 10, 20, 10);
            g.drawLine(screenWidth - 20, 10, screenWidth - 10, 10);
            g.drawLine(10, screenHeight - 30, 20, screenHeight - 30);
            g.drawLine(screenWidth - 20, screenHeight - 30, screenWidth - 10, screenHeight - 30);

            g.drawLine(10, 10, 10, 20);
            g.drawLine(screenWidth - 10, 10, screenWidth - 10, 20);

            g.drawLine(screenWidth - 10, screenHeight - 30, screenWidth - 10, screenHeight - 40);
            g.drawLine(10, screenHeight - 30, 10, screenHeight - 40);
            g.setFont(smallFont);
            g.drawString("X: " + (cameraX+shakeX) + " Y: " + (cameraY+shakeY),
                    10 + 1 + 1, screenHeight - 32, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString("THERMAL", centerX, 5, Graphics.TOP | Graphics.HCENTER);

        } else {


            // The normal view clears to black and lets mapData draw the tiles before any sprites.
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setClip(0, 0, screenWidth, screenHeight);

            GameState.mapData.drawMap(g);

            g.setClip(0, 0, screenWidth, screenHeight);
            // A charge bar under the selected operative: a 20×6 outline filled in red to
            // chargeCounter pixels.
            if (GameState.chargeCounter > 0) {

                g.setColor(0);
                g.drawRect(GameState.soldiers[GameState.selectedSoldier].pixelX - (cameraX) - 10,
                        GameState.soldiers[GameState.selectedSoldier].pixelY - (cameraY) + 5, 20, 6);
                g.setColor(0xff0000);
                g.fillRect(GameState.soldiers[GameState.selectedSoldier].pixelX - (cameraX) - 9,
                        GameState.soldiers[GameState.selectedSoldier].pixelY - (cameraY) + 6,
                        GameState.chargeCounter, 5);
            }

            // Slot 28 is drawn as a special sprite lifted by flags - 20 pixels, with a shadow
            // while lifted. The same slot's health value of 3 drives the fade-in.
            if (GameState.soldiers[28].flags > 0) {
                Sprite boss = GameState.soldiers[28];
                int yoffset = boss.flags - 20;
                if (yoffset < 0)
                    yoffset = 0;
                if (yoffset > 0) {
                    g.setGrayScale(0);
                    g.fillArc(boss.pixelX - (cameraX) - 5,
                            boss.pixelY - (cameraY),
                            10, 6, 0, 360);
                }
                g.setClip(boss.pixelX - (cameraX) - 2,
                        boss.pixelY - (cameraY) - yoffset, 21, 8);
                if (GameState.spriteSheet != null)
                    g.drawImage(GameState.spriteSheet,
                            boss.pixelX - (cameraX) + 1 + 1 - 8,
                            boss.pixelY - (cameraY) - 89 - yoffset, Graphics.TOP | Graphics.LEFT);
            }
            // enemy vision cones
            {
                // Cones are worked out for each sprite index below spriteCount, not in draw order,
                // and only for living mode-2 sprites with a nonzero tileType, no positive anchorId
                // and a health value other than -50.
                Sprite t;
                for (int i = 0; i < GameState.spriteCount; i++)
                {
                    t = GameState.soldiers[i];
                    if (t.health == -50) {

                        continue;
                    }
                    // mode 2 marks the sprites that have vision cones; the battle code treats
                    // these as enemies.
                    if (t.mode != 2) {
                        continue;
                    }
                    if (t.tileType == 0)
                        continue;

                    if (t.health <= 0) {
                        continue;
                    }
                    if (t.anchorId > 0)
                        continue;
                    int x = t.pixelX;
                    int y = t.pixelY;
                    // An inactive enemy only gets a cone while some living operative is inside its
                    // sightRange square. canSee is cleared in that case, and an enemy with canSee
                    // still set is skipped.
                    if (!t.active) {
                        boolean canSee = true;
                        int dx, dy;
                        for (int j = 0; j < 5; j++) {
                            if (GameState.soldiers[j].health <= 0) {

                                continue;
                            }
                            dx = Math.abs(x - GameState.soldiers[j].pixelX);
                            dy = Math.abs(y - GameState.soldiers[j].pixelY);

                            if (dx < sightRange && dy < sightRange) {

                                canSee = false;
                                break;
                            }
                        }
                        if (canSee)
                            continue;
                    }
                    {
                        // speed doubles as facing: 0 stretches the cone right, 1 up, 2 left and 3
                        // down. The scan behind the enemy is skipped, so that edge stays on the
                        // enemy.
                        int dy = t.speed;
                        int dx;
                        g.setClip(0, 0, screenWidth, screenHeight);
                        rayScanX = x;
                        rayScanY = y;
                        rayEndY = y;
                        rayEndX = x;

                        int tx = x / 24;
                        int ty = y / 24;
                        int type = 0;
                        // Each scan steps 4 px from the enemy until it meets a tile with
                        // passability 0 or 2 or reaches sightRange. On open floor it stops at 76
                        // px, the first multiple of 4 not below 75.
                        if (dy != 3)
                            while (true) {
                                type = GameState.mapData.passability(tx, rayScanY / 24, false);
                                if (type == 0 || type == 2 || rayScanY <= y - sightRange)
                                {

                                    break;
                                }
                                rayScanY -= 4;
                            }
                        if (dy != 1) {
                            while (true) {
                                type = GameState.mapData.passability(tx, rayEndY / 24, false);
                                if (type == 0 || type == 2 || rayEndY >= y + sightRange)
                                {

                                    break;
                                }
                                rayEndY += 4;
                            }
                        }
                        if (dy != 0) {
                            while (true) {
                                type = GameState.mapData.passability(rayScanX / 24, ty, false);
                                if (type == 0 || type == 2 || rayScanX <= x - sightRange)
                                {

                                    break;
                                }
                                rayScanX -= 4;
                            }
                        }
                        if (dy != 2) {
                            while (true) {
                                type = GameState.mapData.passability(rayEndX / 24, ty, false);
                                if (type == 0 || type == 2 || rayEndX >= x + sightRange)
                                {

                                    break;
                                }
                                rayEndX += 4;
                            }
                        }


                        // The side spread is capped at sightRangeInner and at the forward length,
                        // which keeps the cone no wider than it is long. Example facing right on
                        // open floor: forward 76, sides capped to ±61.
                        if (dy != 3 && dy != 1) {

                            if (dy == 0 || dy == 2) {

                                if (dy == 0)
                                    rayScanX = x;
                                else
                                    rayEndX = x;
                                if (rayEndY > y + sightRangeInner)
                                    rayEndY = y + sightRangeInner;
                                if (rayScanY < y - sightRangeInner)
                                    rayScanY = y - sightRangeInner;

                                if (rayScanY < y - (rayEndX - rayScanX)) {

                                    rayScanY = y - (rayEndX - rayScanX);
                                }
                                if (rayEndY > y + (rayEndX - rayScanX)) {
                                    rayEndY = y + (rayEndX - rayScanX);
                                }
                            }
                        } else {
                            if (dy == 3)
                                rayScanY = y;
                            else
                                rayEndY = y;
                            if (rayEndX > x + sightRangeInner) {

                                rayEndX = x + sightRangeInner;
                            }
                            if (rayScanX < x - sightRangeInner) {

                                rayScanX = x - sightRangeInner;
                            }
                            if (rayScanX < x - (rayEndY - rayScanY)) {

                                rayScanX = x - (rayEndY - rayScanY);
                            }
                            if (rayEndX > x + (rayEndY - rayScanY)) {
                                rayEndX = x + (rayEndY - rayScanY);
                            }
                        }
                        // shrink the cone at the first blocking tile
                        for (int j = rayScanY; j < rayEndY; j += 24) {
                            for (int k = rayScanX; k < rayEndX; k += 24) {
                                type = GameState.mapData.passability(k / 24, j / 24, false);
                                // Every blocking tile inside the box pulls the matching edge in:
                                // for a sideways facing the top or bottom edge moves to that row,
                                // and for an up/down facing the left or right edge moves to 2 px
                                // inside that column.
                                if (type == 0 || type == 2) {
                                    if (dy != 1 && dy != 3) {

                                        if (j < y)
                                            rayScanY = j;
                                        else
                                            rayEndY = j;
                                    } else {
                                        if (k < x)
                                            rayScanX = k + 2;
                                        else
                                            rayEndX = k - 2;
                                    }
                                }

                            }
                        }

                        // The box is widened by 9 px on each side along x before the polygon is
                        // built.
                        int half = 24 >> 1;
                        rayScanX -= half - 3;
                        rayEndX += half - 3;
                        // Corner 0 is the enemy itself; corners 1 and 2 are the far side edges.
                        rayX[0] = x;
                        rayY[0] = y;
                        int rw;
                        if (dy != 3 && dy != 1) {
                            if (dy == 2 || dy == 0) {
                                rayY[1] = rayScanY;
                                rayY[2] = rayEndY;
                                rw = rayEndX - rayScanX;
                                // A cone at least sightRange long pulls its side corners back by a
                                // quarter of the length. Continuing the open-floor example facing
                                // right: the width is 94, so rw is 23 and both side corners sit at
                                // x + 62.
                                if (rw >= sightRange)
                                    rw = rw >> 2;
                                else
                                    rw = 0;
                                if (dy == 2) {

                                    rayX[1] = rayX[2] = rayScanX + rw;
                                } else {

                                    rayX[1] = rayX[2] = rayEndX - rw;
                                }
                            }
                        } else {

                            rayX[1] = rayScanX;
                            rayX[2] = rayEndX;
                            rw = rayEndY - rayScanY;
                            if (rw >= sightRange)
                                rw = rw >> 2;
                            else
                                rw = 0;
                            if (dy == 3) {

                                rayY[1] = rayY[2] = rayEndY - rw;
                            } else {
                                rayY[1] = rayY[2] = rayScanY + rw;
                            }
                        }
                        // Corner 3 becomes the far tip for a long cone and is swapped with corner
                        // 2, so the polygon runs origin, side, tip, side. The example ends as (x,
                        // y), (x+62, y-61), (x+85, y), (x+62, y+61).
                        int ix = 3;
                        rayX[ix] = x;
                        rayY[ix] = y;
                        dx = 0;
                        if (dy != 3 && dy != 1) {

                            if (rayEndX - rayScanX >= sightRange) {
                                rayX[ix] = (dy == 2) ? rayScanX : rayEndX;
                                rayY[ix] = y;
                                dx = 1;
                            }
                        } else if (rayEndY - rayScanY >= sightRange) {
                            rayX[ix] = x;
                            rayY[ix] = (dy == 3) ? rayEndY : rayScanY;
                            dx = 1;
                        }
                        // dx is reused here as a flag and then as the swap temporary.
                        if (dx != 0) {
                            dx = rayX[ix - 1];
                            rayX[ix - 1] = rayX[ix];
                            rayX[ix] = dx;
                            dx = rayY[ix - 1];
                            rayY[ix - 1] = rayY[ix];
                            rayY[ix] = dx;
                        }
                        // an operative inside the cone starts a battle with this enemy
                        for (int j = 0; j < 5; j++) {


                            // Operatives are tested in world pixels, before the polygon is moved
                            // into screen coordinates.
                            int dx2 = GameState.soldiers[j].pixelX;
                            int dy2 = GameState.soldiers[j].pixelY;
                            if (GameState.soldiers[j].health <= 0)
                                continue;
                            if (GameState.pointInPolygon(dx2, dy2, rayX, rayY, 4))
                            {

                                // A later operative or a later enemy that also matches overwrites
                                // selectedSoldier and targetIndex, so the last match in the loops
                                // decides the battle.
                                GameState.selectedSoldier = j;
                                GameState.screenState = 19;
                                GameState.targetIndex = (byte) i;
                                slideOffset = 0;
                                GameState.startTimer(0);
                            }
                        }

                        // Only active enemies draw their radar image, clipped to the cone's
                        // bounding box and anchored by glowRadii for their facing.
                        if (t.active) {
                            g.setClip(rayScanX - cameraX,
                                    rayScanY - cameraY,
                                    rayEndX - rayScanX,
                                    rayEndY - rayScanY);
                            Image gImg = null;
                            if (GameState.soldiers[i].speed == 0) {

                                gImg = GameState.radar0Image;
                            } else if (GameState.soldiers[i].speed == 1) {

                                gImg = GameState.radar1Image;
                            } else if (GameState.soldiers[i].speed == 2) {

                                gImg = GameState.radar2Image;
                            } else if (GameState.soldiers[i].speed == 3) {

                                gImg = GameState.radar3Image;
                            }
                            if (gImg != null)
                                g.drawImage(gImg, x - (cameraX),
                                        y - (cameraY),
                                        glowRadii[GameState.soldiers[i].speed]
                                );

                            // The polygon corners are moved into screen pixels after the collision
                            // test.
                            g.setClip(0, 0, screenWidth, screenHeight);
                            for (int k = 0; k < 4; k++) {
                                rayX[k] -= cameraX;
                                rayY[k] -= cameraY;
                            }


                        }
                    }
                }
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            int frameX = 0, frameY = 0;


            // Sprites are drawn in drawOrder; inactive ones and those with health -50 are skipped.
            for (int i = 0; i < GameState.spriteCount; i++) {

                int index = GameState.drawOrder[i];
                Sprite t = GameState.soldiers[index];
                if (!t.active) {
                    continue;
                }
                if (t.health == -50) {

                    continue;
                }
                // Sprite sheet rows: for non-mode-1 sprites that are alive, walking (group 1) uses
                // row 5 - speed and idle uses the same row, apart from the idle animation for
                // speed 3. Dead ones use row 0, mode-1 sprites use row 0 or 1, and mode 2 adds 6
                // rows and mode 1 adds 13.
                if (t.mode != 1) {
                    if (t.health > 0) {
                        if (t.group == 1) {
                            t.timer++;
                            // >> binds before &, so this is (timer >> 1) & 1, which flips the
                            // frame every second tick. Example: a mode-2 walker facing 0 whose
                            // timer reaches 6 gets frame 1 at row 11, which is 16 px across and
                            // 264 px down.
                            frameX = t.timer >> 1 & 1;
                            frameY = 5 - t.speed;
                        } else if (t.group == 0) {
                            frameX = 0;
                            frameY = 5 - t.speed;
                            // For idle sprites with speed 3, the timer goes up on roughly half the
                            // ticks. At 120 the sprite switches to frame 1 and the timer restarts,
                            // and it switches back once the timer passes 20. A mode-2 sprite with
                            // tileType 0 stays on frame 1.
                            if (t.speed == 3 && t.mode != 1) {
                                if (GameState.random.nextInt() > 0) {
                                    t.timer++;
                                }
                                if (t.timer >= 120) {

                                    t.hidden = true;
                                    t.timer = 0;
                                }
                                if (t.hidden && t.timer > 20) {

                                    t.hidden = false;
                                }
                                if (t.mode == 2 && t.tileType == 0) {

                                    t.hidden = true;
                                }
                                if (t.hidden)
                                    frameX = 1;
                                frameY = 6;
                            }
                        }
                    } else {
                        frameX = 0;
                        frameY = 0;
                    }
                } else {
                    frameX = 0;
                    frameY = 0;
                    if (t.health > 0) {
                        frameY = 1;
                    }
                }
                // Frame and row numbers become pixels in the 16×24 cells of spritesImage.
                if (t.mode == 2) {
                    frameY += 6;
                } else if (t.mode == 1) {
                    frameY += 13;
                }
                frameX *= 16;
                frameY *= 24;
                int sx = t.pixelX - 8 - cameraX;
                int sy = t.pixelY - 24 - cameraY;
                int clipW = 16;
                int clipH = 24;
                int dropY = 0;
                // Dead sprites get a double-width clip; dead non-mode-1 sprites also drop 10 px
                // and use the next row down. Every sprite is lowered by 3 px.
                if (t.health <= 0) {
                    clipW *= 2;
                    if (t.mode != 1) {
                        dropY = 10;
                        frameY += 24;
                    }
                }
                dropY += 3;
                g.setClip(sx, sy + dropY, clipW, clipH);
                g.drawImage(GameState.spritesImage,
                        t.pixelX - cameraX - frameX - 8,
                        t.pixelY - cameraY - 24 + dropY - frameY + 24,
                        Graphics.TOP | Graphics.LEFT);

                // Living enemies may show a marker above the head: tileType 0 uses the spriteSheet
                // image at its top, and a positive anchorId uses it 20 px further down.
                if (t.mode == 2 && t.health > 0) {
                    int health = 1;
                    if (t.tileType == 0) {
                        health = 0;
                    } else if (t.anchorId > 0)
                    {
                        health = -20;
                    }
                    if (health <= 0) {

                        g.setClip(t.pixelX - (cameraX) - 6,
                                t.pixelY - (cameraY) - 24 - 20,
                                21,
                                20);

                        if (GameState.spriteSheet != null)
                            g.drawImage(GameState.spriteSheet, t.pixelX - (cameraX) - 6,
                                    (t.pixelY - (cameraY) - 24 - 20) + health,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // group is reset to 0 every frame, so walking animation continues only while
                // something sets group 1 each tick.
                if (t.health > 0)
                    t.group = 0;
            }
        }

        // A 21×6 marker above the selected operative is cut from spriteSheet 97 px down and
        // shifted by camera and shake.
        g.setClip(GameState.soldiers[GameState.selectedSoldier].pixelX - (cameraX)
                        - (shakeX) - 8,
                GameState.soldiers[GameState.selectedSoldier].pixelY - (cameraY)
                        - (shakeY) - 24 - 10,
                21,
                6);
        if (GameState.spriteSheet != null)
            g.drawImage(GameState.spriteSheet, GameState.soldiers[GameState.selectedSoldier].pixelX - (cameraX)
                            - (shakeX) - 2,
                    GameState.soldiers[GameState.selectedSoldier].pixelY - (cameraY)
                            - (shakeY) - 24
                            - 97
                            - 10,
                    Graphics.TOP | Graphics.HCENTER);


        // The warning shows at 2 ammo or less and changes to the out-of-ammo text at 0 or below.
        if (GameState.soldiers[GameState.selectedSoldier].level <= 2) {
            // Bit 9 of timerElapsed makes the ammo warning blink about every 512 ms.
            if (((GameState.timerElapsed >> 9) & 1) > 0) {
                String msg = lowAmmoText;
                if (GameState.soldiers[GameState.selectedSoldier].level <= 0)
                    msg = outOfAmmoText;
                g.setColor(0xb00000);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setFont(smallFont);
                g.drawString(msg, screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // fade in when the boss appears
        if (GameState.soldiers[28].flags <= 0
                && GameState.soldiers[28].health == 3
                && popupType == -1
                && GameState.screenState != 19
                && GameState.dialogText.equals("")) {
            if (GameState.timerElapsed < 1000) {

                g.setClip(0, 0, screenWidth, screenHeight);
                // A negative timerElapsed is used as the fill alpha and capped at 0xff, so the
                // white overlay fades as the timer climbs back toward zero. Once timerElapsed
                // passes 1000, health 0 ends the fade.
                int i = (int) (GameState.timerElapsed < 0 ? -GameState.timerElapsed : 0);
                // The alpha sits in the top byte of the ARGB colour. setColor drops that byte, so
                // a row image with alpha is drawn over each line of the screen instead.
                int[] veil = new int[screenWidth];
                for (int k = 0; k < screenWidth; k++)
                    veil[k] = ((i > 0xff ? 0xff : i) << 24) | 0xffffff;
                Image row = Image.createRGBImage(veil, screenWidth, 1, true);
                for (int k = 0; k < screenHeight; k++)
                    g.drawImage(row, 0, k, Graphics.TOP | Graphics.LEFT);
            } else {
                GameState.soldiers[28].health = 0;
            }
        }

        // Popups are drawn over everything else on the map and close once timerElapsed passes 1000
        // ms.
        if (popupType != -1) {


            g.setClip(0, 0, screenWidth, screenHeight);
            String msg;
            int offy = centerY;
            // Popup type 2 shows silentImage bottom-centred 20 px below the screen's centre, with
            // no text box.
            if (popupType == 2) {

                g.drawImage(GameState.silentImage, centerX, offy + 20, Graphics.HCENTER | Graphics.BOTTOM);
            } else {

                msg = "";
                int h = ((smallFontHeight << 1) + (15 + 0)), w = (screenWidth - 40);
                // Bit 8 makes the box three lines taller and sets textHasBreak; bit 4 adds the
                // keycard line and marks it as taken. Example with a 12 px font and type 5: the
                // height is 24 + 15 + 12 = 51.
                if ((popupType & 1) > 0
                        || (popupType & 4) > 0
                        || (popupType & 8) > 0) {
                    if ((popupType & 8) > 0) {

                        GameState.textHasBreak = true;
                        h += (smallFontHeight * 3);
                        w += 20;
                    }
                    if ((popupType & 4) > 0) {

                        msg += keycardText;
                        GameState.keycardTaken = true;
                        h += (smallFontHeight);
                        w += 20;
                    }
                    int rescued = 0;
                    // Counts mode-1 sprites from slot 5 through slot 5 + totalSprites inclusive that
                    // have health 0 or less.
                    for (int i = 0; i <= GameState.mapData.totalSprites; i++) {
                        if (GameState.soldiers[5 + i].mode == 1) {
                            if (GameState.soldiers[5 + i].health <= 0)
                                rescued++;
                        }
                    }
                    // Bits 1, 4 and 8 each end the message with the hostage count over
                    // mapData.totalSprites.
                    msg += hostageFoundText + rescued + "/" + GameState.mapData.totalSprites;

                }
                // Bit 16 replaces the whole message with the locked-door text, and type 0 alone
                // shows the operative text.
                if ((popupType & 16) > 0) {
                    msg = doorLockedText;
                }
                if (popupType == 0)
                {
                    msg = operativeFoundText;
                }
                // Each added bit widens the box by 20 px, capped at one pixel less than the screen
                // width.
                if (w > screenWidth - 1)
                    w = screenWidth - 1;
                drawTextBox(g, msg, (screenWidth - (w)) / 2, (screenHeight - (h)) / 2, w, h, 0x000000, 0);
            }
            // Closing the popup depends on the shared timer, so whatever started the popup is
            // expected to have restarted the timer.
            if (GameState.timerElapsed > 1000L) {
                popupType = -1;
            }
        }

    }

    /**
     * When a Sound stops, it is played again on screens below 12 or the sound screen, as long as
     * sound is on and the canvas is not paused; on other screens the music stays stopped.
     */
    public void soundStateChanged(Sound sound, int eventType) {
        if (eventType == Sound.SOUND_STOPPED) {
            if ((GameState.screenState< 12 || GameState.screenState == 27)&& GameState.soundOn && !paused) {
                sound.play(0);
            }
        }
    }

    // map device-specific key codes before handling
    protected void keyPressed(int keyCode) {
        // Example: -50 becomes -3 and -8 becomes -4, and -5 becomes -10, which handleKeyDown then
        // turns into -6.
        switch (keyCode) {
            case -50:
                keyCode = -3;
                break;
            case -8:
                keyCode = -4;
                break;
            case -5:
                keyCode = -10;
                break;
        }
        handleKeyDown(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Releases are remapped the same way as presses, so each release matches the code stored
        // for its press.
        switch (keyCode) {
            case -50:
                keyCode = -3;
                break;
            case -8:
                keyCode = -4;
                break;
            case -5:
                keyCode = -10;
                break;
        }
        handleKeyUp(keyCode);
    }
}
