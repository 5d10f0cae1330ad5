/*
 * The billing handler's state decides when the welcome runs: onResume registers this fragment as
 * its listener while it is active, and onPause unregisters it. showWelcome asks
 * determineWelcomeType which flow applies, then shows the subscription modal, an intro dialog
 * followed by a guide dialog, or the rating prompt. Each flow ends in navigateTo, which moves the
 * HomeActivity on and dismisses any modal this fragment holds.
 */
package app.bookshelf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.views.IntroDialog;
import com.dorlero.farfaria.views.modal.ModalDialog;
import com.dorlero.farfaria.views.modal.WelcomeContentView;

import analytics.AnalyticsTracker;
import analytics.SubscriptionManager;
import app.billing.FlavorConfig;
import app.billing.RatingPrompt;
import app.billing.ReaderLevels;
import app.billing.RunOnceTracker;
import app.library.BillingState;
import app.library.SubscriptionSku;

/**
 * On resume, shows at most one welcome flow, after the billing state stops being active, then
 * navigates on.
 */
public class WelcomeFragment extends FarFariaFragment implements BillingState.Listener {

    private ModalDialog dialog;
    private ViewGroup container;

    /**
     * The entitlement check comes first: for unsubscribed, free-trial, demo or subscription-flavor
     * builds, the run-once key picks the modal and unlocked reader levels pick the intro. If
     * neither applies, the check falls through to the rating reminder, and None means navigating
     * straight on.
     */
    private WelcomeType determineWelcomeType() {
        if (getAppComponent() == null) {
            return WelcomeType.None;
        }

        SubscriptionManager.SubscriptionType subscriptionType = getAppComponent().getSubscriptionManager().getSubscriptionType();
        RunOnceTracker runOnceTracker = getAppComponent().getRunOnceTracker();

        /*
         * Check for the entitlement level-based intros.
         */
        if (subscriptionType == SubscriptionManager.SubscriptionType.NO_SUBSCRIPTION ||
                subscriptionType == SubscriptionManager.SubscriptionType.FREE_TRIAL ||
                FlavorConfig.isDemoBuild || FlavorConfig.isFlavorSubscription) {
            if (runOnceTracker.shouldRunOnce("02E0006D-0D81-419C-9582-5CA332C6CA03")) {
                return WelcomeType.OneBookPerDayOrEdu;
            } else if (ReaderLevels.isUnlocked(getAppComponent())) {
                return WelcomeType.FAZIntro;
            }
        }

        /*
         * Check for the rating reminder.
         */
        if (RatingPrompt.isRemindLaterDue(getActivity())) {
            return WelcomeType.EnjoyingFarfariaReminder;
        }
        return WelcomeType.None;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assumes the app component exists before the view is built; determineWelcomeType and
        // showWelcome still check it for null.
        assert getAppComponent() != null;
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_welcome, container, false);
        return this.container;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissing on detach keeps a modal from outliving the fragment.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        assert getFarFariaActivity() != null;
        BillingState state = getFarFariaActivity().getBillingHandler().getState();
        // Clears the listener only if it is still this fragment, so another listener registered
        // later isn't removed.
        if (state.getListener() == this) {
            state.setListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        assert getFarFariaActivity() != null;
        BillingState state = getFarFariaActivity().getBillingHandler().getState();
        // While the billing state is active, the welcome waits for onDeactivated; otherwise it
        // shows right away.
        if (state.isActive()) {
            state.setListener(this);
        } else {
            showWelcome(state.getMonthly());
        }
    }

    private void navigateTo(HomeActivity.Page page) {
        FarFariaActivity activity = getFarFariaActivity();
        // The instanceof test also rejects null; a null page is passed on unchanged to
        // HomeActivity.navigateTo.
        if (activity != null && activity instanceof HomeActivity) {
            ((HomeActivity) getFarFariaActivity()).navigateTo(page);
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showWelcome(SubscriptionSku sku) {
        if (getActivity() == null) {
            return;
        }

        if (getAppComponent() == null) {
            return;
        }

        // Return if the dialog is already shown.
        if (dialog != null) {
            return;
        }

        WelcomeType welcomeType = determineWelcomeType();
        if (welcomeType == WelcomeType.None) {
            navigateTo(null);
            return;
        }

        container.removeAllViews();
        // The fragment's own layout is cleared and hidden while the welcome flow runs.
        container.setVisibility(View.GONE);

        if (welcomeType == WelcomeType.OneBookPerDayOrEdu) {
            dialog = new ModalDialog.Builder(getActivity())
                    .setContent(
                            WelcomeContentView.create((HomeActivity) getActivity(), sku,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // The subscribe action navigates to SUBSCRIBE and,
                                            // through navigateTo, dismisses this modal.
                                            navigateTo(HomeActivity.Page.SUBSCRIBE);
                                        }
                                    }))
                    .setCancelable(false)
                    .setOnDismiss(new Runnable() {
                        @Override
                        public void run() {
                            // Any other dismissal of the modal leads to the map.
                            navigateTo(HomeActivity.Page.MAP);
                        }
                    })
                    .build();
            AnalyticsTracker.INSTANCE.trackIntroViewed();
        } else if (welcomeType == WelcomeType.FAZIntro) {
            Dialog introDialog = new IntroDialog(getActivity());
            introDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The guide dialog opens only if the fragment is still attached when the intro
                    // closes; closing the guide then navigates on.
                    if (getActivity() != null) {
                        Dialog fazDialog = new FazGuideDialog(getActivity());
                        fazDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                navigateTo(null);
                            }
                        });
                        fazDialog.show();
                    }
                }
            });
            introDialog.show();
        } else if (welcomeType == WelcomeType.EnjoyingFarfariaReminder) {
            RatingPrompt.showRatingPrompt(getFarFariaActivity());
            // The remind-later state read by determineWelcomeType is cleared, so the reminder
            // doesn't come up again on the next resume.
            RatingPrompt.clearRemindLater(getActivity());
            navigateTo(null);
        }
    }

    @Override
    public void onDeactivated(BillingState state) {
        // Run the welcome flow with the monthly product.
        showWelcome(state.getMonthly());
    }

    /**
     * Each value except None selects one branch in showWelcome; None navigates on without a
     * dialog.
     */
    enum WelcomeType {
        None,
        OneBookPerDayOrEdu,
        FAZIntro,
        EnjoyingFarfariaReminder
    }
}
