package app.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.views.BookView;

import analytics.StoryRequest;
import app.library.RecentItem;

import java.util.List;

public class BookshelfAdapter extends ArrayAdapter<Book> {
    private static final boolean assertionsOff = true;

    private final LayoutInflater inflater;
    private final StoryRequest listener;

    public BookshelfAdapter(Context context, List<Book> stories, StoryRequest listener) {
        super(context, 0, stories);
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {
        BookView bookView;
        if (cellView == null) {
            // Inflate new cell if recycled view is not available.
            bookView = (BookView) inflater.inflate(R.layout.book_disk_cache_bookshelf, parent, false);
            if (!assertionsOff && bookView == null) {
                throw new AssertionError();
            }
        } else {
            // Reuse the recycled cell.
            bookView = (BookView)cellView;
        }

        // Populate the cell (either new or recycled) with the story in question.  We check to see if it has
        // the story we need before resetting its content, since recycled cells may already hold it.
        Book story = getItem(position);
        RecentItem storyBinding = bookView.getStoryInfo();
        if (storyBinding == null || !story.getId().equals(storyBinding.getId())) {
            bookView.bind(story, listener, 4);
        }

        return bookView;
    }
}
