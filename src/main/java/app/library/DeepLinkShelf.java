/*
 * Builds a bookshelf's look from the query parameters of the data URI of a launching Intent. Each
 * getter reads its parameter afresh: accent, logo, background, theme and name. A logo or
 * background value that does not form a URL gives null. There is no logo name, and the background
 * resource is 0.
 */
package app.library;

import android.content.Intent;
import android.graphics.Color;

import java.net.MalformedURLException;
import java.net.URL;

public class DeepLinkShelf extends BookshelfSection
{
    private final Intent intent;

    public DeepLinkShelf(Intent intent)
    {
        this.intent = intent;
    }

    @Override
    public int getAccentColor()
    {
        // An accent string that is missing or cannot be parsed gives no accent color.
        try
        {
            return Color.parseColor(intent.getData().getQueryParameter("accent"));
        } catch(RuntimeException e)
        {
            return BookshelfSection.NO_COLOR;
        }
    }

    @Override
    public String getLogoName()
    {
        return null;
    }

    @Override
    public URL getLogoUrl()
    {
        try
        {
            return new URL(intent.getData().getQueryParameter("logo"));
        } catch(MalformedURLException e)
        {
            return null;
        }
    }

    @Override
    public URL getBackgroundUrl()
    {
        try
        {
            return new URL(intent.getData().getQueryParameter("background"));
        } catch(MalformedURLException e)
        {
            return null;
        }
    }

    @Override
    public String getTheme()
    {
        // Theme and name are null when the URI lacks that parameter, as getQueryParameter returns
        // null for a missing key.
        return intent.getData().getQueryParameter("theme");
    }

    @Override
    public int getBackgroundRes()
    {
        return 0;
    }

    @Override
    public String getName()
    {
        return intent.getData().getQueryParameter("name");
    }
}
