package app.core;

/**
 * Process-wide mutable fields, each null until assigned.
 */
public class AppPrefs {

	public static String prefKey;

	public static String prefValue;

	public static String prefGroup;

	public static String prefDefault;

}
