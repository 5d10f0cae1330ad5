/*
 * Fixed look for the favorites shelf: no accent color, its own background drawable and logo name,
 * theme "favorites", name "Favorites", and the default shelf layout.
 */
package app.library;

import com.dorlero.farfaria.R;

public class FavoritesShelf extends BookshelfSection
{
    @Override
    public int getAccentColor()
    {
        return BookshelfSection.NO_COLOR;
    }

    @Override
    public int getBackgroundRes()
    {
        return R.drawable.bookshelf_bg_my_favorites;
    }

    @Override
    public String getLogoName()
    {
        return "bookshelf_logo_favorites";
    }

    @Override
    public String getTheme()
    {
        return "favorites";
    }

    @Override
    public String getName()
    {
        return "Favorites";
    }
}
