/*
 * Book record with a nested Metadatum, exposed as a RecentItem. Identity and hashing come from
 * _id, display text from the metadata, and cover URIs from COVER_ART_URI plus _id and the cover
 * file name. The publication time is parsed lazily, and the nested AgeLevel enum maps age-group
 * strings to analytics labels.
 */
package com.dorlero.farfaria.data.json;

import analytics.AnalyticsTracker;

import app.billing.ImageSelector;
import app.billing.DateUtils;
import app.billing.ReaderLevels;
import app.core.AppContext;
import app.library.ContentUri;
import app.library.RecentItem;

import java.util.HashMap;
import java.util.Locale;

import org.joda.time.DateTime;

public class Book implements RecentItem
{
    String _id;

    Metadatum metadatum;

    String cover_art_filename;

    boolean spotlight_approved;

    boolean published;

    private String published_at;

    private transient DateTime cachedPublishedAt;

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public boolean isPlayable()
    {
        // Playable when there is no publication time, or when it falls within
        // AppContext.TRIAL_PERIOD before now.
        DateTime lowWaterMark = new DateTime().minus(AppContext.TRIAL_PERIOD);
        return getPublishedAt() == null || getPublishedAt().isAfter(lowWaterMark);
    }


    @Override
    public String getTitle()
    {
        return metadatum.title;
    }

    @Override
    public char getLetter()
    {
        // A missing link anywhere in the metadata chain yields '?' instead of calling
        // ReaderLevels.parseLevelCode.
        if (metadatum != null && metadatum.reading_level != null && metadatum.reading_level.az_level != null) {
            return ReaderLevels.parseLevelCode(metadatum.reading_level.az_level);
        } else {
            return '?';
        }
    }

    @Override
    public ContentUri getUri()
    {
       // The thumbnail URI is COVER_ART_URI/<_id>/thumb_<cover_art_filename>, whereas
       // getCoverImage picks the file name through ImageSelector.withPrefix.
       return ContentUri.fromUri(ContentUri.COVER_ART_URI
                .buildUpon()
                .appendPath(_id)
                .appendPath("thumb_" + cover_art_filename)
                .build());
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Book)) {
            return false;
        } else {
            Book b = (Book) o;
            if (!this._id.equals(b._id)) {
                return false;
            }
        }
        return true;
    }

    public ContentUri getCoverImage()
    {
        return ContentUri.fromUri(ContentUri.COVER_ART_URI
                .buildUpon()
                .appendPath(_id)
                .appendPath(ImageSelector.withPrefix(cover_art_filename))
                .build());
    }

    public String getLexileText()
    {
        String lexile = "?";
        if (metadatum != null && metadatum.reading_level != null) {
            // A measure of 0 or less drops the number and a null code drops the suffix: 650 with
            // "L" gives "650L", and 0 with null gives an empty string. "?" appears only when the
            // metadata or its reading level is missing.
            String lval = metadatum.reading_level.lexile_measure > 0 ? Integer.toString(metadatum.reading_level.lexile_measure) : "";
            String lcode = metadatum.reading_level.lexile_code != null ? metadatum.reading_level.lexile_code : "";
            lexile = lval + lcode;
        }
        return lexile;
    }

    public DateTime getPublishedAt()
    {
        // Parsed once and kept in a transient field, so it stays out of the serialized form; if
        // parsing yields null, the parse is tried again on the next call.
        if (cachedPublishedAt == null && published_at != null) {
            cachedPublishedAt = DateUtils.parseDateTime(published_at);
        }
        return cachedPublishedAt;
    }

    @Override
    public int hashCode()
    {
        return _id.hashCode();
    }

    public enum AgeLevel
        implements AnalyticsTracker.Labeled
    {
        LEVEL_P,
        LEVEL_1,
        LEVEL_2,
        LEVEL_3,
        LEVEL_4,
        ;

        /**
         * Unlisted age strings map to no level, so fromAgeGroup returns null for them.
         */
        private static HashMap<String, AgeLevel> sReadingLevelMap = new HashMap<String, AgeLevel>();
        static {
            sReadingLevelMap.put("2-4", LEVEL_P);
            sReadingLevelMap.put("4-5", LEVEL_1);
            sReadingLevelMap.put("5-6", LEVEL_2);
            sReadingLevelMap.put("6-7", LEVEL_3);
            sReadingLevelMap.put("7-9", LEVEL_4);
        }

        public static AgeLevel fromAgeGroup(String age) {
            return sReadingLevelMap.get(age);
        }

        @Override
        public String label()
        {
            String s = toString();
            // The label is the last character of the constant name in lower case: LEVEL_P gives
            // "p" and LEVEL_3 gives "3".
            return s.substring(s.length() - 1).toLowerCase(Locale.US);
        }
    }

    @Deprecated
    public AgeLevel getAgeLevel()
    {
        AgeLevel lvl = null;
        // Only the first age group counts; a null or empty age_groups leaves the result null.
        if (metadatum.age_groups != null && metadatum.age_groups.length >= 1) {
            lvl = AgeLevel.fromAgeGroup(metadatum.age_groups[0]);
        }
        return lvl;
    }

    public String getWordCountText()
    {
        if (metadatum == null) {
            return "?";
        } else if (metadatum.word_count_manual > 0) {
            return Integer.toString(metadatum.word_count_manual);
        } else {
            int auto = Math.max(metadatum.word_count_auto, 0);
            return Integer.toString(auto);
        }
    }

    public boolean isPublished()
    {
        return published;
    }
}
