/*
 * Section with a kind string, a name, items and an optional placeholder id, either deserialized or
 * built in code by ofStories. getKind maps the kind string onto SectionKind on every call, and
 * getItems replaces missing items with an empty array so callers can iterate directly.
 */
package com.dorlero.farfaria.data.json;

import app.library.RecentItem;

import java.util.HashMap;
import java.util.List;

public class Section
{
    /* e.g.
     * "sections": [
                  {
                    "kind": "carousel",
                    "name": "this week's featured ",
                    "section_items": [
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

    private String kind;

    private String name;

    private SectionItem[] section_items;

    private String placeholder_id;

    private static final HashMap<String,SectionKind> sKindMap = new HashMap<>();
    static {
        // The JSON spellings differ from the enum names: "rectangular" maps to RECTANGLES and
        // "square" maps to SQUARES.
        sKindMap.put("carousel", SectionKind.CAROUSEL);
        sKindMap.put("stories", SectionKind.STORIES);
        sKindMap.put("rectangular", SectionKind.RECTANGLES);
        sKindMap.put("square", SectionKind.SQUARES);
        sKindMap.put("placeholder", SectionKind.PLACEHOLDER);
    }

    // Internal constructor
    public static Section ofStories(String name, List<RecentItem> stories)
    {
        Section s = new Section();
        s.kind = "stories";
        s.name = name;
        // Each story is wrapped by SectionItem.fromStory, so these items carry only a resolved
        // story and no image, url or caption; an empty list gives an empty array.
        s.section_items = new SectionItem[stories.size()];
        for (int i = 0; i < stories.size(); i++) {
            s.section_items[i] = SectionItem.fromStory(stories.get(i));
        }
        return s;
    }

    public SectionKind getKind()
    {
        SectionKind k = sKindMap.get(kind);
        // Unmapped or null kind strings fall back to UNKNOWN rather than null.
        if (k == null) {
            k = SectionKind.UNKNOWN;
        }
        return k;
    }

    public String getName()
    {
        return name;
    }

    public String getPlaceholderId()
    {
        return placeholder_id;
    }

    public SectionItem[] getItems()
    {
        return section_items == null ? new SectionItem[0] : section_items;
    }

    public enum SectionKind
    {
        UNKNOWN,
        CAROUSEL,
        STORIES,
        RECTANGLES,
        SQUARES,
        PLACEHOLDER,
    }
}
