/*
 * Base for the app's activities: it keeps the process-wide service container and event listener in
 * static fields, wires store billing, opens the reader, and tracks whether the user is
 * authenticated. Authentication callbacks and onResume flip inBackground and call the
 * onEnterBackground or onExitBackground hooks once per change. Subclasses must call initBilling
 * during creation; the first onResume clears the creating flag that permits it. onResume starts
 * the session, loads Amazon products, reconciles the background state and registers for
 * authentication events, and onPause undoes the session and listener parts. onActivityResult
 * routes replies from billing, the sign-in screen and the reader by request or result code.
 */
package com.dorlero.farfaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import app.core.AppContext;

import com.amazon.device.iap.PurchasingService;
import com.dorlero.farfaria.helpers.FarFariaEventListener;

import analytics.AuthenticationManager;
import analytics.AnalyticsTracker;

import app.library.RecentItem;

import app.bookshelf.FarFariaFragment;

import app.billing.AmazonBillingListener;
import app.billing.BillingProvider;
import app.billing.CollectionManager;
import app.billing.FlavorConfig;
import app.billing.GooglePlayBilling;

public abstract class FarFariaActivity extends Activity implements
		FarFariaFragment.BookClickListener, AuthenticationManager.AuthListener
{

	/**
	 * Static, so one listener is shared by every activity instance.
	 */
	private static FarFariaEventListener eventListener;
	/**
	 * True while authentication is missing; changed only together with a hook call so each hook
	 * runs once per change.
	 */
	private boolean inBackground = false;
	/**
	 * Static and built on the first onCreate from the application context, then reused by every
	 * later activity.
	 */
	private static AppContext serviceContainer;
	private boolean paused = true;
	/**
	 * True until the first onResume; initBilling throws once it is false.
	 */
	private boolean creating = true;
	private GooglePlayBilling billingService;
	private AmazonBillingListener amazonBilling;
	public static FarFariaEventListener getFarFariaEventListener()
	{
		return eventListener;
	}


	public static void setFarFariaEventListener(FarFariaEventListener listener)
	{
		eventListener = listener;
	}


	@Override
	public void onBookSelected(RecentItem item,
							   AnalyticsTracker.StorySelectLocation location,
							   String listName, Boolean isFavorite)
	{
		openReader(item.getId(), item.getTitle(), location, listName, isFavorite);
	}


	/**
	 * Acts only on the change from background, so repeated callbacks do not rerun the hook.
	 */
	@Override
	public void onAuthenticated()
	{
		if (inBackground)
		{
			inBackground = false;
			onExitBackground();
		}
	}


	@Override
	public void onCleared()
	{
		if (!inBackground)
		{
			inBackground = true;
			onEnterBackground();
		}
	}


	/**
	 * Returns false after launching the sign-in screen when the manager has not settled or a demo
	 * build lacks a license; the caller should stop, and the reply arrives in onActivityResult.
	 */
	protected boolean requireAuthentication()
	{
		if (!getServiceContainer().getAuthenticationManager().isSettled() ||
				(FlavorConfig.isDemoBuild && !getServiceContainer().getLicenseManager().hasLicense()))
		{
			// Not authenticated or no access: authenticate again
			startActivityForResult(new Intent(this, AuthenticationActivity.class), 61455);
			return false;
		}

		return true;
	}


	/**
	 * Either field stays null until initBilling runs, and the Amazon one stays null unless the
	 * store is Amazon.
	 */
	public BillingProvider getBillingHandler()
	{
		if (FlavorConfig.getStore() == FlavorConfig.StoreType.AMAZON)
			return this.amazonBilling;
		else return this.billingService;
	}

	public AppContext getServiceContainer()
	{
		return serviceContainer;
	}


	public void resetSession()
	{
		// Marking the manager started makes AuthenticationActivity.onStart skip its login step.
		getServiceContainer().getAuthenticationManager().setStarted(true);
	}


	public void restartAuthentication()
	{
		// Cleared first so the next onAuthenticated does not run onExitBackground.
		inBackground = false;

		getServiceContainer().getAuthenticationManager().authenticate();
		startActivityForResult(new Intent(this, AuthenticationActivity.class), 61455);
	}


	public boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager
				= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}



	/**
	 * Must run before the first onResume, which clears creating; otherwise it throws.
	 * It binds the store's billing service; onServiceConnected then loads the products.
	 */
	protected void initBilling()
	{
		if (!creating)
		{
			throw new RuntimeException(
					"initialiseBillingServiceConnection() " +
							"must be called while activity is being created.");
		}

		billingService = new GooglePlayBilling(this);
		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		billingIntent.setPackage("com.android.vending");
		// Without a store on the device the products still load, and stay unpaid.
		if (!bindService(billingIntent, billingService, Context.BIND_AUTO_CREATE))
			billingService.onServiceConnected(null, null);

		// Amazon is wired in addition to the Google Play binding, not instead of it.
		if (FlavorConfig.getStore() == FlavorConfig.StoreType.AMAZON)
		{
			amazonBilling = new AmazonBillingListener(this);

			Log.d("FarFariaActivity", "Billing helper registered");
			PurchasingService.registerListener(this.getApplicationContext(), amazonBilling);
		}
	}


	public boolean isAuthenticated()
	{
		return getServiceContainer().getAuthenticationManager().isReady();
	}


	protected boolean isCreating()
	{
		return creating;
	}


	// TODO: THIS MODIFIES STATE OF THE ACTIVITY FROM WITHIN! REALLY BAD.
	public boolean ensureOnline()
	{
		// Offline, the session is marked started and true is returned; online, the result is
		// whether the user is currently unauthenticated.
		if (!isNetworkAvailable())
		{
			resetSession();
			return true;
		}

		return inBackground;
	}


	protected void onEnterBackground()
	{
		// Called when authentication is lost; override for specific behavior
	}


	protected void onExitBackground()
	{
		// Called when authentication is back; override for specific behavior
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.e("FarFariaActivity", "onactivityresult: " + requestCode);
		if (requestCode == 22405 && billingService != null)
		{
			// Result of a Google Play billing request
			billingService.handleSubscriptionResult(resultCode, data);
		}
		else if (requestCode == 61455)
		{
			// Cancelling the sign-in screen closes this activity as well, while other results keep
			// it open.
			if (resultCode == Activity.RESULT_CANCELED)
			{
				finish();
			}
		}
		else if (resultCode == 13107)
		{
			// A reply with this result code is passed on unchanged to this activity's own caller.
			Log.e("intent URI", data.toUri(0));
			setResult(RESULT_OK, data);
			finish();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	public void openReader(String storyId, String title, AnalyticsTracker.StorySelectLocation location,
						   String listName, Boolean isFavorite)
	{
		// The launch is wrapped so the collection prompt can run it after it finishes; CLEAR_TOP
		// drops activities above an existing reader.
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				AnalyticsTracker.INSTANCE.trackStorySelected(storyId, title, location, listName);
				Intent i = new Intent(FarFariaActivity.this, ReaderActivity.class);
				Bundle b = new Bundle();
				b.putString("com.dorlero.farfaria.StoryId", storyId);
				b.putBoolean("favorite", isFavorite);
				i.putExtras(b);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(i, 8840);
			}
		};

		CollectionManager collectionManager = getServiceContainer().getCollectionManager();

		if (collectionManager.shouldCollect())
		{
			collectionManager.promptCollection(this, runnable);
		}
		else
		{
			runnable.run();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.e("FarFariaActivity", "onCreate");
		super.onCreate(savedInstanceState);
		if (serviceContainer == null)
			serviceContainer = new AppContext(getApplicationContext());
	}

	@Override
	protected void onDestroy()
	{
		// Unbinds only when binding succeeded, since initBilling may have found no store.
		if (billingService != null && billingService.isBound())
			unbindService(billingService);

		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		paused = true;
		Log.d("FarFariaActivity", "[session] onPause(): " + this);
		super.onPause();
		// Ends the session and drops the listener, so authentication changes while paused are
		// caught up in onResume.
		getServiceContainer().getSessionManager().endSession();
		AnalyticsTracker.INSTANCE.reset();
		getServiceContainer().getAuthenticationManager().removeListener(this);
	}


	@Override
	public void onStatus(AuthenticationManager.AuthStatus status)
	{
	}


	@Override
	protected void onResume()
	{
		paused = false;
		creating = false;
		Log.d("FarFariaActivity", "[session] onResume(): " + this);
		super.onResume();
		getServiceContainer().getSessionManager().startSession();

		if (amazonBilling != null)
		{
			Log.d("FarFariaActivity", "Querying purchasing service");
			amazonBilling.loadProducts();
		}

		// State may have changed while no listener was registered, so it is reconciled here before
		// listening again.
		if (isAuthenticated() && inBackground)
		{
			inBackground = false;
			onExitBackground();
		}
		else if (!isAuthenticated() && !inBackground)
		{
			inBackground = true;
			onEnterBackground();
		}

		getServiceContainer().getAuthenticationManager().addListener(this);
	}


	public boolean isPaused()
	{
		return paused;
	}
}
