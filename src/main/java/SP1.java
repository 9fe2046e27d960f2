/**
 * Names the indices of the text strings in the table whose ID is 1, covering save, load and delete
 * prompts, quiz messages, promotion choices, end-of-game results, and multi-page About,
 * section-info, help and quiz texts. Indices 0 to 97 are literals. From ABOUT_PAGES on, most
 * blocks start at the previous block's base plus its count, so each base constant is the first
 * index of a run and its NUM_ constant is the run length. NUM_STRINGS is computed from the last
 * index and comes to 155.
 */
class SP1 {
	////////////////////////////
	//  Text Menu Strings     //
	////////////////////////////
	static final int ID = 1;
	/**
	 * Single prompts and labels take literal indices 0 to 96, one per string.
	 */
	static final int TEXT_SAVE_GAME = 0;
	static final int TEXT_1_GAME_NAME = 1;
	static final int TEXT_2_SAVED_GAMES = 2;
	static final int TEXT_BACK = 3;
	static final int TEXT_OK = 4;
	static final int TEXT_RESUME = 5;
	static final int TEXT_START_GAME = 6;
	static final int TEXT_LOAD_GAME = 7;
	static final int TEXT_GAME_SAVED = 8;
	static final int TEXT_GAME_LOADED = 9;
	static final int TEXT_GAME_DELETED = 10;
	static final int TEXT_DELETE_GAME = 11;
	static final int TEXT_1_DELETE = 12;
	static final int TEXT_2_CANCEL = 13;
	static final int TEXT_1_OVERWRITE = 14;
	static final int TEXT_CAPTURED_PIECES = 15;
	static final int TEXT_CAPTURED_BY_WHITE = 16;
	static final int TEXT_CAPTURED_BY_BLACK = 17;
	static final int TEXT_PUZZLE_NO = 18;
	static final int TEXT_START = 19;
	static final int TEXT_CORRECT = 20;
	static final int TEXT_INCORRECT = 21;
	static final int TEXT_RESIGNED = 22;
	static final int TEXT_SCORE = 23;
	static final int TEXT_TOTAL_SCORE = 24;
	static final int TEXT_NEXT_PUZZLE = 25;
	static final int TEXT_RETRY = 26;
	static final int TEXT_GIVE_UP = 27;
	static final int TEXT_CHECK = 28;  
	static final int TEXT_ILEGAL_MOVE = 29;
	static final int TEXT_CHESSGAME = 30;
	static final int TEXT_QUICKSAVE = 31;
	static final int QUIZ_SAVE_NAME = 32;
	static final int GAME_SAVE_NAME = 33;
	static final int TEXT_DATE = 34;
	static final int TEXT_MOVES = 35;
	static final int TEXT_HUMAN = 36;
	// New Menu
	static final int TEXT_OPPONENT = 37;
	static final int TEXT_OPPONENT_HUMAN = 38;
	static final int TEXT_OP_MAX_TIME = 39;
	static final int TEXT_PROMOTION = 40;
	static final int TEXT_PROMOTE_PAWN_TO = 41;
	/**
	 * Promotion choices run queen, rook, bishop, knight at 42 to 45, while the TEXT_PROMO_ block
	 * further down starts with knight.
	 */
	static final int TEXT_1_QUEEN = 42;
	static final int TEXT_2_ROOK = 43;
	static final int TEXT_3_BISHOP = 44;
	static final int TEXT_4_KNIGHT = 45;
	// Max Time Per Move
	static final int TEXT_SECOND = 46;
	static final int TEXT_SECONDS = 47;
	static final int TEXT_INFINITE = 48;
	static final int TEXT_STALEMATE = 49;
	static final int TEXT_DRAW_50_MOVES_NO_PROGRESS = 50;
	static final int TEXT_DRAW_THIRD_REPETITION = 51;
	static final int TEXT_WHITE_WAS_MATED = 52;
	static final int TEXT_BLACK_WAS_MATED = 53;
	static final int TEXT_BEST_SCORE = 54;
	static final int TEXT_BEST_RECORD_SCORE = 55;
	static final int TEXT_NEW_RECORD = 56;
	static final int TEXT_YOUR_RECORD = 57;
	static final int TEXT_OLD_RECORD = 58;
	static final int TEXT_FINISHED = 59; 
	static final int TEXT_YOUR_SCORE = 60;
	static final int TEXT_RECORD = 61;
	// Icon message
	static final int TEXT_TO_MENU = 62;
	static final int TEXT_THINKING = 63;	
	// About
	static final int TEXT_VERSION = 64;
	
	static final int TEXT_ICON_MENU = 65;

	// Others
	static final int TEXT_DRAW_ACCEPTED = 66;
	static final int TEXT_DRAW_REJECTED = 67;
	static final int TEXT_UI_WHITE = 68;
	static final int TEXT_UI_MOVE_WHITE = 69;
	static final int TEXT_UI_BLACK = 70;
	static final int TEXT_UI_MOVE_BLACK = 71;
	/**
	 * The take-back-all message is split across two consecutive strings, 72 and 73.
	 */
	static final int TEXT_TAKE_BACK_ALL_PART_1 = 72;
	static final int TEXT_TAKE_BACK_ALL_PART_2 = 73;
	static final int TEXT_CG_EVENT = 74;
	static final int TEXT_CG_SITE = 75;
	static final int TEXT_CG_ROUND = 76;
	static final int TEXT_CG_DATE = 77;
	static final int TEXT_CG_WHITE = 78;
	static final int TEXT_CG_BLACK = 79;
	static final int TEXT_CG_RESULT = 80;
	static final int TEXT_CG_ALL_TAKEN_BACK = 81;
	static final int TEXT_CG_ALL_REPLAYED = 82;
	static final int TEXT_NEXT = 83;
	static final int TEXT_PREV = 84;
	static final int TEXT_EDIT = 85;
	static final int TEXT_CLEAR = 86;
	static final int TEXT_PUZZLE = 87;
	static final int TEXT_QUIZ_INTRO = 88;
	static final int TEXT_DRAW_INS_MATERIAL = 89;
	static final int TEXT_LOADING = 90;  // Loading game...
	static final int TEXT_ERR_NO_MEMORY = 91;
	static final int TEXT_ERR_TOO_MANY_SAVED = 92;
	static final int TEXT_PRESS_ANY_KEY = 93;
	static final int TEXT_OPENING_HINTS_TITLE = 94;
	static final int TEXT_OPENING_HINTS = 95;
	
	static final int TEXT_ABOUT_TITLE = 96;
	/**
	 * About pages start at 97, the same value as TEXT_ABOUT_0, which anchors every derived index
	 * below.
	 */
	static final int ABOUT_PAGES = 97;
	static final int TEXT_ABOUT_0 = ABOUT_PAGES; // First About page
	static final int TEXT_ABOUT_1 = TEXT_ABOUT_0 + 1;
	static final int TEXT_ABOUT_2 = TEXT_ABOUT_0 + 2;
	static final int TEXT_ABOUT_3 = TEXT_ABOUT_0 + 3;
	static final int TEXT_ABOUT_4 = TEXT_ABOUT_0 + 4;
	static final int TEXT_ABOUT_5 = TEXT_ABOUT_0 + 5;
	static final int TEXT_ABOUT_6 = TEXT_ABOUT_0 + 6;
	static final int TEXT_ABOUT_7 = TEXT_ABOUT_0 + 7;
	/**
	 * Counts 104 - 97 + 1 = 8 pages; adding a page means adding its constant and pointing this
	 * expression at it.
	 */
	static final int NUM_ABOUT_PAGES = TEXT_ABOUT_7 - TEXT_ABOUT_0 + 1;
	
	/**
	 * Starts right after the About pages at 97 + 8 = 105, so the five titles fill 105 to 109.
	 */
	static final int SECTIONS_INFO_TITLES = TEXT_ABOUT_0 + NUM_ABOUT_PAGES;
	static final int TEXT_SECTIONS_INFO_TITLE_0 = SECTIONS_INFO_TITLES; // First title
	static final int TEXT_SECTIONS_INFO_TITLE_1 = SECTIONS_INFO_TITLES + 1;
	static final int TEXT_SECTIONS_INFO_TITLE_2 = SECTIONS_INFO_TITLES + 2;
	static final int TEXT_SECTIONS_INFO_TITLE_3 = SECTIONS_INFO_TITLES + 3;
	static final int TEXT_SECTIONS_INFO_TITLE_4 = SECTIONS_INFO_TITLES + 4;
	static final int NUM_SECTIONS_INFO_TITLES = TEXT_SECTIONS_INFO_TITLE_4 - TEXT_SECTIONS_INFO_TITLE_0 + 1;
	
	/**
	 * Starts at 105 + 5 = 110; TEXT_SECTIONS_INFO1 is the first text despite its suffix, and the
	 * texts fill 110 to 114.
	 */
	static final int SECTIONS_INFO_TEXTS = SECTIONS_INFO_TITLES + NUM_SECTIONS_INFO_TITLES;
	static final int TEXT_SECTIONS_INFO1 = SECTIONS_INFO_TEXTS; // First text
	/**
	 * Literal count, unlike the derived title count, so it does not follow changes to the title
	 * constants.
	 */
	static final int NUM_SECTIONS_INFO_TEXTS = 5;
	
	/**
	 * Help pages begin at 110 + 5 = 115 and, with five pages, cover 115 to 119.
	 */
	static final int FIRST_PAGE_HELP = SECTIONS_INFO_TEXTS + NUM_SECTIONS_INFO_TEXTS;
	static final int NUM_HELP_PAGES = 5;
	
	/**
	 * FIRST_TITLE_HELP and QUIZ_TITLE_TEXTS are literals not derived from FIRST_PAGE_HELP, so
	 * growing an earlier block leaves them in place; indices 120 to 129 are named by no constant
	 * here.
	 */
	static final int FIRST_TITLE_HELP = 130;
	static final int QUIZ_TITLE_TEXTS = 131;
	static final int TEXT_QUIZ_TITLE_0 = QUIZ_TITLE_TEXTS; // First Quiz option Title
	static final int TEXT_QUIZ_TITLE_1 = QUIZ_TITLE_TEXTS + 1;
	static final int TEXT_QUIZ_TITLE_2 = QUIZ_TITLE_TEXTS + 2;
	static final int TEXT_QUIZ_TITLE_3 = QUIZ_TITLE_TEXTS + 3;
	static final int TEXT_QUIZ_TITLE_4 = QUIZ_TITLE_TEXTS + 4;
	static final int TEXT_QUIZ_TITLE_5 = QUIZ_TITLE_TEXTS + 5;
	static final int TEXT_QUIZ_TITLE_6 = QUIZ_TITLE_TEXTS + 6;
	static final int TEXT_QUIZ_TITLE_7 = QUIZ_TITLE_TEXTS + 7;	
	/**
	 * Evaluates to 138 - 131 + 1 = 8 titles.
	 */
	static final int NUM_QUIZ_TITLE_TEXTS = TEXT_QUIZ_TITLE_7 - TEXT_QUIZ_TITLE_0 + 1;  	
	
	/**
	 * Descriptions follow the last title directly at 138 + 1 = 139, filling 139 to 146.
	 */
	static final int QUIZ_DESC_TEXTS = TEXT_QUIZ_TITLE_7 + 1;
	static final int TEXT_QUIZ_DESC_0 = QUIZ_DESC_TEXTS; // First Quiz option Description
	static final int TEXT_QUIZ_DESC_1 = QUIZ_DESC_TEXTS + 1;
	static final int TEXT_QUIZ_DESC_2 = QUIZ_DESC_TEXTS + 2;
	static final int TEXT_QUIZ_DESC_3 = QUIZ_DESC_TEXTS + 3;
	static final int TEXT_QUIZ_DESC_4 = QUIZ_DESC_TEXTS + 4;
	static final int TEXT_QUIZ_DESC_5 = QUIZ_DESC_TEXTS + 5;
	static final int TEXT_QUIZ_DESC_6 = QUIZ_DESC_TEXTS + 6;
	static final int TEXT_QUIZ_DESC_7 = QUIZ_DESC_TEXTS + 7;
	static final int NUM_QUIZ_DESC_TEXTS = TEXT_QUIZ_DESC_7 - TEXT_QUIZ_DESC_0 + 1;	
	
	/**
	 * Promotion piece names start at 139 + 8 = 147: knight 147, rook 148, bishop 149, queen 150.
	 */
	static final int TEXT_PROMO_KNIGHT = QUIZ_DESC_TEXTS + NUM_QUIZ_DESC_TEXTS;
	static final int TEXT_PROMO_ROOK = TEXT_PROMO_KNIGHT + 1;
	static final int TEXT_PROMO_BISHOP = TEXT_PROMO_KNIGHT + 2; 
	static final int TEXT_PROMO_QUEEN = TEXT_PROMO_KNIGHT + 3;
	
	/**
	 * Quit prompt is 147 + 4 = 151, right after the promotion block.
	 */
	static final int TEXT_QUIT_GAME = TEXT_PROMO_KNIGHT + 4;
	
	/**
	 * The sound prompt and its yes and no answers take 152, 153 and 154.
	 */
	static final int TEXT_ACTIVE_SOUND = TEXT_QUIT_GAME + 1;
	static final int TEXT_YES = TEXT_QUIT_GAME + 2;
	static final int TEXT_NO = TEXT_QUIT_GAME + 3;
	/**
	 * One past TEXT_NO, so 155; a string added after TEXT_NO must become the base of this
	 * expression.
	 */
	static final int NUM_STRINGS = TEXT_NO + 1;

}
