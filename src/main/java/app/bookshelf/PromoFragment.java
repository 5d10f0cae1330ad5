/*
 * Shows a PromoContentView wired to the subscription manager, the activity's billing handler and
 * the promo cache loader, in normal web style, and logs a subscription page view with source PROMO
 * each time the fragment starts.
 */
package app.bookshelf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.views.PromoContentView;
import com.dorlero.farfaria.views.PromoWebView;

import analytics.AnalyticsTracker;

public class PromoFragment extends FarFariaFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        PromoContentView contentView = new PromoContentView(getActivity());
        contentView.setup(
                getAppComponent().getSubscriptionManager(),
                getFarFariaActivity().getBillingHandler(),
                getAppComponent().getPromoCacheLoader(),
                PromoWebView.Style.NORMAL);
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged in onStart, so each return to the screen counts as a new view, not just the first
        // creation.
        AnalyticsTracker.INSTANCE.trackSubscriptionPageViewed(AnalyticsTracker.SubscriptionSource.PROMO);
    }
}
