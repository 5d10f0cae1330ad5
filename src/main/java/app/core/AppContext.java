/*
 * Builds and holds the app's shared components. The constructor runs initComponents, which creates
 * each manager, loader and image cache once with this context, and the getters then return those
 * same instances. Creation order matters where one component is passed into another: imageCache
 * exists before StoryRequest receives it, and networkManager exists before PromoCacheLoader does.
 * A failure to open a cache ends construction with an unchecked exception, so no half-built
 * context is returned. Dates come from the package manager and the system clock.
 */
package app.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import analytics.AnalyticsTracker;
import analytics.AudioPlayer;
import analytics.AuthenticationManager;
import analytics.DeviceIdentityManager;
import analytics.EventTracker;
import analytics.LandLoader;
import analytics.ManagerRegistry;
import analytics.NetworkManager;
import analytics.PromoCacheLoader;
import analytics.SessionManager;
import analytics.StoryLibrary;
import analytics.StoryRequest;
import analytics.SubscriptionManager;

import app.billing.CollectionManager;
import app.billing.ImageSelector;
import app.billing.RunOnceTracker;
import app.billing.SupportInfo;

import image.cache.AssetImageSource;
import image.cache.CacheException;
import image.cache.DiskImageSource;
import image.cache.FileImageSource;
import image.cache.ImageSource;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Context calls go to the wrapped context, since no Context method is overridden here.
 * TRIAL_PERIOD is computed as 1000*60*60*24*15 = 1,296,000,000 ms. That is below Integer.MAX_VALUE
 * (2,147,483,647), so the int product does not overflow before the Duration is built.
 */
public class AppContext extends ContextWrapper {

	/** Fifteen days. */
	public static final Duration TRIAL_PERIOD = new Duration(1000 * 60 * 60
			* 24 * 15);

	private SubscriptionManager subscriptionManager;
	private DeviceIdentityManager deviceIdentityManager;
	private SupportInfo supportInfo;
	private NetworkManager networkManager;
	private AuthenticationManager authenticationManager;
	private ManagerRegistry managerRegistry;
	private StoryLibrary storyLibrary;
	private CollectionManager collectionManager;

	/** The cache that stores images. */
	private ImageSource imageCache;
	/**
	 * Image source named "store", built as a FileImageSource rather than the DiskImageSource used
	 * for imageCache.
	 */
	private ImageSource storeCache;
	private PromoCacheLoader promoCacheLoader;
	/** The cache backed by the assets of the app. */
	private ImageSource assetCache;

	private LandLoader landLoader;

	private AudioPlayer audioPlayer;
	private StoryRequest storyRequest;
	private RunOnceTracker runOnceTracker;

	private SessionManager sessionManager;
	
	private EventTracker eventTracker;

	/**
	 * Its field initializer runs before the constructor body, so it is already set while
	 * initComponents runs. It is also the one component that a later initComponents call does not
	 * replace.
	 */
	private final LicenseManager licenseManager = new LicenseManager();


	public AppContext(Context context) {
		super(context);
		// Every other component field stays null until this call returns, and if it throws,
		// construction fails.
		initComponents();
	}

	public StoryRequest getStoryRequest() {
		return storyRequest;
	}

	public ImageSource getImageCache() {
		return imageCache;
	}

	public ImageSource getStoreCache() {
		return storeCache;
	}

	public AuthenticationManager getAuthenticationManager() {
		return authenticationManager;
	}

	public DeviceIdentityManager getDeviceIdentityManager() {
		return deviceIdentityManager;
	}

	public CollectionManager getCollectionManager() {
		return collectionManager;
	}

	public DateTime getInstallDate() {
		try {
		    // Reads firstInstallTime (milliseconds since the epoch) for this app's own package.
		    // NameNotFoundException is rethrown unchecked, so callers need no try block.
		    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    return new DateTime(packageInfo.firstInstallTime);
		}
		catch (PackageManager.NameNotFoundException e) {
		    throw new RuntimeException(e);
		}
	}

	public ManagerRegistry getManagerRegistry() {
		return managerRegistry;
	}

	public StoryLibrary getStoryLibrary() {
		return storyLibrary;
	}

	public RunOnceTracker getRunOnceTracker() {
		return runOnceTracker;
	}

	public ImageSource getAssetCache() {
		return assetCache;
	}

	public PromoCacheLoader getPromoCacheLoader() {
		return promoCacheLoader;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public LandLoader getLandLoader() {
		return landLoader;
	}

	public AudioPlayer getAudioPlayer() {
		return audioPlayer;
	}

	public SubscriptionManager getSubscriptionManager() {
		return subscriptionManager;
	}

	public SupportInfo getSupportInfo() {
		return supportInfo;
	}

	public EventTracker getEventTracker() {
		return eventTracker;
	}

	public NetworkManager getNetworkManager() {
		return networkManager;
	}

	public LicenseManager getLicenseManager() {
		return licenseManager;
	}

	/**
	 * Each call builds a fresh DateTime from the system clock in the default time zone, and
	 * nothing is cached.
	 */
	public DateTime getCurrentDate() {
		return new DateTime();
	}

	/**
	 * This method is public, so a second call rebuilds every component and replaces the instances
	 * that the getters returned before, which callers may still hold.
	 */
	public void initComponents() {

		getApplicationContext();
		
		Log.e("b", "onCreate 1");
		
		
		Log.e("b", "this is null? " + (this == null ? "yes" : "no"));
		Log.e("b", "this.applicationcontext is null? " + (getApplicationContext() != null ? "no" : "yes"));
		
		// Runs first, before any component below is constructed.
		ImageSelector.initFromDisplay(this);

		Log.e("b", "onCreate 2");
		
		deviceIdentityManager = new DeviceIdentityManager(this);
		sessionManager = new SessionManager(this);
		authenticationManager = new AuthenticationManager(this);
		supportInfo = new SupportInfo(this);
		subscriptionManager = new SubscriptionManager(this);
		runOnceTracker = new RunOnceTracker(this);

		Log.e("b", "onCreate 3");
		
		AnalyticsTracker.INSTANCE.init(this);

		Log.e("b", "onCreate 4");
		
		// A CacheException from opening the images or store caches, or from clearing "audio", ends
		// initialisation with a RuntimeException.
		try {
			imageCache = new DiskImageSource(this, "images");
			storeCache = new FileImageSource(this, "store");
			assetCache = new AssetImageSource(getAssets());
			// Clears the "audio" disk cache each time components are initialised; unlike the other
			// caches, it is not kept in a field.
			DiskImageSource.clear(this, "audio");
		} catch (CacheException e) {
			throw new RuntimeException(e);
		}

		Log.e("b", "onCreate 5");
		
		landLoader = new LandLoader(this);

		// Takes the imageCache created inside the try block, so this line must come after it.
		storyRequest = new StoryRequest(this, imageCache);
		
		networkManager = new NetworkManager(this);
		
		managerRegistry = new ManagerRegistry(this);

		audioPlayer = new AudioPlayer(this);

		// Receives networkManager, so it must stay after that assignment.
		promoCacheLoader = new PromoCacheLoader(networkManager, this);

		eventTracker = new EventTracker(this);

		storyLibrary = new StoryLibrary(this);

		collectionManager = new CollectionManager(this);

		Log.e("b", "onCreate 6");
	}

}
