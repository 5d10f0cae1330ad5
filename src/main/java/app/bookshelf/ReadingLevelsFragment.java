/*
 * Inflates the reading-levels layout and passes its root to MenuFragment's setupBackHandling
 * before returning it, so this overlay closes through the menu's shared back handling.
 */
package app.bookshelf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.R;

/**
 * Static overlay that describes the reading levels.
 */
public class ReadingLevelsFragment extends MenuFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_more_reading_levels, container, false);
        super.setupBackHandling(view);
        return view;
    }
}
