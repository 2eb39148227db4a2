/*
 * Holds two shared static string slots that other code reads by name.
 */
package app.device;

public abstract class Keys {
	
	public static String KEY_FIRST;
	public static String KEY_SECOND;

}
