/*
 * Bookshelf rebuilt from a Parcel; it is the type that BookshelfSection.CREATOR creates. It stores
 * each value once and returns it unchanged, including any logo and background URLs.
 */
package app.library;

import android.os.Parcel;

import java.net.URL;

public class ParcelableShelf extends BookshelfSection
{
    private String theme;
    private String name;
    private int accentColor;
    private String logoName;
    private int backgroundRes;
    private URL logoUrl;
    private URL backgroundUrl;

    /**
     * Reads the seven values in the same order BookshelfSection.writeToParcel writes them; any
     * other order would put values in the wrong fields.
     */
    public ParcelableShelf(Parcel source)
    {
        theme = source.readString();
        name = source.readString();
        accentColor = source.readInt();
        logoName = source.readString();
        backgroundRes = source.readInt();
        logoUrl = (URL) source.readSerializable();
        backgroundUrl = (URL) source.readSerializable();
    }

    @Override
    public int getAccentColor()
    {
        return accentColor;
    }

    @Override
    public String getLogoName()
    {
        return logoName;
    }

    @Override
    public String getTheme()
    {
        return theme;
    }

    @Override
    public int getBackgroundRes()
    {
        return backgroundRes;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public URL getLogoUrl()
    {
        return logoUrl;
    }

    @Override
    public URL getBackgroundUrl()
    {
        return backgroundUrl;
    }
}
