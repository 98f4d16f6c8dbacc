/*
 * Maps raw device key codes to application actions. Shared, mutable KeyDetails objects hold the
 * current code for each physical key. remapKeys first replaces some of those codes according to a
 * device identifier string, then applies any codes stored in ConfigurationManager. performsAction
 * compares an incoming code against the current codes to decide whether it triggers a given
 * action. Keys with no hardware equivalent get placeholder codes counted upward from a fixed
 * start, which isNonexistentKeyCode recognises. The identifier saved by remapKeys, the qwerty
 * configuration flags and the platform's touch support together decide which keys each action
 * accepts.
 */
package com.welvavex.mobile.keys;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;

/**
 * All state is static, so the whole application shares one mapping: changing a keyCode through any
 * reference changes what performsAction matches for every caller.
 */
public class Keys {
	/**
	 * These values serve as case labels in performsAction's switch, so each must stay a distinct
	 * compile-time constant; a duplicate value would stop compilation.
	 */
	public static final int ACTION_MAP_TYPE_DOWN = 3;
	public static final int ACTION_MAP_TYPE_UP = 4;
	public static final int ACTION_ZOOM_IN = 1;
	public static final int ACTION_ZOOM_OUT = 2;
	
	public static final int ACTION_PAN_UP_LEFT = 7;
	public static final int ACTION_PAN_UP = 8;
	public static final int ACTION_PAN_UP_RIGHT = 9;
	public static final int ACTION_PAN_LEFT = 10;
	public static final int ACTION_CENTER = 11;
	public static final int ACTION_PAN_RIGHT = 12;
	public static final int ACTION_PAN_DOWN_LEFT = 13;
	public static final int ACTION_PAN_DOWN = 14;
	public static final int ACTION_PAN_DOWN_RIGHT = 15;
	
	public static final int ACTION_HELP = 16;
	public static final int ACTION_BACK = 17;
	
	public static final int ACTION_MAP_AERIAL = 18;
	public static final int ACTION_MAP_MARINE = 19;
	public static final int ACTION_MAP_STREET = 20;
	public static final int ACTION_MAP_TOPO = 21;
	
	public static final int ACTION_FULLSCREEN = 22;

	public static final int ACTION_PREV_WAYPOINT = 23;
	public static final int ACTION_NEXT_WAYPOINT = 24;

	public static final int ACTION_SELECT = 25;	

	public static final int ACTION_CUSTOM_0 = 26;
	public static final int ACTION_CUSTOM_1 = 27;
	public static final int ACTION_CUSTOM_2 = 28;
	public static final int ACTION_CUSTOM_3 = 29;
	public static final int ACTION_CUSTOM_4 = 30;
	public static final int ACTION_CUSTOM_5 = 31;
	public static final int ACTION_CUSTOM_6 = 32;
	public static final int ACTION_CUSTOM_7 = 33;
	public static final int ACTION_CUSTOM_8 = 34;
	public static final int ACTION_CUSTOM_9 = 35;
	public static final int ACTION_CUSTOM_N = 36;
	public static final int ACTION_CUSTOM_S = 37;
	public static final int ACTION_CUSTOM_W = 38;
	public static final int ACTION_CUSTOM_E = 39;
	
	public static final int ACTION_TAB_FORWARD = 40;
	public static final int ACTION_TAB_BACKWARDS = 41;

	public static final int ACTION_COMPASS_MARK_POINT = 42;
	public static final int ACTION_MAP_MARK_POINT = 6;
	public static final int ACTION_RECORD_MEDIA = 5;
	
	/**
	 * performsAction has no case for ACTION_SHIFT or ACTION_SPACE, so it returns false for them
	 * whatever key is passed.
	 */
	public static final int ACTION_SHIFT = 57;
	public static final int ACTION_SPACE = 58;
	
	public static final int ACTION_CUSTOM_POUND = 59;
	public static final int ACTION_CUSTOM_STAR = 60;
	
	/**
	 * Pairs a key code with a display name. Instances are mutated in place by remapKeys and
	 * loadKeycodesFromConfigManager, so code holding a reference always reads the current code
	 * rather than the value at construction.
	 */
	public static class KeyDetails {
		public int keyCode;
		public String name;
		public KeyDetails(int keyCode, String name){
			this.keyCode=keyCode;
			this.name=name;
		}
	}
	
	public static KeyDetails KEY_CODE_MENU;
	
	private static final int INITIAL_NONEXISTENT_KEY_CODE = 65534;
	
	// must be initialised before the key codes below that request nonexistent key codes
	private static int nextNonexistentKeyCode = Keys.getInitialNonexistentKeyCode();
	
	/**
	 * Letter and digit defaults equal the character values, for example 'A' is 65 and 'a' is 97,
	 * which is why performsAction can also test letters with (char)keyCode comparisons.
	 */
	public static KeyDetails KEY_CODE_UPPER_A = new KeyDetails(65, "A");
	public static KeyDetails KEY_CODE_UPPER_B = new KeyDetails(66, "B");
	public static KeyDetails KEY_CODE_UPPER_C = new KeyDetails(67, "C");
	public static KeyDetails KEY_CODE_UPPER_D = new KeyDetails(68, "D");
	public static KeyDetails KEY_CODE_UPPER_E = new KeyDetails(69, "E");
	public static KeyDetails KEY_CODE_UPPER_F = new KeyDetails(70, "F");
	public static KeyDetails KEY_CODE_UPPER_G = new KeyDetails(71, "G");
	public static KeyDetails KEY_CODE_UPPER_H = new KeyDetails(72, "H");
	public static KeyDetails KEY_CODE_UPPER_I = new KeyDetails(73, "I");
	public static KeyDetails KEY_CODE_UPPER_J = new KeyDetails(74, "J");
	public static KeyDetails KEY_CODE_UPPER_K = new KeyDetails(75, "K");
	public static KeyDetails KEY_CODE_UPPER_L = new KeyDetails(76, "L");
	public static KeyDetails KEY_CODE_UPPER_M = new KeyDetails(77, "M");
	public static KeyDetails KEY_CODE_UPPER_N = new KeyDetails(78, "N");
	public static KeyDetails KEY_CODE_UPPER_O = new KeyDetails(79, "O");
	public static KeyDetails KEY_CODE_UPPER_P = new KeyDetails(80, "P");
	public static KeyDetails KEY_CODE_UPPER_Q = new KeyDetails(81, "Q");
	public static KeyDetails KEY_CODE_UPPER_R = new KeyDetails(82, "R");
	public static KeyDetails KEY_CODE_UPPER_S = new KeyDetails(83, "S");
	public static KeyDetails KEY_CODE_UPPER_T = new KeyDetails(84, "T");
	public static KeyDetails KEY_CODE_UPPER_U = new KeyDetails(85, "U");
	public static KeyDetails KEY_CODE_UPPER_V = new KeyDetails(86, "V");
	public static KeyDetails KEY_CODE_UPPER_W = new KeyDetails(87, "W");
	public static KeyDetails KEY_CODE_UPPER_X = new KeyDetails(88, "X");
	public static KeyDetails KEY_CODE_UPPER_Y = new KeyDetails(89, "Y");
	public static KeyDetails KEY_CODE_UPPER_Z = new KeyDetails(90, "Z");

	public static KeyDetails KEY_CODE_LOWER_A = new KeyDetails(97, "a");
	public static KeyDetails KEY_CODE_LOWER_B = new KeyDetails(98, "b");
	public static KeyDetails KEY_CODE_LOWER_C = new KeyDetails(99, "c");
	public static KeyDetails KEY_CODE_LOWER_D = new KeyDetails(100, "d");
	public static KeyDetails KEY_CODE_LOWER_E = new KeyDetails(101, "e");
	public static KeyDetails KEY_CODE_LOWER_F = new KeyDetails(102, "f");
	public static KeyDetails KEY_CODE_LOWER_G = new KeyDetails(103, "g");
	public static KeyDetails KEY_CODE_LOWER_H = new KeyDetails(104, "h");
	public static KeyDetails KEY_CODE_LOWER_I = new KeyDetails(105, "i");
	public static KeyDetails KEY_CODE_LOWER_J = new KeyDetails(106, "j");
	public static KeyDetails KEY_CODE_LOWER_K = new KeyDetails(107, "k");
	public static KeyDetails KEY_CODE_LOWER_L = new KeyDetails(108, "l");
	public static KeyDetails KEY_CODE_LOWER_M = new KeyDetails(109, "m");
	public static KeyDetails KEY_CODE_LOWER_N = new KeyDetails(110, "n");
	public static KeyDetails KEY_CODE_LOWER_O = new KeyDetails(111, "o");
	public static KeyDetails KEY_CODE_LOWER_P = new KeyDetails(112, "p");
	public static KeyDetails KEY_CODE_LOWER_Q = new KeyDetails(113, "q");
	public static KeyDetails KEY_CODE_LOWER_R = new KeyDetails(114, "r");
	public static KeyDetails KEY_CODE_LOWER_S = new KeyDetails(115, "s");
	public static KeyDetails KEY_CODE_LOWER_T = new KeyDetails(116, "t");
	public static KeyDetails KEY_CODE_LOWER_U = new KeyDetails(117, "u");
	public static KeyDetails KEY_CODE_LOWER_V = new KeyDetails(118, "v");
	public static KeyDetails KEY_CODE_LOWER_W = new KeyDetails(119, "w");
	public static KeyDetails KEY_CODE_LOWER_X = new KeyDetails(120, "x");
	public static KeyDetails KEY_CODE_LOWER_Y = new KeyDetails(121, "y");
	public static KeyDetails KEY_CODE_LOWER_Z = new KeyDetails(122, "z");
	
	public static KeyDetails KEY_CODE_COMMA = new KeyDetails(44, ","); 
	public static KeyDetails KEY_CODE_FULLSTOP = new KeyDetails(46, "."); 
	
	public static KeyDetails KEY_CODE_1 = new KeyDetails(49, "1"); 
	public static KeyDetails KEY_CODE_2 = new KeyDetails(50, "2"); 
	public static KeyDetails KEY_CODE_3 = new KeyDetails(51, "3");
	public static KeyDetails KEY_CODE_4 = new KeyDetails(52, "4"); 
	public static KeyDetails KEY_CODE_5 = new KeyDetails(53, "5"); 
	public static KeyDetails KEY_CODE_6 = new KeyDetails(54, "6"); 
	public static KeyDetails KEY_CODE_7 = new KeyDetails(55, "7"); 
	public static KeyDetails KEY_CODE_8 = new KeyDetails(56, "8"); 
	public static KeyDetails KEY_CODE_9 = new KeyDetails(57, "9"); 
	public static KeyDetails KEY_CODE_0 = new KeyDetails(48, "0"); 
	
	public static KeyDetails KEY_CODE_STAR = new KeyDetails(42, "*"); 
	public static KeyDetails KEY_CODE_POUND = new KeyDetails(35, "#");
	public static KeyDetails KEY_CODE_QUESTION = new KeyDetails(63, "?"); 
	
	/**
	 * Secondary digits default to the codes of lowercase letters, shown in the trailing comments;
	 * SECONDARY_0 and LOWER_P are both 112. performsAction only consults secondary codes when a
	 * qwerty flag is set, and then one press can satisfy both a letter test and a secondary digit
	 * test.
	 */
	public static KeyDetails KEY_CODE_SECONDARY_0 = new KeyDetails(112, "secondary 0");// p 
	public static KeyDetails KEY_CODE_SECONDARY_1 = new KeyDetails(113, "secondary 1");// q
	public static KeyDetails KEY_CODE_SECONDARY_2 = new KeyDetails(119, "secondary 2");// w
	public static KeyDetails KEY_CODE_SECONDARY_3 = new KeyDetails(101, "secondary 3");// e 
	public static KeyDetails KEY_CODE_SECONDARY_4 = new KeyDetails(114, "secondary 4");// r
	public static KeyDetails KEY_CODE_SECONDARY_5 = new KeyDetails(116, "secondary 5");// t
	public static KeyDetails KEY_CODE_SECONDARY_6 = new KeyDetails(121, "secondary 6");// y 
	public static KeyDetails KEY_CODE_SECONDARY_7 = new KeyDetails(117, "secondary 7");// u 
	public static KeyDetails KEY_CODE_SECONDARY_8 = new KeyDetails(105, "secondary 8");// i
	public static KeyDetails KEY_CODE_SECONDARY_9 = new KeyDetails(111, "secondary 9"); // o 
	
	/**
	 * These default to the same codes as KEY_CODE_STAR and KEY_CODE_POUND, 42 and 35, until
	 * configuration overrides them.
	 */
	public static KeyDetails KEY_CODE_SECONDARY_STAR = new KeyDetails(42, "secondary 15");
	public static KeyDetails KEY_CODE_SECONDARY_POUND = new KeyDetails(35, "secondary 10");
	
	/**
	 * Holds the identifier last passed to remapKeys. isBlackberry, isSuretype, isAndroid and
	 * several performsAction cases read it, so they reflect the most recent remap. It starts
	 * empty, which matches no device branch.
	 */
	private static String identifier = "";
	public static String keyType = null;
	
	/**
	 * Negative defaults for soft and navigation keys. remapKeys or stored configuration replaces
	 * them per device.
	 */
	public static KeyDetails KEY_CODE_SOFT_LEFT = new KeyDetails(-20, "Left Soft Key");
	public static KeyDetails KEY_CODE_SOFT_RIGHT = new KeyDetails(-21, "Right Soft Key");
	
	public static KeyDetails KEY_CODE_UP = new KeyDetails(-10, "Keypad Up");
	public static KeyDetails KEY_CODE_DOWN = new KeyDetails(-11, "Keypad Down");
	public static KeyDetails KEY_CODE_LEFT = new KeyDetails(-13, "Keypad Left");
	public static KeyDetails KEY_CODE_RIGHT = new KeyDetails(-12, "Keypad Right");
	
	public static KeyDetails KEY_CODE_SELECT = new KeyDetails(-23, "Keypad Select");
	public static KeyDetails KEY_CODE_SIDE_UP = new KeyDetails(-51, "Side up");
	public static KeyDetails KEY_CODE_SIDE_DOWN = new KeyDetails(-52, "Side down");
	public static KeyDetails KEY_CODE_SIDE_SELECT = new KeyDetails(-50, "Side select");
	
	/**
	 * Static initialisers run in textual order, so these three calls receive 65534, 65535 and
	 * 65536 in turn, and nextNonexistentKeyCode is left at 65537 for later allocations.
	 */
	public static KeyDetails KEY_CODE_BACK = new KeyDetails(getNonexistentKeyCode(), "Back Key");
	public static KeyDetails KEY_CODE_BACKSPACE = new KeyDetails(getNonexistentKeyCode(), "Backspace Key");
	
	public static KeyDetails KEY_CODE_SIDE_MEDIA_CAPTURE = new KeyDetails(getNonexistentKeyCode(), "Side select");
	
	
	
	static {
		// Runs after every field initialiser above. The empty identifier matches no branch, so
		// only configured overrides are applied, and loading this class therefore reads
		// ConfigurationManager values.
		remapKeys("");
	}
	
	/**
	 * Returns true when any of eight navigation, select, soft or back key settings is stored in
	 * persistent memory. Backspace, side, extension and secondary key settings are not considered.
	 */
	public static boolean areOverridden() {
		return ConfigurationManager.keyCodeBack.isInPersistantMemory() || 
			   ConfigurationManager.keyCodeDown.isInPersistantMemory()	|| 	
			   ConfigurationManager.keyCodeLeft.isInPersistantMemory() 	|| 	
			   ConfigurationManager.keyCodeRight.isInPersistantMemory() || 	 	
			   ConfigurationManager.keyCodeUp.isInPersistantMemory() 	||	
			   ConfigurationManager.keyCodeSelect.isInPersistantMemory()||
			   ConfigurationManager.keyCodeSoftLeft.isInPersistantMemory() ||	
			   ConfigurationManager.keyCodeSoftRight.isInPersistantMemory();
	}
	
	/**
	 * Applies device-specific codes in two independent if-else chains and then lets configuration
	 * override them. Fields no branch touches keep their current value, including values set by an
	 * earlier call, so calling this again does not restore the constructor defaults.
	 */
	public static void remapKeys(String identifier) {
		
		// Saved before any branching so the identifier helpers see it even when no branch matches.
		Keys.identifier = identifier;
		
		// First chain: at most one of its three branches applies, and only an exact identifier or
		// the tested prefix matches.
		if(identifier.equals("blackberry")) {
			
			KEY_CODE_UP.keyCode=1;
			KEY_CODE_DOWN.keyCode=6;
			KEY_CODE_LEFT.keyCode=97;
			KEY_CODE_RIGHT.keyCode=8;
			
			KEY_CODE_SELECT.keyCode=10;
			
		} else if(identifier.startsWith("sprint")) {
			KEY_CODE_UP.keyCode=-1;
			KEY_CODE_DOWN.keyCode=-2;
			KEY_CODE_LEFT.keyCode=-3;
			KEY_CODE_RIGHT.keyCode=-4;
			KEY_CODE_SELECT.keyCode=-5;
			KEY_CODE_SOFT_LEFT.keyCode=-6;
			KEY_CODE_SOFT_RIGHT.keyCode=-7;
			KEY_CODE_BACK.keyCode=-8;
			// A prefixed identifier that matches no subtype in the second chain keeps this side
			// select code.
			KEY_CODE_SIDE_SELECT.keyCode=12345;
			KEY_CODE_SIDE_UP.keyCode=20;
			KEY_CODE_SIDE_DOWN.keyCode=21;
			
		} else if(identifier.equals("android")) {
			
			KEY_CODE_UP.keyCode = 19;
			KEY_CODE_DOWN.keyCode = 20;
			KEY_CODE_LEFT.keyCode = 21;
			KEY_CODE_RIGHT.keyCode = 22;
			
			KEY_CODE_SELECT.keyCode = 23;
			
			KEY_CODE_BACK.keyCode = 4; 
			
			KEY_CODE_0.keyCode = 7;
			KEY_CODE_1.keyCode = 8;
			KEY_CODE_2.keyCode = 9;
			KEY_CODE_3.keyCode = 10;
			KEY_CODE_4.keyCode = 11;
			KEY_CODE_5.keyCode = 12;
			KEY_CODE_6.keyCode = 13;
			KEY_CODE_7.keyCode = 14;
			KEY_CODE_8.keyCode = 15;
			KEY_CODE_9.keyCode = 16;
			
			KEY_CODE_POUND.keyCode = 5710;
			KEY_CODE_STAR.keyCode = 5715;
	
		}
		
		// Second chain, evaluated whatever the first chain did. Its assignments overwrite side-key
		// codes set by the prefix branch above.
		if(identifier.equals("sprint.lg")){
			KEY_CODE_SIDE_SELECT.keyCode=89; 
			KEY_CODE_SIDE_UP.keyCode=82; 
			KEY_CODE_SIDE_DOWN.keyCode=83;
		} else if(identifier.equals("sprint.katana")){
			KEY_CODE_SIDE_SELECT.keyCode=82; 
		} else if(identifier.equals("sprint.sanyo")){
			KEY_CODE_SIDE_SELECT.keyCode=93;
			KEY_CODE_SIDE_UP.keyCode=90; 
			KEY_CODE_SIDE_DOWN.keyCode=92;
		} else if(identifier.equals("sprint.samsung")){
			KEY_CODE_SIDE_SELECT.keyCode=89;
			KEY_CODE_SIDE_UP.keyCode=93; 
			KEY_CODE_SIDE_DOWN.keyCode=94;
		} else if(identifier.equals("sprint.razr")){
			// This subtype gets -5 for side select, the same code the prefix branch gave
			// KEY_CODE_SELECT. One key press therefore satisfies both the side select and select
			// comparisons.
			KEY_CODE_SIDE_SELECT.keyCode=-5;
			KEY_CODE_SIDE_UP.keyCode=-50; 
			KEY_CODE_SIDE_DOWN.keyCode=-51;
		} else if(identifier.equals("sprint.razr2")){
			KEY_CODE_SIDE_SELECT.keyCode=-80;
			KEY_CODE_SIDE_UP.keyCode=93; 
			KEY_CODE_SIDE_DOWN.keyCode=94;
		} else if(identifier.equals("sprint.ic902")){
			KEY_CODE_SIDE_SELECT.keyCode=-5;
			KEY_CODE_SIDE_UP.keyCode=93; 
			KEY_CODE_SIDE_DOWN.keyCode=94;
		} else if(identifier.equals("sprint.m1")){
			KEY_CODE_SIDE_SELECT.keyCode=89;
			KEY_CODE_SIDE_UP.keyCode=82; 
			KEY_CODE_SIDE_DOWN.keyCode=92;
		} else if(identifier.equals("sprint.katana.dlx")){
			KEY_CODE_SIDE_SELECT.keyCode=84;
		} else if(identifier.equals("sprint.icey")){
			KEY_CODE_SIDE_UP.keyCode=-51;
			KEY_CODE_SIDE_DOWN.keyCode=-52;
			KEY_CODE_SIDE_SELECT.keyCode=-50; 
		} else if(identifier.equals("sprint.sanyo.pro")){
			KEY_CODE_SIDE_UP.keyCode=90;
			KEY_CODE_SIDE_DOWN.keyCode=92;
			KEY_CODE_SIDE_SELECT.keyCode=-95;
		} else if (identifier.startsWith("blackberry.trackball")){
			
			// This branch uses a prefix match. An identifier starting with this text is not equal
			// to the plain identifier tested in the first chain, so it gets only these codes and
			// skips the first chain's navigation values.
			KEY_CODE_UP.keyCode = 1;
			KEY_CODE_DOWN.keyCode = 6;
			KEY_CODE_LEFT.keyCode = 2;
			KEY_CODE_RIGHT.keyCode = 5;
		
			KEY_CODE_SELECT.keyCode = -8;
			
			KEY_CODE_BACK.keyCode = 12345;
			KEY_CODE_BACKSPACE.keyCode = 8;
			// Each call allocates fresh placeholder codes, so repeated remapKeys calls with this
			// identifier move nextNonexistentKeyCode upward and widen the range
			// isNonexistentKeyCode accepts.
			KEY_CODE_SOFT_LEFT.keyCode = getNonexistentKeyCode();
			KEY_CODE_SOFT_RIGHT.keyCode = getNonexistentKeyCode();
			
			// keep in mind that some of these actions may well be overriden later!
			
		}  else if (identifier.equals("nokia")){
			
			KEY_CODE_UP.keyCode = -1;
			KEY_CODE_DOWN.keyCode = -2;
			KEY_CODE_LEFT.keyCode = -3;
			KEY_CODE_RIGHT.keyCode = -4;
			
			KEY_CODE_SELECT.keyCode = -5;
			KEY_CODE_SOFT_LEFT.keyCode = -6;
			KEY_CODE_SOFT_RIGHT.keyCode = -7;
			KEY_CODE_BACK.keyCode = -8;
			
			// Same allocation pattern: the side keys get placeholder codes, so no real key code
			// equals them unless configuration supplies one later.
			KEY_CODE_SIDE_UP.keyCode = getNonexistentKeyCode();
			KEY_CODE_SIDE_DOWN.keyCode = getNonexistentKeyCode();
			KEY_CODE_SIDE_SELECT.keyCode = getNonexistentKeyCode();
			
		}
		
		// override keys via config manager
		loadKeycodesFromConfigManager();
		
	}
	
	/**
	 * Copies each stored key code whose value differs from the "unset" sentinel into the matching
	 * KeyDetails. Because remapKeys calls this last, stored values win over identifier-based
	 * codes. Calling it alone reapplies configuration without touching device branches; a setting
	 * back at its sentinel leaves the current code unchanged rather than restoring a default.
	 */
	public static void loadKeycodesFromConfigManager(){
		if(ConfigurationManager.keyCodeExtAction.get()!=-1){
			// The int cast narrows the configuration value. KEY_CODE_SIDE_MEDIA_CAPTURE gets a
			// real code only through this path; otherwise it keeps its placeholder.
			KEY_CODE_SIDE_SELECT.keyCode = (int) ConfigurationManager.keyCodeExtAction.get();
		}
		
		if(ConfigurationManager.keyCodeExtMediaCapture.get()!=-1){
			KEY_CODE_SIDE_MEDIA_CAPTURE.keyCode = (int) ConfigurationManager.keyCodeExtMediaCapture.get();
		}
		
		if(ConfigurationManager.keyCodeExtUpAction.get()!=-1){
			KEY_CODE_SIDE_UP.keyCode = (int) ConfigurationManager.keyCodeExtUpAction.get();
		}
		
		if(ConfigurationManager.keyCodeExtDownAction.get()!=-1){
			KEY_CODE_SIDE_DOWN.keyCode = (int) ConfigurationManager.keyCodeExtDownAction.get();
		}
		
		// The up key uses -100 as its sentinel, unlike the -1 used everywhere else. A stored -1 is
		// applied here as a real code, whereas for the other keys -1 means nothing is stored and
		// that code cannot be configured.
		if(ConfigurationManager.keyCodeUp.get()!=-100){
			KEY_CODE_UP.keyCode = (int) ConfigurationManager.keyCodeUp.get();
		}
		
		if(ConfigurationManager.keyCodeDown.get()!=-1){
			KEY_CODE_DOWN.keyCode = (int) ConfigurationManager.keyCodeDown.get();
		}
		
		if(ConfigurationManager.keyCodeLeft.get()!=-1){
			KEY_CODE_LEFT.keyCode = (int) ConfigurationManager.keyCodeLeft.get();
		}
		
		if(ConfigurationManager.keyCodeRight.get()!=-1){
			KEY_CODE_RIGHT.keyCode = (int) ConfigurationManager.keyCodeRight.get();
		}
		
		if(ConfigurationManager.keyCodeSelect.get()!=-1){
			KEY_CODE_SELECT.keyCode = (int) ConfigurationManager.keyCodeSelect.get();
		}
		
		if(ConfigurationManager.keyCodeSoftLeft.get()!=-1){
			KEY_CODE_SOFT_LEFT.keyCode = (int) ConfigurationManager.keyCodeSoftLeft.get();
		}
		
		if(ConfigurationManager.keyCodeSoftRight.get()!=-1){
			KEY_CODE_SOFT_RIGHT.keyCode = (int) ConfigurationManager.keyCodeSoftRight.get();
		}
		
		if(ConfigurationManager.keyCodeBack.get()!=-1){
			KEY_CODE_BACK.keyCode = (int) ConfigurationManager.keyCodeBack.get();
		}
		
		if(ConfigurationManager.keyCodeBackspace.get()!=-1){
			KEY_CODE_BACKSPACE.keyCode = (int) ConfigurationManager.keyCodeBackspace.get();
		}
		
		if(ConfigurationManager.keyCodeSecondaryStar.get()!=-1){
			KEY_CODE_SECONDARY_STAR.keyCode = (int) ConfigurationManager.keyCodeSecondaryStar.get();
		}
		
		if(ConfigurationManager.keyCodeSecondaryPound.get()!=-1){
			KEY_CODE_SECONDARY_POUND.keyCode = (int) ConfigurationManager.keyCodeSecondaryPound.get();
		}

		if(ConfigurationManager.keyCodeSecondary0.get()!=-1){
			KEY_CODE_SECONDARY_0.keyCode = (int) ConfigurationManager.keyCodeSecondary0.get();
		}
		
		if(ConfigurationManager.keyCodeSecondary1.get()!=-1){
			KEY_CODE_SECONDARY_1.keyCode = (int) ConfigurationManager.keyCodeSecondary1.get();
		}

		if(ConfigurationManager.keyCodeSecondary2.get()!=-1){
			KEY_CODE_SECONDARY_2.keyCode = (int) ConfigurationManager.keyCodeSecondary2.get();
		}		
		
		if(ConfigurationManager.keyCodeSecondary3.get()!=-1){
			KEY_CODE_SECONDARY_3.keyCode = (int) ConfigurationManager.keyCodeSecondary3.get();
		}
	
		if(ConfigurationManager.keyCodeSecondary4.get()!=-1){
			KEY_CODE_SECONDARY_4.keyCode = (int) ConfigurationManager.keyCodeSecondary4.get();
		}		
		
		if(ConfigurationManager.keyCodeSecondary5.get()!=-1){
			KEY_CODE_SECONDARY_5.keyCode = (int) ConfigurationManager.keyCodeSecondary5.get();
		}	
		
		if(ConfigurationManager.keyCodeSecondary6.get()!=-1){
			KEY_CODE_SECONDARY_6.keyCode = (int) ConfigurationManager.keyCodeSecondary6.get();
		}
		
		if(ConfigurationManager.keyCodeSecondary7.get()!=-1){
			KEY_CODE_SECONDARY_7.keyCode = (int) ConfigurationManager.keyCodeSecondary7.get();
		}	
		
		if(ConfigurationManager.keyCodeSecondary8.get()!=-1){
			KEY_CODE_SECONDARY_8.keyCode = (int) ConfigurationManager.keyCodeSecondary8.get();
		}		
		
		if(ConfigurationManager.keyCodeSecondary9.get()!=-1){
			KEY_CODE_SECONDARY_9.keyCode = (int) ConfigurationManager.keyCodeSecondary9.get();
		}
		
	}
	
	/**
	 * Post-increment returns the current counter and then advances it, so the first call during
	 * class initialisation returns 65534.
	 */
	public static int getNonexistentKeyCode(){
		return nextNonexistentKeyCode++;
	}
	
	public static boolean isNonexistentKeyCode(int keyCode){
		// Half-open range: codes from 65534 up to, but not including, the next code to be
		// allocated. Right after class loading that is 65534 through 65536.
		return (keyCode >= INITIAL_NONEXISTENT_KEY_CODE) && (keyCode < nextNonexistentKeyCode);
	}
	
	public static int getInitialNonexistentKeyCode(){
		return INITIAL_NONEXISTENT_KEY_CODE;
	}
	
	/**
	 * Returns whether keyCode triggers the given action under the current mapping, identifier and
	 * configuration flags. It only compares codes and has no side effects, so one key can satisfy
	 * several actions and the caller decides which one wins.
	 */
	public static boolean performsAction(int action, int keyCode) {

		// Stays false for any action value with no matching case.
		boolean bln=false;
		
		switch(action) {
		
		case Keys.ACTION_ZOOM_IN:
			// On an isBlackberry device without touch support, zoom uses letter keys, plus digit 3
			// for suretype. Every other device uses the side up key or the navigation up key.
			if(isBlackberry() && !isTouchPhone()){
				if(isSuretype()){
					bln=(keyCode==KEY_CODE_3.keyCode||keyCode==KEY_CODE_LOWER_I.keyCode||keyCode==KEY_CODE_UPPER_I.keyCode);
				} else{
					bln=(keyCode==KEY_CODE_LOWER_I.keyCode||keyCode==KEY_CODE_UPPER_I.keyCode);	
				}
			} else {
				bln=keyCode==KEY_CODE_SIDE_UP.keyCode || keyCode==KEY_CODE_UP.keyCode;
			}			
			break;
		case Keys.ACTION_ZOOM_OUT:
			if(isBlackberry() && !isTouchPhone()){
				bln=(keyCode==KEY_CODE_LOWER_O.keyCode||keyCode==KEY_CODE_UPPER_O.keyCode);
			} else {
				bln=keyCode==KEY_CODE_SIDE_DOWN.keyCode || keyCode==KEY_CODE_DOWN.keyCode;
			}
			break;
		case Keys.ACTION_MAP_TYPE_DOWN:
			if(!isBlackberry()){
				bln=keyCode==KEY_CODE_LEFT.keyCode;
			}
			break;
		case Keys.ACTION_MAP_TYPE_UP:
			if(!isBlackberry()){
				bln=keyCode==KEY_CODE_RIGHT.keyCode;
			}
			break;
		case Keys.ACTION_RECORD_MEDIA:
			// The flag is true for the side select key, or for the select key when the identifier
			// starts with the prefix of the second remap branch.
			bln=keyCode==KEY_CODE_SIDE_SELECT.keyCode || (identifier.startsWith("sprint")&&keyCode==KEY_CODE_SELECT.keyCode) ;
			break;

		case Keys.ACTION_MAP_MARK_POINT: 
			// Because && binds tighter than ||, this reads: the star key, or the secondary star
			// when either qwerty flag is set.
			bln=keyCode==KEY_CODE_STAR.keyCode||(isQwerty()||isQwertyNumeric())&&keyCode==KEY_CODE_SECONDARY_STAR.keyCode;
			break;
			
		case Keys.ACTION_PAN_UP_LEFT:
			if(isBlackberry()){
				bln=false;
			} else {
				// Pan pattern shared by the numeric-pad cases: with qwertyNumeric on, the
				// secondary digit matches first; otherwise only the digit key does. For example,
				// with qwertyNumeric on and default codes, keyCode 113 pans up-left.
				if(isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_1.keyCode)
					bln = true;
				else 
					bln = keyCode==KEY_CODE_1.keyCode;
			}
			break;
		case Keys.ACTION_PAN_UP:
			if(isBlackberry()){
				bln=keyCode==KEY_CODE_UP.keyCode;
			} else {
				if(isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_2.keyCode)
					bln = true;
				else 
					bln = keyCode==KEY_CODE_2.keyCode;
			}
			break;
		case Keys.ACTION_PAN_UP_RIGHT:
			if(isBlackberry()){
				bln=false;
			} else {
				if(isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_3.keyCode)
					bln = true;
				else 
					bln = keyCode==KEY_CODE_3.keyCode;
			}
			break;
		case Keys.ACTION_PAN_LEFT:
			if(isBlackberry()){
				bln=keyCode==KEY_CODE_LEFT.keyCode;
			} else {
				if(isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_4.keyCode)
					bln = true;
				else 
					bln = keyCode==KEY_CODE_4.keyCode;
			}
			break;
		case Keys.ACTION_CENTER:
			// Delegates to ACTION_CUSTOM_5, so centring accepts exactly the keys that action
			// accepts, including its letter alternatives.
			bln=performsAction(Keys.ACTION_CUSTOM_5, keyCode);
			break;
		case Keys.ACTION_PAN_RIGHT:
			if(isBlackberry()){
				bln=keyCode==KEY_CODE_RIGHT.keyCode;
			} else {
				if(isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_6.keyCode)
					bln = true;
				else 
					bln = keyCode==KEY_CODE_6.keyCode;
			}
			break;
		case Keys.ACTION_PAN_DOWN_LEFT:
			if(isBlackberry()){
				bln=false;
			} else {
				if(isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_7.keyCode)
					bln = true;
				else 
					bln = keyCode==KEY_CODE_7.keyCode;
			}
			break;
		case Keys.ACTION_PAN_DOWN:
			if(isBlackberry()){
				bln=keyCode==KEY_CODE_DOWN.keyCode;
			} else {
				if(isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_8.keyCode)
					bln = true;
				else 
					bln = keyCode==KEY_CODE_8.keyCode;
			}
			break;
		case Keys.ACTION_PAN_DOWN_RIGHT:
			// This case tests for the text anywhere in the identifier, not as a prefix like
			// isBlackberry, so an identifier that merely contains it also disables this pan.
			if(identifier.indexOf("blackberry")!=-1){
				bln=false;
			} else {
				if(isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_9.keyCode)
					bln = true;
				else 
					bln = keyCode==KEY_CODE_9.keyCode;
			}
			break;
		case Keys.ACTION_HELP:
			// The digit 0 always matches. The secondary 0, which defaults to the code of 'p',
			// matches only when hasQwerty is set.
			bln=keyCode==KEY_CODE_0.keyCode || isQwerty() && keyCode==KEY_CODE_SECONDARY_0.keyCode;
			break;
		case Keys.ACTION_BACK:
			
			int backSoftKeyCode;
			if(isBlackberry()){
				bln = keyCode == KEY_CODE_BACK.keyCode;
			} else{
			
				// Back goes to the left soft key unless flipSoftKeys is set, in which case the
				// right soft key takes over.
				backSoftKeyCode = KEY_CODE_SOFT_LEFT.keyCode;
				if(ConfigurationManager.flipSoftKeys.get())
					backSoftKeyCode = KEY_CODE_SOFT_RIGHT.keyCode;
				
				// The dedicated back key is accepted in addition to the chosen soft key, so either
				// one goes back.
				bln=keyCode==backSoftKeyCode|| keyCode==KEY_CODE_BACK.keyCode;
			}
			break;
		case Keys.ACTION_MAP_AERIAL:
			bln=keyCode==KEY_CODE_LOWER_A.keyCode||keyCode==KEY_CODE_UPPER_A.keyCode;
			break;

		case Keys.ACTION_MAP_MARINE:
			// Suretype layouts reuse digit keys for map choices where other layouts use the type's
			// initial letter.
			if(isSuretype()){
				bln=keyCode==KEY_CODE_9.keyCode;
			} else {
				bln=keyCode==KEY_CODE_LOWER_M.keyCode||keyCode==KEY_CODE_UPPER_M.keyCode;
			}
			break;

		case Keys.ACTION_MAP_STREET:
			// With suretype, 'a' and 'A' satisfy both ACTION_MAP_STREET and ACTION_MAP_AERIAL, so
			// the caller's order of checks decides which map is chosen.
			if(isSuretype()){
				bln=keyCode==KEY_CODE_LOWER_A.keyCode||keyCode==KEY_CODE_UPPER_A.keyCode;
			} else {
				bln=keyCode==KEY_CODE_LOWER_S.keyCode||keyCode==KEY_CODE_UPPER_S.keyCode;
			}
			break;

		case Keys.ACTION_MAP_TOPO:
			if(isSuretype()){
				bln=keyCode==KEY_CODE_2.keyCode;
			} else {
				bln=keyCode==KEY_CODE_LOWER_T.keyCode||keyCode==KEY_CODE_UPPER_T.keyCode;
			}
			break;
		case Keys.ACTION_FULLSCREEN:
			if(!isBlackberry()){
				bln=keyCode==KEY_CODE_POUND.keyCode || (isQwerty() || isQwertyNumeric()) && keyCode==KEY_CODE_SECONDARY_POUND.keyCode;
			}
			break;
		case Keys.ACTION_PREV_WAYPOINT:
			if(isBlackberry()){
				if(isSuretype()){
					bln=keyCode==KEY_CODE_1.keyCode;					
				} else {
					bln=keyCode==KEY_CODE_LOWER_R.keyCode||keyCode==KEY_CODE_UPPER_R.keyCode;	
				}
				
			} else {
				bln=KEY_CODE_LEFT.keyCode==keyCode;
			}
			break;
		case Keys.ACTION_NEXT_WAYPOINT:
			if(isBlackberry()){
				if(isSuretype()){
					bln=keyCode==KEY_CODE_3.keyCode;					
				} else {
					bln=keyCode==KEY_CODE_LOWER_U.keyCode||keyCode==KEY_CODE_UPPER_U.keyCode;
				}
				
			} else{
				bln=KEY_CODE_RIGHT.keyCode==keyCode;
			}
			break;
		case Keys.ACTION_COMPASS_MARK_POINT: 
			// Same precedence as map marking, plus 'a' or 'A' on an isBlackberry device that is
			// not suretype.
			bln=keyCode==KEY_CODE_STAR.keyCode||(isQwerty() || isQwertyNumeric())&&keyCode==KEY_CODE_SECONDARY_STAR.keyCode||isBlackberry() && !isSuretype() && (keyCode==KEY_CODE_LOWER_A.keyCode||keyCode==KEY_CODE_UPPER_A.keyCode);
			break;

		case Keys.ACTION_SELECT:
			bln=keyCode==KEY_CODE_SELECT.keyCode;
			break;
			
		case Keys.ACTION_CUSTOM_0:
			// The (char) cast keeps only the low 16 bits of keyCode, so 32 compares as ' ', and so
			// does any larger code whose low 16 bits are 32.
			bln= keyCode==KEY_CODE_0.keyCode || (isBlackberry() && isSuretype() && (char)keyCode==' ') || isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_0.keyCode;
			break;
			
		case Keys.ACTION_CUSTOM_1:
			// Pattern for ACTION_CUSTOM_1 to ACTION_CUSTOM_9: the digit key; a letter when the
			// identifier exactly equals the one the remap branch matched only by prefix; a
			// different letter on suretype; or the secondary digit with qwertyNumeric on.
			bln= keyCode==KEY_CODE_1.keyCode || (identifier.equals("blackberry.trackball") && ((char)keyCode=='W'||(char)keyCode=='w')) || (isBlackberry() && isSuretype() && (char)keyCode=='e') || isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_1.keyCode;
			break;
			
		case Keys.ACTION_CUSTOM_2:
			bln=  keyCode==KEY_CODE_2.keyCode || (identifier.equals("blackberry.trackball") && ((char)keyCode=='E'||(char)keyCode=='e')) || (isBlackberry() && isSuretype() && (char)keyCode=='t') || isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_2.keyCode;
			
			break;
		case Keys.ACTION_CUSTOM_3:
			bln=  keyCode==KEY_CODE_3.keyCode || (identifier.equals("blackberry.trackball") && ((char)keyCode=='R'||(char)keyCode=='r')) || (isBlackberry() && isSuretype() && (char)keyCode=='u') || isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_3.keyCode;
			break;
			
		case Keys.ACTION_CUSTOM_4:
			bln=  keyCode==KEY_CODE_4.keyCode || (identifier.equals("blackberry.trackball") && ((char)keyCode=='S'||(char)keyCode=='s')) || (isBlackberry() && isSuretype() && (char)keyCode=='d') || isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_4.keyCode;
			break;
			
		case Keys.ACTION_CUSTOM_5:
			bln= keyCode==KEY_CODE_5.keyCode || (identifier.equals("blackberry.trackball") && ((char)keyCode=='D'||(char)keyCode=='d')) || (isBlackberry() && isSuretype() && (char)keyCode=='g') || isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_5.keyCode;
			break;
			
		case Keys.ACTION_CUSTOM_6:
			bln= keyCode==KEY_CODE_6.keyCode || (identifier.equals("blackberry.trackball") && ((char)keyCode=='F'||(char)keyCode=='f')) || (isBlackberry() && isSuretype() && (char)keyCode=='j') || isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_6.keyCode;						
			break;
			
		case Keys.ACTION_CUSTOM_7:
			bln= keyCode==KEY_CODE_7.keyCode || (identifier.equals("blackberry.trackball") && ((char)keyCode=='Z'||(char)keyCode=='z')) || (isBlackberry() && isSuretype() && (char)keyCode=='c') || isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_7.keyCode;						
			break;
			
		case Keys.ACTION_CUSTOM_8:
			bln= keyCode==KEY_CODE_8.keyCode || (identifier.equals("blackberry.trackball") && ((char)keyCode=='X'||(char)keyCode=='x')) || (isBlackberry() && isSuretype() && (char)keyCode=='b') || isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_8.keyCode;						
			break;
			
		case Keys.ACTION_CUSTOM_9:
			bln= keyCode==KEY_CODE_9.keyCode || (identifier.equals("blackberry.trackball") && ((char)keyCode=='C'||(char)keyCode=='c')) || (isBlackberry() && isSuretype() && (char)keyCode=='m')|| isQwertyNumeric()&&keyCode==KEY_CODE_SECONDARY_9.keyCode;						
			break;
		
		case Keys.ACTION_CUSTOM_POUND:
			// Matches either pound code without checking the qwerty flags, unlike
			// ACTION_FULLSCREEN, which only accepts the secondary pound on qwerty configurations.
			bln= keyCode==KEY_CODE_SECONDARY_POUND.keyCode || keyCode==KEY_CODE_POUND.keyCode;						
			break;
			
		case Keys.ACTION_CUSTOM_STAR:
			bln= keyCode==KEY_CODE_SECONDARY_STAR.keyCode || keyCode==KEY_CODE_STAR.keyCode;						
			break;
			
		case Keys.ACTION_CUSTOM_N:
			// The compass-letter actions reuse digits 6, 7, 9 and 3. They add letter alternatives
			// but never the secondary digits.
			bln= keyCode==KEY_CODE_6.keyCode || (identifier.equals("blackberry.trackball") && ((char)keyCode=='n'||(char)keyCode=='N')) || (isBlackberry() && isSuretype() && (char)keyCode=='b');
			break;
			
		case Keys.ACTION_CUSTOM_S:
			bln= keyCode==KEY_CODE_7.keyCode || (identifier.equals("blackberry.trackball") && ((char)keyCode=='s'||(char)keyCode=='S')) || (isBlackberry() && isSuretype() && (char)keyCode=='a');
			break;
			
		case Keys.ACTION_CUSTOM_W:
			bln= keyCode==KEY_CODE_9.keyCode || (identifier.equals("blackberry.trackball") && ((char)keyCode=='w'||(char)keyCode=='W')) || (isBlackberry() && isSuretype() && (char)keyCode=='q');
			break;
			
		case Keys.ACTION_CUSTOM_E:
			bln= keyCode==KEY_CODE_3.keyCode || (identifier.equals("blackberry.trackball") && ((char)keyCode=='e'||(char)keyCode=='E')) || (isBlackberry() && isSuretype() && (char)keyCode=='e');
			break;	

		case Keys.ACTION_TAB_BACKWARDS:
			// Tab navigation shares the left and right keys with map type and waypoint switching
			// on non-isBlackberry devices, so one press satisfies all of them.
			bln=keyCode==KEY_CODE_LEFT.keyCode;
			break;

		case Keys.ACTION_TAB_FORWARD:
			bln=keyCode==KEY_CODE_RIGHT.keyCode;
			break;
		}
		
		return bln;
		
		
	}
	
	/**
	 * Substring test: the marker may appear anywhere in the identifier, whereas isBlackberry
	 * requires it at the start.
	 */
	public static boolean isSuretype() {
		return identifier.indexOf("suretype")!=-1;
	}	
	
	public static boolean isAndroid() {
		return identifier.indexOf("android")!=-1;
	}
	
	public static boolean isBlackberry() {
		// Prefix test, so any identifier beginning with this text counts, including the trackball
		// identifiers handled separately in remapKeys.
		return identifier.startsWith("blackberry");
	}
	
	/**
	 * Read from configuration on every call, so a changed flag affects performsAction immediately,
	 * without another remapKeys call.
	 */
	private static boolean isQwerty() {
		return ConfigurationManager.hasQwerty.get();
	}	
	
	private static boolean isQwertyNumeric() {
		return ConfigurationManager.qwertyNumeric.get();
	}
	
	private static boolean isTouchPhone() {
		// Asks the platform provider on each call. Only the zoom cases consult it, to fall back to
		// navigation keys on touch devices.
		return Application.getPlatformProvider().supportsTouchEvents();
	}
}
