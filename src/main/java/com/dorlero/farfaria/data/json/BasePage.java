/*
 * Abstract media item for a readable page, adding a background image, timed hotspots and text.
 */
package com.dorlero.farfaria.data.json;

import app.library.ContentUri;
import app.library.MediaItem;
import app.library.SegmentTime;

abstract public class BasePage extends MediaItem
{
    abstract public ContentUri getBackgroundImage();
    abstract public SegmentTime[] getHotspots();
    abstract public String getText();
}
