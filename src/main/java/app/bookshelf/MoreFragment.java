/*
 * Runs the more/settings menu: onCreateView registers the menu rows for clicks, hides rows that
 * don't apply to the current build flavor, fills the version into the footer and then sets up back
 * handling. onClick maps the tapped row's id to an overlay, dialog, web page, share sheet or
 * rating prompt, tracking analytics for most of them.
 */
package app.bookshelf;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;

import analytics.AnalyticsTracker;
import analytics.PromoCodeManager;
import app.billing.FlavorConfig;
import app.billing.RatingPrompt;

public class MoreFragment extends MenuFragment {
    static final boolean ASSERTIONS_DISABLED = true;

    /**
     * Logs the share start, then opens a chooser for a plain-text share carrying a fixed message
     * and subject.
     */
    private void shareApp() {
        AnalyticsTracker.INSTANCE.trackShareStarted(AnalyticsTracker.ShareType.APP, null, 0);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                "StoryNest has turned my kid into a bookworm! " +
                "Get unlimited reading with StoryNest today. https://www.storynest.example");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                "Have you tried StoryNest?");
        startActivity(Intent.createChooser(sendIntent, "Share StoryNest using"));
    }

    @Override
    public void onClick(View v) {
        // Returns early when getFarFariaActivity yields null, so no row action runs without a host
        // activity.
        FarFariaActivity fariaActivity = getFarFariaActivity();
        if (fariaActivity == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.menu_banner_title) {
        } else if (id == R.id.menu_row_login) {
            getHomeActivity().pushOverlay(new LoginFragment());
        } else if (id == R.id.menu_row_feedback) {
            // Feedback goes through the app component's support info with the localized subject
            // string.
            getAppComponent().getSupportInfo().sendFeedback(getActivity(), getString(R.string.feedback_email_subject));
        } else if (id == R.id.menu_row_reading_levels) {
            AnalyticsTracker.INSTANCE.trackReadingLevelsViewed();
            getHomeActivity().pushOverlay(new ReadingLevelsFragment());
        } else if (id == R.id.menu_row_enter_promo_code) {
            PromoCodeManager promo = new PromoCodeManager(fariaActivity);
            promo.showPromoCodeDialog();
        } else if (id == R.id.menu_row_farfaria_blog) {
            AnalyticsTracker.INSTANCE.trackBlogViewed();
            openUrl("http://blog.storynest.example/");
        } else if (id == R.id.menu_row_legal_and_privacy) {
            AnalyticsTracker.INSTANCE.trackPrivacyViewed();
            openUrl("http://www.storynest.example/privacy.html");
        } else if (id == R.id.menu_row_share) {
            shareApp();
        } else if (id == R.id.menu_row_enjoying_farfaria) {
            AnalyticsTracker.INSTANCE.trackEnjoyingAppViewed();
            RatingPrompt.showRatingPrompt(getFarFariaActivity());
        } else {
            // Any id without a branch above shows a toast.
            if (ASSERTIONS_DISABLED == false && getActivity() == null) {
                throw new AssertionError();
            }
            Toast.makeText(this.getActivity(), "No action for this button.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_more, container, false);
        if (ASSERTIONS_DISABLED == false && view == null) {
            throw new AssertionError();
        }

        // Registers the eight menu rows that onClick handles.
        setClickListenerById(view, R.id.menu_row_feedback);
        setClickListenerById(view, R.id.menu_row_reading_levels);
        setClickListenerById(view, R.id.menu_row_enter_promo_code);
        setClickListenerById(view, R.id.menu_row_login);
        setClickListenerById(view, R.id.menu_row_farfaria_blog);
        setClickListenerById(view, R.id.menu_row_legal_and_privacy);
        setClickListenerById(view, R.id.menu_row_share);
        setClickListenerById(view, R.id.menu_row_enjoying_farfaria);

        // Flavor checks hide rows, and their separators where present: sharing outside standard
        // builds, promo codes unless unpaywalled, and the rating prompt outside the Google store
        // build.
        if (!FlavorConfig.isStandardBuild()) {
            hideView(view.findViewById(R.id.menu_row_share));
            hideView(view.findViewById(R.id.menu_separator_share));
        }

        if (!FlavorConfig.isUnpaywalled()) {
            hideView(view.findViewById(R.id.menu_row_enter_promo_code));
            hideView(view.findViewById(R.id.menu_separator_enter_promo_code));
        }

        if (!FlavorConfig.isGoogleStore()) {
            hideView(view.findViewById(R.id.menu_row_enjoying_farfaria));
        }

        // Paywalled builds lose the settings header, and demo builds lose the whole non-edu
        // options group.
        if (FlavorConfig.isPaywalled) {
            hideView(view.findViewById(R.id.menu_section_header_settings));
        }

        if (FlavorConfig.isDemoBuild) {
            hideView(view.findViewById(R.id.menu_non_edu_options));
        }

        TextView versionString =
                (TextView) view.findViewById(R.id.menu_footer_version_string);
        if (ASSERTIONS_DISABLED == false && versionString == null) {
            throw new AssertionError();
        }
        // The footer text is a template; its [VER] marker is replaced with the version name from
        // support info, and a missing text leaves the view untouched.
        CharSequence templatedVer = versionString.getText();
        if (templatedVer != null) {
            String real = templatedVer.toString();
            real = real.replace("[VER]", this.getAppComponent().getSupportInfo().getVersionName());
            versionString.setText(real);
        }

        // Must run before returning, or MenuFragment.onResume throws.
        super.setupBackHandling(view);
        return view;
    }
}
