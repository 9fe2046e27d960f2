/**
 * Holds compile-time constants for the whole program: build and debug switches, the screen size,
 * numeric ids for game states, pieces, results, sprites, sounds, icons and menus, and bit masks
 * for keys. Because they are static final primitives, the flags are constant expressions, so the
 * compiler can drop code guarded by a false flag. Ids within one group must stay distinct. Several
 * groups also carry arithmetic that other values depend on, as noted at each group.
 */
final class CDef {

    /**
     * Build switches. Two flags further down are derived from these two, so changing either one
     * also changes those.
     */
    static final boolean	bEmu		= false;
    static final boolean	bRelease	= true;

    static final boolean	bErr		= false;

    static final boolean	bDbgO		= false;
    static final boolean	bDbgM		= false;
    static final boolean	bDbgS		= false;
    static final boolean    bDbgBoard   = false;
    static final boolean	bFPS	 	= false;
    static final boolean	bMem		= false;
    static final boolean	bDbgInfo	= false;
    /**
     * Sound is the only feature switch in this block that is on in the current build.
     */
    static final boolean	bSnd	 	= true;
    static final boolean	bSprDbg		= false;

    /**
     * A cap of 20 frames per second allows 1000 / 20 = 50 milliseconds per frame.
     */
    static final boolean	bLimitFPS	= true;
    static final int		FPS			= 20;

    /////////////////////////////////////////////

    static final boolean	bTextClipping	= true;

    static final boolean	bAnimLogo		= true;
    static final boolean	bFutureIsNow	= false;

    /**
     * True only when both bEmu and bRelease are true, so it is false while bEmu is false. The flag
     * two lines below is its exact negation, so for any setting exactly one of the pair is true.
     */
    static final boolean	bNokiaS30		= bEmu && bRelease;
    static final boolean	bNokiaS40		= false;
    static final boolean	bNokiaS60		= !bEmu || !bRelease;
    static final boolean	bMotorolaV300	= true;

    static final boolean	bShowQuizNo		= false;
    /**
     * Follows bEmu, so it is false in the current build.
     */
    static final boolean	bEmuKeys		= bEmu;


	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  -- DEBUG FLAGS

	static final boolean  DEBUG_QUIZ = false;
	/**
	 * Every debug switch in this block is false, so no debug path is active.
	 */
	static final boolean DEBUG_BOOK = false;
	static final boolean DEBUG_THINK = false;
    static final boolean dbg_draw_table = false;
    static final boolean cheatBook = false;
	static final boolean DEBUG_LOAD_SAVE = false;
	static final boolean DEBUG_QUIZ_MESSAGE = false;
    static final boolean futil1 = false;
    static final boolean futil2 = false;
    static final boolean futil3 = false;

    /**
     * Declared long like INF, so they combine with other long values without conversion.
     */
    static final long razor_margin = 900;
    static final long extd_futil_margin = 500;
 	static final long futil_margin = 100;
 	static final boolean ponderingAllowed = false;


	///////////////////////////////////////////////////////////////////////////////////////////////////////////////

    static final int		SCR_W		= 240;
    static final int		SCR_H		= 320;

    static final int		ITEM_NORMAL		= 1;
    static final int		ITEM_SELECTED	= 2;
    static final int		ITEM_DISABLED	= 3;

    /**
     * Game state ids, which must stay distinct and are not contiguous. Most ids ending in 0 sit
     * one below their partner (17 and 18, 19 and 20, up to 34 and 35). STATE_CG_PAGE_ADNOTATION0
     * breaks that pattern: it is 39, one above its partner at 38.
     */
    static final int	STATE_EXPIRED				= 0;
    static final int	STATE_GAMELOFT				= 1;
    static final int	STATE_COPYRIGHT				= 2;
    static final int	STATE_LOADING				= 3;
    static final int	STATE_PRERUNNING			= 4;
    static final int	STATE_RUNNING				= 5;
    static final int	STATE_HASSOLUTION    		= 6;  //decide daca e valid input de la user (move)
    static final int	STATE_ENDGAME     			= 7;//bate Checkmate
    static final int	STATE_EXIT_ENDGAME     		= 8;//asks if user eants to exit the game
    static final int	STATE_PROMOTION    			= 9;// move promotion
    static final int	STATE_DRAW_CAPTURED			= 10;
    static final int	STATE_GAME_MESSAGE			= 11;
    static final int	STATE_SAVE_MSG				= 14;
    static final int	STATE_LOAD_MSG				= 15;
    static final int	STATE_DELETE_MSG			= 16;
    static final int	STATE_LOADSTATUS0	        = 17;
    static final int	STATE_LOADSTATUS			= 18;
    static final int	STATE_SAVEGAME0				= 19;
    static final int	STATE_SAVEGAME				= 20;
    static final int    STATE_SAVECONFIRM0          = 21;
    static final int	STATE_SAVECONFIRM			= 22;
    static final int	STATE_DELETEGAME0			= 23;
    static final int	STATE_DELETEGAME			= 24;
    static final int	STATE_DELETECONFIRM0		= 25;
    static final int	STATE_DELETECONFIRM			= 26;
    static final int	STATE_QUIZ_MESSAGE			= 27;
    static final int	STATE_QUIZ_CORRECT			= 28;
    static final int	STATE_QUIZ_ERROR			= 29;
    static final int	STATE_QUIZ_GIVE_UP			= 30;
    static final int	STATE_QUIZ_NEW_RECORD		= 31;
    static final int	STATE_QUIZ_FINISHED			= 32;
    static final int	STATE_QUIZ_INCORRECT		= 33;
    static final int	STATE_QUIZ_INTRO_0			= 34;
    static final int	STATE_QUIZ_INTRO			= 35;
    static final int	STATE_CG_PAGE_INFO			= 36;
    static final int	STATE_CG_PAGE_DESC			= 37;
    static final int	STATE_CG_PAGE_ADNOTATION	= 38;
    static final int	STATE_CG_PAGE_ADNOTATION0	= 39;
    static final int	STATE_CG_PAGE_ADNOTATION_AFTER	= 40;
    static final int	STATE_ABOUT					= 41;
    static final int	STATE_HELP					= 42;
    static final int    STATE_HINTS_ENABLED_MESSAGE = 43;
    static final int    STATE_SECTIONS_INFO			= 44;
    static final int    STATE_MENU_CHOOSE_PHONE		= 45;
	static final int STATE_OFFER_DRAW_THINKING = 46;
	static final int STATE_LOADSTATUS_CG1 = 47;
	static final int STATE_TAKEBACK = 48;
	static final int STATE_REPLAY = 49;
	static final int STATE_LOADSTATUS_CG2 = 50;
	static final int STATE_TAKE_BACK_ALL = 51;
    static final int STATE_REPLAY_ALL = 52;
    static final int STATE_PRE_TAKE_BACK_ALL = 53;
    static final int STATE_PRE_REPLAY_ALL = 54;
	static final int STATE_DO_SAVE_GAME = 55;
	static final int STATE_DELETEGAME1 = 56;
    static final int STATE_BANNER = 57;
	/**
	 * These three continue the state numbering at 58 to 60, so no state id may reuse those values.
	 */
	static final int EXIT_GAME = 58;
    static final int ACTIVE_SOUND = 59;
	static final int BACK_KEY = 60;
	static final int STATE_CHECK_LOADGAME = 61; // at start-up, check if SAVE file is present


	/**
	 * With sides 0 and 1, side ^ 1 gives the other side.
	 */
	final static byte SIDE_WHITE =  0;
	final static byte SIDE_BLACK =  1;

	/* statistics */
	final static byte STATS_NONE = 0;
	final static byte THREATENED_PIECES = 1;
	final static byte LEGAL_SQUARES = 2;
	final static byte NUM_STATS = 3;


	/**
	 * Sound levels in increasing order, from none to all.
	 */
	final static int SOUND_NONE = 0;
	final static int SOUND_SOME = 1;
	final static int SOUND_ALL = 2;

	final static byte frame = 0;


			/**
			 * Piece codes run from 1 to 12. White pieces are odd and black pieces even, and each
			 * black code is one above its white partner. So (code & 1) == 1 tests for white, and a
			 * white code + 1 gives its black counterpart. npiece, at 13, is one past the last
			 * piece.
			 */
			final static byte wpawn   = 1;
			final static byte bpawn  =  2;
			final static byte wknight = 3;
			final static byte bknight = 4;
			final static byte wking   = 5;
			final static byte bking   = 6;
			final static byte wrook   = 7;
			final static byte brook   = 8;
			final static byte wqueen  = 9;
			final static byte bqueen  = 10;
			final static byte wbishop = 11;
			final static byte bbishop = 12;
			final static byte npiece = 13;

		/**
		 * Far larger than any margin above, for example 1000000 against 900.
		 */
		final static  long INF = 1000000;
		final static int MOVE_BUFF = 60;


		final static  int LENGTH = 144;

		final static int PV_BUFF = 20;

	/**
	 * 0 means no castling; 1 to 4 are distinct castling codes.
	 */
	final static byte no_castle = 0;
	final static byte wck = 1;
	final static byte wcq = 2;
	final static byte bck = 3;
	final static byte bcq = 4;

	/**
	 * 0 means no result; each of 1 to 7 names one way a game ends.
	 */
	final static byte no_result = 0;
	final static byte stalemate = 1;
	final static byte white_is_mated = 2;
	final static byte black_is_mated = 3;
	final static byte draw_by_fifty = 4;
	final static byte draw_by_rep = 5;
	final static byte draw_by_ins_mat = 6;
	final static byte draw_by_agreement = 7;

	/**
	 * 0 means no information; the other four codes are distinct.
	 */
	final static byte no_info = 0;
	final static byte avoid_null = 1;
	final static byte exact = 2;
	final static byte u_bound = 3;
	final static byte l_bound = 4;

	final static byte null_red = 2;

	/**
	 * 0 means no piece; 1 to 6 are piece kinds without colour, unlike the coloured codes above.
	 */
	final static byte p_none = 0;
	final static byte p_pawn = 1;
	final static byte p_K = 2;
	final static byte p_Q = 3;
	final static byte p_R = 4;
	final static byte p_N = 5;
	final static byte p_B = 6;

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//  SUBOPT THINKING SEGMENT

	static final long timeForUpdateMaxThink = 100;
	static final long countUntilCheckTimeMaxThink = 50;


	/**
	 * An extent of 230 by 295 fits inside the 240 by 320 screen.
	 */
	static final int cgDescY0 = 40;
	static final int cgDescYD = 16;
	static final int cgDescDX = 230;
	static final int cgDescDY = 295;


	/**
	 * Indices into the first data set; the three font sprites occupy 3 to 5.
	 */
	static final int DATA_SPR_GAMELOFT = 0;
	static final int DATA_SPR_GAMELOFT_HALO = 1;
	static final int DATA_SPR_FUTURE = 2;
	static final int DATA_SPR_FONT0 = 3;
	static final int DATA_SPR_FONT1 = 4;
	static final int DATA_SPR_FONT2 = 5;

	/**
	 * Eleven sound entries counted from 6 occupy 6 to 16, so DATA_SP1_BIN at 17 comes right after
	 * them. Adding a sound means moving both entries that follow.
	 */
	static final int DATA_FIRST_SOUND_ID = 6;

	/**
	 * Sound ids 0 to 10; NUM_SOUNDS is their count.
	 */
	static final int SND_SELECT_PIECE = 0;
	static final int SND_MOVE_PIECE = 1;
	static final int SND_ILEGAL_MOVE = 2;
	static final int SND_CAPTURE_PIECE = 3;
	static final int SND_CHECK = 4;
	static final int SND_CHECK_MATE_WIN = 5;
	static final int SND_CHECK_MATE_LOSE = 6;
	static final int SND_STALEMATE = 7;
	static final int SND_TITLE = 8;
	static final int SND_QUIZ_CORRECT = 9;
	static final int SND_QUIZ_INCORRECT = 10;
	static final int NUM_SOUNDS = 11;


	static final int DATA_SP1_BIN = 17;
	static final int DATA_SP1_OFF = 18;


	/**
	 * Indices into a second data set, numbered from 0 again.
	 */
	static final int DATA2_DATA = 0;
	static final int DATA2_BOOK1 = 1;
	static final int DATA2_BOOK2 = 2;
	static final int DATA2_QUIZ = 3;
	static final int DATA2_CLASSIC_GAMES = 4;
	static final int DATA2_SP0_BIN = 5;
	static final int DATA2_SP0_OFF = 6;

	static final int SPR_TITLESCREEN = 0;//!< loading & main titlescreen
    static final int SPR_BACKSCREEN = 1;
	static final int SPR_ICONS = 2;
	static final int SPR_CLEPSIDRA = 3;
	static final int SPR_HINTS = 4 ;//!< hinting arrows
    static final int SPR_MARKERS = 5;
    static final int SPR_CURSOR = 6;
	/**
	 * SPR_SET equals SPR_SET_00, the first of eleven sets at ids 7 to 17. The numeric suffixes are
	 * not in id order: SPR_SET_08 is 8, while SPR_SET_01 is 17.
	 */
	static final int SPR_SET = 7;//!< model set
    static final int SPR_SET_00 = 7;//!< model set
    static final int SPR_SET_08 = 8;//!< model set
    static final int SPR_SET_02 = 9;//!< model set
    static final int SPR_SET_11 = 10;//!< model set
    static final int SPR_SET_03 = 11;//!< model set
    static final int SPR_SET_04 = 12;//!< model set
    static final int SPR_SET_05 = 13;//!< model set
    static final int SPR_SET_10 = 14;//!< model set
    static final int SPR_SET_07 = 15;//!< model set
    static final int SPR_SET_09 = 16;//!< model set
    static final int SPR_SET_01 = 17;//!< model set
	/**
	 * SPR_BOARD equals SPR_BOARD_00. Each board id is its same-suffixed set id plus 11: for
	 * example SPR_SET_02 is 9 and SPR_BOARD_02 is 20, and SPR_SET_01 is 17 and SPR_BOARD_01 is 28.
	 */
	static final int SPR_BOARD = 18;//!< board texture
    static final int SPR_BOARD_00 = 18;//!< board texture
    static final int SPR_BOARD_08 = 19;//!< board texture
    static final int SPR_BOARD_02 = 20;//!< board texture
    static final int SPR_BOARD_11 = 21;//!< board texture
    static final int SPR_BOARD_03 = 22;//!< board texture
    static final int SPR_BOARD_04 = 23;//!< board texture
    static final int SPR_BOARD_05 = 24;//!< board texture
    static final int SPR_BOARD_10 = 25;//!< board texture
    static final int SPR_BOARD_07 = 26;//!< board texture
    static final int SPR_BOARD_09 = 27;//!< board texture
    static final int SPR_BOARD_01 = 28;//!< board texture

	/**
	 * One past the highest sprite id, 28.
	 */
	static final int NUM_SPRITES = 29;



	/**
	 * Icons 0 to 8; NUM_ICONS is their count.
	 */
	static final int ICON_TAKE_BACK_ALL = 0;
	static final int ICON_TAKE_BACK = 1;
	static final int ICON_PLAY_PAUSE = 2;
	static final int ICON_REPLAY = 3;
	static final int ICON_REPLAY_ALL = 4;
	static final int ICON_FORCE_MOVE = 5;
	static final int ICON_QUICK_ADVICE = 6;
	static final int ICON_QUIZ_GIVE_UP = 7;
	static final int ICON_QUIZ_OBJECTIVES = 8;
	static final int NUM_ICONS = 9;

	/**
	 * These icons are not in the order of the statistics values: none is 20, threatened 19, legal
	 * 21 and both 18. Map each case explicitly rather than adding an offset to a STATS_ value.
	 */
	static final int ICON_STATS_NONE =  20;
	static final int ICON_STATS_THREATENED_PIECES = 19;
	static final int ICON_STATS_LEGAL_SQUARES = 21;
	static final int ICON_STATS_BOTH = 18;


	/**
	 * Each key is one bit, from bit 0 to bit 21. Pressed keys can therefore be combined into one
	 * int mask with | and tested with &.
	 */
	static final int Key_SELECT			= 1 << 0;
	static final int Key_UP				= 1 << 1;
	static final int Key_DOWN				= 1 << 2;
	static final int Key_LEFT				= 1 << 3;
	static final int Key_RIGHT			= 1 << 4;
	static final int Key_SOFT_L			= 1 << 5;
	static final int Key_SOFT_R			= 1 << 6;
	static final int Key_ON						= 1 << 7;
	static final int Key_OFF					= 1 << 8;
	static final int Key_NUM1 = 1 << 9;
	static final int Key_NUM2 = 1 << 10;
	static final int Key_NUM3 = 1 << 11;
	static final int Key_NUM4 = 1 << 12;
	static final int Key_NUM5 = 1 << 13;
	static final int Key_NUM6 = 1 << 14;
	static final int Key_NUM7 = 1 << 15;
	static final int Key_NUM8 = 1 << 16;
	static final int Key_NUM9 = 1 << 17;
	static final int Key_NUM0 = 1 << 18;
	static final int Key_STAR = 1 << 19;
	static final int Key_POUND = 1 << 20;

	static final int Key_MOUSE			= 1 << 21;

	/**
	 * Plain codes 20 to 23, not bit flags, so compare them with == rather than masking.
	 */
	static final int Canvas_KEY_SELECT = 20;
	static final int Canvas_KEY_SOFTKEY1 = 21;
	static final int Canvas_KEY_SOFTKEY2 = 22;
	static final int Canvas_KEY_SOFTKEY3 = 23;

    /**
     * Action flags, each a distinct power of two from 1 up to 524288 (bit 19), so they combine in
     * one mask.
     */
    static final int KEY_SELECT = 1;
    static final int  KEY_MOVE_UP = 2;
    static final int  KEY_MOVE_DOWN = 4;
    static final int  KEY_MOVE_LEFT = 8;
    static final int  KEY_MOVE_RIGHT = 16;
    static final int  KEY_OPEN_MENU = 32;
    static final int  KEY_TAKE_BACK = 64;
    static final int  KEY_TAKE_BACK_ALL = 128;
    static final int  KEY_REPLAY = 256;
    static final int  KEY_REPLAY_ALL = 512;
    static final int  KEY_QUICK_ADVICE = 1024;
    static final int  KEY_SWITCH_SIDES = 2048;
    static final int  KEY_FORCE_MOVE = 4096;
    static final int  KEY_OPEN_GAME_MENU = 8192;
    static final int  KEY_SQUARES_INFO = 16384;
    static final int  KEY_CANCEL = 32768;
    static final int  KEY_COMMENT = 65536;
    static final int  KEY_PLAY_PAUSE = 131072;
    static final int  KEY_OBJECTIVES = 262144;
    static final int  KEY_GIVE_UP = 524288;

    /**
     * Menu flags reuse game values. KEY_MENU_UP and KEY_MENU_DOWN equal KEY_MOVE_UP and
     * KEY_MOVE_DOWN, and KEY_MENU_SELECT equals KEY_SELECT. KEY_BACK, 8 * 1024 = 8192, equals
     * KEY_OPEN_GAME_MENU. So what a bit means depends on which screen reads it.
     */
    static final int  KEY_MENU_UP = 2;
    static final int  KEY_MENU_DOWN = 4;
    static final int  KEY_BACK = 8 * 1024;
    static final int  KEY_MENU_SELECT = 1;

    /**
     * Both of these are 1, the same bit as KEY_SELECT.
     */
    static final int KEY_SAVE_SELECT = 1;

    static final int KEY_SAVE_ENTER_EDIT_MODE = 1;

    /**
     * Number of entries per load box and per save box.
     */
    static final int NR_FILES_LOAD_BOX = 5;
    static final int NR_FILES_SAVE_BOX = 3;

    /**
     * Byte offsets in a save record. The version is at 0. The gaps between offsets leave 4 bytes
     * for the date (1 to 4), 15 for the name (5 to 19) and 5 for the turn (20 to 24). The move
     * count starts at 25.
     */
    static final byte SAVE_VERSION_INDEX = 0;
    static final byte SAVE_DATE_INDEX = 1;
    static final byte SAVE_NAME_INDEX = 5;
    static final byte SAVE_TURN_INDEX = 20;
    static final byte SAVE_NR_OF_MOVES_INDEX = 25;

    /**
     * 200 quizzes at 10 per session make 200 / 10 = 20 sessions' worth.
     */
    static final int NR_QUIZ = 200;
    static final int NR_QUIZ_PER_SESSION = 10;

    /**
     * Drill kinds 0 to 7.
     */
    static final int FIND_HUNG_PIECE_DRILL = 0;
    static final int FIND_FORK_DRILL = 1;
    static final int FIND_CHECK_DRILL = 2;
    static final int FIND_MATE_DRILL = 3;
    static final int FIND_MATE2_DRILL = 4;
    static final int FIND_AVERT_MATE_DRILL = 5;
    static final int FIND_MOVE_TO_SAFETY_DRILL = 6;
    static final int FIND_PIN_PIECE_DRILL = 7;

    /**
     * Menu ids 0 to 6.
     */
    static final byte MENU_GAME = 0;
    static final byte MENU_NEW_GAME = 1;
    static final byte MENU_ACTION = 2;
    static final byte MENU_OPTIONS = 3;
    static final byte MENU_INFO = 4;
    static final byte MENU_HELP = 5;
    static final byte MENU_CHOOSE_PHONE = 6;

    /**
     * 0 means nothing to update.
     */
    static final int UPDATE_MENU_NONE = 0;
    static final int UPDATE_MENU_INFO = 1;
    static final int UPDATE_MENU_POSITION = 2;
    static final int UPDATE_SOUND = 3;
    static final int UPDATE_SKIN = 4;
    static final int UPDATE_HINTS = 5;
    static final int UPDATE_LAST_MOVE = 6;
    static final int UPDATE_PHONE_TYPE = 7;



    /**
     * Program version 1.0.3, kept apart from the save format version below.
     */
    static final byte VERSION_MAJOR = 1;
    static final byte VERSION_MINOR = 0;
    static final byte VERSION_REVISION = 3;
	static final byte CURRENT_SAVE_VERSION = 10;
}
