/*
 * Fixed look for the search screen: no accent color or logo, theme "search", name "Search",
 * background resource -1, and the search layout in place of the shelf layout.
 */
package app.library;

import com.dorlero.farfaria.R;

public class DefaultSearchTheme extends BookshelfSection
{
    @Override
    public int getAccentColor()
    {
        return BookshelfSection.NO_COLOR;
    }

    @Override
    public String getLogoName()
    {
        return null;
    }

    @Override
    public String getTheme()
    {
        return "search";
    }

    @Override
    public int getBackgroundRes()
    {
        return -1;
    }

    @Override
    public String getName()
    {
        return "Search";
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.fragment_search;
    }
}
