/*
 * Shows a paged grid of books inside a fragment, and contains a hidden physics animation.
 * loadSource resets the list, and loadNextPage asks the subclass's loadPage for 1-based pages. The
 * scroll listener requests further pages near the end of the grid and shows or hides a loading
 * indicator. Subclasses deliver results through appendBooks, which fills the shared list and fades
 * the grid in. onStart picks the logo, background and source from the subclass's config and the
 * activity's SortController. Five taps on a drawable logo swap the grid for bitmap snapshots that
 * fall under JBox2D gravity, stepped about 60 times a second until onStop.
 */
package app.bookshelf;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.views.FadingNetworkImageView;

import analytics.AnalyticsTracker;
import app.billing.BookAdapter;
import app.billing.ViewUtils;
import app.core.AppContext;
import app.library.BookshelfSection;
import app.network.StoriesRequest;
import app.player.SortController;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

public abstract class BookshelfFragment extends FarFariaFragment implements AdapterView.OnItemClickListener {
   private SortController listener;
   /**
    * Converts pixels to physics-world units and back, at 100 pixels per unit. For example, a
    * 1080-pixel-wide root becomes a world 10.8 units wide.
    */
   private final float pixelScale = 0.01f;

   private ViewGroup rootView;
   private ProgressBar progressBar;
   private ArrayAdapter<Book> adapter;
   private GridView gridView;

   // Shown when the shelf has something to load but hasn't yet
   private View loadingIndicator;
   private View loadingProgress;
   private TextView loadingText;
   private ImageView logoView;
   private FadingNetworkImageView downloadedLogoView;
   private TextView nameView;
   private ObjectAnimator alphaAnimator;
   private View sortButton;


   private ArrayList<Book> books;
   /**
    * Passed to each ImageLoader.get in appendBooks; both callbacks ignore their results.
    */
   private ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) { }

      @Override
      public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) { }
   };

   /**
    * Requests the next page once the user scrolls within loadThreshold items of the end. It also
    * decides when the "more coming" indicator appears.
    */
   private class BookshelfScrollListener implements AbsListView.OnScrollListener {
      private int loadThreshold = 7;
      /**
       * Largest totalItemCount seen so far; growth past it means a requested page has arrived.
       */
      private int lastMaxIndex = 0;

      @Override
      public void onScrollStateChanged(AbsListView absListView, int i) { }

      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         if (firstVisibleItem == 0) {
            // Give the active shelf a chance to do something with the top item.
            View top = gridView.getChildAt(0);
            if (top != null) {
               onPageScrolled(top.getTop());
            }
         }

         // A pending load counts as finished when the item count rises above the previous maximum.
         if (loadPending) {
            if (totalItemCount > lastMaxIndex) {
               loadPending = false;
               lastMaxIndex = totalItemCount;
            }

            // Let the user know that more items are coming...
            if ((pageIndex > 1) && (firstVisibleItem + visibleItemCount >= totalItemCount)) {
               showLoadingIndicator();
            }
         }

         // Don't try to load any more stories when the request is already in progress.
         if (!loadPending && totalItemCount - visibleItemCount <= (firstVisibleItem + loadThreshold)) {
            loadNextPage();
         }
      }
   }

   /**
    * Builds a JBox2D world the size of the root view, with a floor under its bottom edge. The
    * logo, the sort button and each on-screen book become dynamic bodies. updateViewPositions
    * later moves the views to match the bodies. Tapping any falling view applies torque and an
    * upward force to its body.
    */
   private void dropBooksIntoWorld() {
      AnalyticsTracker.INSTANCE.trackEasterEgg("bookshelf");

      if (logoView == null) {
         return;
      }

      int[] rootLoc = new int[2];
      rootView.getLocationInWindow(rootLoc);

      float worldWidth = rootView.getWidth() * pixelScale;
      float worldHeight = rootView.getHeight() * pixelScale;

      float pixelDensity = getActivity().getResources().getDisplayMetrics().density;
      float gravity = 10.0f;
      // Downward gravity is scaled by screen density, so the same fall looks alike on denser
      // screens.
      World world = new World(new Vec2(0.0f, gravity * pixelDensity));

      // Floor
      BodyDef groundDef = new BodyDef();
      groundDef.type = BodyType.STATIC;
      // The floor's centre sits 0.1 units below the bottom. With a half-height of 0.2, its top
      // edge lies 0.1 units above the bottom.
      groundDef.position.set(worldWidth/2.0f, worldHeight + 0.1f);

      PolygonShape groundBox = new PolygonShape();
      // The half-width is the world width plus 0.4, so the floor reaches well past both side
      // edges.
      groundBox.setAsBox(worldWidth + 0.4f, 0.2f);

      FixtureDef groundFixDef = new FixtureDef();
      groundFixDef.shape = groundBox;
      groundFixDef.density = 0.9f;
      groundFixDef.friction = 0.3f;
      groundFixDef.restitution = 0.6f;

      Body floor = world.createBody(groundDef);
      floor.createFixture(groundFixDef);

      final List<Pair<View, Body>> viewToBody = new ArrayList<Pair<View, Body>>();

      // Falling logo
      float logoWidth = logoView.getWidth() * pixelScale;
      float logoHeight = logoView.getHeight() * pixelScale;
      // Box2D positions are body centres, so half the view size is added to its top-left X and Y.
      float logoX = (logoView.getX() + (logoView.getWidth()/2)) * pixelScale;
      float logoY = (logoView.getY() + (logoView.getHeight()/2)) * pixelScale;

      BodyDef defLogo = new BodyDef();
      defLogo.type = BodyType.DYNAMIC;
      defLogo.position.set(logoX, logoY);

      PolygonShape logoBox = new PolygonShape();
      logoBox.setAsBox((logoWidth/2.0f), (logoHeight/2.0f));

      FixtureDef logoFixDef = new FixtureDef();
      logoFixDef.shape = logoBox;
      logoFixDef.density = 1.0f;
      logoFixDef.friction = 0.3f;
      logoFixDef.restitution = 0.3f;

      final Body logoBody = world.createBody(defLogo);
      logoBody.createFixture(logoFixDef);

      viewToBody.add(new Pair<View, Body>(logoView, logoBody));
      logoView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            logoBody.applyTorque(100000);
            logoBody.applyForceToCenter(new Vec2(0, -20000));
         }
      });

      // Falling sort button
      float sortButtonWidth = sortButton.getWidth() * pixelScale * .6f;
      float sortButtonHeight = sortButton.getHeight() * pixelScale * .5f;
      float sortButtonX = (sortButton.getX() + (sortButton.getWidth()/2)) * pixelScale;
      float sortButtonY = (sortButton.getY() + (sortButton.getHeight()/2)) * pixelScale;

      BodyDef defSort = new BodyDef();
      defSort.type = BodyType.DYNAMIC;
      defSort.position.set(sortButtonX, sortButtonY);

      PolygonShape sortBox = new PolygonShape();
      sortBox.setAsBox((sortButtonWidth/2.0f), (sortButtonHeight/2.0f));

      FixtureDef sortFixDef = new FixtureDef();
      sortFixDef.shape = sortBox;
      sortFixDef.density = 1.0f;
      sortFixDef.friction = 0.3f;
      sortFixDef.restitution = 0.3f;

      final Body sortBody = world.createBody(defSort);
      sortBody.createFixture(sortFixDef);

      viewToBody.add(new Pair<View, Body>(sortButton, sortBody));
      sortButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            sortBody.applyTorque(100000);
            sortBody.applyForceToCenter(new Vec2(0, -20000));
         }
      });

      // Falling book views
      int[] bookViewPos = new int[2];
      final int bookWidthPixels = getResources().getDimensionPixelSize(R.dimen.book_bookshelf_width);
      final int bookHeightPixels = getResources().getDimensionPixelSize(R.dimen.book_bookshelf_height);
      final float bookWidth = bookWidthPixels * pixelScale;
      final float bookHeight = bookHeightPixels * pixelScale;
      // These use integer division before the conversion to float. For example, a 151-pixel width
      // gives a centre of 75.
      final float bookXCenter = bookWidthPixels / 2;
      final float bookYCenter = bookHeightPixels / 2;

      // Hit box should be *slightly* smaller than the book view
      PolygonShape bookBox = new PolygonShape();
      bookBox.setAsBox((bookWidth * 0.9f)/2.0f, (bookHeight * 0.9f)/2.0f);

      FixtureDef fixtureDef = new FixtureDef();
      fixtureDef.shape = bookBox;
      fixtureDef.density = 1.0f;
      fixtureDef.friction = 0.3f;
      fixtureDef.restitution = 0.3f;

      Random random = new Random();
      int childCount = books.size();
      // Loops over the book count, but getChildAt returns null for any position without a child
      // view, and those are skipped.
      for (int i = 0; i < childCount; i++) {
         final View child = gridView.getChildAt(i);
         if (child == null) {
            continue;
         }

         // A random tilt of -2, -1, 0 or 1 degrees. The velocities fall between -10 and 10, and
         // the spin between -1.5 and 1.5.
         float angle = random.nextInt(4) - 2;
         float yVel = 20.0f * (random.nextFloat() - 0.5f);
         final float xVel = 20.0f * (random.nextFloat() - 0.5f);
         float spin = 3.0f * (random.nextFloat() - 0.5f);

         child.getLocationInWindow(bookViewPos);

         float left = bookViewPos[0] - rootLoc[0];
         float top = bookViewPos[1] - rootLoc[1];

         // Draws the current book view into a bitmap. An ImageView placed at the same spot in the
         // root can then move freely while the grid is hidden.
         Bitmap snapshot = Bitmap.createBitmap(
               bookWidthPixels,
               bookHeightPixels,
               Bitmap.Config.ARGB_8888
         );
         Canvas canvas = new Canvas(snapshot);
         child.draw(canvas);

         // Replacement view that will animate
         ImageView replacement = new ImageView(getActivity());
         replacement.setX(left);
         replacement.setY(top);
         replacement.setRotation(angle);
         replacement.setImageBitmap(snapshot);
         rootView.addView(replacement, child.getWidth(), child.getHeight());

         BodyDef def = new BodyDef();
         def.type = BodyType.DYNAMIC;
         def.position.set((left + bookXCenter) * pixelScale, (top + bookYCenter) * pixelScale);
         // Converts degrees to radians; 57.29578 is 180 divided by pi.
         def.angle = angle / 57.29578f;
         def.linearVelocity = new Vec2(xVel, yVel);
         def.angularVelocity = spin;

         final Body childBody = world.createBody(def);
         childBody.createFixture(fixtureDef);

         viewToBody.add(new Pair<View, Body>(replacement, childBody));
         replacement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               childBody.applyTorque(100000);
               // Unlike the logo's push, this push also keeps the sideways direction of the book's
               // original random velocity.
               childBody.applyForceToCenter(new Vec2(xVel * 10000, -20000));
            }
         });
      }

      gridView.setVisibility(View.GONE);
      // Starts the stepping loop that drives every body's view.
      scheduleStep(world, viewToBody, System.nanoTime());
   }

   /**
    * Clears the pending flag even when detached or when no indicator is showing, so the scroll
    * listener can request pages again.
    */
   protected void hideLoadingIndicator() {
      loadPending = false;

      if (getActivity() == null) {
         return;
      }

      if (!indicatorShown) {
         return;
      }
      Log.d("BF", "Hiding indicator");

      ObjectAnimator fadeAnimation = null;
      // A mostly visible indicator switches to the "loaded" text, waits 900 ms, then fades over
      // 600 ms. A faint one fades out in 100 ms.
      if (loadingIndicator.getAlpha() > 0.4) {
         // Change text, then fade out
         loadingProgress.setVisibility(View.GONE);
         loadingText.setText(getString(R.string.bookshelf_loading_indicator_loaded));
         fadeAnimation = ObjectAnimator.ofFloat(loadingIndicator, "alpha", 1.0f, 0.0f).setDuration(600);
         fadeAnimation.setStartDelay(900);

      } else {
         // Immediate fade
         fadeAnimation = ObjectAnimator.ofFloat(
               loadingIndicator, "alpha", loadingIndicator.getAlpha(), 0.0f).setDuration(100);
      }
      indicatorShown = false;
      startAnimator(fadeAnimation);
   }

   protected void fadeInGrid() {
      gridView.setVisibility(View.VISIBLE);
      // Returns early when the grid is already fully opaque. Otherwise it fades from its current
      // alpha to 1 over 300 ms, starting 10 ms later.
      if (gridView.getAlpha() == 1.0f) {
         return;
      }

      getGridView().postDelayed(new Runnable() {
         @Override
         public void run() {
            ObjectAnimator gridFade = ObjectAnimator.ofFloat(
                  getGridView(), "alpha", gridView.getAlpha(), 1.0f).setDuration(300);
            gridFade.start();
         }
      }, 10);
   }

   protected GridView getGridView() {
      return gridView;
   }

   protected ProgressBar getProgressBar() {
      return progressBar;
   }

   protected abstract int getPageCount();
   protected abstract void loadPage(int index);

   protected abstract AnalyticsTracker.StorySelectLocation getSourceType();
   protected abstract BookshelfSection getConfig();

   private StoriesRequest.SortOrder currentSource = null;
   protected StoriesRequest.SortOrder getCurrentSource() {
      return currentSource;
   }

   private boolean loadPending = true;
   private int pageIndex = 0;
   /**
    * Pre-increments, so the first call loads page 1. Nothing is requested once pageIndex reaches
    * getPageCount; with a count of 1, only loadPage(1) ever runs.
    */
   protected final void loadNextPage() {
      if (pageIndex < getPageCount()) {
         loadPage(++pageIndex);
         loadPending = true;
      }
   }

   private boolean indicatorShown = false;
   /**
    * Runs once per hide cycle because of indicatorShown. The indicator fades in over 300 ms after
    * a 500 ms delay, starting from whatever alpha it has.
    */
   protected void showLoadingIndicator() {
      if (indicatorShown) {
         return;
      }
      Log.d("BF", "Showing indicator");

      indicatorShown = true;
      loadingIndicator.setVisibility(View.VISIBLE);
      loadingProgress.setVisibility(View.VISIBLE);
      loadingText.setText(getString(R.string.bookshelf_loading_indicator_loading));
      ObjectAnimator fadeAnimation = ObjectAnimator.ofFloat(
            loadingIndicator, "alpha", loadingIndicator.getAlpha(), 1.0f).setDuration(300);
      fadeAnimation.setStartDelay(500);
      startAnimator(fadeAnimation);
   }

   protected void onPageScrolled(int topOffset) { }

   public void showSource(StoriesRequest.SortOrder source) {
      gridView.setVisibility(View.VISIBLE);
      loadSource(source);
   }

   protected void setCurrentSource(StoriesRequest.SortOrder order) {
      currentSource = order;
   }

   /**
    * Resets paging, replaces the book list and adapter, and requests page 1. The new scroll
    * listener starts counting from lastMaxIndex 0. It is set last, since setting it calls onScroll
    * at once, which must not ask for the old source's next page.
    */
   public void loadSource(StoriesRequest.SortOrder source) {
      pageIndex = 0;
      currentSource = source;

      books = new ArrayList<Book>();
      adapter = createAdapter(books);
      gridView.setAdapter(adapter);
      // Subclasses hide this bar once their page has loaded.
      getProgressBar().setVisibility(View.VISIBLE);

      loadNextPage();
      gridView.setOnScrollListener(new BookshelfScrollListener());
   }

   protected ArrayAdapter<Book> createAdapter(List<Book> stories) {
      return new BookAdapter(getActivity(), stories, imageLoader);
   }

   // Animation helpers
   private void startAnimator(ObjectAnimator animation) {
      if (alphaAnimator != null) {
         alphaAnimator.cancel();
      }
      alphaAnimator = animation;
      alphaAnimator.start();
   }

   /**
    * Adds each book to the list that backs the adapter. It also requests each book's original
    * image through the shared ImageLoader.
    */
   protected void appendBooks(Book[] newBooks) {
      int bookCount = newBooks.length;
      for (int i = 0; i < bookCount; i++) {
         books.add(newBooks[i]);
         imageLoader.get(newBooks[i].getUri().getOriginal(), imageListener);
      }

      adapter.notifyDataSetChanged();
      fadeInGrid();
   }

   private ImageLoader imageLoader;

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // The hosting activity must implement SortController, because onClick, onStart and onStop
      // use listener without a null check.
      if (activity instanceof SortController) {
         listener = (SortController)activity;
      }
   }

   /**
    * The close button goes to the activity's CloseListener if there is one; the sort button asks
    * the SortController to show its options.
    */
   @Override
   public void onClick(View view) {
      int id = view.getId();
      if (id == R.id.button_close) {
         if (closeListener != null) {
            closeListener.onCloseRequested(this);
         }
      } else if (id == R.id.button_sort) {
         listener.showSortOptions();
      }
   }

   /**
    * Whether the shelf reloads when the sort controller's order differs from the current one.
    *
    * @return boolean
    */
   public boolean supportsSorting() {
      return true;
   }

   protected boolean showCloseButton() {
      return true;
   }

   protected boolean showSortButton() {
      return true;
   }

   private Runnable pendingRunnable;
   /**
    * Posts one physics step about 1/60 s after frameTime, and each step schedules the next from
    * its own start time. Example: if 5 ms have passed since frameTime, delay is (16,666,666 -
    * 5,000,000) / 1,000,000 = 11 ms. The latest runnable is kept so onStop can remove it.
    */
   protected void scheduleStep(final World world, final List<Pair<View, Body>> viewToBody, final long frameTime) {
      if (logoView == null) {
         return;
      }

      final long frameDorp = 1000000000 / 60;

      long delay = (frameTime + frameDorp - System.nanoTime()) / 1000000;
      pendingRunnable = new Runnable() {
         @Override
         public void run() {
            long step = System.nanoTime();
            // One 1/60 s step with 3 velocity iterations and 1 position iteration.
            world.step(1.0f/60.0f, 3, 1);
            updateViewPositions(world, viewToBody);
            scheduleStep(world, viewToBody, step);
         }
      };
      logoView.postDelayed(pendingRunnable, delay);
   }

   /**
    * Converts body centres back to pixels and subtracts half the view size, because View X and Y
    * are top-left corners. Angles are converted from radians to degrees.
    */
   protected void updateViewPositions(World world, List<Pair<View, Body>> viewToBody) {
      for (Pair<View, Body> pair : viewToBody) {
         pair.first.setX((pair.second.getPosition().x / pixelScale) - pair.first.getWidth() / 2);
         pair.first.setY((pair.second.getPosition().y / pixelScale) - pair.first.getHeight() / 2);
         pair.first.setRotation(pair.second.getAngle() * 57.29578f);
      }
   }

   /**
    * Counts down on logo taps, so the fifth tap starts the drop. Later taps push the count below
    * zero and never match zero again.
    */
   private int logoTapCount = 5;
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppContext services = getAppComponent();
      // The image loader comes from the application's services, so the fragment cannot work
      // without them.
      if (services == null) {
         throw new RuntimeException("Couldn't get FarFariaApplication in BookshelfFragment#onCreate()");
      }
      imageLoader = services.getNetworkManager().getImageLoader();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      int resource = getConfig().getLayoutRes();
      rootView = (ViewGroup)inflater.inflate(resource, container, false);

      assert(rootView != null);
      assert(getActivity() != null);

      progressBar = (ProgressBar)rootView.findViewById(R.id.progress_bookshelf);

      // Loading indicator
      loadingIndicator = rootView.findViewById(R.id.loading_indicator);
      // The indicator starts transparent and gone; showLoadingIndicator fades it in from this
      // alpha.
      loadingIndicator.setAlpha(0.0f);
      loadingProgress = rootView.findViewById(R.id.loading_indicator_progress);
      loadingText = (TextView)rootView.findViewById(R.id.loading_indicator_text);
      loadingIndicator.setVisibility(View.GONE);
      indicatorShown = false;

      logoView = (ImageView) rootView.findViewById(R.id.bookshelf_logo);
      downloadedLogoView = (FadingNetworkImageView)rootView.findViewById(R.id.bookshelf_downloaded_logo);
      sortButton = rootView.findViewById(R.id.button_sort);
      nameView = (TextView)rootView.findViewById(R.id.bookshelf_name);
      View closeButton = rootView.findViewById(R.id.button_close);

      gridView = (GridView)rootView.findViewById(R.id.grid);
      gridView.setOnItemClickListener(this);
      // The grid starts transparent, so that the first appendBooks can fade it in through
      // fadeInGrid.
      gridView.setAlpha(0.0f);

      if (sortButton != null) {
         sortButton.setVisibility(showSortButton() ? View.VISIBLE : View.GONE);
         setRequiredClickListener(sortButton);
      }

      if (closeButton != null) {
         closeButton.setVisibility(showCloseButton() ? View.VISIBLE : View.GONE);
         setRequiredClickListener(closeButton);
      }

      return rootView;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The position indexes the same list that backs the adapter. The book opens with autoStart
      // set to false.
      Book story = books.get(position);
      if (bookClickListener != null) {
         bookClickListener.onBookSelected(
               story, getSourceType(), getConfig().getTheme(), Boolean.FALSE);
      }
   }

   @Override
   public void onStart() {
      super.onStart();
      assert(getActivity() != null);
      assert(getAppComponent() != null);

      if (logoView != null && downloadedLogoView != null && nameView != null) {
         String logo = getConfig().getLogoName();
         URL logoUrl = getConfig().getLogoUrl();
         // Logo choice goes in this order: a named drawable, then a downloadable URL, then the
         // shelf's name as text. Only the drawable logo gets the five-tap counter.
         if (logo != null) {
            int res = getActivity().getResources().getIdentifier(logo, "drawable", getActivity().getPackageName());
            logoView.setImageResource(res);

            logoView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  logoTapCount--;
                  if (logoTapCount == 0) {
                     dropBooksIntoWorld();
                  }
               }
            });

            nameView.setVisibility(View.GONE);
         } else if (logoUrl != null) {
            // Downloadable logo
            logoView.setImageDrawable(null);
            downloadedLogoView.setImageUrl(logoUrl.toString(), getAppComponent().getNetworkManager().getImageLoader());

         } else {
            // Text display.
            logoView.setImageDrawable(null);
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(getConfig().getName());
         }
      }

      int background = getConfig().getBackgroundRes();
      // A background image resource replaces the banner. Otherwise an accent colour, if set, gives
      // a white-to-accent vertical gradient.
      if (background > 0) {
         ImageView bg = (ImageView)rootView.findViewById(R.id.background);
         bg.setImageResource(background);
         rootView.findViewById(R.id.banner).setVisibility(View.GONE);
      } else {
         int accent = getConfig().getAccentColor();
         if (accent != BookshelfSection.NO_COLOR) {
            GradientDrawable bg = new GradientDrawable(
                     GradientDrawable.Orientation.TOP_BOTTOM,
                     new int[] { 0xFFFFFFFF, getConfig().getAccentColor() });
            ViewUtils.setBackground(rootView, bg);
         }
      }

      // Reloads only when the sort controller's mode differs from the source this shelf last
      // loaded. Otherwise it reattaches the existing adapter if the grid has none.
      StoriesRequest.SortOrder source = listener.getMode();
      if (source != getCurrentSource()) {
         if (supportsSorting()) {
            loadSource(source);
         }
      } else if (gridView.getAdapter() == null) {
         gridView.setAdapter(adapter);
      }

      // Set here and cleared in onStop, so the shelf receives sort changes only while it is
      // started.
      listener.setEventListener(this);
   }

   @Override
   public void onStop() {
      // Detaches from sort events first, then stops any physics stepping so no further step runs
      // on views after stop.
      listener.setEventListener((BookshelfFragment)null);

      if (logoView != null) {
         if (pendingRunnable != null) {
            logoView.removeCallbacks(pendingRunnable);
         }
         logoView.setImageDrawable(null);
      }

      super.onStop();
   }
}
