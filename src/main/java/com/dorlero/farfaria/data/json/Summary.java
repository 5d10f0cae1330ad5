/*
 * Lightweight RecentItem copied from any other RecentItem. copyFrom takes the source's id, title,
 * letter and the original string of its URI, and getUri rebuilds a ContentUri from that string.
 */
package com.dorlero.farfaria.data.json;

import app.library.ContentUri;
import app.library.RecentItem;

/// Summary is the common denominator between Stories, whether they're downloaded or otherwise
public class Summary
    implements RecentItem
{
    String title;

    char faz_level;

    String thumb;

    String id;

    public static Summary fromSource(RecentItem source)
    {
        Summary s = new Summary();
        s.copyFrom(source);
        return s;
    }

    public void copyFrom(RecentItem source)
    {
        assign(source.getId(), source.getTitle(), source.getLetter(), source.getUri().getOriginal());
    }

    @Override
    public ContentUri getUri()
    {
        return ContentUri.fromString(thumb);
    }

    private void assign(String id, String title, char faz_level, String thumb) {
        this.id = id;
        this.title = title;
        this.faz_level = faz_level;
        this.thumb = thumb;
    }

    @Override
    public char getLetter()
    {
        // A zero letter, such as one never set, reads as '?'.
        return faz_level == 0 ? '?' : faz_level;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public boolean isPlayable()
    {
        // Always false whatever the source reported, since copyFrom does not copy playability.
        return false;
    }
}
