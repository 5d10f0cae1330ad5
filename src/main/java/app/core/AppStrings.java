/*
 * Holds one constant, EMPTY_VALUE, whose value is null rather than a string.
 */
package app.core;

public final class AppStrings {
	
	public static final String EMPTY_VALUE = null;

}
