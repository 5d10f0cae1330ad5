/*
 * Wraps a content address string with an encoded key and hands out one shared instance per key.
 * fromString encodes the string with KeyEncoder and looks the key up in the static CACHE. It
 * creates and stores a new ContentUri only on a miss, and fromUri goes through the same path. The
 * URI constants append fixed paths to the configured base URL.
 */
package app.library;

import android.net.Uri;

import app.billing.KeyEncoder;
import app.core.AppPrefs;

import java.util.HashMap;

public class ContentUri
{
    public static final Uri BASE_URI = Uri.parse(AppPrefs.BASE_URL);

    public static final Uri COVER_ART_URI = BASE_URI.buildUpon().appendEncodedPath("story/cover_art").build();
    public static final Uri COVER_VOICE_OVER_URI = BASE_URI.buildUpon().appendEncodedPath("story/cover_voice_over").build();
    public static final Uri BACKGROUND_IMAGE_URI = BASE_URI.buildUpon().appendEncodedPath("page/background_image").build();
    public static final Uri VOICE_OVER_URI = BASE_URI.buildUpon().appendEncodedPath("page/voice_over").build();

    public String key;
    public String original;
    public static HashMap<String, ContentUri> CACHE = new HashMap<String, ContentUri>();

    private ContentUri(String original, String key)
    {
        this.key = key;
        this.original = original;
    }

    public static ContentUri fromUri(Uri uri)
    {
        return fromString(uri.toString());
    }

    public String getOriginal()
    {
        return original;
    }

    public String getKey()
    {
        return key;
    }

    /**
     * Lookup is by encoded key, so two strings that encode alike share the first instance and its
     * original string; nothing here removes cache entries.
     */
    public static ContentUri fromString(String original)
    {
        String encoded = KeyEncoder.encode(original);
        ContentUri result = CACHE.get(encoded);

        if(result == null)
        {
            result = new ContentUri(original, encoded);
            CACHE.put(encoded, result);
        }

        return result;
    }
}
