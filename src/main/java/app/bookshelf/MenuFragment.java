/*
 * Base for overlay menu screens hosted by HomeActivity. onAttach rejects any other host and keeps
 * the activity, and subclasses must call setupBackHandling from onCreateView, or onResume throws.
 * That call makes background taps hide the keyboard and wires an optional back button to the
 * activity's back handling.
 */
package app.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;

public abstract class MenuFragment extends FarFariaFragment {
    private HomeActivity homeActivity;
    /**
     * Set only by setupBackHandling and checked in onResume.
     */
    private boolean viewConfigured = false;

    protected HomeActivity getHomeActivity() {
        return this.homeActivity;
    }

    /**
     * Does nothing without an activity or a focused view, because the keyboard is hidden through
     * the focused view's window token.
     */
    protected void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }

        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        View v = getActivity().getCurrentFocus();
        if (v == null) {
            return;
        }
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onAttach(Activity activity) {
        // The cast below and getHomeActivity rely on this check, so attaching to any other
        // activity fails immediately.
        if (activity instanceof HomeActivity == false) {
            throw new RuntimeException("MenuFragments can only be attached to the HomeActivity " +
                "(because MenuFragments call goToOverlayFragment() to manage transitions).");
        }
        this.homeActivity = (HomeActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!viewConfigured) {
            throw new RuntimeException("MenuFragment subclasses must call " +
                    "super.onCreateView(layout) in their onCreateView() override method.");
        }
    }

    public void setupBackHandling(ViewGroup container) {
        viewConfigured = true;
        container.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Tap for background will hide the keyboard
                hideKeyboard();
            }});

        // The back button is optional; layouts without R.id.button_back get only the background
        // tap handler.
        View buttonBackToHome = container.findViewById(R.id.button_back);
        if (buttonBackToHome != null) {
            buttonBackToHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    homeActivity.onBackPressed(); // Always exit current overlay
                }
            });
        }
    }
}
