/*
 * Abstract list item that reports a content address and whether it can play.
 */
package app.library;

public abstract class MediaItem extends ListItem
{
    public abstract ContentUri getUri();

    public abstract boolean isPlayable();
}
