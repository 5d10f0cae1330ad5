/*
 * Contract for items kept in recent history, which are matched by their id.
 */
package app.library;

public interface RecentItem
{
    public String getId();

    public boolean isPlayable();

    public String getTitle();

    public char getLetter();

    public ContentUri getUri();
}
