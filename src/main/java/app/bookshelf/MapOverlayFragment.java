/*
 * Draws the controls layered over the map: a search button that opens the search overlay, and a
 * hint that is animated in or removed depending on AbVariant.markAndCheckEe.
 */
package app.bookshelf;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;

import app.billing.AbVariant;

public class MapOverlayFragment extends FarFariaFragment {
    @Override
    public void onClick(View v) {
        // Search is handled here; every other click falls through to the base class.
        if (v.getId() == R.id.button_search) {
            final HomeActivity act = (HomeActivity) getActivity();
            act.pushOverlay(new SearchFragment());
            return;
        }
        super.onClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_overlay, container, false);

        // Fade in or remove map instructions depending on EE status.
        View map_hint = view.findViewById(R.id.map_hint);
        // When the check passes, the hint box bounces in after 500 ms and its title and text fade
        // in after 950 ms; otherwise the hint is removed from layout.
        if (AbVariant.markAndCheckEe(getAppComponent())) {
            map_hint.setAlpha(0.0f);
            Animator animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.map_instruction_bounce_in);
            animator.setTarget(map_hint);
            animator.setStartDelay(500);
            animator.start();
            int[] ids = { R.id.map_hint_title, R.id.map_hint_text };
            for (int id : ids) {
                animator = AnimatorInflater.loadAnimator(getActivity(), R.animator.fast_fade_in);
                View v = map_hint.findViewById(id);
                // Alpha is zeroed before starting so the title and text stay invisible during the
                // start delay.
                v.setAlpha(0.0f);
                animator.setTarget(v);
                animator.setStartDelay(950);
                animator.start();
            }
        } else {
            map_hint.setVisibility(View.GONE);
        }

        view.findViewById(R.id.button_search).setOnClickListener(this);

        return view;
    }
}
