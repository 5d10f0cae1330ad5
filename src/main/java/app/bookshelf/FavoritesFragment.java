/*
 * Shows the stories held in the app's story library as a single page, with the largest files
 * first. loadPage sorts a copy of the library, then posts the append 500 ms later, or runs it at
 * once if there is no view. onStart clears the current source so that the base onStart treats a
 * non-null sort mode as a change and reloads. The close and sort buttons are hidden, and books use
 * a BookshelfAdapter.
 */
package app.bookshelf;

import android.view.View;
import android.widget.ArrayAdapter;

import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.data.json.Story;

import analytics.AnalyticsTracker;
import app.billing.BookshelfAdapter;
import app.billing.LayoutUtils;
import app.library.BookshelfSection;
import app.library.FavoritesShelf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class FavoritesFragment extends BookshelfFragment {
   private final BookshelfSection config = new FavoritesShelf();

   private void animateGridBackground() {
      LayoutUtils.applyGridBackground(getGridView(), 0xAAFFFFFF, 0x33FFFFFF);
   }

   private List<Story> loadFavorites() {
      if (getAppComponent() == null) {
         return null;
      }

      // Sort a copy of the full list of favorites
      Set<Story> existing = getAppComponent().getStoryLibrary().getStories();
      List<Story> favorites = new ArrayList<Story>(existing);
      // Sorts by descending file size: a 5 MB story comes before a 2 MB one. Equal sizes compare
      // as 0, and Collections.sort is stable, so those keep their set iteration order.
      Collections.sort(favorites, new Comparator<Story>() {
         @Override
         public int compare(Story a, Story b) {
            long aSize = a.getFileSize();
            long bSize = b.getFileSize();

            return ((aSize < bSize) ? 1 : ((aSize > bSize) ? -1 : 0));
         }
      });

      return favorites;
   }

   @Override
   protected void loadPage(int pageNo) {
      final List<Story> favorites = loadFavorites();
      Runnable task = new Runnable() {
         @Override
         public void run() {
            animateGridBackground();
            appendBooks(favorites.toArray(new Story[favorites.size()]));

            // Hides the indicator and the progress bar, because the single page has been
            // delivered.
            hideLoadingIndicator();
            getProgressBar().setVisibility(View.GONE);
         }
      };
      View view = getView();
      if (view != null) {
         view.postDelayed(task, 500);
      } else {
         task.run();
      }
   }

   @Override
   public void onStart() {
      setCurrentSource(null);
      super.onStart();
   }

   @Override
   protected AnalyticsTracker.StorySelectLocation getSourceType() {
      return AnalyticsTracker.StorySelectLocation.FAVORITES;
   }

   @Override
   protected BookshelfSection getConfig() {
      return config;
   }

   @Override
   protected ArrayAdapter<Book> createAdapter(List<Book> stories) {
      if (getAppComponent() == null) {
         return null;
      }
      return new BookshelfAdapter(getActivity(), stories, getAppComponent().getStoryRequest());
   }

   @Override
   protected int getPageCount() {
      return 1;
   }

   @Override
   protected boolean showCloseButton() {
      return false;
   }

   @Override
   protected boolean showSortButton() {
      return false;
   }
}
