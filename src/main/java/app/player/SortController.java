/*
 * Contract for a sort control: it holds a StoriesRequest.SortOrder mode, takes a BookshelfFragment
 * as event listener and shows sort options.
 */
package app.player;

import app.bookshelf.BookshelfFragment;
import app.network.StoriesRequest;

public interface SortController {
    public void setMode(StoriesRequest.SortOrder mode);
    public void setEventListener(BookshelfFragment bookshelfFragment);
    public void showSortOptions();
    public StoriesRequest.SortOrder getMode();
}
