/*
 * Single story page that provides its text, the voice-over and background image URIs (both built
 * under the page's _id), and timed hotspots. The hotspots are parsed from the space-separated
 * pinspot string on the first call and kept in a transient field.
 */
package com.dorlero.farfaria.data.json;

import app.billing.ImageSelector;
import app.library.ContentUri;
import app.library.SegmentTime;

public class StoryPage extends BasePage
{
    /* e.g.
     * "pages": [
                  {
                    "_id": "565ac277fd60aa100010e103",
                    "text": "This is page one of thirty-two",
                    "voice_over_filename": "01.mp3",
                    "ordinal": 1,
                    "pinspot": "500 2200",
                    "background_image_filename": "spread_01.jpg"
                  },
     */
    private String _id;

    private String text;

    private String voice_over_filename;

    private String background_image_filename;

    private String pinspot;

    private transient SegmentTime[] hotspots;

    @Override
    public ContentUri getUri() {
        if (!isPlayable()) {
            // Pages without a voice-over file return null here, so callers must check for null or
            // call isPlayable first.
            return null;
        }
        return ContentUri.fromUri(ContentUri.VOICE_OVER_URI
                .buildUpon()
                .appendPath(_id)
                .appendPath(voice_over_filename)
                .build());
    }

    @Override
    public boolean isPlayable() {
        return voice_over_filename != null;
    }

    @Override
    public ContentUri getBackgroundImage() {
        // The file name passes through ImageSelector.withPrefix, as in Book.getCoverImage.
        return ContentUri.fromUri(ContentUri.BACKGROUND_IMAGE_URI
                .buildUpon()
                .appendPath(_id)
                .appendPath(ImageSelector.withPrefix(background_image_filename))
                .build());
    }

    @Override
    public SegmentTime[] getHotspots() {
        if (hotspots == null) {
            // No pinspot yields an empty array, not a lone sentinel.
            if (pinspot == null) {
                hotspots = new SegmentTime[0];
            } else {
                String[] pins = pinspot.split(" ");
                // Each pin links to the previous one, and one extra slot holds the sentinel. "500
                // 2200" gives SegmentTime("500", null), then SegmentTime("2200", first), then the
                // sentinel linked to the second.
                hotspots = new SegmentTime[pins.length + 1];

                SegmentTime start = null;
                for (int i = 0; i < pins.length; i++) {
                    hotspots[i] = new SegmentTime(pins[i], start);
                    start = hotspots[i];
                }
                // sentinel after the last spot
                hotspots[pins.length] = new SegmentTime("1000:0:0", start);
            }
        }
        return hotspots;
    }

    @Override
    public String getText() {
        return this.text;
    }
}
