/*
 * Runs the game logic for a MIDP phone game, with all shared state kept in static fields and
 * handled by static methods. A frame is one call of run(): it calls updateState, repaints through
 * midlet.settings, advances the countdown and game clocks, pads the frame to 40 ms, and queues
 * itself again with Display.callSerially, so every frame after the first runs on the display
 * thread. updateState reads the key codes held in keyCode, pendingKey and queuedKey, then branches
 * on screenState. The branches cover the menus, mission choice, the between-mission shop,
 * in-mission movement, contact and objective checks, and the debriefing. State changes go through
 * setState, which also sets the two softkey labels, and progress is kept in a single RMS record
 * that persistGame writes and reads.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so that one instance can be passed to a Thread once and then to
 * Display.callSerially for every later frame.
 */
public class GameState implements Runnable
{
    static String extraMenuEntry = "";
    static boolean artLoaded    = false;   // True once all game art has been loaded
    static ST6MIDlet midlet;
    Thread thread;
    static boolean paused       = false;   // True while the game loop is suspended
    /**
     * Labels for the left and right softkeys on the current screen; setState writes both on every
     * state change.
     */
    static String message       = "";
    static String rightName = "";
    /**
     * Saved as a single signed byte and read back with readByte. State 24 raises it by one when
     * the newest mission is cleared, and loadMissionTitles reads that many mission files.
     */
    static int levelCount       = 0;       // Number of missions unlocked in the campaign
    static int credits          = 0;       // Credits earned by completing levels
    /**
     * Set from the difficulty cursor in handleMenuSelect and passed to loadLevel as mode > 0;
     * saved as one byte.
     */
    static int mode             = 0;       // 0 = standard ops, 1 = special ops difficulty
    static boolean specialOpsUnlocked = false;
    static boolean loadEnabled  = false;
    static boolean newLevelAvailable = false;
    static boolean tutorialDone    = false;
    /**
     * Milliseconds since levelStartTime. While the game is paused, run() moves levelStartTime
     * instead of advancing this value. Objective type 5 compares it against the mission time
     * limit.
     */
    static long gameTime      = 0L;
    static long levelStartTime;
    static long frameStartTime;
    /**
     * Countdown pair set by startTimer and refreshed by run(). timerElapsed is now minus
     * timerDeadline, so it stays negative until the chosen delay has passed. Many screens accept
     * input only once timerElapsed > 0.
     */
    static long timerDeadline;
    static long timerElapsed;
    static long roundStartTime  = 0L;
    // Sprite Sheets
    static Image titleImage, vendorImage;
    static Image splashImage;
    static Image backgroundImage, tileset;
    static Image spritesImage, spriteSheet;
    static Image menuImage;
    static Image ctBattleImage, tBattleImage;
    static Image silentImage;
    static Image weaponsImage;
    static Image iconSheet;
    static Image cancelPortrait, bannerImage;
    static Image radar0Image, radar1Image, radar2Image, radar3Image;
    static int pendingKey       = 0;       // Last key received from the platform
    static int queuedKey        = 0;       // Buffered key, consumed once by consumeKey()
    /**
     * Key to act on during this frame. updateState clears it at the end of every frame, so each
     * value is handled only once. Codes -1 and -2 step menu cursors, and -5, -6 and -7 are
     * softkeys. Codes 48 to 57 are the digit keys in MIDP numbering, with 35 for # and 42 for *.
     */
    static int keyCode          = 0;
    static int spareCounter     = 0;
    static int pendingAction    = 0;
    /**
     * Sprite indexes in drawing order. Each in-mission frame refills it as 0..spriteCount-1 and
     * sortDrawOrder then sorts it; its 29 slots match soldiers.
     */
    static int[] drawOrder;
    /**
     * Number of soldiers entries in use on the current map; the per-sprite loops in state 18 stop
     * at this count.
     */
    static int spriteCount      = 0;
    static String dialogText    = "";
    static MapLoader mapData;
    /**
     * Pixels per frame: moveSpeed for the selected soldier, patrolSpeed for mode-2 sprites on
     * patrol.
     */
    static int moveSpeed        = 5;
    static int patrolSpeed      = 2;
    static String[] operatorNames = { "Dawson", "Yamada", "Sanchez", "Strik", "McBride" };
    static boolean showEquipment  = false;
    /**
     * Half-width in pixels, on each axis, of the square around a flashbang burst inside which
     * mode-2 sprites are frozen.
     */
    static int sightRange = 45;
    /**
     * Index 0..4 of the squad member under control; selectNextSoldier moves it on to the next
     * member with health > 0.
     */
    static int selectedSoldier = 0;
    /**
     * Cleared at mission start and added to credits when the debriefing is left.
     */
    static int rewardTotal       = 0;
    /**
     * Holds 29 sprites. Indexes 0 to 4 are the squad, which persistGame saves and the shop offers.
     * Map sprites are checked as contact targets from index 5, and index 28 is the thrown
     * flashbang. mode tells the kinds apart: 0 for the squad, 1 and 2 for map sprites that react
     * to contact, and -1 for the flashbang in flight.
     */
    static Sprite[] soldiers;
    /**
     * Current screen, chosen by updateState's switch. 0 is the title, 2 the main menu, 3
     * difficulty, 4 overwrite confirm and 5 quit; 6 and 7 are the controls and about pages. 8 and
     * 9 are the mission list, 10 and 11 the mission screens, 12 to 16 the shop and 17 the mission
     * start. 18 is play, 20 battle, 21 the timed exit and 22 pause; 23 and 24 are the debriefing,
     * 25 clears loadEnabled and 27 is options.
     */
    static int screenState        = 0;
    static final int stateResume    = 2;
    static final int statePaused    = 22;
    static int missionIndex       = 0;
    static int defaultLimit       = 10;
    static int cursorIndex        = 0;
    /**
     * Per-objective results, indexed like mapData.modes. Cleared at mission start; slot 0 decides
     * in state 24 whether the next mission is unlocked.
     */
    static boolean[] fireButtonHeld = { false, false };
    /**
     * Frames the 0 key has been held with a flashbang equipped, capped at 19; a throw needs at
     * least 8.
     */
    static int chargeCounter      = 0;
    static Vector missionTitles;
    static boolean textHasBreak  = false;
    static boolean chasing          = false;
    static boolean keycardTaken     = false;
    static int attackRange         = 20;
    /**
     * -1 outside a battle. Any value >= 0 makes leaving the pause screen return to state 20
     * instead of 18.
     */
    static int battlePhase             = -1;
    static int reactionLimit    = 0;
    static int reactionElapsed      = 0;
    static int battleCounter    = 0;
    static int barAttempts   = 0;
    static Random random;
    /**
     * Digit the player must press in state 20 while battlePhase is 2; it is compared against the
     * key code minus 48.
     */
    static int targetKeyCode       = 0;
    static int targetIndex   = -1;
    static final int[] stripX = { 0, 21, 43, 72, 89, 108, 126 };
    static final int[] stripY  = { 0, 4, 2, 0, 0, 0 };
    static int shopTab  = 0;
    static int selectedItem        = 0;
    static final String[][] introLines = {
            {"Example Games","Directed by","Executive Producer","Programming","Design","Art","Quality Assurance","Original Concept","","Visit"},
            {"Credits","Alex Morgan","Sam Porter","Robin Hale","Alex Morgan\nRobin Hale","Pixel Forge Studio\nLee Carter","Dana Brooks","Alex Morgan","SEAL Team 6\nis a product of\nExample Games Inc.\nCopyrights 2004\nAll rights reserved","www.examplegames.example"} };
    static String controlsHelp = "arrow keys - move\n5 - switch SEAL\n* - show equipment\n0 - use equipment\n# - show minimap\nSoftkey - pause";
    /**
     * Row 0 is the main menu, in the cursor order that handleMainMenu checks: 0 to 5, plus 6 when
     * startGame appends an entry. Row 1 is the difficulty list, whose cursor becomes mode.
     */
    static final String[][] menuItems = {
            {"New Game","Load Game","Controls","About","Options","Quit"},
            {"Standard Ops","Special Ops"} };
    static String[] categoryNames = { "Equipment", "Weapons" };
    /**
     * itemNames, itemDescriptions and prices are all indexed [shopTab][item]: tab 0 holds
     * equipment, tab 1 weapons.
     */
    static String[][] itemNames =  {
            {"Ammunition","Medi-kit","Kevlar Vest","Th. Goggles","Flashbang"},
            {"MP5 Navy","MP7-PDW","M4 Carbine","FAMAS G2","G36K"} };
    static String[][] itemDescriptions =  {
            {"Refill Ammo","Restore all HP","Prevent 3 Hits","Thermal Vision","Stun\n Enemies"},
            {"2 dmg\nammo","2 dmg\nammo","3 dmg\nammo","3 dmg\nammo","3 dmg\nammo"} };
    /**
     * Rounds per weapon, indexed by a soldier's targetId. Index 0 is the starting weapon. Buying
     * weapon item k sets targetId to k + 1, so the five weapons use indexes 1 to 5; item 2, for
     * example, sets targetId 3 and fills level to 12.
     */
    static final int[] magazineSizes  = { 7, 8, 12, 12, 15, 18, };
    /**
     * Price in credits, indexed [shopTab][item]. State 15 checks it and state 16 deducts it unless
     * cheatMode is set.
     */
    static final int[][] prices         = { {500,1000,1200,2500,1500}, {2000,2600,3200,3600,5000}};
    /**
     * Step per facing index, stored in a Sprite's speed: 0 right, 1 up, 2 left, 3 down, with y
     * growing downward. moveSprite sets speed with the same numbering, and adding 2 mod 4 reverses
     * the facing.
     */
    static final int[] dirX = {  1,  0,  -1,  0 };
    static final int[] dirY = {  0, -1,   0,  1  };
    static String[] missionNames;
    static int missionListSize = 0;

    static Player musicPlayer;
    static boolean mediaSupported = false;
    static boolean soundOn        = true;
    public static long frameBudget = 100L;
    public static boolean cheatMode = false;
    /**
     * vibrate() does nothing unless this is true.
     */
    static boolean vibrationEnabled = false;
    public static GameState instance;

    static Sound melodySound;

    public GameState(ST6MIDlet app)
    {
    	GameState.instance = this;
    	
        GameState.midlet = app;
        
        GameState.random = new Random();
        GameState.drawOrder = new int[29];

        System.gc();
        GameState.mapData   = new MapLoader();
        // panelY is the resting value of mapData.shakeY. adjustZoom shrinks shakeY while # is held
        // and grows it back to panelY, and state 18 accepts walking only once shakeY has returned
        // to it.
        GameState.mapData.panelY = midlet.settings.screenHeight - 18;
        System.gc();

        // One Sprite object per slot is allocated here and reused for every mission.
        GameState.soldiers = new Sprite[29];
        for (int i = 0; i < GameState.soldiers.length; i++)
        {
            GameState.soldiers[i] = new Sprite();
        }

        GameState.missionTitles = new Vector();
        System.gc();
        GameState.screenState = 0;


        try
        {
        	// Probes for the Mobile Media API. If the Player class cannot be loaded, the exception
        	// is caught and mediaSupported stays false.
        	Class.forName( "javax.microedition.media.Player" );
            GameState.mediaSupported = true;
        }
        catch(Exception e)
        {
            GameState.mediaSupported = false;
        }
        this.onInit();

        // Replace the default controls help
        controlsHelp = "Joystick/2, 4, 6, & 8 - move\n5 - switch SEAL\n* - show equipment\n0 - use equipment\n# - show minimap\nSoftkey - pause";
        // Sound starts off; persistGame(false) replaces soundOn with the saved value whenever a
        // save is read.
        GameState.soundOn = false;
    }

    public void startGame()
    {
        // The thread runs run() once. run then queues itself with callSerially, so every later
        // frame runs on the display's event thread, not on this one.
        this.thread = new Thread( this );
        this.thread.start();
        
        // Appends extraMenuEntry as main-menu entry 6, which handleMainMenu routes to
        // ST6MIDlet.attach; once only, as startApp runs again on every resume.
        if ( !extraMenuEntry.equals("") && menuItems[0].length == 6 )
        {
	        String[] newMenu = new String[menuItems[0].length + 1];
	        
	        // Copy into the new array
			for ( int i = 0; i < menuItems[0].length; i++ )
				newMenu[i] = new String( menuItems[0][i] );
	        
	        // Add the extra option
			newMenu[newMenu.length - 1] = extraMenuEntry;
	        
	        // Put the temporary array back into the menu
			menuItems[0] = newMenu;
        }
        
        // gameTime holds an absolute time here until the first frame of run() replaces it with the
        // time since levelStartTime.
        levelStartTime = frameStartTime = System.currentTimeMillis();
        GameState.gameTime = GameState.levelStartTime;
    }

    public void stopGame()
    {
        // Only clears the reference; run() keeps queuing itself for as long as midlet is non-null.
        this.thread = null;
    }

    /**
     * Starts the countdown that run() reads back as timerElapsed. With duration 1500 at time T,
     * the deadline is T + 1500 and timerElapsed starts at -1500; it turns positive 1.5 s later.
     * startTimer(0) makes it 0 at once, so checks on timerElapsed > 0 pass from the next frame.
     */
    static void startTimer( int duration )
    {
        GameState.timerDeadline = System.currentTimeMillis() + (long)duration;
        GameState.timerElapsed = -(long)duration;
    }

    /**
     * One frame. Any exception inside is caught and dropped, so a failure in one frame does not
     * stop the loop: the reschedule at the end still runs.
     */
    public void run()
    {
        try
        {
            updateState();
            // serviceRepaints finishes any paint still pending from the previous frame before
            // repaint asks for one that shows this frame's state.
            midlet.settings.serviceRepaints();
            midlet.settings.repaint();
            // Measured after updateState, so a startTimer call made during this frame already
            // shows in timerElapsed when the next frame's checks read it.
            timerElapsed = System.currentTimeMillis() - timerDeadline;
            GameState.frameStartTime = GameState.gameTime;
            // While paused, levelStartTime is moved forward instead of gameTime. This keeps now -
            // levelStartTime equal to the frozen gameTime, so play resumes with no jump.
            if ( GameState.screenState != GameState.statePaused && !GameState.paused )
            {
                GameState.gameTime = System.currentTimeMillis() - GameState.levelStartTime;
            }
            else
            {
                GameState.levelStartTime = System.currentTimeMillis() - GameState.gameTime;
            }
            // Game-clock time since the previous frame's sleep. Frames are padded to 40 ms: a 15 ms
            // frame sleeps 25 ms, and gameTime is read again after the sleep, so the next delta
            // leaves it out. While paused gameTime does not move and there is no sleep.
            long spareA = GameState.gameTime - GameState.frameStartTime;
            if ( spareA < 40L && spareA >= 0L && GameState.screenState != GameState.statePaused && !GameState.paused )
            {
                Thread.sleep( 40L - spareA );
                GameState.gameTime = System.currentTimeMillis() - GameState.levelStartTime;
            }
        }
        catch ( Exception ex ) { }
        // Setting midlet to null stops the loop, because no further frame is queued.
        if ( GameState.midlet != null )
        {
        	ST6MIDlet.display.callSerially( this );
        }
    }

    /**
     * Handles one frame of input and game logic, in a fixed order. The softkey tests read keyCode,
     * unpauseGame may end a pause and consumeKey picks the held or queued key. isActionAllowed may
     * turn a softkey press into the pause screen, the cursor moves, and then the branch for
     * screenState runs. keyCode and pendingAction are cleared last, so no press is handled twice.
     */
    public static void updateState()
    {
        boolean leftPressed = isLeftSoftkey();
        boolean rightPressed = isRightSoftkey();
        unpauseGame( leftPressed );
        int spareA = consumeKey();
        // When the softkey has just opened the pause screen, both flags are dropped so state 22
        // does not act on the same press.
        if ( !isActionAllowed( leftPressed, rightPressed ) )
        {
            rightPressed = (leftPressed = false);
        }
        handleSelectionKeys();

        switch ( GameState.screenState )
        {
            case 0:
            {
                showTitleScreen();
                break;
            }
            case 1:
            {
                // loadGame does not leave state 1 itself, so the save is read again on every frame
                // spent here.
                loadGame();
                break;
            }
            case 2:
            {
                handleMainMenu( leftPressed );
                break;
            }
            case 3:
            {
                handleMenuSelect( leftPressed, rightPressed );
                break;
            }
            case 4:
            {
                handleConfirm( leftPressed, rightPressed );
                break;
            }
            case 5:
            {
                handleQuitMenu( leftPressed, rightPressed );
                break;
            }
            case 6:
            case 7:
            {
                handlePauseScreen( leftPressed, rightPressed );
                break;
            }
            case 8:
            {
                // Rebuilds the list of unlocked missions, then shows it in state 9.
                loadMissionTitles();
                GameState.setState( 9, GameCanvas.selectLabel, GameCanvas.backLabel );
                break;
            }
            case 9:
            {
                // Selections are ignored until the last startTimer delay has passed. Right goes
                // back to state 1, which reads the save again.
                if ( GameState.timerElapsed > 0L )
                {
                    if ( leftPressed )
                    {
                        GameState.setState( 10, GameCanvas.selectLabel, GameCanvas.backLabel );
                        // missionIndex picks the file /m<index>.st6 that state 17 loads when the
                        // mission starts.
                        GameState.missionIndex = GameState.cursorIndex;
                    }
                    else if ( rightPressed )
                    {
                        GameState.cursorIndex = 0;
                        GameState.screenState = 1;
                    }
                }
                break;
            }
            case 10:
            {
                if ( leftPressed )
                {
                    GameState.setState( 11, GameCanvas.selectLabel, GameCanvas.backLabel );
                }
                else if ( rightPressed )
                {
                    GameState.setState( 9, GameCanvas.selectLabel, GameCanvas.backLabel );
                    // Going back puts the cursor on the newest unlocked mission.
                    GameState.cursorIndex = GameState.levelCount - 1;
                }
                break;
            }
            case 11:
            {
                if ( leftPressed )
                {
                    // With no credits, the shop is skipped and the mission starts at once in state
                    // 17.
                    if ( GameState.credits > 0 )
                    {
                        GameState.setState( 13, GameCanvas.selectLabel, GameCanvas.leaveLabel );
                        // Setting 4 before selectNextSoldier makes it wrap to 0 and stop at the
                        // first soldier with health > 0, so the shop cursor starts there.
                        GameState.selectedSoldier = 4;
                        selectNextSoldier();
                        GameState.cursorIndex = GameState.selectedSoldier;
                    }
                    else
                    {
                        GameState.screenState = 17;
                    }
                }
                else if ( rightPressed )
                {
                    GameState.setState( 9, GameCanvas.selectLabel, GameCanvas.backLabel );
                    GameState.cursorIndex = GameState.levelCount - 1;
                }
                break;
            }
            case 12:
            {
                if ( leftPressed )
                {
                    // Leaving the shop starts the mission; state 17 picks another soldier if
                    // soldier 0 has health <= 0.
                    GameState.setState( 17, "", "" );
                    GameState.selectedSoldier = 0;
                }
                else if ( rightPressed )
                {
                    GameState.setState( 13, GameCanvas.selectLabel, GameCanvas.leaveLabel );
                }
                break;
            }
            case 13:
            {
                if ( leftPressed )
                {
                    // Soldiers with health <= 0 cannot shop; handleSelectionKeys already skips
                    // them while the cursor moves.
                    if ( GameState.soldiers[GameState.cursorIndex].health > 0 )
                    {
                        GameState.selectedSoldier = GameState.cursorIndex;
                        GameState.setState( 14, GameCanvas.selectLabel, GameCanvas.backLabel );
                        GameState.cursorIndex = 0;
                    }
                }
                else if ( rightPressed )
                {
                    // popupType -1 means no popup. State 12 asks whether to leave the shop, with
                    // Yes on the left softkey.
                    GameState.setState( 12, GameCanvas.yesLabel, GameCanvas.noLabel );
                    GameCanvas.popupType = -1;
                }
                break;
            }
            case 14:
            {
                if ( leftPressed )
                {
                    // Cursor 0 opens the equipment tab and 1 the weapons tab; the item cursor
                    // restarts at 0.
                    GameState.shopTab = GameState.cursorIndex;
                    GameState.cursorIndex = 0;
                    GameState.setState( 15, GameCanvas.selectLabel, GameCanvas.backLabel );
                }
                else if ( rightPressed )
                {
                    GameState.setState( 13, GameCanvas.selectLabel, GameCanvas.leaveLabel );
                    GameState.cursorIndex = GameState.selectedSoldier;
                }
                break;
            }
            case 15:
            {
                if ( leftPressed )
                {
                    // spareB stays 1 while the purchase is allowed. Equipment is refused when the
                    // soldier already holds that item with 3 charges in phase, when ammo is
                    // already full for the held weapon, or when a Medi-kit is chosen at full
                    // health 3. A weapon is refused if the soldier already holds it, and any item
                    // is refused when credits fall short. cheatMode allows everything.
                    int spareB = 1;
                    if ( GameState.shopTab == 0 )
                    {
                        if ( ( GameState.soldiers[GameState.selectedSoldier].linkId == GameState.cursorIndex && GameState.soldiers[GameState.selectedSoldier].phase == 3 ) || ( GameState.cursorIndex == 0 && GameState.soldiers[GameState.selectedSoldier].level == GameState.magazineSizes[GameState.soldiers[GameState.selectedSoldier].targetId] ) || ( GameState.cursorIndex == 1 && GameState.soldiers[GameState.selectedSoldier].health == 3 ) )
                        {
                            spareB = 0;
                        }
                    }
                    else if ( GameState.shopTab == 1 )
                    {
                        if ( GameState.soldiers[GameState.selectedSoldier].targetId == GameState.cursorIndex + 1 )
                        {
                            spareB = 0;
                        }
                    }
                    if ( GameState.credits < GameState.prices[GameState.shopTab][GameState.cursorIndex] )
                    {
                        spareB = 0;
                    }
                    if ( GameState.cheatMode )
                    {
                        spareB = 1;
                    }
                    if ( spareB != 0 )
                    {
                        GameState.selectedItem = GameState.cursorIndex;
                        GameState.setState( 16, GameCanvas.confirmLabel, GameCanvas.cancelLabel );
                    }
                    else
                    {
                        // A refused pick only vibrates and stays in state 15.
                        vibrate( 100, 100 );
                    }
                }
                else if ( rightPressed )
                {
                    GameState.screenState = 14;
                }
                break;
            }
            case 16:
            {
                if ( leftPressed )
                {
                    // Applies the item chosen in state 15, then returns to soldier choice with the
                    // cursor on the buyer.
                    GameState.setState( 13, GameCanvas.selectLabel, GameCanvas.leaveLabel );
                    GameState.cursorIndex = GameState.selectedSoldier;
                    if ( GameState.shopTab == 0 )
                    {
                        if ( GameState.selectedItem == 0 )
                        {
                            // Ammo fills level to the magazine size of the weapon the soldier
                            // holds.
                            GameState.soldiers[GameState.selectedSoldier].level = GameState.magazineSizes[GameState.soldiers[GameState.selectedSoldier].targetId];
                        }
                        else if ( GameState.selectedItem == 1 )
                        {
                            GameState.soldiers[GameState.selectedSoldier].health = 3;
                        }
                        else if ( GameState.selectedItem >= 2 )
                        {
                            // Items 2, 3 and 4 go into the soldier's one equipment slot, linkId,
                            // replacing any earlier item. Items 2 and 4 also get 3 charges in
                            // phase, and each flashbang throw uses one. Item 3 lets the 0 key
                            // toggle thermal view in play.
                            if ( GameState.selectedItem == 2 )
                            {
                                GameState.soldiers[GameState.selectedSoldier].phase = 3;
                            }
                            else if ( GameState.selectedItem == 4 )
                            {
                                GameState.soldiers[GameState.selectedSoldier].phase = 3;
                            }
                            GameState.soldiers[GameState.selectedSoldier].linkId = GameState.selectedItem;
                        }
                    }
                    else
                    {
                        // Weapon item k maps to targetId k + 1 and comes with a full magazine.
                        int spareB = GameState.selectedItem + 1;
                        GameState.soldiers[GameState.selectedSoldier].targetId = spareB;
                        GameState.soldiers[GameState.selectedSoldier].level = GameState.magazineSizes[spareB];
                    }
                    if ( !GameState.cheatMode )
                    {
                        GameState.credits -= GameState.prices[GameState.shopTab][GameState.selectedItem];
                    }
                    // Saved at once, so a bought item survives even if the mission is then left.
                    persistGame( true );
                }
                else if ( rightPressed )
                {
                    GameState.setState( 15, GameCanvas.selectLabel, GameCanvas.backLabel );
                }
                break;
            }
            case 17:
            {
                // Mission start: both objective flags and the keycard flag are cleared before the
                // map loads.
                GameState.fireButtonHeld[0] = (GameState.fireButtonHeld[1] = false);
                GameState.keycardTaken  = false;
                try
                {
                    // The second argument selects the harder variant when mode > 0. If the file
                    // fails to load, the game returns to the mission list in state 8.
                    GameState.mapData.loadLevel( new StringBuffer().append("/m").append(GameState.missionIndex).append(".st6").toString(), GameState.mode > 0 ); 
                }
                catch ( Exception ex )
                {
                    GameState.screenState = 8;
                    return;
                }
                // prepareMission reads the briefing from missionTitles before freeing that list,
                // and it stops the music.
                GameState.prepareMission();
                GameState.levelStartTime = System.currentTimeMillis();
                GameState.dialogText = "";
                // startTimer(0) lets timer-gated input work from the next frame.
                GameState.startTimer( 0 );
                GameState.rewardTotal = 0;
                GameState.showEquipment = false;
                Sprite spareB = GameState.soldiers[28];
                // Slot 28 is parked off the map at (-100, -100) with health 0. Its flags are set
                // to -1, so state 18 sees no flashbang in flight.
                GameState.soldiers[28].pixelY = -100;
                spareB.pixelX = -100;
                GameState.soldiers[28].flags    = -1;
                GameState.soldiers[28].health    = 0;
                GameState.chasing             = false;
                GameState.keycardTaken  = false;
                GameState.textHasBreak    = false;
                if ( GameState.soldiers[GameState.selectedSoldier].health <= 0 )
                {
                    selectNextSoldier();
                }
                // gameTime restarts from about zero now that levelStartTime has been reset;
                // objective type 5 measures against it.
                GameState.gameTime      = System.currentTimeMillis() - GameState.levelStartTime;
                GameState.setState( 18, "", "" );
                GameCanvas.popupType      = -1;
                // shakeY at panelY means the map overlay is closed, which state 18 needs before it
                // accepts walking.
                GameState.mapData.shakeY        = GameState.mapData.panelY;
                GameState.persistGame( true );
                GameState.newLevelAvailable   = false;
                break;
            }
            case 18:
            {
                // Once the timer has run out, any key dismisses the current dialog text. A 5 press
                // that dismissed a dialog is swallowed, so it does not also switch soldier below.
                if ( GameState.keyCode != 0 && GameState.timerElapsed > 0L )
                {
                    if ( GameState.keyCode == 53 && GameState.dialogText.compareTo("") != 0 )
                    {
                        GameState.keyCode = 0;
                    }
                    GameState.dialogText = "";
                }
                // 42 is the * key; it shows or hides the equipment panel.
                if ( GameState.keyCode == 42 )
                {
                    GameState.showEquipment = !GameState.showEquipment;
                }
                // adjustZoom reads the held key for # and moves mapData.shakeY.
                GameState.adjustZoom( spareA );
                if ( GameState.keyCode == 53 )
                {
                    // 53 is the 5 key, which switches to the next living squad member.
                    selectNextSoldier();
                }
                // Walking needs thermal view off and the overlay fully closed. Only one axis moves
                // per frame, and the checks run left, right, up, down, each matching a direction
                // key code or the digit 4, 6, 2 or 8. moveSprite is called even with a zero step,
                // so the camera stays centred on the soldier.
                if ( !GameCanvas.thermalMode && GameState.mapData.shakeY >= GameState.mapData.panelY )
                {
                    int spareB = 0;
                    int spareC = 0;
                    if ( GameState.pendingKey == -3 || GameState.pendingKey == 52 )
                    {
                        spareB = -GameState.moveSpeed;
                    }
                    else if ( GameState.pendingKey == -4 || GameState.pendingKey == 54 )
                    {
                        spareB = GameState.moveSpeed;
                    }
                    else if ( GameState.pendingKey == -1 || GameState.pendingKey == 50 )
                    {
                        spareC = -GameState.moveSpeed;
                    }
                    else if ( GameState.pendingKey == -2 || GameState.pendingKey == 56 )
                    {
                        spareC = GameState.moveSpeed;
                    }
                    GameState.moveSprite( GameState.soldiers[GameState.selectedSoldier], spareB, spareC, true );
                }
                else if ( GameCanvas.thermalMode )
                {
                    GameCanvas.shakeX >>= 1;
                    GameCanvas.shakeY >>= 1;
                    if ( GameState.pendingKey == -3 || GameState.pendingKey == 52) 
                    {
                        GameCanvas.shakeX = -GameCanvas.screenWidth / 3;
                    }
                    else if ( GameState.pendingKey == -4 || GameState.pendingKey == 54) 
                    {
                        GameCanvas.shakeX =  GameCanvas.screenWidth / 3;
                    }
                    else if ( GameState.pendingKey == -1 || GameState.pendingKey == 50) 
                    {
                        GameCanvas.shakeY = -GameCanvas.screenHeight / 3;
                    }
                    else if ( GameState.pendingKey == -2 || GameState.pendingKey == 56) 
                    {
                        GameCanvas.shakeY =  GameCanvas.screenHeight / 3;
                    }
                }
                // spareA is the held key, so holding 0 with a flashbang (linkId 4) adds one per
                // frame, up to 19.
                if ( spareA == 48 && GameState.soldiers[GameState.selectedSoldier].linkId == 4 && GameState.chargeCounter < 19 )
                {
                    GameState.chargeCounter++;
                }
                if ( GameState.keyCode == 48 )
                {
                    // linkId 3 switches thermal view; leaving thermal view clears the pan offsets.
                    if ( GameState.soldiers[GameState.selectedSoldier].linkId == 3 )
                    {
                        GameCanvas.thermalMode = !GameCanvas.thermalMode;
                        if ( !GameCanvas.thermalMode )
                        {
                            GameCanvas.shakeX = 0;
                            GameCanvas.shakeY = 0;
                        }
                    }
                    else if ( GameState.soldiers[GameState.selectedSoldier].linkId == 4 )
                    {
                        // A charge below 8 is thrown away without a throw. From 8 up, slot 28
                        // starts at the thrower's position, facing the same way, with flags =
                        // charge * 2; 19 frames, for example, give 38. One charge is used, and at
                        // zero charges the item is removed (linkId -1).
                        if ( GameState.chargeCounter < 8 )
                        {
                            GameState.chargeCounter = 0;
                        }
                        else
                        {
                            GameState.soldiers[28].flags = GameState.chargeCounter * 2;
                            GameState.chargeCounter       = 0;
                            GameState.soldiers[28].speed = GameState.soldiers[GameState.selectedSoldier].speed;
                            GameState.soldiers[28].mode  = -1;
                            GameState.soldiers[28].pixelX    = GameState.soldiers[GameState.selectedSoldier].pixelX;
                            GameState.soldiers[28].pixelY    = GameState.soldiers[GameState.selectedSoldier].pixelY;
                            GameState.soldiers[GameState.selectedSoldier].phase--;
                            if ( GameState.soldiers[GameState.selectedSoldier].phase <= 0 )
                            {
                                GameState.soldiers[GameState.selectedSoldier].linkId = -1;
                            }
                        }
                    }
                }
                // Flashbang flight: each frame flags drops by one, and the step in pixels is the
                // old flags >> 2 along the facing. From 38 the first steps are 9 pixels, slowing
                // to 0. health 3 keeps it movable, because moveSprite ignores sprites with health
                // <= 0. A wall bounce in moveSprite reverses its facing and halves flags.
                if ( GameState.soldiers[28].flags >= 0 )
                {
                    Sprite spareD = GameState.soldiers[28];
                    int spareB = GameState.dirX[spareD.speed] * ( spareD.flags >> 2 );
                    int spareC = GameState.dirY[spareD.speed] * ( spareD.flags >> 2 );
                    GameState.soldiers[28].health = 3;
                    GameState.soldiers[28].flags--;
                    if ( GameState.soldiers[28].flags > 0 )
                    {
                        GameState.moveSprite( GameState.soldiers[28], spareB, spareC, true );
                    }
                    // Burst when flags reaches 0. The camera recentres on the selected soldier,
                    // each mode-2 sprite within sightRange pixels on both axes gets anchorId 3400,
                    // and the thrower gets 600. anchorId drops by 40 per frame, and moveSprite
                    // refuses to move a sprite while it is above 0. That is 85 and 15 frames, at
                    // least 3.4 s and 0.6 s, since frames last 40 ms or more.
                    if ( spareD.flags == 0 )
                    {
                        GameState.startTimer( 0 );
                        vibrate(100, 75);
                        GameState.moveSprite( GameState.soldiers[GameState.selectedSoldier], 0, 0, true );
                        for ( int i = 0; i < GameState.spriteCount; i++ )
                        {
                            if ( GameState.soldiers[i].mode == 2 )
                            {
                                int spareG = GameState.soldiers[i].pixelX - GameState.soldiers[28].pixelX;
                                int spareH = GameState.soldiers[i].pixelY - GameState.soldiers[28].pixelY;
                                if ( Math.abs( spareG ) < GameState.sightRange && Math.abs( spareH ) < GameState.sightRange )
                                {
                                    GameState.soldiers[i].anchorId = 3400;
                                }
                            }
                        }
                        GameState.startTimer( 1200 );
                        GameState.soldiers[GameState.selectedSoldier].anchorId = 600;
                    }
                }
                // Per-sprite pass. drawOrder is refilled with 0..spriteCount-1 every frame before
                // sorting, so the sort always starts from index order.
                for ( int i = 0; i < GameState.spriteCount; i++ )
                {
                    GameState.drawOrder[i] = (byte)i;
                    if ( GameState.soldiers[i].anchorId >= 0 )
                    {
                        GameState.soldiers[i].anchorId -= 40;
                    }
                    // Mode-2 sprites patrol: tileType 6 along y and 5 along x, with the sign taken
                    // from the facing. When blocked, moveSprite reverses the facing, so the sprite
                    // walks back on the next frame. For example, a tileType 6 sprite facing up (1)
                    // hits a wall and turns to 3, down.
                    if ( GameState.soldiers[i].mode == 2 )
                    {
                        int spareD = GameState.soldiers[i].tileType;
                        int spareE = GameState.soldiers[i].speed;
                        if ( spareD == 6 )
                        {
                            if ( spareE == 1 )
                            {
                                GameState.moveSprite( GameState.soldiers[i], 0, -GameState.patrolSpeed, false );
                            }
                            else
                            {
                                GameState.moveSprite( GameState.soldiers[i], 0, GameState.patrolSpeed, false );
                            }
                        }
                        else if ( spareD == 5 )
                        {
                            if ( spareE == 2 )
                            {
                                GameState.moveSprite( GameState.soldiers[i], -GameState.patrolSpeed, 0, false );
                            }
                            else
                            {
                                GameState.moveSprite( GameState.soldiers[i], GameState.patrolSpeed, 0, false );
                            }
                        }
                    }
                    int spareD = GameState.soldiers[i].pixelX;
                    int spareE = GameState.soldiers[i].pixelY;
                    int spareF = spareE;
                    int spareG = spareD;
                    int spareI = spareE + 24;
                    int spareK = spareD + 16;
                    // Sprites are culled as 16x24 px boxes. darkness is indexed tileX + tileY*32
                    // on the 32x32 tile map. Inactive sprites still update but are skipped as
                    // contact targets.
                    if ( GameState.mapData.darkness[spareD / 24 + spareE / 24 * 32] || spareF > GameCanvas.cameraY + GameCanvas.screenHeight || spareI < GameCanvas.cameraY || spareG > GameCanvas.cameraX + GameCanvas.screenWidth || spareK < GameCanvas.cameraX )
                    {
                        GameState.soldiers[i].active = false;
                    }
                    else
                    {
                        GameState.soldiers[i].active = true;
                    }
                    // Contact test of sprite i against every visible sprite j from index 5 up, so
                    // squad members are never j. Pairs where both sprites are mode 2 are skipped.
                    // The reach is 10 pixels on each axis, or attackRange - 6 (14) when j is mode
                    // 0.
                    for ( int j = 5; j < GameState.spriteCount; j++ )
                    {
                        if ( GameState.soldiers[j].active && i != j && GameState.soldiers[i].health > 0 && GameState.soldiers[j].health > 0 && ( GameState.soldiers[j].mode != GameState.soldiers[i].mode || GameState.soldiers[i].mode != 2 ) )
                        {
                            int spareG2 = Math.abs( GameState.soldiers[j].pixelX - spareD );
                            int spareH2 = Math.abs( GameState.soldiers[j].pixelY - spareE );
                            int spareI2 = GameState.soldiers[j].mode;
                            int spareJ2 = 10;
                            if ( spareI2 == 0 )
                            {
                                spareJ2 = GameState.attackRange - 6;
                            }
                            if ( spareG2 <= spareJ2 && spareH2 <= spareJ2 )
                            {
                                // A squad member reaching any sprite that is not mode 0 sets that
                                // sprite's health to 0.
                                if ( spareI2 != 0 && i < 5 )
                                {
                                    GameState.soldiers[j].health = 0;
                                }
                                int spareK2 = GameState.soldiers[j].flags;
                                // Any sprite i touching a mode-1 sprite raises popup 1. Flag bits
                                // are one-shot: bit value 1 adds 4 to popupType, and bit value 4
                                // adds 8 and starts a 2.5 s timer. Each bit is cleared once it has
                                // been shown.
                                if ( spareI2 == 1 )
                                {
                                    GameCanvas.popupType = spareI2;
                                    GameState.startTimer( 0 );
                                    if ( ( spareK2 & 1 ) > 0 )
                                    {
                                        GameState.soldiers[j].flags &= 0xFE;
                                        GameCanvas.popupType |= 4;
                                    }
                                    if ( ( spareK2 & 4 ) > 0 )
                                    {
                                        GameState.soldiers[j].flags &= 0xFB;
                                        GameCanvas.popupType |= 8;
                                        GameState.startTimer( 2500 );
                                    }
                                }
                                else if ( spareI2 == 2 && i < 5 )
                                {
                                    GameCanvas.popupType = 2;
                                    GameState.startTimer( 0 );
                                }
                            }
                        }
                    }
                    // Objective type 4: mapData.markedSprite follows the selected soldier. It
                    // starts following (chasing) when it is visible and within 10 pixels on both
                    // axes, jumping half the gap. While chasing, it steps only when the axis sum
                    // of the gap is between attackRange and attackRange + 10; beyond that it stays
                    // put. This block sits inside the per-sprite loop, so it runs once per sprite
                    // each frame.
                    if ( GameState.mapData.modes[0] == 4 || GameState.mapData.modes[1] == 4 )
                    {
                        int spareG2 = GameState.soldiers[GameState.selectedSoldier].pixelX - GameState.soldiers[GameState.mapData.markedSprite].pixelX;
                        int spareH2 = GameState.soldiers[GameState.selectedSoldier].pixelY - GameState.soldiers[GameState.mapData.markedSprite].pixelY;
                        int spareI2 = Math.abs( spareG2 );
                        int spareJ2 = Math.abs( spareH2 );
                        int spareK2 = GameState.attackRange + 10;
                        int spareL2 = spareI2 + spareJ2;
                        if ( !GameState.chasing && spareI2 < 10 && spareJ2 < 10 && GameState.soldiers[GameState.mapData.markedSprite].active )
                        {
                            GameCanvas.popupType = 0;
                            GameState.startTimer( 0 );
                            GameState.chasing = true;
                            GameState.moveSprite( GameState.soldiers[GameState.mapData.markedSprite], spareG2 >> 1, spareH2 >> 1, false );
                        }
                        if ( GameState.chasing && spareL2 < spareK2 && spareL2 > GameState.attackRange )
                        {
                            // The step is a quarter of each offset, doubled on the axis with the
                            // smaller gap. With gaps 8 and 16 (sum 24, between 20 and 30), the
                            // steps are 4 on x and 4 on y.
                            int spareM2 = spareG2 >> 2;
                            int spareN2 = spareH2 >> 2;
                            if ( spareI2 < spareJ2 )
                            {
                                spareM2 <<= 1;
                            }
                            else
                            {
                                spareN2 <<= 1;
                            }
                            GameState.moveSprite( GameState.soldiers[GameState.mapData.markedSprite], spareM2, spareN2, false );
                        }
                    }
                }
                sortDrawOrder();
                GameState.pendingAction = 0;
                GameState.keyCode = 0;
                // Checks both objective slots: mapData.modes[i] gives the type, and
                // fireButtonHeld[i] records whether it is met.
                for (int i = 0; i < 2; i++)
                {
                    switch ( GameState.mapData.modes[i] )
                    {
                        case 0:
                        case 3:
                        {
                            // Types 0 and 3 are met by standing on tile (tile_party_x, tile_party_y). Type 3
                            // also needs over 2 s on the timer and no key held. It then goes to
                            // state 21, which ends the mission after 3 s.
                            for ( int j = 0; j < 5; j++ )
                            {
                                if ( GameState.soldiers[GameState.selectedSoldier].pixelX / 24 == GameState.mapData.tile_party_x && GameState.soldiers[GameState.selectedSoldier].pixelY / 24 == GameState.mapData.tile_party_y )
                                {
                                    if ( GameState.mapData.modes[i] == 0 )
                                    {
                                        GameState.fireButtonHeld[i] = true;
                                        // A type-0 objective in slot 1, with slot 0 of type 6,
                                        // completes both slots at once and ends the mission.
                                        if ( GameState.mapData.modes[0] == 6 )
                                        {
                                            GameState.fireButtonHeld[0] = (GameState.fireButtonHeld[1] = true);
                                            GameState.screenState = 1;
                                            GameState.clearMissionList();
                                            GameState.setState( 23, GameCanvas.continueLabel, "" );
                                        }
                                    }
                                    else if ( GameState.timerElapsed > 2000L && GameState.pendingKey == 0 )
                                    {
                                        GameState.screenState = 21;
                                        GameState.startTimer( 3000 );
                                    }
                                }
                            }
                            break;
                        }
                        // Type 1 is met once no mode-1 sprite has health > 0; type 2 works the
                        // same way for mode 2.
                        case 1:
                        {
                            GameState.fireButtonHeld[i] = true;
                            for ( int j = 0; j < GameState.spriteCount; j++ )
                            {
                                if ( GameState.soldiers[j].mode == 1 && GameState.soldiers[j].health > 0 )
                                {
                                    GameState.fireButtonHeld[i] = false;
                                    break;
                                }
                            }
                            break;
                        }
                        case 2:
                        {
                            GameState.fireButtonHeld[i] = true;
                            for ( int j = 0; j < GameState.spriteCount; j++ )
                            {
                                if ( GameState.soldiers[j].mode == 2 && GameState.soldiers[j].health > 0 )
                                {
                                    GameState.fireButtonHeld[i] = false;
                                    break;
                                }
                            }
                            break;
                        }
                        case 4:
                        {
                            // Type 4 is met when the marked sprite is within attackRange pixels of
                            // the target tile's top-left pixel on both axes.
                            if ( Math.abs( GameState.soldiers[GameState.mapData.markedSprite].pixelX - GameState.mapData.tile_party_x * 24 ) <= GameState.attackRange && Math.abs( GameState.soldiers[GameState.mapData.markedSprite].pixelY - GameState.mapData.tile_party_y * 24 ) <= GameState.attackRange )
                            {
                                GameState.fireButtonHeld[i] = true;
                            }
                            break;
                        }
                        case 5:
                        {
                            // Type 5 is a time limit of mapFlag * 10 s, so mapFlag 12 allows
                            // 120000 ms of gameTime. Past the limit the slot fails, and in slot 0
                            // the mission ends at once. cheatMode disables the limit.
                            if ( !GameState.cheatMode && GameState.gameTime > (long)( GameState.mapData.mapFlag * 10000 ) )
                            {
                                GameState.fireButtonHeld[i] = false;
                                if ( i == 0 )
                                {
                                    GameState.screenState = 1;
                                    GameState.clearMissionList();
                                    GameState.setState( 23, GameCanvas.continueLabel, "" );
                                }
                            }
                            break;
                        }
                    }
                    // The mission ends when slot 0 is met, or when slot 1 is met while slot 0 is a
                    // time limit. In that second case slot 0 counts as met too, so state 24 can
                    // unlock the next mission.
                    if ( GameState.fireButtonHeld[0] || ( GameState.fireButtonHeld[1] && GameState.mapData.modes[0] == 5 ) )
                    {
                        if ( GameState.mapData.modes[0] == 5 && GameState.fireButtonHeld[1] )
                        {
                            GameState.fireButtonHeld[0] = true;
                        }
                        GameState.screenState = 1;
                        GameState.clearMissionList();
                        GameState.setState( 23, GameCanvas.continueLabel, "" );
                    }
                }
                break;
            }
            case 20:
            {
                // State 20: the digit key held, minus 48, must equal targetKeyCode while
                // battlePhase is 2 and ammo level > 0. A match moves the battle to phase 4 and
                // resets the timer.
                if ( spareA - 48 == GameState.targetKeyCode && GameState.battlePhase == 2 && GameState.soldiers[GameState.selectedSoldier].level > 0 )
                {
                    GameState.battlePhase = 4;
                    GameState.startTimer( 0 );
                }
                // Once the timer passes GameCanvas.phaseDeadline, the time since roundStartTime is
                // kept in reactionElapsed.
                if ( GameState.battlePhase == 2 && GameState.timerElapsed > GameCanvas.phaseDeadline )
                {
                    GameState.reactionElapsed = (int)( System.currentTimeMillis() - GameState.roundStartTime );
                }
                // Both keys are cleared, so the held key is not read again on the next frame.
                GameState.keyCode = 0;
                GameState.pendingKey   = 0;
                break;
            }
            case 21:
            {
                // Reached from a type-3 objective. A type-3 slot 0 marks only slot 0 as met, and
                // any other type marks both; after the 3 s timer the debriefing opens.
                if ( GameState.mapData.modes[0] == 3 )
                {
                    GameState.fireButtonHeld[0] = true;
                }
                else
                {
                    GameState.fireButtonHeld[0] = (GameState.fireButtonHeld[1] = true);
                }
                if ( GameState.timerElapsed > 0L )
                {
                    GameState.screenState = 1;
                    GameState.clearMissionList();
                    GameState.setState( 23, GameCanvas.continueLabel, "" );
                }
                break;
            }
            case 22:
            {
                if ( rightPressed )
                {
                    // Exit from the pause screen. The list size is lowered by one, so the next
                    // loadMissionTitles sees more titles than missionListSize and sets
                    // newLevelAvailable.
                    --GameState.missionListSize;
                    GameState.persistGame( true );
                    GameState.screenState = 1;
                    GameState.clearMissionList();
                    GameState.screenState = 8;
                }
                else if ( leftPressed )
                {
                    // Resumes into state 20 or 18, depending on whether battlePhase is active.
                    if ( GameState.battlePhase >= 0 )
                    {
                        GameState.setState( 20, "", "" );
                    }
                    else
                    {
                        GameState.setState( 18, "", "" );
                    }
                }
                break;
            }
            case 23:
            {
                if ( leftPressed )
                {
                    // Left on the first debriefing screen opens the second, whose right softkey
                    // leaves.
                    GameState.setState( 24, "", GameCanvas.leaveLabel );
                }
                break;
            }
            case 24:
            {
                if ( rightPressed )
                {
                    // Leaving the debriefing pays rewardTotal. It unlocks one more mission only if
                    // slot 0 was met on the newest unlocked mission.
                    GameState.credits += GameState.rewardTotal;
                    if ( GameState.fireButtonHeld[0] && GameState.missionIndex == GameState.levelCount - 1 )
                    {
                        GameState.levelCount++;
                    }
                    for ( int i = 0; i < 5; i++ )
                    {
                        if ( GameState.soldiers[i].health <= 0 )
                        {
                            // Squad members with health <= 0 are stored as -50; the shop and
                            // selectNextSoldier still treat them as unavailable.
                            GameState.soldiers[i].health = -50;
                        }
                    }
                    GameState.persistGame( true );
                    // The cursor takes the old list size, which after the reload is the index of
                    // any mission just unlocked. With 3 missions listed and mission 2 cleared,
                    // levelCount becomes 4 and the cursor lands on index 3.
                    GameState.cursorIndex = GameState.missionListSize;
                    GameState.screenState = 1;
                    GameState.clearMissionList();
                    GameState.loadMissionTitles();
                    GameState.setState( 9, GameCanvas.selectLabel, GameCanvas.backLabel );
                    GameState.stopMusic();
                    GameState.playMusic( -1 );
                }
                break;
            }
            case 25:
            {
                // Any key clears loadEnabled, which hides Load Game in the main menu, and saves.
                if ( GameState.keyCode != 0 )
                {
                    GameState.loadEnabled = false;
                    GameState.persistGame( true );
                    GameState.screenState = 1;
                    GameState.clearMissionList();
                }
                break;
            }
            case 27:
            {
                handleOptions( leftPressed, rightPressed );
                break;
            }
        }
        GameState.pendingAction = 0;
        GameState.keyCode = 0;
    }

    /**
     * Moves selectedSoldier forward, wrapping after 4, to the next index with health > 0, trying
     * at most 5 steps. If no member is alive, five steps bring it back to where it started. The
     * camera pan is cleared, the camera recentres through a zero-length moveSprite, and thermal
     * view is turned off.
     */
    static void selectNextSoldier()
    {
        GameCanvas.shakeY = 0;
        GameCanvas.shakeX = 0;
        for ( int i = 0; i < 5; i++ )
        {
            GameState.selectedSoldier++;
            GameState.selectedSoldier = GameState.selectedSoldier >= 5 ? 0 : GameState.selectedSoldier;
            if ( GameState.soldiers[GameState.selectedSoldier].health > 0 )
            {
                break;
            }
        }
        GameState.moveSprite( GameState.soldiers[GameState.selectedSoldier], 0, 0, true );
        GameCanvas.thermalMode = false;
    }

    /**
     * Moves a sprite by (dx, dy) pixels if it may move. Nothing happens while the sprite is frozen
     * (anchorId > 0) or has health <= 0. Nothing moves either while thermal view, a popup or
     * dialog text is showing; these three freeze every sprite, patrols and flashbang included.
     * When recenter is true, the camera follows the sprite afterwards.
     */
    static void moveSprite(Sprite sprite, int dx, int dy, boolean recenter)
    {
        if ( sprite.anchorId <= 0 && sprite.health > 0 && !GameCanvas.thermalMode && GameCanvas.popupType == -1 && GameState.dialogText.compareTo("") == 0 )
        {
            // Facing follows the step, x first: right 0, left 2, down 3, up 1, matching dirX and
            // dirY.
            if ( dx != 0 )
            {
                sprite.speed = dx > 0 ? 0 : 2;
            }
            else if ( dy != 0 )
            {
                sprite.speed = dy > 0 ? 3 : 1;
            }
            if ( dx != 0 || dy != 0 )
            {
                sprite.group = 1;
            }
            sprite.hidden = false;
            // Only the destination tile, (pixel + step) / 24, is tested, and its passability must
            // be <= 0 to enter. The sprite's top-left pixel decides which tile it is on.
            if ( GameState.mapData.passability( ( sprite.pixelX + dx ) / 24, ( sprite.pixelY + dy ) / 24, false ) <= 0 )
            {
                boolean obscured = true;
                sprite.pixelX += dx;
                sprite.pixelY += dy;
                int spareC = sprite.pixelX / 24;
                int spareD = sprite.pixelY / 24;
                // A cell code below 8 that is even becomes odd when a sprite steps onto it. The
                // cell at (lockedDoor_x, lockedDoor_y) refuses entry until keycardTaken is set: the sprite is
                // pushed back, and popup 16 is shown once the timer has expired.
                if ( GameState.mapData.lower[spareC + spareD * 32] < '\b' && GameState.mapData.lower[spareC + spareD * 32] % 2 == 0 )
                {
                    if ( GameState.mapData.lockedDoor_x == spareC && GameState.mapData.lockedDoor_y == spareD && !GameState.keycardTaken )
                    {
                        if ( GameState.timerElapsed > 0L )
                        {
                            GameCanvas.popupType = 16;
                        }
                        sprite.pixelX -= dx;
                        sprite.pixelY -= dy;
                        obscured = true;
                    }
                    else
                    {
                        obscured = false;
                        GameState.mapData.lower[spareC + spareD * 32]++;
                    }
                    // When a squad member or a flashbang opens a cell, the darkness one tile
                    // further along its facing is lifted and the walls are redrawn.
                    if ( sprite.mode == 0 || sprite.mode == -1 )
                    {
                        if ( !obscured )
                        {
                            GameState.mapData.revealDarkAroundPixel( spareC + GameState.dirX[sprite.speed], spareD + GameState.dirY[sprite.speed] );
                            GameState.mapData.autotileWalls();
                        }
                    }
                }
                // Squad members trigger map messages. Each message's first char packs a tile x in
                // its high byte and a tile y in its low byte, and the trigger point is tile * 24 +
                // 5 pixels, so 0x0305 gives (77, 125). Within 48 pixels on both axes, the rest of
                // the string becomes dialogText. The message is then removed so it fires once, and
                // the scan stops at the first match.
                if ( sprite.mode == 0 )
                {
                    int spareE = 24 << 1;
                    int i = 0;
                    while ( i < GameState.mapData.messages.size() )
                    {
                        String spareG = (String)GameState.mapData.messages.elementAt( i );
                        char spareI = spareG.charAt( 0 );
                        int spareJ = ( ( spareI & 0xFF00 ) >> 8 ) * 24 + 5;
                        int spareK = ( spareI & 0xFF ) * 24 + 5;
                        int spareL = Math.abs( spareJ - sprite.pixelX );
                        int spareM = Math.abs( spareK - sprite.pixelY );
                        if ( spareL <= spareE && spareM <= spareE )
                        {
                            GameState.dialogText = spareG.substring( 1, spareG.length() );
                            if ( GameState.dialogText.indexOf( "%" ) >= 0 )
                            {
                                GameState.textHasBreak = true;
                            }
                            GameState.mapData.messages.removeElementAt( i );
                            GameState.startTimer( 1500 );
                            i = GameState.mapData.messages.size();
                        }
                        else
                        {
                            i++;
                        }
                    }
                }
            }
            else if ( sprite.mode == 2 || sprite.mode == -1 )
            {
                // Blocked patrols and flashbangs turn around: (speed + 2) % 4 maps 0 to 2 and 1 to
                // 3. A flashbang also loses half its remaining flags, so it flies shorter and
                // slower.
                sprite.speed = (sprite.speed + 2) % 4;
                if ( sprite.mode == -1 )
                {
                    sprite.flags >>= 1;
                }
            }
            if ( recenter )
            {
                // Map size in pixels: 32 tiles of 24 pixels
                int spareB = 32 * 24;
                // The camera puts the sprite at (centerX, centerY), then is clamped. Below 0 it
                // becomes 0; at or past spareB it becomes spareB - 1 minus the centre offset.
                GameCanvas.cameraX = sprite.pixelX - GameCanvas.centerX;
                GameCanvas.cameraY = sprite.pixelY - GameCanvas.centerY;
                if ( GameCanvas.cameraX < 0 )
                {
                    GameCanvas.cameraX = 0;
                }
                else if ( GameCanvas.cameraX >= spareB )
                {
                    GameCanvas.cameraX = spareB - 1 - GameCanvas.centerX;
                }
                if ( GameCanvas.cameraY < 0 )
                {
                    GameCanvas.cameraY = 0;
                }
                else if ( GameCanvas.cameraY >= spareB )
                {
                    GameCanvas.cameraY = spareB - 1 - GameCanvas.centerY;
                }
            }
        }
    }

    /**
     * Starts a new campaign: one mission unlocked and no credits. Every sprite is set alive with
     * health 3, the starting weapon 0 with a full magazine, and no equipment, then slot 28 is set
     * back to health 0. loadEnabled makes Load Game selectable, and the state is saved at once,
     * replacing the old save.
     */
    static void resetGame()
    {
        GameState.selectedSoldier = 0;
        GameState.missionIndex         = 0;
        GameState.missionListSize       = 0;
        GameState.levelCount            = 1;
        GameState.credits              = 0;
        for ( int i = 0; i < 29; i++ )
        {
            GameState.soldiers[i].mode    = 0;
            GameState.soldiers[i].health   = 3;
            GameState.soldiers[i].level = GameState.magazineSizes[0];
            GameState.soldiers[i].targetId   = 0;
            GameState.soldiers[i].linkId     = -1;
        }
        GameState.soldiers[28].health = 0;
        GameState.loadEnabled       = true;
        GameState.persistGame( true );
    }

    /**
     * Even-odd ray test. For each edge that crosses the horizontal line at y, the crossing x is
     * found with integer division, and the result flips when x lies left of it. The half-open y
     * test skips horizontal edges, so the division never divides by zero. numPoints must be at
     * least 1, since it is used with %. For the square (0,0), (10,0), (10,10), (0,10) and point
     * (5,5), the right edge crosses at 10 and flips the result to true, and the left edge crosses
     * at 0 and does not; the result is true.
     */
    static boolean pointInPolygon( int x, int y, int[] pointsX, int[] pointsY, int numPoints )
    {
        boolean spareG = false;
        for ( int i = 0; i < numPoints; i++ )
        {
            int spareH = ( i + 1 ) % numPoints;
            if ( ( ( pointsY[i] <= y && y < pointsY[spareH] ) || ( pointsY[spareH] <= y && y < pointsY[i] ) ) && x < (pointsX[spareH] - pointsX[i]) * (y - pointsY[i]) / (pointsY[spareH] - pointsY[i]) + pointsX[i] )
            {
                spareG = !spareG;
            }
        }
        return spareG;
    }

    /**
     * Called once, at the end of the constructor; it has no body.
     */
    static void onInit()
    {
    }

    /**
     * Loads all art in sequence. The first image that fails to load throws, the images after it
     * stay null, and the message is printed.
     */
    static void loadImages()
    {
        try
        {
            vendorImage      = ResourceCache.loadImage("/art/vendor.png");
            startTimer( 0 );
            titleImage      = ResourceCache.loadImage("/art/title.png");
            iconSheet       = ResourceCache.loadImage("/art/items.png");
            menuImage        = ResourceCache.loadImage("/art/menu.png");
            tileset     = ResourceCache.loadImage("/art/TileSet.png");
            spritesImage     = ResourceCache.loadImage("/art/sprites.png");
            spriteSheet     = ResourceCache.loadImage("/art/special.png");
            silentImage      = ResourceCache.loadImage("/art/silent.png");
            cancelPortrait  = ResourceCache.loadImage("/art/bfont.png");
            radar0Image      = ResourceCache.loadImage("/art/radar0.png");
            radar1Image      = ResourceCache.loadImage("/art/radar1.png");
            radar2Image      = ResourceCache.loadImage("/art/radar2.png");
            radar3Image      = ResourceCache.loadImage("/art/radar3.png");
            ctBattleImage    = ResourceCache.loadImage("/art/ct_battle.png");
            tBattleImage     = ResourceCache.loadImage("/art/t_battle.png");
            weaponsImage     = ResourceCache.loadImage("/art/weapons.png");
            bannerImage         = ResourceCache.loadImage("/art/bbg.png");
        }
        catch ( Exception e )
        {
        	System.out.println( new StringBuffer().append("LoadContent(): ").append(e.getMessage()).toString() );
        }
    }

    /**
     * Loads each unlocked mission file, /m0.st6 through /m<levelCount-1>.st6, in the base variant
     * and joins its mapText lines into one string per mission. A file that fails to load is left
     * out, so list positions can shift. Afterwards mapData holds the last file loaded here; state
     * 17 loads the chosen mission again before play.
     */
    static void loadMissionTitles()
    {
        GameState.missionTitles.removeAllElements();
        String dataStr = "";
        for ( int i = 0; i < GameState.levelCount; i++ )
        {
            String spareD = new StringBuffer().append("/m").append(i).append(".st6").toString();
            try
            {
                GameState.mapData.loadLevel( spareD, false );
                dataStr = "";
                for ( int j = 0; j < GameState.mapData.mapText.length; j++ )
                {
                    dataStr = new StringBuffer().append(dataStr).append(GameState.mapData.mapText[j]).toString();
                }
            }
            catch ( Exception ex )
            {
                continue;
            }
            GameState.missionTitles.addElement( dataStr );
        }
        GameState.missionTitles.trimToSize();
        GameState.missionNames = null;
        System.gc();
        GameState.missionNames = new String[GameState.missionTitles.size()];
        for ( int i = 0; i < GameState.missionNames.length; i++ )
        {
            GameState.missionNames[i] = (String)GameState.missionTitles.elementAt( i );
            // indexOf(10) finds the first '\n', so each mission text needs one; without it,
            // substring(0, -1) throws.
            GameState.missionNames[i] = GameState.missionNames[i].substring( 0, GameState.missionNames[i].indexOf( 10 ) );
        }

        // A new entry is flagged when more titles load than were listed before, and the new count
        // is kept for the next comparison.
        GameState.newLevelAvailable = GameState.missionTitles.size() > GameState.missionListSize;
        GameState.missionListSize   = GameState.missionTitles.size();
    }

    /**
     * Builds the in-mission overlay from the chosen mission text. It takes the first line with its
     * newline, then the text after the first @, minus the character just before @@. For "Op\n@Go X
     * @@" that gives "Op\n" plus "Go X". The title list is then freed and the music stops.
     */
    static void prepareMission()
    {
        // Skipped when missionIndex is past the end of the list; overlay_title then keeps its
        // earlier value.
        if ( GameState.missionTitles.size() > GameState.missionIndex )
        {
            String spareA = (String)GameState.missionTitles.elementAt( GameState.missionIndex );
            GameState.mapData.overlay_title = new StringBuffer().append( spareA.substring( 0, spareA.indexOf("\n") + 1 ) ).append( spareA.substring( spareA.indexOf("@") + 1, spareA.indexOf("@@") - 1 ) ).toString();
        }
        GameState.missionTitles.removeAllElements();
        GameState.missionNames = null;
        GameState.stopMusic();
        System.gc();
    }

    /**
     * Frees the mission titles and starts the melody; playMusic returns at once when sound is off.
     */
    static void clearMissionList()
    {
        GameState.missionTitles.removeAllElements();
        GameState.missionNames = null;
        GameState.playMusic( -1 );
    }

    /**
     * Reads up to 3096 bytes of a text resource and decodes them with DataInputStream.readUTF by
     * adding a two-byte length prefix. It drops the first character and returns one line: maxChars
     * selects the zero-based line. Lines split on '\n', and each '%' in the chosen line becomes a
     * newline. Any failure prints a message and returns whatever result held at that point.
     */
    public static String loadText( String path, int maxChars )
    {
        String result = "";
        try
        {
            int sizeA = 3096;
            InputStream is = ResourceCache.openResource( path.getClass(), path );
            if ( is == null )
            {
                throw new Exception( "InputStream is null!" );
            }
            byte[] spareD = new byte[sizeA];
            int i = 0;
            int j = 0;
            while ( true )
            {
                // Fills the buffer until read returns 0 or -1 or the buffer is full; a short read
                // just continues at offset i.
                j = is.read( spareD, i, sizeA - i );
                if ( j == 0 )
                {
                    j = -1;
                }
                if ( -1 == j )
                {
                    break;
                }
                else if ( i >= sizeA )
                {
                    break;
                }
                i += j;
            }
            int spareF = spareD.length;
            byte[] spareG = new byte[spareF + 2];
            // The length prefix is the whole buffer, 3096 bytes, so readUTF decodes the full
            // array, including unused zero bytes after the text.
            spareG[0] = (byte)( spareF >>> 8 );
            spareG[1] = (byte)spareF;
            System.arraycopy( spareD, 0, spareG, 2, spareD.length );
            ByteArrayInputStream spareH = new ByteArrayInputStream( spareG );
            DataInputStream spareI = new DataInputStream( spareH );
            result = spareI.readUTF();
            result = result.substring(1);
            spareH.close();
            spareI.close();
            is.close();
            System.gc();
            int spareJ = -1;
            int spareK = 0;
            int spareL = 0;
            // The trailing newline makes the last line end like the others. For "a\nb\nc" and
            // maxChars 1, the start is set at index 2, after the first newline, and the end at the
            // next newline, index 3, giving "b". If maxChars exceeds the line count, the start
            // stays -1 and substring throws; the caught exception leaves the whole decoded text in
            // result.
            result = new StringBuffer().append(result).append("\n").toString();
            for ( int k = 0; k < result.length(); k++ )
            {
                if ( spareK == maxChars && spareJ < 0 )
                {
                	spareJ = k;
                }
                else if ( result.charAt( k ) == '\n' )
                {
                    spareK++;
                    if ( spareJ >= 0 )
                    {
                        spareL = k;
                        break;
                    }
                }
            }
            result = result.substring( spareJ, spareL );
            result = result.replace( '%', '\n' );
            System.gc();
        }
        catch ( Exception ex )
        {
            System.out.println( new StringBuffer().append("LoadLocalizedString: ").append(ex.getMessage()).toString() );
        }
        System.gc();
        return result;
    }

    /**
     * Reads (saving false) or writes (saving true) the one save record in store rec.dat. The
     * layout, in order, is soundOn, levelCount as a byte, credits as an int, mode as a byte and
     * specialOpsUnlocked. Next come health, level, linkId, targetId and phase as bytes for each of
     * the 5 squad members, then loadEnabled: 34 bytes in all. Reads and writes must keep the same
     * order. Byte fields are signed, so -1 and -50 come back unchanged.
     */
    static void persistGame( boolean saving )
    {
        int spareC = 0;
        RecordStore rsphone = null;
        try
        {
            rsphone = RecordStore.openRecordStore( "rec.dat", true );
            spareC = rsphone.getNumRecords();
            if ( !saving )
            {
                // Saving always leaves exactly one record, so the record count is also the id of
                // the record to read. On an empty store, getRecord(0) throws
                // InvalidRecordIDException, which is caught below, and the values in memory stay
                // as they were.
                ByteArrayInputStream spareE = new ByteArrayInputStream( rsphone.getRecord( spareC ) );
                DataInputStream spareF = new DataInputStream( spareE );
                try
                {
                    GameState.soundOn                         = spareF.readBoolean();
                    GameState.levelCount            = (int)spareF.readByte();
                    GameState.credits              = spareF.readInt();
                    GameState.mode                 = (int)spareF.readByte();
                    GameState.specialOpsUnlocked = spareF.readBoolean();
                    for ( int i = 0; i < 5; i++ )
                    {
                        GameState.soldiers[i].health    = (int)spareF.readByte();
                        GameState.soldiers[i].level = (int)spareF.readByte();
                        GameState.soldiers[i].linkId  = (int)spareF.readByte();
                        GameState.soldiers[i].targetId    = (int)spareF.readByte();
                        GameState.soldiers[i].phase = (int)spareF.readByte();
                    }
                    GameState.loadEnabled = spareF.readBoolean();
                    spareF.close();
                }
                catch ( IOException spareJ )
                {
                    if ( rsphone != null )
                    {
                        rsphone.closeRecordStore();
                    }
                }
                if ( rsphone != null )
                {
                    rsphone.closeRecordStore();
                }
                // cheatMode overrides the loaded values after every read.
                if ( GameState.cheatMode )
                {
                    GameState.levelCount = 10;
                    GameState.credits = 1;
                    GameState.specialOpsUnlocked = true;
                    for ( int i = 0; i < 5; i++ )
                    {
                        GameState.soldiers[i].health = 3;
                        GameState.soldiers[i].level = 10;
                    }
                    GameState.loadEnabled = true;
                }
            }
            else
            {
                ByteArrayOutputStream spareJ = new ByteArrayOutputStream();
                DataOutputStream spareK = new DataOutputStream( spareJ );
                try
                {
                    spareK.writeBoolean(GameState.soundOn);
                    spareK.writeByte(GameState.levelCount);
                    spareK.writeInt(GameState.credits);
                    spareK.writeByte(GameState.mode);
                    spareK.writeBoolean(GameState.specialOpsUnlocked);
                    for ( int i = 0; i < 5; i++ )
                    {
                        spareK.writeByte( ( GameState.soldiers[i].health) ); 
                        spareK.writeByte( ( GameState.soldiers[i].level) );
                        spareK.writeByte( ( GameState.soldiers[i].linkId) );
                        spareK.writeByte( ( GameState.soldiers[i].targetId) );
                        spareK.writeByte( ( GameState.soldiers[i].phase) );
                    }
                    spareK.writeBoolean( GameState.loadEnabled);
                    spareK.close();
                }
                catch ( Exception ex )
                {
                    if ( rsphone != null )
                    {
                        rsphone.closeRecordStore();
                    }
                }
                byte[] spareJ_ = spareJ.toByteArray();
                rsphone.closeRecordStore();
                rsphone = null;
                System.gc();
                // The store is deleted and recreated so that the new record gets id 1 and is the
                // only one.
                RecordStore.deleteRecordStore( "rec.dat" );
                rsphone = RecordStore.openRecordStore( "rec.dat", true );
                rsphone.addRecord( spareJ_, 0, spareJ_.length );
                if ( rsphone != null )
                {
                    rsphone.closeRecordStore();
                }
            }
        }
        catch ( RecordStoreException spareH )
        {
            try
            {
                if ( rsphone != null )
                {
                    rsphone.closeRecordStore();
                }
            }
            catch ( Exception spareI )
            {
            }
        }
        System.gc();
    }

    /**
     * Every caller passes the two softkey labels along with the state; plain assignments to
     * screenState keep the labels already shown.
     */
    public static void setState( int newState, String primary, String secondary )
    {
        GameState.screenState = newState;
        GameState.message            = primary;
        GameState.rightName      = secondary;
    }

    /**
     * Plays /melody.bin as a Nokia tone sequence when soundOn is set; the volume argument is not
     * read. A single read call fills at most 256 bytes. GameCanvas.instance is registered as the
     * sound listener.
     */
    public static void playMusic( int volume )
    {
        if ( !GameState.soundOn )
        {
            return;
        }
        
        String spareA = new String("/melody.bin");
        InputStream spareB = ResourceCache.openResource(spareA.getClass(), spareA);
        byte[] spareC = new byte[256];

		try
		{
			spareB.read( spareC, 0, spareC.length );
		}
		catch ( Exception e )
		{
		}
        
		// The melody before is let go, so only one plays.
		if ( melodySound != null )
		{
			melodySound.release();
		}
		melodySound = new Sound(spareC, Sound.FORMAT_TONE);

        try
        {
        	spareB.close();
        }
        catch ( Exception e )
        {
        }
        
        
        spareB = null;
        spareC = null;
        System.gc();
        melodySound.setSoundListener( GameCanvas.instance );
        melodySound.play( 0 );
    }

    /**
     * Stops without releasing; playMusic releases the old Sound when it creates a new one.
     */
    public static void stopMusic()
    {
        if ( GameState.melodySound != null )
        {
            GameState.melodySound.stop();
        }
    }

    /**
     * While paused, adjusts timerElapsed every frame. A left softkey ends the pause: from state 22
     * it resumes to 20 during a battle (battlePhase >= 0), or to 18 otherwise.
     */
    static void unpauseGame( boolean isUnpaused )
    {
        if ( GameState.paused )
        {
            GameState.timerElapsed += System.currentTimeMillis() - GameState.timerElapsed;
            if ( isUnpaused )
            {
                GameState.paused = false;
                if ( GameState.screenState == GameState.statePaused )
                {
                    if ( GameState.battlePhase >= 0 )
                    {
                        setState( 20, "", "" );
                    }
                    else
                    {
                        setState( 18, "", "" );
                    }
                }
            }
        }
    }

    /**
     * A queued key wins and is used once. Otherwise the held pendingKey is returned and not
     * cleared, so a held key is seen every frame.
     */
    static int consumeKey()
    {
        int result = GameState.pendingKey;
        if ( GameState.queuedKey != 0 )
        {
            result = GameState.queuedKey;
            GameState.queuedKey = 0;
        }
        return result;
    }

    /**
     * Opens the pause screen when a softkey is pressed during play or battle with no dialog or
     * popup showing. It also closes the map overlay and returns false so the caller drops the
     * press; otherwise it returns true.
     */
    static boolean isActionAllowed( boolean leftPressed, boolean rightPressed )
    {
        if ( ( leftPressed || rightPressed ) && ( GameState.screenState == 18 || GameState.screenState == 20 ) && GameState.dialogText == "" && GameCanvas.popupType == -1 )
        {
            GameState.setState( 22, GameCanvas.continueLabel, GameCanvas.exitLabel );
            GameState.mapData.shakeY = GameState.mapData.panelY;
            return false;
        }
        return true;
    }

    /**
     * Moves cursorIndex on keyCode -2 (next) and -1 (previous) in states 2 to 15, except 6. Only
     * state 13 wraps, across the 5 squad slots, skipping members with health <= 0; it needs at
     * least one living member, or the while loop never ends. In the main menu, Load Game (1) is
     * stepped over while loadEnabled is false. Other screens are not bounded here.
     */
    static void handleSelectionKeys()
    {
        if ( GameState.screenState >= 2 && GameState.screenState <= 15 && GameState.screenState != 6 )
        {
            if ( GameState.keyCode == -2 )
            {
                ++GameState.cursorIndex;
                if ( GameState.screenState == 13 )
                {
                    GameState.cursorIndex = GameState.cursorIndex >= GameState.operatorNames.length ? 0 : GameState.cursorIndex;
                    while ( GameState.soldiers[GameState.cursorIndex].health <= 0 )
                    {
                        ++GameState.cursorIndex;
                        GameState.cursorIndex = GameState.cursorIndex >= GameState.operatorNames.length ? 0 : GameState.cursorIndex;
                    }
                }
                else if ( GameState.screenState == 2 && GameState.cursorIndex == 1 && !GameState.loadEnabled )
                {
                    ++GameState.cursorIndex;
                }
            }
            else if ( GameState.keyCode == -1 )
            {
                --GameState.cursorIndex;
                if ( GameState.screenState == 13 )
                {
                    GameState.cursorIndex = GameState.cursorIndex < 0 ? GameState.operatorNames.length - 1 : GameState.cursorIndex;
                    while ( GameState.soldiers[GameState.cursorIndex].health <= 0 )
                    {
                        --GameState.cursorIndex;
                        GameState.cursorIndex = GameState.cursorIndex < 0 ? GameState.operatorNames.length - 1 : GameState.cursorIndex;
                    }
                }
                else if ( GameState.screenState == 2 && GameState.cursorIndex == 1 && !GameState.loadEnabled )
                {
                    --GameState.cursorIndex;
                }
            }
        }
        // While special ops is locked, the difficulty cursor is held at 0.
        if ( GameState.screenState == 3 && !GameState.specialOpsUnlocked )
        {
            GameState.cursorIndex = 0;
        }
    }

    /**
     * Loads the art on the first call only, then shows GameCanvas; the state stays 0 here.
     */
    static void showTitleScreen()
    {
        if ( !GameState.artLoaded )
        {
            GameState.artLoaded = true;
            loadImages();
            if ( GameCanvas.instance != null )
            {
            	ST6MIDlet.display.setCurrent( GameCanvas.instance );
            }
        }
    }

    /**
     * Reads the save and starts the melody.
     */
    static void loadGame()
    {
        GameState.persistGame( false );
        GameState.clearMissionList();
    }

    /**
     * Any key is ignored while timerElapsed, from the previous frame, is under 2000 ms. The
     * ignored press moves the deadline 2.1 s into the past, so a press on a later frame is
     * accepted. After a startTimer(6000) from an info page, the first press is dropped and the
     * next one goes through.
     */
    static void handleMainMenu( boolean leftPressed )
    {
        if ( GameState.keyCode != 0 )
        {
            GameState.timerDeadline = System.currentTimeMillis() - 2100L;
            if ( GameState.timerElapsed < 2000L )
            {
                GameState.pendingAction = 0;
                GameState.keyCode = 0;
                return;
            }
        }
        if ( leftPressed )
        {
            // Cursor 0 is new game, 1 load, 2 controls, 3 about, 4 options and 5 quit; 6 is the
            // entry that startGame adds.
            if ( GameState.cursorIndex == 0 )
            {
                GameState.setState( 3, GameCanvas.selectLabel, GameCanvas.backLabel );
                GameState.cursorIndex = 0;
            }
            else if ( GameState.cursorIndex == 1 )
            {
                // Load reads the save and opens the mission list.
                GameState.persistGame( false );
                GameState.cursorIndex = 0;
                GameState.screenState = 8;
            }
            else if ( GameState.cursorIndex == 2 )
            {
                GameState.setState( 6, "", GameCanvas.backLabel );
            }
            else if ( GameState.cursorIndex == 3 )
            {
                GameState.setState( 7, "", GameCanvas.backLabel );
                // The about page starts its text at step 0 and fades in from offset 1024.
                GameCanvas.introStep = 0;
                GameState.startTimer( 0 );
                GameCanvas.fadeOffset = 1024;
                GameCanvas.fadeDirection = 1;
            }
            else if ( GameState.cursorIndex == 4 )
            {
                GameState.setState( 27, GameCanvas.toggleLabel, GameCanvas.backLabel );
            }
            else if ( GameState.cursorIndex == 5 )
            {
                // On the quit screen the left softkey is No and the right is Yes; see
                // handleQuitMenu.
                GameState.setState( 5, GameCanvas.noLabel, GameCanvas.yesLabel );
            }
            else if ( GameState.cursorIndex == 6 )
            {
                ST6MIDlet.attach( midlet );
            }
        }
    }

    /**
     * Picks the difficulty; choosing Special Ops while it is locked only vibrates. With levelCount
     * > 0, a confirmation (state 4) comes first, because resetGame overwrites the save.
     */
    static void handleMenuSelect( boolean leftPressed, boolean rightPressed )
    {
        if ( leftPressed )
        {
            if ( GameState.cursorIndex == 1 && !GameState.specialOpsUnlocked )
            {
                vibrate(100, 100);
            }
            else
            {
                GameState.mode = GameState.cursorIndex;
                if ( GameState.levelCount > 0 )
                {
                    GameState.setState( 4, GameCanvas.confirmLabel, GameCanvas.cancelLabel );

                }
                else
                {
                    GameState.resetGame();
                    GameState.screenState = 8;
                }
            }
        }
        else if ( rightPressed )
        {
            GameState.setState( 2, GameCanvas.selectLabel, "" );
        }
    }

    static void handleConfirm( boolean leftPressed, boolean rightPressed )
    {
        if ( leftPressed )
        {
            GameState.resetGame();
            GameState.screenState = 8;
        }
        else if ( rightPressed )
        {
            GameState.setState( 2, GameCanvas.selectLabel, "" );
        }
    }

    static void handleQuitMenu( boolean leftPressed, boolean rightPressed )
    {
        if ( leftPressed )
        {
            GameState.setState( 2, GameCanvas.selectLabel, "" );
        }
        else if ( rightPressed )
        {
        	midlet.destroyApp( true );
        }
    }

    /**
     * Shared by states 6 and 7. Right returns to the main menu, and when tutorialDone is set a 6 s
     * timer first blocks the menu's key gate. keyCode is always cleared, and the method always
     * returns 0.
     */
    static int handlePauseScreen( boolean leftPressed, boolean rightPressed )
    {
        if ( rightPressed )
        {
            if ( GameState.tutorialDone )
            {
                GameState.startTimer( 6000 );
            }
            GameState.setState( 2, GameCanvas.selectLabel, "" );
        }
        GameState.keyCode = 0;
        return 0;
    }

    /**
     * Left toggles sound and starts or stops the melody at once. Right returns to the main menu
     * and saves, which is how soundOn persists.
     */
    static void handleOptions( boolean leftPressed, boolean rightPressed )
    {
        if ( leftPressed )
        {
            GameState.soundOn = !GameState.soundOn;
            if ( GameState.soundOn )
            {
                try
                {
                    GameState.playMusic( -1 );
                }
                catch ( Exception spareA ) { }
            }
            else
            {
                GameState.stopMusic();
            }
        }
        if ( rightPressed )
        {
            GameState.setState( stateResume, GameCanvas.selectLabel, "" );
            GameState.persistGame( true );
        }
    }

    /**
     * Moves mapData.shakeY between panelY (overlay closed) and 0. While # is held (spareA 35) it
     * halves each frame, for example 190, 95, 47, 23. Without #, it doubles back up and stops at
     * panelY. A # press in keyCode sets bit 0, so a shakeY of 0 can grow again: 1, 2, 4 ... 128,
     * then 256, clamped to 190.
     */
    static void adjustZoom( int spareA )
    {
        boolean spareB = false;
        if ( spareA == 35 )
        {
            GameState.mapData.shakeY >>= 1;
            spareB = true;
        }
        else if ( GameState.keyCode == 35 )
        {
            GameState.mapData.shakeY |= 1;
        }
        if ( GameState.mapData.shakeY < GameState.mapData.panelY && !spareB )
        {
            GameState.mapData.shakeY <<= 1;
            if ( GameState.mapData.shakeY > GameState.mapData.panelY )
            {
                GameState.mapData.shakeY = GameState.mapData.panelY;
            }
        }
    }

    /**
     * Does nothing unless vibrationEnabled is set. Exceptions from DeviceControl are dropped, so a
     * device without vibration keeps running.
     */
    public static void vibrate( int delay, int duration )
    {
        if ( GameState.vibrationEnabled )
        {
            try
            {
                DeviceControl.startVibra( delay, duration );
            }
            catch ( Exception spareA ) { }
        }
    }

    /**
     * Key codes -6 and -5 both count as the left softkey.
     */
    static boolean isLeftSoftkey()
    {
        return GameState.keyCode == -6 || GameState.keyCode == -5;
    }

    static boolean isRightSoftkey()
    {
        return GameState.keyCode == -7;
    }

    /**
     * Bubble sort of drawOrder by pixelY, repeated until a pass makes no swap, so sprites lower on
     * screen are drawn later. It compares drawOrder up to index spriteCount - 1, the last one
     * drawn.
     */
    static void sortDrawOrder()
    {
        int spareB = 0;
        do
        {
            int spareB_copy = 0;
            int spareD = 0;
            do
            {
                if ( GameState.soldiers[GameState.drawOrder[spareD]].pixelY > GameState.soldiers[GameState.drawOrder[spareD + 1]].pixelY )
                {
                    int spareD2 = GameState.drawOrder[spareD];
                    GameState.drawOrder[spareD] = GameState.drawOrder[spareD + 1];
                    GameState.drawOrder[spareD + 1] = spareD2;
                    spareB_copy = 1;
                }
                spareD = spareD + 1;
            }
            while ( spareD < GameState.spriteCount - 1 );
            spareB = spareB_copy;
        }
        while ( spareB != 0 );
    }
    
    

}
