/*
 * Keeps at most one story page on screen and rebuilds it whenever the shown index changes.
 * showPage recycles the old views through dropPages, then builds one or two views through
 * createPageView, picking each view's type from the item's class. Every turn goes through turnTo,
 * which checks the index range and whether each shown view is flippable, then shows the page and
 * tells the presenter through goToPage. The presenter calls back into the same methods through
 * ReaderViewCallbacks. Auto-play turns are posted to a holder's message queue, and onDestroyView
 * removes the posted turn.
 */
package app.bookshelf;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.BasePage;
import com.dorlero.farfaria.data.json.StoryByline;
import com.dorlero.farfaria.views.book.BasePageView;
import com.dorlero.farfaria.views.book.CoverPageView;
import com.dorlero.farfaria.views.book.PostStoryPageView;
import com.dorlero.farfaria.views.book.SubscriptionTakeoverPageView;
import com.dorlero.farfaria.views.book.TextPageView;

import java.util.ArrayList;
import java.util.List;

import analytics.ReaderPresenter;
import app.core.AppContext;
import app.library.BookItem;
import app.library.FallbackPage;
import app.library.ListItem;
import app.library.PageItem;

/**
 * Shows the presenter's current page and turns pages on swipes, edge taps, the toolbar's next and
 * previous buttons and the presenter's callbacks. Spread stories in landscape show each page as a
 * left and a right half; everything else shows one combined page.
 */
public class PageLayout extends Fragment implements ReaderPresenter.ReaderViewCallbacks, View.OnClickListener {

    /**
     * Handed to every page view it builds: LEFT and RIGHT go to the two holders of a spread,
     * COMBINED goes to the left holder alone.
     */
    public enum PageSide { LEFT, RIGHT, COMBINED }

    private ReaderPresenter presenter;
    private ViewGroup leftHolder;
    private ViewGroup rightHolder;
    /**
     * Set once in onCreateView and read by every later showPage, so the page layout keeps this
     * view's orientation.
     */
    private boolean spread;
    /**
     * -1 means nothing is shown; dropPages sets it back, so the next showPage rebuilds even when
     * asked for the same index.
     */
    private int shownIndex = -1;
    /**
     * The one or two views now in the holders; turnTo and onPlayStopped walk this list, and
     * dropPages empties it.
     */
    private final List<BasePageView> shownPages = new ArrayList<>();

    /**
     * Auto-play turns arrive while the audio player walks its listeners, and a new page adds a
     * listener, so the turn runs after that callback returns.
     */
    private final Runnable autoTurn = new Runnable() {
        @Override
        public void run() {
            nextPage();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_paging, container, false);
        leftHolder = (ViewGroup) view.findViewById(R.id.page_holder_left);
        rightHolder = (ViewGroup) view.findViewById(R.id.page_holder_right);

        Activity activity = getActivity();
        // The hosting activity must implement PresenterProvider; the presenter must be in place
        // before hasSpreads runs below, because hasSpreads reads it.
        presenter = ((ReaderPresenter.PresenterProvider) activity).getPresenter();
        presenter.setReaderViewCallbacks(this);

        spread = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && hasSpreads();
        if (!spread) {
            rightHolder.setVisibility(View.GONE);
        }

        final float velocityThreshold = getResources().getDimension(R.dimen.fragment_reader_swipe_velocity_threshold);
        final float turnZoneWidth = getResources().getDimension(R.dimen.fragment_reader_page_turn_zone_width);
        final GestureDetector gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the root's touch listener return true, so the rest
                // of the gesture reaches the detector.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only a mostly horizontal swipe turns: to the left is forward, to the right back.
                if (Math.abs(velocityX) < velocityThreshold || Math.abs(velocityX) < Math.abs(velocityY)) {
                    return false;
                }
                if (velocityX < 0) {
                    nextPage();
                } else {
                    previousPage();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // With a 1000 px wide view and a 100 px zone, a tap at x 50 goes back, x 950 goes
                // forward and x 500 toggles the toolbar.
                if (e.getX() < turnZoneWidth) {
                    previousPage();
                } else if (e.getX() > view.getWidth() - turnZoneWidth) {
                    nextPage();
                } else {
                    // A tap in the middle brings the toolbar in or out.
                    presenter.dismissReadingModeOverlay();
                }
                return true;
            }
        });
        // Touches that no page control takes come up to the root.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestures.onTouchEvent(event);
            }
        });

        // The toolbar buttons belong to the activity's layout, not this fragment's view, so they
        // are looked up on the activity.
        activity.findViewById(R.id.button_next).setOnClickListener(this);
        activity.findViewById(R.id.button_previous).setOnClickListener(this);

        int index = presenter.getCurrentPageIndex();
        // The page is shown before goToPage, so if the presenter reports the same index back
        // through onPageChanged, showPage returns early without rebuilding.
        showPage(index);
        presenter.goToPage(index);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the callbacks, cancelling a pending auto-turn and recycling the pages keep
        // later presenter events off the dropped views.
        presenter.setReaderViewCallbacks(null);
        leftHolder.removeCallbacks(autoTurn);
        dropPages();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_next) {
            nextPage();
        } else if (v.getId() == R.id.button_previous) {
            previousPage();
        }
    }

    @Override
    public void previousPage() {
        // turnTo ignores an index below 0, so pressing previous on the cover does nothing.
        turnTo(shownIndex - 1);
    }

    @Override
    public void nextPage() {
        turnTo(shownIndex + 1);
    }

    /**
     * 1 reads to the child, 0 lets the child read alone.
     */
    @Override
    public void setAudioMode(int mode) {
        // Any mode other than 1, including 0, selects READ_MYSELF.
        presenter.setReadingMode(mode == 1 ? ReaderPresenter.ReadingMode.READ_TO_ME : ReaderPresenter.ReadingMode.READ_MYSELF);
        onReadingModeChanged();
    }

    @Override
    public void onPageChanged() {
        showPage(presenter.getCurrentPageIndex());
    }

    /**
     * Start over, or play on the end page: the story opens again at its cover.
     */
    @Override
    public void onPlayRequested() {
        // If the cover is already shown, showPage returns early and only the presenter is moved.
        showPage(0);
        presenter.goToPage(0);
    }

    @Override
    public void onPlayStopped() {
        for (BasePageView page : shownPages) {
            // Only text pages hold reading state to reset; the other page types are left as they
            // are.
            if (page instanceof TextPageView) {
                ((TextPageView) page).resetText(true);
            }
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        // The presenter reports no progress through this callback.
    }

    @Override
    public void onNextPage() {
        // Posted on leftHolder so that onDestroyView can remove it through the same view.
        leftHolder.post(autoTurn);
    }

    /**
     * The shown page is built again, so its controls follow the new mode.
     */
    @Override
    public void onReadingModeChanged() {
        // dropPages sets shownIndex to -1, so the index is saved first; without this the page
        // would be rebuilt at -1.
        int index = shownIndex;
        dropPages();
        showPage(index);
    }

    private boolean hasSpreads() {
        for (int i = 0; i < presenter.getPageCount(); i++) {
            // A single FallbackPage anywhere in the story makes every page a spread; a story with
            // no pages has none.
            if (presenter.getPage(i) instanceof FallbackPage) {
                return true;
            }
        }
        return false;
    }

    /**
     * Out-of-range turns and turns away from a page that must not be flipped are ignored.
     */
    private void turnTo(int index) {
        if (index < 0 || index >= presenter.getPageCount()) {
            return;
        }
        // In a spread both halves are checked, and either one can block the turn.
        for (BasePageView page : shownPages) {
            if (!page.isFlippable()) {
                return;
            }
        }
        showPage(index);
        presenter.goToPage(index);
    }

    private void showPage(int index) {
        if (index == shownIndex) {
            return;
        }
        dropPages();
        // Set before addPage, because addPage copies it into each view's pageIndex.
        shownIndex = index;
        ListItem item = presenter.getPage(index);
        if (spread) {
            addPage(leftHolder, item, PageSide.LEFT);
            addPage(rightHolder, item, PageSide.RIGHT);
        } else {
            addPage(leftHolder, item, PageSide.COMBINED);
        }
    }

    private void addPage(ViewGroup holder, ListItem item, PageSide side) {
        BasePageView page = createPageView(item, side);
        page.pageIndex = shownIndex;
        holder.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        shownPages.add(page);
        page.onShown();
    }

    private void dropPages() {
        for (BasePageView page : shownPages) {
            // Each view is told it is recycled before it leaves its holder.
            page.onRecycle();
        }
        shownPages.clear();
        leftHolder.removeAllViews();
        rightHolder.removeAllViews();
        shownIndex = -1;
    }

    private BasePageView createPageView(ListItem item, PageSide side) {
        FarFariaActivity activity = (FarFariaActivity) getActivity();
        AppContext appContext = activity.getServiceContainer();
        // Checked in this order, so an item matching more than one type gets the first; an item
        // matching none is cast to BookItem for the takeover page.
        if (item instanceof StoryByline) {
            return new CoverPageView(activity, appContext.getStoryRequest(), (StoryByline) item, presenter, side);
        }
        if (item instanceof BasePage) {
            return new TextPageView(activity, (BasePage) item, appContext.getStoryRequest(), appContext.getAudioPlayer(),
                    presenter.getTextScale(), presenter, side);
        }
        if (item instanceof PageItem) {
            return new PostStoryPageView(activity, appContext.getNetworkManager().getImageLoader(),
                    appContext.getStoryRequest(), (PageItem) item, presenter, side);
        }
        return new SubscriptionTakeoverPageView(activity, (BookItem) item, side);
    }
}
