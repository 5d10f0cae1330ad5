/*
 * Binds each Book in the list to a BookView cell of the bookshelf grid. It reuses recycled cells
 * and hands the shared ImageLoader to each cell, so the cell loads its own cover.
 */
package app.billing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.Book;
import com.dorlero.farfaria.views.BookView;

import app.library.RecentItem;

import java.util.List;

/**
 * The bookshelf grid's adapter: BookshelfAdapter's twin that loads covers through Volley.
 */
public class BookAdapter extends ArrayAdapter<Book> {

    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;

    public BookAdapter(Context context, List<Book> stories, ImageLoader imageLoader) {
        // Resource id 0 is passed because getView below inflates its own layout. The list becomes
        // the adapter's backing data.
        super(context, 0, stories);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;
    }

    @Override
    public View getView(int position, View cellView, ViewGroup parent) {
        BookView bookView;
        // A null cellView means no recycled cell is available, so a new cell is inflated; false
        // leaves attaching it to the grid.
        if (cellView == null) {
            bookView = (BookView) inflater.inflate(R.layout.book_bookshelf, parent, false);
        } else {
            bookView = (BookView) cellView;
        }

        // A recycled cell that already shows this story is left as it is.
        Book story = getItem(position);
        RecentItem storyBinding = bookView.getStoryInfo();
        // The check compares story ids, so a cell that was never bound (null) or that holds
        // another story is rebound. Repeated getView calls for the same position then skip
        // reloading the cover.
        if (storyBinding == null || !story.getId().equals(storyBinding.getId())) {
            bookView.bind(story, imageLoader);
        }
        return bookView;
    }
}
