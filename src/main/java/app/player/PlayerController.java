package app.player;

import app.bookshelf.BookshelfFragment;
import app.network.StoriesRequest;

public interface PlayerController {
    public void setMode(StoriesRequest.SortOrder mode);
    /**
     * Takes the bookshelf fragment itself as the event listener.
     */
    public void setEventListener(BookshelfFragment bookshelfFragment);
    public void release();
    public StoriesRequest.SortOrder getMode();
}
