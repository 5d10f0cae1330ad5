/*
 * Describes a bookshelf's look: theme, name, accent color, logo, background and layout. Subclasses
 * supply the abstract values, and the logo and background URLs default to null. Any shelf can be
 * written to a Parcel, and reading it back through CREATOR yields a ParcelableShelf that holds the
 * written values rather than the original subclass.
 */
package app.library;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlero.farfaria.R;

import java.net.URL;

public abstract class BookshelfSection implements Parcelable
{
    public static int NO_COLOR = 0;

    public abstract int getAccentColor();

    public abstract String getLogoName();

    public URL getLogoUrl()
    {
        return null;
    }

    public URL getBackgroundUrl()
    {
        return null;
    }

    public abstract String getTheme();

    public abstract int getBackgroundRes();

    public abstract String getName();

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // ParcelableShelf reads these seven values in this exact order, so both sides must change
        // together.
        dest.writeString(getTheme());
        dest.writeString(getName());
        dest.writeInt(getAccentColor());
        dest.writeString(getLogoName());
        dest.writeInt(getBackgroundRes());
        dest.writeSerializable(getLogoUrl());
        dest.writeSerializable(getBackgroundUrl());
    }

    /**
     * Not written to the Parcel, so a shelf rebuilt from a Parcel returns this default.
     */
    public int getLayoutRes()
    {
        return R.layout.fragment_bookshelf;
    }

    public static final Creator<BookshelfSection> CREATOR = new Creator<BookshelfSection>()
    {
        @Override
        public BookshelfSection createFromParcel(Parcel source)
        {
            return new ParcelableShelf(source);
        }

        @Override
        public BookshelfSection[] newArray(int size)
        {
            return new BookshelfSection[size];
        }
    };
}
