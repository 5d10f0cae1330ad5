/*
 * Bookshelf section built from a logo key, a display name, an accent colour string and a rectangle
 * given as top, left, width and height.
 */
package com.dorlero.farfaria.data.json;

import android.graphics.Color;

import app.library.BookshelfSection;

public class BookshelfLogo
        extends BookshelfSection
{
    private String logo;
    private String name;
    private String accent;
    private transient int cachedColor = -1;

    private int top;
    private int left;
    private int width;
    private int height;

    @Override
    public int getAccentColor()
    {
        // accent is parsed with Color.parseColor, which throws IllegalArgumentException on an
        // unknown colour string.
        if (cachedColor < 0) {
            cachedColor = Color.parseColor(accent);
        }
        return cachedColor;
    }

    @Override
    public String getLogoName()
    {
        // Produces the logo key behind a fixed prefix: logo "moon" gives "bookshelf_logo_moon".
        return "bookshelf_logo_" + logo;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getTheme()
    {
        return name;
    }

    @Override
    public int getBackgroundRes()
    {
        return 0;
    }

    public int getBottom() {
        // Far edges are the origin plus the size: top 10 and height 40 give bottom 50.
        return top + height;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return left + width;
    }

    public int getTop() {
        return top;
    }
}
