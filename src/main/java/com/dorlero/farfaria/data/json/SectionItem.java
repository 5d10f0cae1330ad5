/*
 * Section entry that holds either a story, or a link URL with an image and caption. The
 * deserialized Book in story is overridden by resolvedStory, which fromStory sets for items built
 * in code.
 */
package com.dorlero.farfaria.data.json;

import app.library.RecentItem;

public class SectionItem
{
    /* e.g.
     * "section_items": [
     {
     "url": "ffsfa",
     "image": {
     "mdpi_ipad": "rectangular_01.jpg",
     "mdpi_iphone": "rectangular_01.jpg",
     "mdpi_7inch": "rectangular_01.jpg",
     "xhdpi_ipad": "rectangular_01.jpg",
     "xhdpi_iphone": "rectangular_01.jpg",
     "xhdpi_7inch": "rectangular_01.jpg"
     },
     "caption": "eq"
     },
     */

    private Book story;

    /**
     * Transient, so a story attached by fromStory never reaches the serialized form.
     */
    private transient RecentItem resolvedStory;

    private ImageSet image;

    private String url;

    private String caption;

    public static SectionItem fromStory(RecentItem story)
    {
        SectionItem s = new SectionItem();
        s.resolvedStory = story;
        return s;
    }

    public ImageSet getImage()
    {
        return image;
    }

    public RecentItem getStory()
    {
        return resolvedStory == null ? story : resolvedStory;
    }

    public String getCaption()
    {
        return caption;
    }

    public String getUrl()
    {
        return url;
    }

    public ItemKind getKind()
    {
        // Either story field makes the item a STORY even when url is set; otherwise a non-empty
        // url gives URL, and anything else gives UNKNOWN.
        if (story != null || resolvedStory != null) {
            return ItemKind.STORY;
        } else {
            if (url != null && url.length() > 0) {
                return ItemKind.URL;
            } else {
                return ItemKind.UNKNOWN;
            }
        }
    }

    public enum ItemKind
    {
        STORY,
        URL,
        UNKNOWN
    }

}
