package app.library;

/**
 * Base of the reader's pages: the byline, text pages, the end page and the takeover.
 */
public abstract class ListItem
{
}
