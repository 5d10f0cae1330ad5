package app.core;

/**
 * Process-wide mutable fields, each null until assigned.
 */
public class AppPrefs {

	public static String prefKey;

	public static String prefValue;

	public static String prefGroup;

	public static String prefDefault;

	/**
	 * The backend's root; the setting "farfaria.server" points it elsewhere. Its default is the
	 * stand-in server on this machine.
	 */
	public static final String BASE_URL = System.getProperty("farfaria.server", "http://localhost:8733/");

	/** Sent as X-MYTS-APP-ID and X-MYTS-APP-SECRET with every API request. */
	public static final String APP_ID = System.getProperty("farfaria.appId", "farfaria-android");

	public static final String APP_SECRET = System.getProperty("farfaria.appSecret", "");

}
