/*
 * Runs a MIDP Canvas as a state machine for a game's screens. paint draws the screen for
 * currentState and keyPressed reacts to keys for it; both switch on the same STATE_ constants and
 * move between them through setState. Most drawing goes through Painter calls that carry a depth
 * value, and after each paint's state branch drawSprites sorts the queued entries by depth and
 * renders them. Gameplay itself lives in the GameScreen2 object; this class draws the menus, world
 * map, loading countdown, disc transitions and paged dialogue around it. A typical run goes sound
 * prompt, splash, title, main menu, world map, story card, weapon choice, countdown, reveal and
 * play, and endStage then leads to the next stage, back to the map or to the closing scroll.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Extends Canvas, so the platform delivers paint, key, showNotify and hideNotify calls here.
 * Almost all state is static and shared, including menuIndex, the dialogue position and
 * currentState.
 */
public final class GameScreen extends Canvas {

    // Screen dimensions
    public static final int SCREEN_WIDTH = 240;
    /**
     * Layout is fixed to these numbers, not to the canvas's reported size: drawing code centers on
     * x 120 and measures many positions up from y 320.
     */
    public static final int SCREEN_HEIGHT = 320;

    // Font definitions
    protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected static final Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    // Key codes
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_FIRE = -5;
    /**
     * Has the same value as KEY_RIGHT, so the story-page case for KEY_RIGHT_ALT matches a
     * right-key press.
     */
    public static final int KEY_RIGHT_ALT = -4;
    /**
     * Digit, star and pound constants are the key characters' codes, the same values as
     * Canvas.KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND, so they compare directly with raw key
     * codes.
     */
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;
    // State constants

    protected static final byte STATE_SPLASH = -3;
    protected static final byte STATE_TITLE_FADE = -2;
    protected static final byte STATE_TITLE_SCREEN = -1;
    protected static final byte STATE_TITLE_BANNER = 0;
    protected static final byte STATE_COUNTDOWN = 1;
    protected static final byte STATE_MAIN_MENU = 2;
    protected static final byte STATE_GAME_MENU = 3;
    protected static final byte STATE_SOUND_MENU = 4;
    protected static final byte STATE_STORY_PAGES = 5;
    protected static final byte STATE_INFO = 6;
    protected static final byte STATE_PLAY = 7;
    protected static final byte STATE_FAILED = 8;
    protected static final byte STATE_PAUSED = 9;
    protected static final byte STATE_DIALOGUE = 10;
    protected static final byte STATE_WORLD_MAP = 12;
    protected static final byte STATE_WEAPONS = 13;
    protected static final byte STATE_REVEAL = 14;
    protected static final byte STATE_STAGE_END = 15;
    protected static final byte STATE_STORY_CARD = 16;
    protected static final byte STATE_CLOSING = 18;
    protected static final byte STATE_GAME_OVER = 25;
    protected static final byte STATE_SOUND_PROMPT = 27;
    /**
     * Starts at the sound prompt, so the first paint asks about sound before the splash appears.
     */
    static byte currentState = STATE_SOUND_PROMPT;
    /**
     * Only one level deep. setState copies currentState here, so setState(previousState) goes back
     * a single step, and the screen just left then becomes the new previousState.
     */
    static byte previousState = STATE_SPLASH;
    /**
     * Shared cursor and frame counter. Menus use it as the selected entry, story pages as the page
     * number, and the intro, banner, countdown, disc transitions and closing scroll count paints
     * in it. setState zeroes it, so every state change restarts these counters.
     */
    static int menuIndex = 0;
    static String[] pageTitles;
    /**
     * Holds gameplay, save data and the static world tables. paint updates and renders it in
     * STATE_PLAY, and only renders it under dialogue and the reveal disc.
     */
    GameScreen2 game;
    /**
     * Track 0 is chosen for menu screens and track 1 for play; see updateMusic.
     */
    MusicPlayer audio = new MusicPlayer();
    static GameScreen instance;
    /**
     * One text per world, picked by selection in drawStoryCard, so the eight entries line up with
     * the eight worlds on the map.
     */
    String[] storyTexts = {"刚刚出狱的李天浩迫切的期待着可以早点见到妻儿,心里却隐隐有些不安",
        "悲愤的李天浩心中充满了仇恨，现在他只想为死去的妻儿报仇。可老鬼到底在那呢？",
        "连续找了几个地方，可一点都没有老鬼的消息,看来只有先从他的手下入手了",
        "得知老鬼的住址后,李天浩决定在深夜拜访",
        "令他没有想到的是参与的人中除了华青帮居然还有身为警局局长的张大川",
        "华青帮是一群标准的人贩子,他们的堂主更是一个狠毒的女人",
        "这一系列的事情激起了黑道的不满，但李天浩没有了退路……",
        "每个游戏都有规则，而这些规则就是为了维持这个游戏的平衡"};

    /**
     * Placement of the selected world's sprite on the map, indexed by world together with
     * spriteRects. x is measured from the map's left edge and y upward from its bottom edge.
     */
    static short[][] selectOffsets = {
        {4, 49}, {67, 71}, {6, 89}, {65, 112},
        {124, 100}, {95, 129}, {51, 168}, {19, 134}
    };
    /**
     * Marker positions in the same form, one per world. For example, world 3's marker is drawn 76
     * pixels right of the map's left edge and 106 pixels above its bottom, and its number 15
     * pixels further right and down.
     */
    static short[][] mapOffsets = {
        {24, 48}, {82, 59}, {30, 83}, {76, 106},
        {121, 99}, {104, 131}, {50, 149}, {16, 129}
    };
    // Sprite source rectangles for each world
    static short[][] spriteRects = {
        {0, 0, 79, 39},   // World 0
        {0, 39, 76, 48},  // World 1
        {80, 0, 79, 39},  // World 2
        {76, 39, 64, 47}, // World 3
        {51, 87, 51, 31}, // World 4
        {51, 118, 53, 30},// World 5
        {104, 87, 44, 53},// World 6
        {0, 87, 51, 44}   // World 7
    };
    /**
     * World cursor on the map, 0 to 7 with wrap-around. It also picks the story card text and
     * caption, and on confirm it becomes GameScreen2.world. setState does not reset it, so the map
     * reopens on the last world chosen.
     */
    int selection;
    //State variables
    int scrollOffset = 0; //Used for scrolling effects
    String pendingText = "";
    byte pendingFlag = 0;

    /**
     * Drawn 30 pixels apart from y 45, so the eight lines end at y 255.
     */
    private static final String[] infoLines = {
        "上海滩 v1.0",
        "中国大陆地区由广州",
        "示例公司独家发行",
        "Power by EXAMPLESOFT",
        "客服电话：",
        "000-00000000",
        "客服Email:",
        "help@support.example"
    };

    /**
     * drawStoryPages shows this seven entries at a time. With 21 entries that makes three pages,
     * starting at entries 0, 7 and 14.
     */
    static final String[] storyPages = {
        "故事背景", "李天浩原本是上海",
        "大流氓，但在帮派",
        "斗殴中，他被警方",
        "抓住。狱中李天浩",
        "想起他的妻子小熙",
        "和两个儿子。", "十年过去了，出狱",
        "的他决定退出江湖", "与妻儿过些安定的",
        "生活，但…", "操作说明", "方向键左:左走",
        "方向键右:右走", "方向键上:上走",
        "方向键下:下走", "数字5键:射击",
        "怒气满格时锁定", "敌人按5键为必", "杀技",
        "数字0键:挥刀"
    };
    /**
     * Set only in drawStoryPages, so the page-turn keys rely on a story page having been painted.
     * While it is still 0, the right key does nothing.
     */
    private int storyPageCount;

    /**
     * Copy of the code last passed to keyPressed. Several cases switch on it instead of keyCode;
     * both hold the same value.
     */
    int lastKeyCode;
    boolean keyHeld = false;
    static byte savedState;

// Input handling
    boolean textAdvance = false;

    /**
     * Like textAdvance, this flag is set outside paint and acted on in a later paint: textAdvance
     * by keyPressed for drawDialogue, paused by showNotify for the STATE_PLAY branch.
     */
    boolean paused = false;
    //Dialogue snippets loaded per chapter/scene (rows = chapters/scenes, columns = pages)
    static String[][] dialogueLines = {
        {"杀死沿途敌人,到达这里"},
        {"不！小熙……", "为什么？老天，你为什么要这样对我！这究竟是谁干的！"},
        {"小熙，你放心，我一定会为你报仇的。该死！老鬼平时的行踪飘忽不定，想要找到他只有去他常去的几个地方碰碰运气了。"},
        {"老鬼的手下有个叫＂黑熊＂的，也是老鬼最红的打手。而＂黑熊＂每天晚上肯定会去红灯街区的＂黑金地下赌场＂，找到他不是一件难事．"},
        {"你就是李天浩？嘿嘿……想知道你老婆和你儿子死前是什么样子吗？哈哈……", "今天来我会让你说出老鬼的地址，也会让你后悔你刚才对我说出的每一个字！", "呵呵…… 我好怕呀！"},
        {"这只老乌龟一出事就躲进龟壳，既然你这么喜欢这里，那么我会成全你，让你永远的留在这里。"},
        {"说吧，还有谁？说出来我给你个痛快！", "野狼哥，这事我真的不太清楚啊！你也知道，我混了这么多年，这种事绝不是我老鬼做的出来的啊！", "别谦虚了，你老鬼能做出什么事，江湖上谁不知道，现在的区别就是：是你自己说，还是要我帮你说！", "想我死？没那么容易吧！"},
        {"我早该想到这件事肯定会有白道的人撑腰，但没想到竟然是警察局长这条大鱼。为了可以给小熙报仇，就算是地狱我也会毫不犹豫的杀进去！"},
        {"李……李天浩，你居然……居然跑到警局，你好……好大的胆子……", "错，应该是你好大的胆子，你敢动我家人那一刻开始，我就觉得你的胆子比我大。", "等等……，我可以告诉你还有谁参与了这件事，你放了我吧！", "去和我的妻儿去说吧。"},
        {"妈的，华青帮几年前还只是个小帮，没想到现在留下了后患，今天一定要做个了断。"},
        {"我在里面就听说现在华青的名字很响，看来这都是你的功劳了！", "别废话了，出来混的我早知道会有这么一天，况且，现在谁死谁活还很难说。", "你是最后一个，这个仇我一定要报！"},
        {"小熙，我很想你，你的仇我报了，你也安息吧！下面不管什么我都会去面对，因为这就是江湖。"},
        {"你就是李天浩？最近道上你惹了很多麻烦啊！", "这个城市为治安每年花费上亿元人民币，这不是因为我。我不是你们的麻烦，而是有人找我的麻烦！现在总该有个结果……"},
        {"那个是..."},
        {"那不是老鬼张世雄的人吗？这事应该多少和他脱不了干系，找到他也许就有答案了。"},
        {"哈哈哈,不愧是当年的野狼...哼,今天就让我们一同上路吧", "...什么...不好..."},
        {"哼...和我野狼为敌的人只有一个下场...不久的将来我也终会和他们一样,江湖本就是一条不归的路..."
        }
    };
    /*Character sprite faces per dialogue line (matches dialogueLines structure)
     */
    byte[][] dialogueFaces = {
        {6}, {0, 0}, {0}, {0}, {1, 0, 1}, {0}, {0, 2, 0, 2}, {0},
        {3, 0, 3, 0}, {0}, {0, 4, 0}, {0}, {5, 0}, {0},
        {0}, {5, 0}, {0}
    };
    static final byte MAX_ITEMS = 8;
    static final byte MAX_CHAPTER = 2;
    /**
     * lineStart to lineEnd is the visible slice of currentLine, and lineEnd grows by one character
     * per paint. chapter and lineIndex must address an entry that exists in both dialogueLines and
     * dialogueFaces.
     */
    static String currentLine; //Current dialogue line in display
    static int lineStart; //Start index of visible portion of currentLine
    static int lineEnd; //End index of visible portion of currentLine
    static byte chapter; //Index to track current chapter or scene
    static byte lineIndex; //Index to track current dialogue line
    static int unlockedCount;

    /**
     * Static fields keep their current values across constructions, so a second screen would share
     * state with the first. instance always points at the newest one.
     */
    public GameScreen() {
        setFullScreenMode(true);
        instance = this;
        game = new GameScreen2();
    }

    /**
     * Every state change goes through here. menuIndex is zeroed so the new state's cursor or frame
     * counter starts fresh, and the old state is kept in previousState. Entering STATE_WORLD_MAP
     * starts menuIndex at GameScreen2.progress instead of 0; the map's own cursor is selection.
     */
    public static void setState(byte newState) {
        menuIndex = 0;
        previousState = currentState;
        currentState = newState;
        if (newState == STATE_WORLD_MAP) {
            menuIndex = GameScreen2.progress;
        }
    }

// Draw sound settings menu (on/off)
    private void drawSoundMenu(Graphics graphics, int cameraX, int cameraY) {
        // The title comes from source row 52 of image 104, and the choices sit at y 60 and 90. The
        // cursor image is drawn at 62 + 30 * menuIndex, so index 0 points at sound on and index 1
        // at sound off.
        drawScrollingBackground(cameraX, cameraY, 0);
        Painter.drawImageRegion(104, cameraX + 120, cameraY + 10, 0, 52, 54, 13, 17, (byte) 0, 1);
        Painter.drawRect((byte) 1, cameraX - 1, cameraY + 30, 242, 1, false, 20, 0xFFFFFF, 1);
        Painter.drawString((byte) 4, "声音开", cameraX + 120, cameraY + 60, 17, 0xF0F0FF, 10);
        Painter.drawString((byte) 4, "声音关", cameraX + 120, cameraY + 90, 17, 0xF0F0FF, 10);
        Painter.drawImage(100, cameraX + 20, cameraY + 62 + 30 * menuIndex, 20, (byte) 0, 10);
        drawFooter(cameraX, cameraY, 10);
    }

    //Draw story card screen
    private void drawStoryCard(int cameraX, int cameraY) {
        // Card for the world in selection. The caption is row 13 * selection of image 74 (row 39
        // for world 3), drawn over that world's text wrapped at eight characters per line.
        drawScrollingBackground(cameraX, cameraY, 0);
        Painter.drawImage(77, cameraX, cameraY, 20, (byte) 0, 0); //Draw card background or border
        Painter.drawImageRegion(74, cameraX + 120 - 27, cameraY + 4, 0, 13 * selection, 54, 13, 20, (byte) 0, 0); // Draw story card caption
        drawWrappedText(storyTexts[selection], cameraX + 120, cameraY + 30, 0xFFFFFF, 1, 8); // 每行8个字
        drawFooter(cameraX, cameraY, 1);
    }

    /**
     * Cuts text into chunks of charsPerLine characters and draws each chunk left-aligned, 30
     * pixels below the one before. A full chunk is centered on centerX, using the small font's
     * width of one wide character. A 20-character text at 8 per line gives chunks of 8, 8 and 4 at
     * y offsets 0, 30 and 60. Because the loop is do-while, empty text still draws one empty line.
     */
    public static void drawWrappedText(String text, int centerX, int startY, int color, int anchor, int charsPerLine) {
        int y = 0;
        int start = 0;
        int len = text.length();
        int fontSize = smallFont.charWidth('字'); // 估算单汉字宽
        // Left edge of a full line. If a character measures 12 pixels, 8 characters centered on
        // 120 start at 120 - 48 = 72; shorter last lines keep the same left edge.
        int startX = centerX - (charsPerLine * fontSize) / 2;

        int end;
        do {
            end = Math.min(start + charsPerLine, len);
            String line = text.substring(start, end);
            Painter.drawString((byte) 4, line, startX, startY + y * 30, 20, color, 100);
            start = end;
            y++;
        } while (end < len);

    }

    //Draw footer soft-key images
    public void drawFooter(int cameraX, int cameraY, int zDepth) {
        // Anchors 36 and 40 equal Graphics BOTTOM|LEFT and BOTTOM|RIGHT. Image 108 therefore sits
        // in the bottom-left corner and image 83 in the bottom-right corner.
        Painter.drawImage(108, cameraX, cameraY + SCREEN_HEIGHT, 36, (byte) 0, zDepth);
        Painter.drawImage(83, cameraX + SCREEN_WIDTH, cameraY + SCREEN_HEIGHT, 36 + 4, (byte) 0, zDepth);
    }

    /**
     * Drawing this menu also updates save data. Each entry whose score threshold is met gets
     * saveFlags set to 1, and nothing here clears a flag; a score of 3000 flags entries 0, 1 and
     * 2. keyPressed lets only flagged entries be chosen.
     */
    private void drawWeaponMenu(int cameraX, int cameraY) {
        // Unlock each entry once the score reaches its threshold
        short[] unlockThresholds = {0, 500, 2500, 5000};
        for (int i = 0; i < unlockThresholds.length; i++) {
            if (GameScreen2.score >= unlockThresholds[i] && GameScreen2.saveFlags[i] == 0) {
                GameScreen2.saveFlags[i] = 1;
            }
        }
        //Draw menu title, dividers, and background
        drawScrollingBackground(cameraX, cameraY, 1000);
        Painter.drawImageRegion(104, cameraX + 120, cameraY + 10, 0, 0, 54, 13, 17, (byte) 0, 1000);
        Painter.drawRect((byte) 1, cameraX - 1, cameraY + 30, 242, 1, false, 20, 0xFFFFFF, 1000);
        //Calculate alignment
        int menuCenterX = cameraX + 120;
        int menuStartY = cameraY + 40;
        int buttonOffset = 60;
        int buttonWidth = 120;
        int buttonX = menuCenterX - buttonOffset;
        for (int i = 0; i < 4; i++) {
            // The selected button uses source row 29 whenever frameCount is even and row 0
            // otherwise, so it flickers. Unselected buttons stay on row 0.
            Painter.drawImageRegion(106, buttonX, (menuStartY + 30 * i), 0, ((menuIndex == i) && (((GameMIDlet.frameCount % 2) == 0)) ? 29 : 0), buttonWidth, 29, 20, (byte) 0, 1000);
            if (GameScreen2.saveFlags[i] == 1) { //若已解锁，显示图标
                // Icon and label rows follow the entry number: entry 2 uses icon row 42 of image
                // 105 and label row 26 of image 107.
                Painter.drawImageRegion(105, buttonX + 4, (menuStartY + 4 + 30 * i), 0, i * 21, 59, 21, 20, (byte) 0, 1000);
                Painter.drawImageRegion(107, buttonX + 72, (menuStartY + 8 + 30 * i), 0, i * 13, 40, 13, 20, (byte) 0, 1000);
            } else { // 未解锁则显示锁定图标
                Painter.drawImage(72, cameraX + 120 - 6, (menuStartY + 30 * i + 7), 20, (byte) 0, 1000);
            }
        }
        drawFooter(cameraX, cameraY, 1000);
    }

    private void drawMainMenu(int cameraX, int cameraY) {
        drawScrollingBackground(cameraX, cameraY, 1000);
        // Icon and label indexes for the four entries, in the order keyPressed acts on them: load
        // save and open the map, story pages, info, exit.
        byte[] items = {0, 3, 4, 5};
        int centerX = cameraX + 120;
        int startY = cameraY + 40;

        for (int i = 0; i < items.length; i++) {
            // Same flickering button as the weapon menu. Icon column items[i] * 17 of image 78 and
            // label row items[i] * 13 of image 75 come from the items table, and the label uses
            // column 0 when selected and column 54 otherwise.
            Painter.drawImageRegion(106, centerX - 60, startY + 30 * i, 0, 29 * ((menuIndex == i) && ((GameMIDlet.frameCount % 2) == 0) ? 1 : 0),
                    120, 29, 20, (byte) 0, 1000);
            // 绘制图标
            Painter.drawImageRegion(78, centerX - 27 - 20, startY + 30 * i + 6, items[i] * 17, 0, 17, 17, 20, (byte) 0, 1000);
            Painter.drawImageRegion(75, centerX - 27, startY + 30 * i + 8, ((i == menuIndex) ? 0 : 1) * 54, items[i] * 13, 54, 13, 20, (byte) 0, 1000);
        }
        // Only the bottom-left footer image is drawn here; drawFooter would also draw image 83.
        Painter.drawImage(108, cameraX, cameraY + SCREEN_HEIGHT, 36, (byte) 0, 1000);
    }

    private void drawGameMenu(int cameraX, int cameraY) {
        drawScrollingBackground(cameraX, cameraY, 1000);
        // Rows of the same label strip the main menu uses. The entry order matches keyPressed:
        // resume play, weapons, story pages, world map.
        byte[] menuItems = {7, 6, 3, 9};
        int centerX = cameraX + 120;
        int startY = cameraY + 40;
        for (int i = 0; i < menuItems.length; i++) {
            Painter.drawImageRegion(106, centerX - 60, startY + 30 * i, 0,
                    29 * ((menuIndex == i) && ((GameMIDlet.frameCount % 2) == 0) ? 1 : 0), 120, 29, 20, (byte) 0, 1000);
            Painter.drawImageRegion(75, centerX - 27, startY + 30 * i + 8, (i == menuIndex ? 0 : 1) * 54, menuItems[i] * 13, 54, 13, 20, (byte) 0, 1000);
        }
        drawFooter(cameraX, cameraY, 1000);
    }

    /**
     * Covers the whole 240x320 view at the camera position at depth 0. After sorting, it renders
     * beneath everything queued with a higher depth in the same paint.
     */
    public void drawFadeOverlay(int color) {
        Painter.drawRect((byte) 1, Camera.x, Camera.y, SCREEN_WIDTH, SCREEN_HEIGHT, true, 20, color, 0);
    }

    private void drawClosingScroll(Graphics graphics, int cameraX, int cameraY) {
        String[] lines = {
            "黑的永远是黑的，", "它有它的游戏规则",
            "既然选择了这个游", "戏，你就必须遵守",
            "它的一切游戏规则", "愿赌就得服输！"};

        // Incremented before the test, so frames 1 to 50 draw text and the 51st paint leaves.
        menuIndex++;
        if (menuIndex <= 50) {
            //随着menuIndex的增加，文本不断向上滚动
            graphics.setFont(smallFont);
            // The text rises 6 pixels per frame from the bottom and is held 50 pixels from the top
            // from frame 45. At frame 51 it switches to STATE_MAIN_MENU with track 0.
            int scrollY = cameraY + Math.max(SCREEN_HEIGHT - menuIndex * 6, 50);
            for (int i = 0; i < lines.length; i++) {
                Painter.drawString((byte) 4, lines[i], cameraX + 120, scrollY + i * 20, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
            }
        } else {
            // setState zeroes menuIndex, so the main menu opens with its first entry selected.
            setState(STATE_MAIN_MENU);
            audio.selectTrack(0);
        }
    }

    /**
     * The map is shifted 32 pixels right and 50 pixels up from the camera, and the footer is
     * queued after it.
     */
    public void drawWorldMap(int cameraX, int cameraY) {
        drawScrollingBackground(cameraX, cameraY, 0);
        drawMapMenu(cameraX + 32, cameraY - 50);
        drawFooter(cameraX, cameraY, 0);
    }

    /**
     * The map image is bottom-anchored at y + 320, and every marker and sprite offset is measured
     * up from that bottom edge. stageIndex maps each position to the same world number, so world i
     * uses row i of every table.
     */
    public void drawMapMenu(int cameraX, int cameraY) {
        byte stageIndex[] = { 0, 1, 2, 3, 4, 5, 6, 7 };
        Painter.drawImage(18, cameraX, cameraY + SCREEN_HEIGHT, 36, (byte) 0, 0);
        Painter.drawRegion(19, cameraX + selectOffsets[stageIndex[selection]][0], cameraY + SCREEN_HEIGHT - selectOffsets[stageIndex[selection]][1], spriteRects[stageIndex[selection]], 20, (byte) 0, 0);
        Painter.drawImage(77, cameraX, cameraY, 20, (byte) 0, 0);
        Painter.drawImageRegion(74, cameraX + 120 - 27, cameraY + 4, 0, 13 * selection, 54, 13, 20, (byte) 0, 0);
        for (int i = 0; i < stageIndex.length; i++) {

            int drawStyle = 0;
            // Style 2 is used for the selected world while frameCount is even, style 1 for worlds
            // below progress, and style 0 otherwise. The style picks a 28-pixel column of image
            // 73. With progress 3, worlds 0 to 2 use style 1 unless selected.
            if (i == selection && ((GameMIDlet.frameCount % 2) == 0)) {
                drawStyle = 2;
            } else if (i < GameScreen2.progress) {
                drawStyle = 1;
            }

            Painter.drawImageRegion(73, cameraX + mapOffsets[stageIndex[i]][0], cameraY + SCREEN_HEIGHT - mapOffsets[stageIndex[i]][1], 28 * drawStyle, 0, 28, 19, 20, (byte) 0, 0);
            // Numbers are shown from 1, so world 0 is labelled 1.
            GameScreen2.drawNumber((byte) 84, i + 1, cameraX + mapOffsets[stageIndex[i]][0] + 15, cameraY + SCREEN_HEIGHT - mapOffsets[stageIndex[i]][1] + 15, 0, 0, 0);
        }
    }

    /**
     * Draws three 176-pixel tiles starting at scrollOffset and then moves the offset one pixel
     * left, so each call advances the scroll. scrollOffset is an instance field shared by every
     * screen, so the background does not jump when the state changes.
     */
    public final void drawScrollingBackground(int cameraX, int cameraY, int zDepth) {
        int scrollX = scrollOffset; //Current offset; tiles are 176 pixels wide
        int numTiles = 3; //Number of tiles to cover screen
        //Draw tiles repeatedly for seamless background
        for (int i = 0; i < numTiles; i++) {
            Painter.drawImage(76, cameraX + scrollX + i * 176, cameraY, 20, (byte) 0, zDepth);
        }
        //Move background for next frame
        scrollOffset--;
        // When scrollX goes off-screen, reset offset to 0 for a seamless loop
        if (scrollOffset < -176) {

            // The reset happens when the offset reaches -177. At -176 the tiles start at -176, 0
            // and 176, which still spans x 0 to 240.
            scrollOffset = 0;
        }
    }

    /**
     * menuIndex counts paints here. Image 87 slides left 34 pixels per frame from x 240 and stops
     * at x 70 on frame 5. Image 88 enters on frame 6 and stops at x 75 on frame 11. From frame 14
     * the counter stops and the prompt appears. Any key then goes to the main menu.
     */
    public final void drawTitleBanner(int cameraX, int cameraY) {
        Painter.drawImage(86, cameraX, cameraY, 20, (byte) 0, 1000);
        //Slides in from the right edge
        Painter.drawImage(87, cameraX + Math.max(SCREEN_WIDTH - 34 * menuIndex, 70), cameraY + SCREEN_HEIGHT, 36, (byte) 0, 1000);
        //Show extra image after menuIndex > 5
        if (menuIndex > 5) {
            Painter.drawImage(88, cameraX + Math.min(15 * (menuIndex - 6), 75), cameraY + 7, 24, (byte) 0, 1000);
        }
        // The prompt row is 13 * |4 - frameCount % 8|. The factor steps 4, 3, 2, 1, 0, 1, 2, 3, so
        // the animation plays rows 4 to 0 and back.
        if (menuIndex > 13) {
            //Animated prompt
            Painter.drawImageRegion(89, cameraX + 120 - 44, cameraY + SCREEN_HEIGHT - 60, 0, 13 * Math.abs(4 - GameMIDlet.frameCount % 8), 88, 13, 20, (byte) 0, 1000);
        } else {
            menuIndex++;
        }
    }

    /**
     * Black overlay with the heading and question. keyPressed sends right soft to the world map,
     * and left soft, fire or 5 to a retry through STATE_COUNTDOWN.
     */
    public void drawFailedScreen(int cameraX, int cameraY) {
        drawFadeOverlay(0);
        Painter.drawString((byte) 4, "任务失败", cameraX + 120 + 1, cameraY + 10, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 111);
        Painter.drawRect((byte) 1, cameraX - 1, cameraY + 30, 242, 1, false, 20, 0xFFFFFF, 1);
        Painter.drawString((byte) 4, "是否继续？", cameraX + 120, cameraY + SCREEN_HEIGHT - 60, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 10);
        drawFooter(cameraX, cameraY, 10);

    }

    /**
     * Intro screens timed by menuIndex, one frame per paint. After 19 drawn frames the method
     * calls keyPressed(KEY_0) itself, so the screen advances exactly as a key press would,
     * including releasing its image. A real key press earlier skips ahead the same way.
     */
    private void drawTitleTransition(Graphics graphics, int state) {
        // A 176-pixel-wide splash placed at x 32 leaves 32 pixels on each side of the 240-pixel
        // screen.
        final int cameraX = 32;
        final int cameraY = 56;
        switch (state) {
            case STATE_SPLASH:
                menuIndex++;
                if (menuIndex < 20) {
                    drawFadeOverlay(0xFFFFFF);
                    Painter.drawImageRegion(81, cameraX, cameraY, 0, 0, 176, 94, 20, (byte) 0, 20);
                    if (menuIndex > 1) {
                        Painter.drawImageRegion(81, cameraX, cameraY + 94, 0, 94, 81, 114, 20, (byte) 0, 20);
                    }
                    if (menuIndex > 2) {
                        // The third piece slides in from x 240 at 19 pixels per frame, starting on
                        // frame 3. It stops at x 113, next to the 81-pixel piece on its left, from
                        // frame 10.
                        Painter.drawImageRegion(81, Math.max(cameraX + 81, 240 - 19 * (menuIndex - 3)), cameraY + 94, 81, 94, 95, 95, 20, (byte) 0, 20);
                    }
                } else {
                    keyPressed(KEY_0);
                }
                break;
            case STATE_TITLE_SCREEN:
                menuIndex++;
                if (menuIndex < 20) {
                    drawFadeOverlay(0xFFFFFF);
                    Painter.drawImage(20, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 3, (byte) 0, 20);
                } else {
                    keyPressed(KEY_0);
                }
        }
    }

    /**
     * Save errors are ignored so the screen always returns to STATE_MAIN_MENU. This runs from paint
     * while the state is STATE_GAME_OVER.
     */
    public void stopGame() {
        try {
            game.saveGame(); //Save current progress
        } catch (Exception e) {
        }
        setState(STATE_MAIN_MENU);
    }

    /**
     * States drawn in camera coordinates first translate Graphics by the negative camera position,
     * so drawing at Camera.x, Camera.y lands at the screen's top-left. STATE_MAIN_MENU instead
     * moves the camera to 0, 0.
     */
    protected void paint(Graphics graphics) {
        graphics.setFont(smallFont);
        switch (currentState) {
            case STATE_SPLASH:
                drawTitleTransition(graphics, STATE_SPLASH);
                break;

            case STATE_TITLE_FADE:
                drawTitleTransition(graphics, STATE_TITLE_FADE);
                break;

            case STATE_TITLE_SCREEN:
                drawTitleTransition(graphics, STATE_TITLE_SCREEN);
                break;

            case STATE_TITLE_BANNER:
                drawTitleBanner(0, 0);
                break;

            case STATE_COUNTDOWN:
                drawCountdown(graphics);
                break;

            case STATE_MAIN_MENU:
                Camera.setPosition(0, 0);
                drawMainMenu(0, 0);
                break;

            case STATE_GAME_MENU:
                graphics.translate(-Camera.x, -Camera.y);
                drawGameMenu(Camera.x, Camera.y);
                break;

            case STATE_SOUND_MENU:
                graphics.translate(-Camera.x, -Camera.y);
                drawSoundMenu(graphics, Camera.x, Camera.y);
                break;

            case STATE_STORY_PAGES:
                graphics.translate(-Camera.x, -Camera.y);
                drawFadeOverlay(0);
                drawStoryPages(graphics);
                break;

            case STATE_INFO:
                drawFadeOverlay(0);
                drawInfoScreen(graphics);
                break;

            case STATE_PLAY:
                // Updates before rendering, so each STATE_PLAY paint is one game step.
                game.update();
                game.render(graphics);
                if (paused) {
                    setState(STATE_PAUSED);
                }
                break;

            case STATE_FAILED:
                graphics.translate(-Camera.x, -Camera.y);
                drawFailedScreen(Camera.x, Camera.y);
                break;

            case STATE_PAUSED:
                // Drawn straight onto Graphics rather than queued. Clearing paused makes the
                // showNotify flag act only once.
                graphics.setColor(0xFFFF00);
                graphics.drawString("暂停", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.TOP | Graphics.HCENTER);
                paused = false;
                break;

            case STATE_DIALOGUE:
                // The level is rendered but not updated, so play stays frozen while the dialogue
                // runs.
                game.render(graphics);
                drawDialogue(graphics, Camera.x, Camera.y);
                break;

            case STATE_WORLD_MAP:
                graphics.translate(-Camera.x, -Camera.y);
                drawWorldMap(Camera.x, Camera.y);
                break;

            case STATE_WEAPONS:
                graphics.translate(-Camera.x, -Camera.y);
                drawWeaponMenu(Camera.x, Camera.y);
                break;

            // game.render draws the level under the shrinking disc; revealStage updates the
            // game only after the disc is gone.
            case STATE_REVEAL:
                game.render(graphics);
                revealStage(graphics, Camera.x, Camera.y);
                break;

            case STATE_STAGE_END:
                endStage(graphics, Camera.x, Camera.y);
                break;

            case STATE_STORY_CARD:
                graphics.translate(-Camera.x, -Camera.y);
                drawStoryCard(Camera.x, Camera.y);
                break;

            case STATE_CLOSING:
                graphics.translate(-Camera.x, -Camera.y);
                drawFadeOverlay(0);
                drawClosingScroll(graphics, Camera.x, Camera.y);
                break;

            case STATE_GAME_OVER:
                stopGame();
                break;

            case STATE_SOUND_PROMPT:
                drawSoundPrompt();
                break;
        }
        // Runs after every branch, including those that changed state, so everything queued during
        // this paint is rendered.
        drawSprites(graphics);
    }

    /**
     * Loading countdown, one step per paint. At steps 4, 8 and 12 game.setState is called with 0,
     * 1 and 2. At step 17 it switches to STATE_REVEAL with track 1 and returns before drawing
     * anything. The bar fill grows by 6 pixels per step, so the widest fill drawn is 96 pixels at
     * step 16, inside the 99-pixel inner frame.
     */
    private void drawCountdown(Graphics graphics) {
        switch (menuIndex) {
            case 4:
                game.setState((byte) 0);
                break;
            case 8:
                game.setState((byte) 1);
                break;
            case 12:
                game.setState((byte) 2);
                break;
            case 17:
                setState(STATE_REVEAL);
                audio.selectTrack(1);
                return;
        }
        graphics.translate(-Camera.x, -Camera.y);
        drawFadeOverlay(0);
        // The 102-pixel bar starts 51 pixels left of x 120, so it is centered, 30 pixels above the
        // bottom edge. The fill starts 3 pixels in from the bar's outer corner.
        int barX = Camera.x + 120 - 51, barY = Camera.y + SCREEN_HEIGHT - 30;
        Painter.drawRect((byte) 1, barX, barY, 102, 11, true, 20, 0xFFFFFF, 0);
        Painter.drawRect((byte) 1, barX + 1, barY + 1, 99, 8, false, 20, 0, 0);
        Painter.drawImageRegion(70, barX + 3, barY + 3, 0, 0, 6 * menuIndex, 5, 20, (byte) 0, 0);
        // Incremented after drawing, so step 0 shows an empty fill.
        menuIndex++;
    }

    /**
     * Grows a filled disc of color 0 centered at (120, 160) by 40 pixels of diameter per frame. At
     * frame 10 its 400-pixel diameter reaches the screen corners, which lie 200 pixels from the
     * center. Depth 30001 puts it above dialogue, which uses 30000. The stage result is decided on
     * the 12th paint, when menuIndex is 11.
     */
    private void endStage(Graphics graphics, int cameraX, int cameraY) {
        Camera.setPosition(0, 0);
        if (menuIndex < 11) {
            Painter.drawArc((byte) 2, cameraX + 120 - 20 * (menuIndex), cameraY + 160 - 20 * (menuIndex), 40 * (menuIndex), 40 * (menuIndex), 0, 360, true, 20, 0, 30001);
            ++menuIndex;
            return;
        }
        // A dead player goes to STATE_FAILED. stage is left unchanged, so a retry replays this
        // stage.
        if (GameScreen2.actors[0].hp <= 0) {
            setState(STATE_FAILED);
        } else {
            // After the world's last stage, progress moves on only when the cleared world is the
            // newest unlocked one, so replaying an earlier world unlocks nothing.
            if (GameScreen2.stage + 1 >= GameScreen2.stageCounts[GameScreen2.world]) {
                if (GameScreen2.progress <= GameScreen2.stageCounts.length && GameScreen2.world == GameScreen2.progress) {
                    GameScreen2.progress++;
                }
                // Saved after progress may have grown, so the save includes any newly unlocked
                // world.
                game.saveGame();
                // The last world leads to the closing text scroll (STATE_CLOSING). Any other world
                // returns to the world map with track 0.
                setState(((GameScreen2.world == GameScreen2.stageCounts.length - 1) ? STATE_CLOSING : STATE_WORLD_MAP));
                if (GameScreen2.world != GameScreen2.stageCounts.length - 1) {
                    audio.selectTrack(0);
                }
            } else {
                // Not the world's last stage: the next stage of the same world loads through the
                // countdown.
                GameScreen2.stage++;
                setState(STATE_COUNTDOWN);
            }
        }
    }

    /**
     * The reverse of endStage. A disc 300 pixels wide shrinks by 30 pixels per frame to nothing at
     * frame 10, over the level that paint has just rendered. On the 12th paint the game is updated
     * once, and the world and stage decide the next step: either a restartLevel call with a fixed
     * number, or moving to the stage goal and starting play. On the restartLevel branches this
     * method sets no state itself.
     */
    private void revealStage(Graphics graphics, int cameraX, int cameraY) {
        if (menuIndex < 11) {
            Painter.drawArc((byte) 2, cameraX + 120 - 15 * (10 - menuIndex), cameraY + 160 - 15 * (10 - menuIndex), 30 * (10 - menuIndex), 30 * (10 - menuIndex), 0, 360, true, 20, 0, 30001);
            ++menuIndex;
            return;
        }
        game.update();
        // Worlds 0 and 7 always call restartLevel. Worlds 2 to 5 call it on stages 0 and 2, and
        // worlds 1 and 6 only on stage 0. For example, world 3 stage 2 calls restartLevel(6),
        // while world 3 stage 1 goes straight to play.
        switch (GameScreen2.world) {
            case 0:
                game.restartLevel(13);
                break;
            case 1:
                switch (GameScreen2.stage) {
                    case 0:
                        game.restartLevel(2);
                        break;
                    default:
                        moveToTarget();
                        setState(STATE_PLAY);
                        break;
                }
                break;
            case 2:
                switch (GameScreen2.stage) {
                    case 0:
                        game.restartLevel(3);
                        break;
                    case 2:
                        game.restartLevel(4);
                        break;
                    default:
                        moveToTarget();
                        setState(STATE_PLAY);
                        break;
                }
                break;
            case 3:
                switch (GameScreen2.stage) {
                    case 0:
                        game.restartLevel(5);
                        break;
                    case 2:
                        game.restartLevel(6);
                        break;
                    default:
                        moveToTarget();
                        setState(STATE_PLAY);
                        break;
                }
                break;
            case 4:
                switch (GameScreen2.stage) {
                    case 0:
                        game.restartLevel(7);
                        break;
                    case 2:
                        game.restartLevel(8);
                        break;
                    default:
                        moveToTarget();
                        setState(STATE_PLAY);
                        break;
                }
                break;
            case 5:
                switch (GameScreen2.stage) {
                    case 0:
                        game.restartLevel(9);
                        break;
                    case 2:
                        game.restartLevel(10);
                        break;
                    default:
                        moveToTarget();
                        setState(STATE_PLAY);
                }
                break;
            case 6:
                switch (GameScreen2.stage) {
                    case 0:
                        game.restartLevel(11);
                        break;
                    default:
                        moveToTarget();
                        setState(STATE_PLAY);
                        break;
                }
                break;
            case 7:
                game.restartLevel(12);
                break;
        }
    }

    /**
     * Drawn at fixed coordinates with no camera translation. The title is source row 78 of image
     * 104; the sound menu uses row 52 and the story pages row 65.
     */
    private void drawInfoScreen(Graphics graphics) {
        drawScrollingBackground(0, 0, 0);
        Painter.drawImageRegion(104, 120, 10, 0, 78, 54, 13, 17, (byte) 0, 1);
        Painter.drawRect((byte) 1, -1, 30, 242, 1, false, 20, 0xFFFFFF, 1);
        for (int i = 0; i < infoLines.length; i++) {
            Painter.drawString((byte) 4, infoLines[i], 120, 45 + i * 30, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 1);
        }
        drawFooter(0, 0, 1);
    }

    /**
     * The page number is menuIndex. The page count is a rounded-up division, (21 - 1) / 7 + 1 = 3.
     * An out-of-range page wraps by adding the count and taking the remainder, so -1 becomes 2 and
     * 3 becomes 0.
     */
    private void drawStoryPages(Graphics graphics) {
        final int itemsPerPage = 7;
        drawScrollingBackground(Camera.x, Camera.y, 0);
        Painter.drawImageRegion(104, Camera.x + 120, Camera.y + 10, 0, 65, 54, 13, 17, (byte) 0, 111);
        storyPageCount = (storyPages.length - 1) / itemsPerPage + 1;
        if (menuIndex >= storyPageCount || menuIndex < 0) {
            menuIndex = (menuIndex + storyPageCount) % storyPageCount;
        }
        int startIdx = menuIndex * itemsPerPage;
        Painter.drawRect((byte) 1, Camera.x - 1, Camera.y + 30, 242, 1, false, 20, 0xFFFFFF, 1);
        // The index test stops at the end of storyPages, so the short last page shows only entries
        // 14 to 20.
        for (int i = 0; i < itemsPerPage && startIdx + i < storyPages.length; i++) {
            Painter.drawString((byte) 4, storyPages[startIdx + i], Camera.x + 120, 55 + i * 30 + Camera.y, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 111);
        }
        // The arrows are anchored right at x 119 and left at x 121, so they meet at the center
        // with a 2-pixel gap. Each one appears only when there is a page in its direction.
        if (menuIndex != 0) {
            Painter.drawString((byte) 4, "<<", 119 + Camera.x, 290 + Camera.y, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 111);
        }
        if (menuIndex != storyPageCount - 1) {
            Painter.drawString((byte) 4, ">>", 121 + Camera.x, 290 + Camera.y, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 111);
        }
        drawFooter(Camera.x, Camera.y, 111);
    }

    /**
     * Handles a key for the state current at entry. The switch reads currentState once, so a state
     * set inside a case takes effect from the next key or paint. drawTitleTransition also calls
     * this with KEY_0 to advance the intro.
     */
    public void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        switch (currentState) {
            // Any key skips the splash and releases its image 81.
            case STATE_SPLASH:
                Painter.releaseImage(81);
                setState(STATE_TITLE_SCREEN);
                break;

            case STATE_TITLE_FADE:
                break;

            // Any key releases the title image and starts the banner with track 0.
            case STATE_TITLE_SCREEN:
                Painter.releaseImage(20);
                setState(STATE_TITLE_BANNER);
                audio.selectTrack(0);
                break;

            case STATE_TITLE_BANNER:
                setState(STATE_MAIN_MENU);
                break;

            case STATE_COUNTDOWN:
                break;

            case STATE_MAIN_MENU:
                switch (keyCode) {
                    case KEY_UP:
                    case KEY_2:
                        // Up and down wrap between entries 0 and 3; the game menu and weapon menu
                        // wrap the same way.
                        menuIndex = (menuIndex - 1 < 0) ? 3 : menuIndex - 1;
                        break;

                    case KEY_DOWN:
                    case KEY_8:
                        menuIndex = (menuIndex + 1 > 3) ? 0 : menuIndex + 1;
                        break;

                    case KEY_FIRE:
                    case KEY_5:
                    case KEY_SOFT_LEFT:
                        switch (menuIndex) {
                            case 0:
                                // Releases image 76 and loads the saved game before opening the
                                // world map, which reads GameScreen2.progress.
                                Painter.releaseImage(76);
                                game.loadGame();
                                setState(STATE_WORLD_MAP);
                                break;
                            case 1:
                                setState(STATE_STORY_PAGES);
                                break;

                            case 2:
                                setState(STATE_INFO);
                                break;
                            case 3:
                                GameMIDlet.exit();
                                break;
                        }
                        break;

                }
                break;

            case STATE_GAME_MENU:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_PLAY);
                        break;

                    case KEY_UP:
                    case KEY_2:
                        menuIndex = (menuIndex - 1 < 0) ? 3 : menuIndex - 1;
                        break;

                    case KEY_DOWN:
                    case KEY_8:
                        menuIndex = (menuIndex + 1 > 3) ? 0 : menuIndex + 1;
                        break;

                    case KEY_FIRE:
                    case KEY_5:
                    case KEY_SOFT_LEFT:
                        switch (menuIndex) {
                            case 0:
                                setState(STATE_PLAY);
                                break;
                            case 1:
                                setState(STATE_WEAPONS);
                                break;
                            case 2:
                                setState(STATE_STORY_PAGES);

                                break;
                            case 3:
                                // Leaving play for the map switches to track 0 and moves the
                                // camera to 0, 0, where the map is drawn.
                                setState(STATE_WORLD_MAP);
                                audio.selectTrack(0);
                                Camera.setPosition(0, 0);
                                break;
                        }
                        break;
                }
                break;

            case STATE_SOUND_MENU:
                switch (keyCode) {
                    case KEY_UP:
                    case KEY_2:
                        // With only two entries, up and down set the index directly instead of
                        // wrapping.
                        menuIndex = 0;
                        break;
                    case KEY_DOWN:
                    case KEY_8:
                        menuIndex = 1;
                        break;
                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                        break;

                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                        // Entry 1 turns sound off and releases all players. Entry 0 restarts music
                        // only when sound was off, picking track 0 when returning to
                        // STATE_MAIN_MENU and track 1 otherwise. Choosing on while sound is already
                        // on leaves playback untouched.
                        if (menuIndex == 1) {
                            MusicPlayer.soundEnabled = false;
                            MusicPlayer.releaseAll();
                        } else if (!MusicPlayer.soundEnabled) {
                            MusicPlayer.soundEnabled = true;
                            if (previousState == STATE_MAIN_MENU) {
                                audio.selectTrack(0);
                            } else {
                                audio.selectTrack(1);
                            }
                        }
                        setState(previousState);
                        break;
                    case KEY_5:
                        if (menuIndex == 1) {
                            MusicPlayer.soundEnabled = false;
                            MusicPlayer.releaseAll();
                        } else if (!MusicPlayer.soundEnabled) {
                            MusicPlayer.soundEnabled = true;
                            if (previousState == STATE_MAIN_MENU) {
                                audio.selectTrack(0);
                            } else {
                                audio.selectTrack(1);
                            }
                        }
                        setState(previousState);
                        break;
                }
                break;

            case STATE_STORY_PAGES:
                switch (keyCode) {
                    // Page turns stop at the first and last page rather than wrapping. Right is
                    // matched through KEY_RIGHT_ALT, which equals KEY_RIGHT.
                    case KEY_RIGHT_ALT:
                        if (menuIndex < storyPageCount - 1) {
                            menuIndex++;
                        }
                        break;
                    case KEY_LEFT:
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                        break;
                    case KEY_SOFT_RIGHT:
                        // Both exits return to the screen that opened the pages, the main menu or
                        // the game menu.
                        menuIndex = 0;
                        setState(previousState);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        menuIndex = 0;
                        setState(previousState);
                        break;
                }
                break;

            case STATE_INFO:
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        setState(previousState);
                        break;
                }
                break;

            case STATE_PLAY:
                // Every key reaches the game first, so the right soft key also goes to handleKey
                // before it opens the game menu.
                game.handleKey(keyCode);
                switch (keyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_GAME_MENU);
                        break;
                }
                break;

            case STATE_FAILED:
                // A retry keeps GameScreen2.world and stage, so the countdown reloads the stage
                // that was just failed.
                switch (lastKeyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_WORLD_MAP);
                        audio.selectTrack(0);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        setState(STATE_COUNTDOWN);
                        break;
                }
                break;

            case STATE_PAUSED:
                switch (keyCode) {
                    // Only the right soft key resumes. updateMusic then picks track 1 for
                    // STATE_PLAY.
                    case KEY_SOFT_RIGHT:
                        setState(STATE_PLAY);
                        updateMusic();
                        break;
                }
                break;

            case STATE_DIALOGUE:
                switch (lastKeyCode) {
                    case KEY_FIRE:
                    case KEY_5:
                        // The press is only recorded, and drawDialogue acts on it in the next
                        // paint, so several presses between two paints count as one.
                        textAdvance = true;
                        break;
                }
                break;

            case STATE_WORLD_MAP:
                switch (keyCode) {
                    case KEY_FIRE:
                    case KEY_5:
                    case KEY_SOFT_LEFT:
                        // Only worlds up to progress can be entered; with progress 2, that is
                        // worlds 0, 1 and 2. A chosen world always starts at stage 0.
                        if (selection <= GameScreen2.progress) {
                            GameScreen2.world = (byte) selection;
                            GameScreen2.stage = 0;
                            setState(STATE_STORY_CARD);
                        }
                        break;
                    case KEY_LEFT:
                    case KEY_DOWN:
                    case KEY_4:
                    case KEY_8:
                        // Left, down, 4 and 8 move to the previous world, and right, up, 2 and 6
                        // to the next; both wrap over 0 to 7.
                        selection = (selection - 1 < 0) ? 7 : selection - 1;
                        break;
                    case KEY_RIGHT:
                    case KEY_UP:
                    case KEY_2:
                    case KEY_6:
                        selection = (selection + 1 > 7) ? 0 : selection + 1;
                        break;
                    case KEY_SOFT_RIGHT:
                        setState(STATE_MAIN_MENU);
                        break;
                }
                break;

            case STATE_WEAPONS:
                switch (keyCode) {
                    case KEY_UP:
                    case KEY_2:
                        menuIndex = (menuIndex - 1 < 0) ? 3 : menuIndex - 1;
                        break;

                    case KEY_DOWN:
                    case KEY_8:
                        menuIndex = (menuIndex + 1 > 3) ? 0 : menuIndex + 1;
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_5:
                    case KEY_FIRE:
                        // Presses on locked entries are ignored. A weapon chosen from the game
                        // menu is applied to actor 0 at once; one chosen before a stage leads into
                        // the loading countdown.
                        if (GameScreen2.saveFlags[menuIndex] == 1) {
                            GameScreen2.weaponLevel = (byte) menuIndex;
                            if (previousState == STATE_GAME_MENU) {
                                GameScreen2.actors[0].setAttackMode(GameScreen2.weaponLevel);
                                setState(STATE_GAME_MENU);
                            } else {
                                setState(STATE_COUNTDOWN);
                            }
                        }
                        break;

                    case KEY_SOFT_RIGHT:
                        setState(previousState);
                        break;
                }
                break;

            case STATE_STORY_CARD:
                // Left soft, fire or 5 goes on to weapon choice; right soft returns to the map.
                switch (lastKeyCode) {
                    case KEY_SOFT_RIGHT:
                        setState(STATE_WORLD_MAP);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        setState(STATE_WEAPONS);
                        break;
                }
                break;

            case STATE_SOUND_PROMPT:
                // Only the sound flag is set here. The first selectTrack call comes when the title
                // screen is left.
                switch (lastKeyCode) {
                    case KEY_SOFT_RIGHT:
                        MusicPlayer.soundEnabled = false;
                        setState(STATE_SPLASH);
                        break;
                    case KEY_SOFT_LEFT:
                    case KEY_FIRE:
                    case KEY_5:
                        MusicPlayer.soundEnabled = true;
                        setState(STATE_SPLASH);
                        break;
                }
                break;

            case STATE_CLOSING:
                break;

            case STATE_GAME_OVER:
                break;
        }
    }

    /**
     * Any release clears keyHeld. During play the game is also told through updateActive; in other
     * states releases have no further effect.
     */
    public void keyReleased(int keyCode) {
        keyHeld = false;
        if (currentState == STATE_PLAY) {
            game.updateActive();
        }
    }

    /**
     * Renders the Painter queue in ascending depth order, then empties it by setting queueSize to
     * 0, so each paint starts with an empty queue.
     */
    private void drawSprites(Graphics graphics) {
        sortSprites();
        for (int i = 0; i < Painter.queueSize; i++) {
            Painter.render(graphics, Painter.queue[i]);
        }
        Painter.queueSize = 0;
    }

    /**
     * Insertion sort of the queue's entries by Painter.depth, with the outer test skipping entries
     * already in order. Comparisons are strict, so entries of equal depth keep the order they were
     * queued in. Depths 10, 0, 1 end up as 0, 1, 10.
     */
    private void sortSprites() {
        int j;
        for (int i = 1; i < Painter.queueSize; i++) {
            if (Painter.depth[Painter.queue[i]] < Painter.depth[Painter.queue[i - 1]]) {
                j = i;
                int tmp = Painter.queue[j];
                while (j - 1 >= 0 && Painter.depth[tmp] < Painter.depth[Painter.queue[j - 1]]) {
                    Painter.queue[j] = Painter.queue[j - 1];
                    j--;
                }
                Painter.queue[j] = tmp;
            }
        }
    }

    /**
     * Returning to the foreground from STATE_PAUSED switches to STATE_PLAY and sets paused.
     * The next paint therefore runs one game update and render, then drops back to STATE_PAUSED,
     * and the player still has to press the right soft key to resume. The music is then matched to
     * whichever state results.
     */
    public void showNotify() {
        if (currentState == STATE_PAUSED) {
            setState(STATE_PLAY);
            paused = true;
            repaint(); //让前台线程进行图片的重绘
        }
        updateMusic();
    }

    /**
     * Going to the background during play switches to STATE_PAUSED. updateMusic then selects track
     * 1, the track it uses for that state.
     */
    public void hideNotify() {
        if (currentState == STATE_PLAY) {
            setState(STATE_PAUSED);
            repaint(); //让前台线程进行图片的重绘
        }
        updateMusic();
    }
    /**
     * Changing this changes both the page length and, through the halving in drawDialogue, the row
     * length.
     */
    private static final int DIALOGUE_LINE_WIDTH = 16; //Characters shown per dialogue page (two rows)

    /**
     * Starts the line fully hidden so it reveals from its first character. Callers set chapter and
     * lineIndex first.
     */
    static void loadDialogueLine() {
        currentLine = dialogueLines[chapter][lineIndex];
        lineStart = lineEnd = 0;
    }

    /**
     * A fire press does one of three things. When the whole line is shown, it loads the next line,
     * or after the last line ends the scene through advanceChapter. When the page is still
     * revealing, it shows the rest of the page at once. When the page is complete, it starts the
     * next page at lineEnd. A 20-character line reveals characters 0 to 16, then after a press 16
     * to 20.
     */
    public void drawDialogue(Graphics graphics, int cameraX, int cameraY) {
        if (textAdvance) {
            textAdvance = false;
            int fullLength = currentLine.length();
            if (lineEnd >= fullLength) {
                if (lineIndex >= dialogueLines[chapter].length - 1) {
                // No more lines in this scene — advance chapter
                    advanceChapter();
                    // Returns without drawing, since advanceChapter has already changed the state.
                    return;
                }
                lineIndex++;
                loadDialogueLine();
            } else if (lineEnd < lineStart + DIALOGUE_LINE_WIDTH) {
                lineEnd = Math.min(lineStart + DIALOGUE_LINE_WIDTH, fullLength);
            } else {
                lineStart = lineEnd;
            }
        }
        drawDialogueFrame(cameraX, cameraY + SCREEN_HEIGHT, 30000);
        int start = lineStart;
        int rows = 0;
        while (true) {
            // Rows are 8 characters, drawn 20 pixels apart. At the start of a page lineEnd equals
            // lineStart, so a single empty row is drawn before the reveal begins.
            int end = Math.min(start + DIALOGUE_LINE_WIDTH / 2, lineEnd);
            Painter.drawString((byte) 4, currentLine.substring(start, end), cameraX + 20,
                    cameraY + SCREEN_HEIGHT - 45 + rows * 20, Graphics.TOP | Graphics.LEFT, 0, 30000);
            start = end;
            if (start >= lineEnd) {
                break;
            }
            rows++;
        }
        // Gradually reveal dialogue by expanding lineEnd while capped by lineStart offset
        if (lineEnd < Math.min(lineStart + DIALOGUE_LINE_WIDTH, currentLine.length())) {
            lineEnd++;
        }
    }
    // Called when a dialogue scene ends; continues according to the finished chapter.

    public void advanceChapter() {
        // Chapters without their own case move the camera to the stage target before play resumes.
        // Chapter 16 instead goes on to the end-of-stage sequence in endStage.
        switch (chapter) {
            // Chapters 0, 4, 6, 8, 10 and 12 resume play where it stopped. Chapters 1 and 13 first
            // call startDrag with fixed coordinates.
            case 0:
                setState(STATE_PLAY);
                break;
            case 1:
                game.startDrag(322, 343);
                setState(STATE_PLAY);
                break;
            case 4:
                setState(STATE_PLAY);
                break;
            case 6:
                setState(STATE_PLAY);
                break;
            case 8:
                setState(STATE_PLAY);
                break;
            case 10:
                setState(STATE_PLAY);
                break;
            case 12:
                setState(STATE_PLAY);
                break;
            case 13:
                game.startDrag(464, 439);
                setState(STATE_PLAY);
                break;


            // Calls breakGround at every actor position and at two fixed cells, and takes 30
            // from actor 0, before play resumes.
            case 15:
                for (int i = 0; i < GameScreen2.actors.length; i++) {
                    game.breakGround(GameScreen2.actors[i].posX, GameScreen2.actors[i].posY, 8, 8);
                }

                GameScreen2.actors[0].takeDamage(30);
                game.breakGround(Camera.cellX(259, 47), Camera.cellY(259, 47), 8, 8);
                game.breakGround(Camera.cellX(349, 96), Camera.cellY(349, 96), 8, 8);
                setState(STATE_PLAY);
                break;
            case 16:
                setState(STATE_STAGE_END);
                break;
            default:
                moveToTarget();
                setState(STATE_PLAY);
                break;

        }
    }

    /**
     * goalBoxes[world][stage] supplies both values passed to Camera.toScreenX and toScreenY, so
     * world and stage must index an existing entry.
     */
    public void moveToTarget() {
        // Reads the goal for the current world and stage, converts it with the two Camera
        // functions and passes the result to startDrag. revealStage and advanceChapter call this
        // just before setting STATE_PLAY.
        int targetX = Camera.toScreenX(GameScreen2.goalBoxes[GameScreen2.world][GameScreen2.stage][0], GameScreen2.goalBoxes[GameScreen2.world][GameScreen2.stage][1]);
        int targetY = Camera.toScreenY(GameScreen2.goalBoxes[GameScreen2.world][GameScreen2.stage][0], GameScreen2.goalBoxes[GameScreen2.world][GameScreen2.stage][1]);
        game.startDrag(targetX, targetY);
    }

    /**
     * x is the left edge and y the bottom of the frame. Face values below 6 select a 39-pixel
     * portrait. Value 6 draws no portrait but still picks an 11-pixel column from image 82.
     */
    public void drawDialogueFrame(int x, int y, int zDepth) {
        // The face is read with the same chapter and lineIndex as the text, so dialogueFaces rows
        // must match dialogueLines rows in length. For example, chapter 4 has faces 1, 0, 1 for
        // its three lines.
        byte face = dialogueFaces[chapter][lineIndex];
        if (face < 6) {
            Painter.drawImageRegion(103, x, y - 41, face * 39, 0, 39, 39, 36, (byte) 0, zDepth);
        }
        Painter.drawImage(99, x, y, 36, (byte) 0, zDepth);
        Painter.drawImageRegion(82, x + 3, y - 6, dialogueFaces[chapter][lineIndex] * 11, 0, 11, 33, 36, (byte) 0, zDepth);
        // The indicator at x + 224 switches between columns 0 and 12 every two frames, since
        // (frameCount % 4) / 2 gives 0, 0, 1, 1.
        Painter.drawImageRegion(28, x + 224, y - 4, 12 * ((GameMIDlet.frameCount % 4) / 2), 0, 12, 14, 36, (byte) 0, zDepth);
    }

    /**
     * The yes label is anchored bottom-left and the no label bottom-right. This matches
     * keyPressed, where left soft turns sound on and right soft turns it off.
     */
    private void drawSoundPrompt() {
        drawFadeOverlay(0);
        Painter.drawImage(101, 107, 233, 20, (byte) 0, 10);
        Painter.drawString((byte) 4, "开启声音？", 120, 269, 17, 0xFFFFFF, 10);
        Painter.drawString((byte) 4, "是", 10, 314, 36, 0xFFFFFF, 10);
        Painter.drawString((byte) 4, "否", 230, 314, 40, 0xFFFFFF, 10);
    }

    /**
     * Menu screens and the countdown get track 0; play, the game menu, dialogue and pause get
     * track 1. Any other state, such as the intro, reveal, stage end or closing scroll, keeps
     * whatever is already playing.
     */
    public void updateMusic() {
        switch (currentState) {
            case STATE_STORY_CARD:
            case STATE_WORLD_MAP:
            case STATE_INFO:
            case STATE_SOUND_MENU:
            case STATE_STORY_PAGES:
            case STATE_MAIN_MENU:
            case STATE_COUNTDOWN:
            case STATE_WEAPONS:
                audio.selectTrack(0);
                break;
            case STATE_PLAY:
            case STATE_GAME_MENU:
            case STATE_DIALOGUE:
            case STATE_PAUSED:
                audio.selectTrack(1);
                break;
        }
    }
}
