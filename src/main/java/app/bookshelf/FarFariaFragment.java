/*
 * Base fragment for the app's screens. In onAttach it keeps whichever of the three listener
 * interfaces the hosting activity implements. Click helpers route each wired view to this
 * fragment's onClick, which subclasses must override. listenForGlobalLayout registers a one-shot
 * layout callback that calls onLayoutReady and then unregisters itself. getAppComponent returns
 * null while no activity is attached.
 */
package app.bookshelf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.dorlero.farfaria.FarFariaActivity;

import analytics.AnalyticsTracker;
import app.billing.ViewUtils;
import app.core.AppContext;
import app.library.RecentItem;

public abstract class FarFariaFragment extends Fragment
     implements ViewTreeObserver.OnGlobalLayoutListener,
                View.OnClickListener {
   protected CloseListener closeListener;
   protected BookClickListener bookClickListener;
   protected ShelfListener shelfListener;

   private View globalLayoutView;

   public interface CloseListener {
      void onCloseRequested(Fragment fragment);
   }

   public interface BookClickListener {
      void onBookSelected(
            RecentItem story,
            AnalyticsTracker.StorySelectLocation source,
            String recordSource,
            Boolean autoStart);
   }

   public interface ShelfListener {
      void onShelfReady(BookshelfFragment fragment);
   }

   /**
    * A missing view throws only when required is true; otherwise it is skipped silently.
    */
   protected void setClickListenerById(ViewGroup wrapper, int id, boolean required) {
      View target = wrapper.findViewById(id);
      if (target == null) {
         if (required) {
            throw new RuntimeException("View does not exist. Id: " + id);
         }
      } else {
         setClickListener(target, required);
      }
   }

   /**
    * Calling it again with the same view does nothing. Calling it with a different view throws
    * until the first layout pass has fired and cleared the field.
    */
   protected void listenForGlobalLayout(View wrapper) {
      if (globalLayoutView == wrapper) {
         return;
      }
      if (globalLayoutView != null) {
         throw new RuntimeException("listenForGlobalLayout was already called on another view");
      }
      globalLayoutView = wrapper;
      globalLayoutView.getViewTreeObserver().addOnGlobalLayoutListener(this);
   }

   protected void setRequiredClickListener(View target) {
      setClickListener(target, true);
   }

   protected FarFariaActivity getFarFariaActivity() {
      return (FarFariaActivity)getActivity();
   }

   public AppContext getAppComponent() {
      // Casts the activity to FarFariaActivity, so the host must be one.
      return ((getActivity() != null) ? getFarFariaActivity().getServiceContainer() : null);
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);

      if (activity instanceof CloseListener) {
         closeListener = (CloseListener)activity;
      }

      if (activity instanceof BookClickListener) {
         bookClickListener = (BookClickListener)activity;
      }

      if (activity instanceof ShelfListener) {
         shelfListener = (ShelfListener)activity;
      }
   }

   @Override
   public void onClick(View view) {
      // Any view wired by the click helpers reaches this method, so a subclass that wires views
      // without overriding it throws on the first click.
      throw new RuntimeException("Must override FarFariaFragment.onClick (and don't call super.onClick in the override method!)");
   }

   protected void onLayoutReady() { }

   @Override
   public final void onGlobalLayout() {
      // onLayoutReady runs before the check and the removal, so each registration delivers it
      // once.
      onLayoutReady();
      if (globalLayoutView == null) {
         throw new RuntimeException("onGlobalLayout() was called even though mGlobalLayoutListenView is unset.");
      }

      ViewUtils.removeLayoutListener(this, globalLayoutView);
      globalLayoutView = null;
   }

   protected void setClickListenerById(ViewGroup group, int id) {
      setClickListenerById(group, id, true);
   }

   protected void setClickListener(View target, boolean required) {
      if (target == null) {
         if (required) {
            throw new RuntimeException("Null view passed to makeThisOnClickListener.");
         }
      } else {
         target.setOnClickListener(this);
      }
   }

   protected void hideView(View view) {
      if (view != null) {
         view.setVisibility(View.GONE);
      }
   }

   protected void openUrl(String url) {
      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
      browserIntent.setData(Uri.parse(url));

      Activity ctx = getActivity();

      assert ctx != null;

      ctx.startActivity(browserIntent);
   }
}
