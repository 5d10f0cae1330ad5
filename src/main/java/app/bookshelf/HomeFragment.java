/*
 * Builds the home screen: a column of carousels and horizontal rows of books or image tiles,
 * rebuilt from a section list that CalendarLoader fetches for the date chosen in DatePickerHelper.
 * onCreateView measures the display into a Dimensions record and wires the search button and the
 * date label. onResume schedules loadSections half a second later, and the sectionsListener
 * callback clears the container and adds one view per renderable section. onStop removes that
 * listener from the manager registry, cancels any pending delayed load and tears the carousels
 * down. Taps on books and tiles go to bookClickListener or open an in-app or external link.
 */
package app.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.FarFariaActivity;
import com.dorlero.farfaria.HomeActivity;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.Section;
import com.dorlero.farfaria.data.json.SectionItem;
import com.dorlero.farfaria.data.json.Summary;
import com.dorlero.farfaria.views.BookView;
import com.dorlero.farfaria.views.CarouselView;
import com.dorlero.farfaria.views.FadingNetworkImageView;
import com.dorlero.farfaria.views.modal.ModalPrompts;

import analytics.AnalyticsTracker;
import analytics.ReadingHistoryStore;
import app.billing.DatePickerHelper;
import app.billing.LayoutUtils;
import app.billing.ViewUtils;
import app.core.AppContext;
import app.library.RecentItem;
import app.loader.CalendarLoader;
import app.loader.Params;
import app.loader.ResultListener;
import app.model.SectionList;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends FarFariaFragment {
    static final boolean ASSERTIONS_DISABLED = true;

    /**
     * Application component captured in onCreate; onCreate throws if it is missing, so later code
     * uses it without null checks.
     */
    private AppContext app;
    private ViewGroup rootView;
    private View progressBar;
    private View progressText;
    private ViewGroup sectionsContainer;
    /**
     * Filled once per onCreateView and handed to every carousel's bind, so all carousels share the
     * same sizes.
     */
    private Dimensions layoutMetrics;
    /**
     * Every carousel added by addCarousel, kept so clearCarousels can detach their pager adapters
     * and indicator views before the container is emptied.
     */
    private List<CarouselView> carousels = new ArrayList<CarouselView>();
    /**
     * Shows the chosen time-travel date; hidden when no date is chosen, and tapping it opens a
     * date picker that reloads the sections.
     */
    private TextView timeTravelDateView;

    /**
     * Pixel sizes computed in onCreateView and passed to CarouselView.bind; width comes from the
     * container, shortSide is the smaller display dimension.
     */
    public class Dimensions {
        public int width;
        public int shortSide;
        public int carouselHeight;
        public int indicatorSize;
        public int indicatorSpacing;
    }

    /**
     * Handles the search button and BookView taps; returns early when getFarFariaActivity yields
     * null.
     */
    @Override
    public void onClick(View v) {
        FarFariaActivity actBase = getFarFariaActivity();
        if (actBase == null) {
            return;
        }
        if (v.getId() == R.id.button_search) {
            // The search button opens SearchFragment as an overlay on the hosting HomeActivity.
            final HomeActivity act = (HomeActivity) actBase;
            act.pushOverlay(new SearchFragment());
        }

        switch (v.getId()) {
            default:
                break;
        }
        if (v instanceof BookView) {
            BookView item = (BookView) v;
            if (bookClickListener != null) {
                // A book whose story info is not a Summary counts as featured, a Summary counts as
                // recently read, and the location passed to the listener follows from that.
                Boolean isFeatured = item.getStoryInfo() instanceof Summary == false;
                AnalyticsTracker.StorySelectLocation location = isFeatured ?
                        AnalyticsTracker.StorySelectLocation.FEATURED :
                        AnalyticsTracker.StorySelectLocation.RECENT;
                bookClickListener.onBookSelected(item.getStoryInfo(), location, null, false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails fast if the application component is missing, since loading, listener registration
        // and image fetching all go through it.
        AppContext app = getAppComponent();
        if (app == null) {
            throw new RuntimeException("Couldn't get FarFariaApplication object in HomeFragment#onCreate.");
        }
        this.app = app;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_home, container, false);

        // Screen size determines the background and the height of the carousel
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The gradient is sized to the whole display, not to the container.
        Drawable bg = LayoutUtils.createBackgroundGradient(size.x, size.y, 1.0f);
        ViewUtils.setBackground(rootView, bg);

        // Find small dimension specs for controls and spacing.
        layoutMetrics = new Dimensions();
        // Uses the container width, while the remaining sizes come from the display and resources.
        layoutMetrics.width = container.getWidth();
        layoutMetrics.shortSide = Math.min(size.x,size.y);
        // Carousel height scales with the display's short side: a 1080 x 1920 display gives
        // floor(0.35625 * 1080) = floor(384.75) = 384 px.
        layoutMetrics.carouselHeight = (int) Math.floor(0.35625 * layoutMetrics.shortSide);
        // getDimension returns a float in pixels; the int cast truncates any fraction.
        layoutMetrics.indicatorSize = (int)getResources().getDimension(R.dimen.fragment_home_carousel_page_indicator_size);
        layoutMetrics.indicatorSpacing = (int)getResources().getDimension(R.dimen.fragment_home_carousel_page_indicator_spacing);

        // Controls
        progressBar = rootView.findViewById(R.id.sections_progress_bar);
        progressText = rootView.findViewById(R.id.sections_progress_text);
        sectionsContainer = (ViewGroup) rootView.findViewById(R.id.sections_container);

        setClickListenerById(rootView, R.id.button_search);

        // Time travel date picker
        timeTravelDateView = (TextView)this.rootView.findViewById(R.id.home_time_travel_date);
        timeTravelDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a date is picked, the label is updated, existing sections are removed and
                // the progress views are shown again before sections are fetched for the new date.
                DatePickerHelper.showDatePicker(getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        timeTravelDateView.setText(DatePickerHelper.formatSelectedDate());
                        clearCarousels();
                        progressBar.setVisibility(View.VISIBLE);
                        progressText.setVisibility(View.VISIBLE);
                        loadSections();
                    }
                });
            }
        });
        // No selected date means time travel is off, so the label is removed from layout entirely.
        if (DatePickerHelper.formatSelectedDate() == null) {
            timeTravelDateView.setVisibility(View.GONE);
        } else {
            timeTravelDateView.setText(DatePickerHelper.formatSelectedDate());
        }

        return rootView;
    }

    // Load featured content whenever we return to the front.
    @Override
    public void onResume() {
        super.onResume();
        // The load runs 500 ms after resume; posting through rootView lets onStop cancel it with
        // removeCallbacks using the same Runnable.
        rootView.postDelayed(loadSectionsLater, 500);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.INSTANCE.trackHomeViewed();
        // Progress views are shown on every start; sectionsListener hides them again on success or
        // error.
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels both the registered result listener and the pending delayed load, then removes
        // all section views.
        app.getManagerRegistry().removeListener(sectionsListener);
        rootView.removeCallbacks(loadSectionsLater);
        clearCarousels();
    }

    /**
     * Detaches each carousel's adapter and page indicators before dropping the references and
     * emptying the container; it runs before every rebuild and on stop, so sections never pile up
     * across loads.
     */
    public void clearCarousels() {
        for (CarouselView c : carousels) {
            c.pager.setAdapter(null);
            c.indicatorContainer.removeAllViews();
        }
        carousels.clear();
        sectionsContainer.removeAllViews();
    }

    /**
     * A single shared Runnable, so the same object can be posted in onResume and removed in
     * onStop.
     */
    private final Runnable loadSectionsLater = new Runnable() {
        @Override public void run() {
            loadSections();
        }};

    /**
     * Result callback for CalendarLoader dispatches; held in one field so onStop can pass the same
     * instance to removeListener.
     */
    private ResultListener<CalendarLoader, SectionList> sectionsListener =
            new ResultListener<CalendarLoader, SectionList>() {
        @Override
        public void onSuccess(CalendarLoader loader, final SectionList sections) {

            final Activity act = HomeFragment.this.getActivity();
            // Ignores results once the activity is gone or finishing, since building the section
            // views needs a live activity context.
            if (act == null || act.isFinishing()) return;

            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            // Clears first so a repeated load replaces the sections rather than appending to them.
            clearCarousels();
            // Sections render in the order received: carousels and the three row kinds need at
            // least one item, a recently_read placeholder is filled from local reading history,
            // and any other kind is logged and skipped.
            for (Section section : sections.getSections()) {
               if (section.getKind() == Section.SectionKind.CAROUSEL) {
                   if (section.getItems().length > 0) {
                       addCarousel(act, section);
                   } else {
                       Log.w("HomeFragment", "Skipping empty carousel " + section.getName());
                   }
               } else if (section.getKind() == Section.SectionKind.STORIES ||
                          section.getKind() == Section.SectionKind.RECTANGLES ||
                          section.getKind() == Section.SectionKind.SQUARES) {
                   if (section.getItems().length > 0) {
                        addSection(act, section);
                   } else {
                       Log.w("HomeFragment", "Skipping empty section " + section.getName());
                   }
               } else if (section.getKind() == Section.SectionKind.PLACEHOLDER &&
                          "recently_read".equalsIgnoreCase(section.getPlaceholderId())) {
                   // Special-cased client generated recently-read section
                   ReadingHistoryStore store = new ReadingHistoryStore(act);
                   // The list is built on the device from ReadingHistoryStore; the section is left
                   // out entirely when the history is empty.
                   List<RecentItem> items = store.getHistory();
                   if (items.size() > 0) {
                       addSection(act, Section.ofStories("Recently Read", items));
                   }
               } else {
                    Log.w("HomeFragment", "Don't know how to render section type " + section.getKind());
               }
            }
        }

        @Override
        public void onError(CalendarLoader loader, Exception x) {
            // On error only the progress views are hidden and no sections are added.
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        }
    };

    public void loadSections() {
        // Request the latest available sections
        app.getManagerRegistry().dispatch(CalendarLoader.class, new Params(DatePickerHelper.selectedDate), sectionsListener);
    }

    /**
     * Inflates one CarouselView and binds it to the section, with this fragment as click target
     * and the shared layoutMetrics, then records it in carousels so teardown can reach it.
     */
    private void addCarousel(Context ctx, Section section) {
        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Looks the container up again from rootView; it is the same view held in the
        // sectionsContainer field.
        ViewGroup sectionsContainer = (ViewGroup) rootView.findViewById(R.id.sections_container);

        // Inflate carousel view from layout
        CarouselView carouselView = (CarouselView)inflater.inflate(R.layout.home_carousel_section, sectionsContainer, false);
        if (ASSERTIONS_DISABLED == false && carouselView == null) {
            throw new AssertionError();
        }
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);

        // Bind to data and let it know what fragment it needs to listen for click events with.
        carouselView.bind(section, this, layoutMetrics);

        // Save reference for when we're tearing down to be able to force clear carousels/adapters
        carousels.add(carouselView);
        sectionsContainer.addView(carouselView);
    }

    /**
     * Builds a titled row: the section layout is appended to the container, then each item goes
     * into its stories_container through addSectionItem, with the last item flagged so no trailing
     * spacer follows it.
     */
    private void addSection(Context ctx, Section section) {
        LayoutInflater inflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup sectionsContainer = (ViewGroup) rootView.findViewById(R.id.sections_container);

        // Inflate section view from layout
        View sectionView = inflater.inflate(R.layout.home_section, sectionsContainer, false);
        if (ASSERTIONS_DISABLED == false && sectionView == null) {
            throw new AssertionError();
        }

        ViewGroup storiesContainer = (ViewGroup) sectionView.findViewById(R.id.stories_container);
        sectionsContainer.addView(sectionView);

        TextView titleView = (TextView)sectionView.findViewById(R.id.section_title);
        titleView.setText(section.getName());
        // A null or empty name hides the title view instead of showing blank text.
        if (section.getName() == null || section.getName().length() == 0) {
            titleView.setVisibility(View.GONE);
        }

        SectionItem[] items = section.getItems();
        if (items.length > 0) {
            // The last item is later recognized by reference comparison, item == lastItem.
            SectionItem lastItem = items[items.length - 1];
            for (SectionItem item : items) {
                addSectionItem(section, item, inflater, storiesContainer, ctx, (item == lastItem));
            }
        }
    }

    /**
     * Creates the view for one item: STORIES sections render only STORY items, as a BookView,
     * while SQUARES and RECTANGLES render an image tile, captioned when a caption exists; any
     * other combination produces no view and nothing is added.
     */
    private void addSectionItem(Section section, SectionItem item,
                                LayoutInflater inflater, ViewGroup storiesContainer,
                                Context ctx,
                                boolean lastOne) {
        // Default gap for book rows; tile rows overwrite it further down.
        int spacingAfterItem = getResources().
                getDimensionPixelSize(R.dimen.home_section_book_spacing);
        View view = null;
        if (section.getKind() == Section.SectionKind.STORIES) {
            if (item.getKind() == SectionItem.ItemKind.STORY) {
                RecentItem info = item.getStory();

                BookView bookView = (BookView) inflater.inflate(R.layout.book_bookshelf, storiesContainer, false);
                if (ASSERTIONS_DISABLED == false && bookView == null) {
                    throw new AssertionError();
                }
                // BookView taps go to this fragment's onClick, which reads the story info back
                // from the view.
                bookView.setOnClickListener(this);
                bookView.bind(info, app.getNetworkManager().getImageLoader());
                view = bookView;
            }
        } else if (section.getKind() == Section.SectionKind.SQUARES
                || section.getKind() == Section.SectionKind.RECTANGLES) {

            FadingNetworkImageView imageView = new FadingNetworkImageView(ctx);
            int widthResId;
            int heightResId;
            if (section.getKind() == Section.SectionKind.SQUARES) {
                widthResId = R.dimen.fragment_home_square_width;
                heightResId = R.dimen.fragment_home_square_height;
            } else if (section.getKind() == Section.SectionKind.RECTANGLES) {
                widthResId = R.dimen.fragment_home_rectangle_width;
                heightResId = R.dimen.fragment_home_rectangle_height;
            } else {
                return;
            }

            // Fetch image in background
            com.android.volley.toolbox.ImageLoader imageLoader = app.getNetworkManager().getImageLoader();
            String imageUrl = item.getImage().pickBestUrl();
            // Images not already in the loader's cache fade in; cached ones appear without the
            // fade.
            final boolean showFade = !imageLoader.isCached(imageUrl, 0, 0);
            imageView.loadImage(imageUrl, imageLoader, showFade);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    getResources().getDimensionPixelSize(widthResId),
                    getResources().getDimensionPixelSize(heightResId)));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Tile taps go through handleSectionItemClick, so a tile opens a story or a URL
            // depending on the item kind.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSectionItemClick(item);
                }
            });

            // Show captions if supplied
            String caption = item.getCaption();
            if (caption != null && caption.length() > 0) {
                TextView textView = new TextView(ctx);
                textView.setText(caption);
                // Caption text is three quarters of the section text size in pixels: a 20 px
                // dimension gives 15 px.
                textView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.home_section_text_size) * 0.75f);
                textView.setTextColor(getResources().getColor(R.color.home_page_yellow));
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                // Image and caption are stacked vertically in one wrapper so the pair fills a
                // single slot in the row.
                LinearLayout wrapper = new LinearLayout(ctx);
                wrapper.setOrientation(LinearLayout.VERTICAL);
                wrapper.addView(imageView);
                wrapper.addView(textView);
                wrapper.setGravity(Gravity.CENTER_HORIZONTAL);
                view = wrapper;
            } else {
                view = imageView;
            }
            // Space out square and rectangle items
            spacingAfterItem = getResources().getDimensionPixelSize(R.dimen.home_section_tile_spacing);
        }
        // view stays null for non-story items in STORIES sections, so those items are dropped
        // together with their spacer.
        if (view != null) {
            storiesContainer.addView(view);
            if (!lastOne) {
                // Add space between items
                Space space = new Space(ctx);
                // The Space gets width spacingAfterItem and height 10 px as its layout params.
                storiesContainer.addView(space, spacingAfterItem, 10);
            }
        }
    }

    /**
     * STORY items are reported as featured selections; URL items open their link, directly for the
     * app's own scheme and through ModalPrompts.confirmLeave otherwise; other kinds do nothing.
     */
    public void handleSectionItemClick(SectionItem item) {
        switch (item.getKind()) {
            case STORY:
                if (bookClickListener != null) {
                    bookClickListener.onBookSelected(item.getStory(),
                            AnalyticsTracker.StorySelectLocation.FEATURED, null, false);
                }
                break;
            case URL:
                final String url = item.getUrl();
                // Null or empty URLs are logged and ignored.
                if (item.getUrl() == null || url.length() == 0) {
                    Log.w("HomeFragment", "No click handler for section item with type " +
                            item.getKind() + " and no URL");
                    return;
                }
                final Uri uri = Uri.parse(url);
                Runnable goRunnable = new Runnable() {
                    @Override public void run() {
                        // Either open in default browser or in the app if internal deeplinking
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(uri);
                        // SINGLE_TOP keeps an in-app link from stacking a second HomeActivity when
                        // one is already on top.
                        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Links using the app's own scheme are sent explicitly to HomeActivity;
                        // other schemes are resolved by the system, such as a browser.
                        if ("farfaria".equals(uri.getScheme())) {
                            i.setClass(getActivity(), HomeActivity.class);
                        }
                        getActivity().startActivity(i);
                    }
                };
                // External links hand goRunnable to ModalPrompts.confirmLeave instead of running
                // it right away.
                if ("farfaria".equals(uri.getScheme())) {
                    goRunnable.run();
                } else {
                    ModalPrompts.confirmLeave(getActivity(), goRunnable);
                }
                break;
            default:
                break;
        }
    }
}
