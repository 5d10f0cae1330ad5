package app.library;

/**
 * An entry in the recent history. Its id is what repeated adds match on.
 */
public interface RecentItem
{
    public String getId();

    public boolean isEnabled();

    public String getName();

    public char getKind();

    public ContentUri getContentUri();
}
