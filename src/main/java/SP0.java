/**
 * Holds the integer indices of the menu-option strings in the table whose ID is 0, so code can
 * name each string instead of using a bare number. Each choice group is laid out contiguously. A
 * _0 constant marks the group's first index, an alias with the same value names that first option,
 * and a NUM_ constant gives the group size. The k-th option of a group therefore has index _0 plus
 * k, with k from 0 to NUM_ minus 1.
 */
class SP0 {
	////////////////////////////
	//  Menu Options Strings  //
	////////////////////////////
	static final int ID = 0;
	/**
	 * Indices 0 to 20 are single entries outside any group, and every value in the class is
	 * distinct apart from the _0 aliases.
	 */
	static final int MENU_OPTION_GAME = 0;
	static final int MENU_OPTION_NEW_GAME = 1;
	static final int MENU_OPTION_QUIZ_MODE = 2;
	static final int MENU_OPTION_CLASSIC_GAMES = 3;
	static final int MENU_OPTION_LOAD_GAME = 4;
	static final int MENU_OPTION_SAVE_GAME = 5;
	static final int MENU_OPTION_DELETE_GAME = 6;
	static final int MENU_OPTION_QUIT = 7;
	static final int MENU_OPTION_ACTION = 8;
	static final int MENU_OPTION_QUICK_ADVICE = 9;
	static final int MENU_OPTION_TAKE_BACK_LAST_MOVE = 10;
	static final int MENU_OPTION_TAKE_BACK_ALL_MOVES = 11;
	static final int MENU_OPTION_REPLAY_LAST_MOVE = 12;
	static final int MENU_OPTION_REPLAY_ALL_MOVES = 13;
	static final int MENU_OPTION_SWITCH_SIDES = 14;
	static final int MENU_OPTION_FORCE_MOVE = 15;
	static final int MENU_OPTION_OFFER_DRAW = 16;
	static final int MENU_OPTION_OPTIONS = 17;
	static final int MENU_OPTION_SOUND = 18;
	static final int MENU_OPTION_SKIN = 19;
	static final int MENU_OPTION_ORIENTATION = 20;
	/**
	 * Sound group spans 21 to 23, so MENU_OPTION_SOUND_ALL is position 2 of NUM_SOUND_OPTIONS.
	 */
	static final int MENU_OPTION_SOUND_0 = 21; // MENU_OPTION_SOUND_NONE
	static final int MENU_OPTION_SOUND_NONE = 21;
	static final int MENU_OPTION_SOUND_SOME = 22;
	static final int MENU_OPTION_SOUND_ALL = 23;
	static final int NUM_SOUND_OPTIONS = 3;
	/**
	 * Skin group spans 24 to 34, 11 entries matching NUM_SKINS, but the numeric suffixes do not
	 * follow index order: MENU_OPTION_SKIN_08 is position 1 and MENU_OPTION_SKIN_01 is position
	 * 10, so a position must not be read as its suffix.
	 */
	static final int MENU_OPTION_SKIN_0 = 24; // MENU_OPTION_SKIN_00
	static final int MENU_OPTION_SKIN_00 = 24;
	static final int MENU_OPTION_SKIN_08 = 25;
	static final int MENU_OPTION_SKIN_02 = 26;
	static final int MENU_OPTION_SKIN_11 = 27;
	static final int MENU_OPTION_SKIN_03 = 28;
	static final int MENU_OPTION_SKIN_04 = 29;
	static final int MENU_OPTION_SKIN_05 = 30;
	static final int MENU_OPTION_SKIN_10 = 31;
	static final int MENU_OPTION_SKIN_07 = 32;
	static final int MENU_OPTION_SKIN_09 = 33;
	static final int MENU_OPTION_SKIN_01 = 34;
	static final int NUM_SKINS = 11;
	/**
	 * Orientation (35 to 36) and last-move (37 to 38) are two-entry groups; since every value here
	 * is a literal, resizing a group means renumbering each later constant by hand.
	 */
	static final int MENU_OPTION_ORIENTATION_0 = 35; // MENU_OPTION_WHITE_IS_DOWN
	static final int MENU_OPTION_WHITE_IS_DOWN = 35;
	static final int MENU_OPTION_WHITE_IS_UP = 36;
	static final int NUM_ORIENTATIONS = 2;
	static final int MENU_OPTION_LAST_MOVE_0 = 37; // MENU_OPTION_LAST_MOVE_ENABLED
	static final int MENU_OPTION_LAST_MOVE_ENABLED = 37;
	static final int MENU_OPTION_LAST_MOVE_DISABLED = 38;
	static final int NUM_LAST_MOVE = 2;
	static final int MENU_OPTION_INFO = 39;
	static final int MENU_OPTION_CAPTURED_PIECES = 40;  
	static final int MENU_OPTION_STATS = 41;
	static final int MENU_OPTION_HINTS = 42;
	static final int MENU_OPTION_HELP = 43;
	static final int MENU_OPTION_SECTIONS_INFO = 44;
	static final int MENU_OPTION_ABOUT = 45;
	// Help and About menu
	static final int MENU_OPTION_LAST_MOVE = 46;
	static final int MENU_OPTION_HELP_TITLE = 47; // Generic Help self title
	// Stats submenu
	static final int MENU_OPTION_STATS_0 = 48; // MENU_OPTION_STATS_NONE	
	static final int MENU_OPTION_STATS_NONE = 48;
	static final int MENU_OPTION_THREATED_PIECES = 49;
	static final int MENU_OPTION_LEGAL_SQUARES = 50; // Possible moves
	
	static final int NUM_STATS = 3;
	// Hints submenu	
	static final int MENU_OPTION_HINTS_0 = 51; // MENU_OPTION_HINTS_ENABLED
	static final int MENU_OPTION_HINTS_ENABLED = 51;
	static final int MENU_OPTION_HINTS_DISABLED = 52;
	static final int NUM_HINTS = 2;
	// New Game menu
	static final int MENU_OPTION_NEW_GAME_TITLE = 53;
	static final int MENU_OPTION_GAME_TYPE = 54;
	static final int MENU_OPTION_HUMAN_COLOR = 55;
	static final int MENU_OPTION_SKILL = 56;
	static final int MENU_OPTION_MAX_SEC_PER_MOVE = 57;
	// Game Type
	static final int MENU_OPTION_GAME_TYPE_0 = 58; // MENU_OPTION_HUMAN_VS_CPU
	static final int MENU_OPTION_HUMAN_VS_CPU = 58;
	static final int MENU_OPTION_HUMAN_VS_HUMAN = 59;
	static final int MENU_OPTION_CPU_VS_CPU = 60;
	static final int NUM_GAME_TYPES = 3;
	// Human Color
	static final int MENU_OPTION_HUMAN_COLOR_0 = 61; // MENU_OPTION_WHITE
	static final int MENU_OPTION_WHITE = 61;
	static final int MENU_OPTION_BLACK = 62;	
	static final int NUM_HUMAN_COLORS = 2;
	// Opponent Skill
	static final int MENU_OPTION_SKILL_0 = 63; // MENU_OPTION_MONKEY	
	static final int MENU_OPTION_MONKEY = 63;
	static final int MENU_OPTION_CHILD = 64;
	static final int MENU_OPTION_NEWCOMER = 65;
	static final int MENU_OPTION_BEGINNER = 66;
	static final int MENU_OPTION_APPRENTICE = 67;
	static final int MENU_OPTION_DISCIPLE = 68;
	static final int MENU_OPTION_ADEPT = 69;
	static final int MENU_OPTION_INTERMEDIATE = 70;
	static final int MENU_OPTION_SKILLED = 71;
	static final int MENU_OPTION_EXPERT = 72;
	static final int MENU_OPTION_MASTER = 73;
	/**
	 * Evaluates to 11, matching the skill entries 63 through 73, so MENU_OPTION_MASTER is position
	 * 10.
	 */
	static final int NUM_SKILLS = 192 - 181;
	
	/**
	 * Literal total kept apart from the indices above, so adding a string means updating it by
	 * hand.
	 */
	static final int NUM_STRINGS = 81;  
}
