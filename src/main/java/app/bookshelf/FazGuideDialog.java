/*
 * A modal dialog built from the FAZ guide layout. Its web view, progress bar and rain bar are
 * handed to a WebPageLoader, which gets the views and nothing else. Both the cancel and OK buttons
 * simply dismiss the dialog through onClick.
 */
package app.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import app.webview.WebPageLoader;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.views.ModalDialog;
import com.dorlero.farfaria.views.rainbar.RainBar;

public class FazGuideDialog extends ModalDialog implements View.OnClickListener {
   public FazGuideDialog(Context context) {
      super(context);

      LayoutInflater inflater =
         (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      ViewGroup wrapper = (ViewGroup)inflater.inflate(R.layout.popup_faz_guide, null);

      final WebView webView = (WebView)wrapper.findViewById(R.id.faz_webview);
      ProgressBar progress = (ProgressBar)wrapper.findViewById(R.id.faz_progress_bar);
      RainBar rainbar = (RainBar)wrapper.findViewById(R.id.rainbar);

      wrapper.findViewById(R.id.button_cancel).setOnClickListener(this);
      wrapper.findViewById(R.id.faz_button_ok).setOnClickListener(this);

      new WebPageLoader(rainbar, webView, progress);

      setContentView(wrapper);
   }

   @Override
   public void onClick(View view) {
      dismiss();
   }
}
