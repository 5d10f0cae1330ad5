/*
 * Shows a grade-specific page in a WebView that is hidden behind a progress bar while it loads.
 * The loader registers as the tab bar's listener. It waits for the first global layout, when the
 * WebView has a width, before loading the default page. loadPage tries a bundled asset first, then
 * a remote URL sized to the view's width in dp, then an offline page. It always hides the WebView
 * and shows the progress bar. onPageFinished reveals the view 150 ms later through run().
 */
package app.webview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dorlero.farfaria.views.rainbar.RainBar;

import app.billing.ReaderLevels;
import app.billing.ViewUtils;
import app.core.AppPrefs;
import app.library.GradeStyle;

import java.io.IOException;

public class WebPageLoader implements PageListener, Runnable, ViewTreeObserver.OnGlobalLayoutListener {
	private final RainBar tabBar;
	private final ProgressBar progressBar;
	private final WebView webView;
	private GradeStyle currentPage;
	private static String[] assetNames;

	public WebPageLoader(RainBar tabBar, WebView webView, ProgressBar progressBar) {
		// Starts on the level that ReaderLevels returns for this fixed character.
		this(tabBar, webView, progressBar, ReaderLevels.levelFor('<'));
	}

	public WebPageLoader(RainBar tabs, WebView webView, ProgressBar progressBar, GradeStyle defaultPage) {
		this.tabBar = tabs;
		this.webView = webView;
		this.progressBar = progressBar;

		this.currentPage = defaultPage;

		tabBar.setTabListener(this);
		tabBar.setGrade(currentPage);
		webView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				WebPageLoader.this.revealWebView();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
												 String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// On a load error the page is replaced with a bundled error page, and that page's
				// own finish then reveals the view.
				WebPageLoader.this.webView.loadUrl("file:///android_asset/faz/faz_error.html");
			}
		});
	}

	@Override
	public void loadPage(GradeStyle style) {
		String sluck = style.getGradeSlug();
		if (hasLocalAsset(style, webView.getContext())) {
			webView.loadUrl("file:///android_asset/faz/" + sluck + ".html");
		} else if (isOnline()) {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager manager = (WindowManager) webView.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			display.getMetrics(metrics);

			// Converts the width from pixels to dp; for example, 1080 px at density 3.0 gives
			// width=360.
			int widthDp = (int) (webView.getWidth() / metrics.density);

			webView.loadUrl(AppPrefs.BASE_URL + "faz/" + sluck + "?client=android&v=1&width=" + widthDp);
		} else {
			webView.loadUrl("file:///android_asset/faz/faz_no_connection_page.html");
		}

		// Called after every branch, so each load, including the offline page, starts hidden
		// behind the progress bar.
		showLoading();
	}

	@Override
	public void onGlobalLayout() {
		// Removes the listener first so later layouts do not reload the page; only the first
		// layout triggers a load.
		ViewUtils.removeLayoutListener(this, webView);
		loadPage(currentPage);
	}

	@Override
	public void run() {
		progressBar.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
	}

	private void revealWebView() {
		// The reveal is delayed by 150 ms. showLoading cancels a pending reveal, so a newer load
		// is not shown early.
		webView.postDelayed(this, 150);
	}

	private void showLoading() {
		webView.removeCallbacks(this);
		progressBar.setVisibility(View.VISIBLE);
		webView.setVisibility(View.INVISIBLE);
	}

	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) webView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network, or one that is not connected, counts as offline.
		return netInfo != null && netInfo.isConnected();
	}

	private static boolean hasLocalAsset(GradeStyle style, Context context) {
		String gradeSlug = style.getGradeSlug();

		// The asset list is read once per process and cached statically. A failure caches an empty
		// list, so every later call treats each slug as having no local asset.
		if (assetNames == null) {
			try {
				assetNames = context.getAssets().list("faz");
			} catch (IOException e) {
				e.printStackTrace();
				assetNames = new String[0];
			}
		}

		for (String assetName : assetNames) {
			// Matches by prefix, so a slug counts as local when any file in the faz asset folder
			// starts with it.
			if (assetName.startsWith(gradeSlug)) {
				return true;
			}
		}

		return false;
	}
}
