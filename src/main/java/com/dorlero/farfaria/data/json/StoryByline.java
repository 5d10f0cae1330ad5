/*
 * Byline for a story that reads Story's package-level fields directly. It plays the cover
 * voice-over and assembles credit text from the source title, the source author and the story's
 * people; buildByline runs once and its text is cached in mBylineText.
 */
package com.dorlero.farfaria.data.json;

import app.library.ContentUri;
import app.library.MediaItem;

public class StoryByline extends MediaItem
{
    private Story mStory;
    private String mBylineText;

    StoryByline(Story story)
    {
        mStory = story;
    }

    @Override
    public ContentUri getUri()
    {
        // The URI is COVER_VOICE_OVER_URI/<story id>/<cover voice-over file>; isPlayable reports
        // whether that file name exists.
        return ContentUri.fromUri(ContentUri.COVER_VOICE_OVER_URI
                .buildUpon()
                .appendPath(mStory._id)
                .appendPath(mStory.cover_voice_over_filename)
                .build());
    }

    @Override
    public boolean isPlayable()
    {
        return mStory.cover_voice_over_filename != null;
    }

    public ContentUri getCoverImage()
    {
        return mStory.getCoverImage();
    }

    public String getBylineText()
    {
        if (mBylineText == null) {
            mBylineText = buildByline();
        }
        return mBylineText;
    }

    public char getReadingLevel()
    {
        return mStory.getLetter();
    }

    public String getAuthorName()
    {
        return mStory.metadatum.source_author.name;
    }

    public String getSourceTitle()
    {
        return mStory.metadatum.source_title;
    }

    public String getTitle()
    {
        return mStory.metadatum.title;
    }

    public boolean isSourceCollection()
    {
        return mStory.metadatum.source_is_collection;
    }

    private String buildByline()
    {
        StringBuilder sb = new StringBuilder();

        Person author = null;
        Person illust = null;
        Person other  = null;
        if (mStory.people != null) {
            // When several people share a role, the last one in the array is kept.
            for (Person p : mStory.people) {
                if (p.getRole() == Person.Role.AUTHOR) {
                    author = p;
                } else if (p.getRole() == Person.Role.ILLUSTRATOR) {
                    illust = p;
                } else {
                    other = p;
                }
            }
        }

        // A retelling needs a non-empty source title that differs from the title ignoring case:
        // "The Great Gatsby" against "Gatsby" counts, but "gatsby" against "Gatsby" does not.
        boolean isRetelling = getSourceTitle() != null && getSourceTitle().length() > 0 && !getSourceTitle().equalsIgnoreCase(getTitle());
        boolean hasAuthorName = getAuthorName() != null && getAuthorName().length() > 0;

        // From a Collection
        if (isSourceCollection()) {
            // At most one source line is written, in priority order: collection, retelling with
            // source author, retelling, then plain source author.
            sb.append("From ");
            sb.append(getSourceTitle());
            sb.append("\n");

        // A Retelling of a Book by Author
        } else if (isRetelling && hasAuthorName) {
            sb.append("A Retelling of ");
            sb.append(getSourceTitle());
            sb.append(" by ");
            sb.append(getAuthorName());
            sb.append("\n");

        // A Retelling of a Book
        } else if (isRetelling) {
            sb.append("A Retelling of ");
            sb.append(getSourceTitle());
            sb.append("\n");

        // Written by Author
        } else if (hasAuthorName) {
            sb.append("Written by ");
            sb.append(getAuthorName());
            sb.append("\n");
        }

        // Retold by Author
        if (isSourceCollection() || (getSourceTitle() != null && getSourceTitle().equalsIgnoreCase(getTitle()))) {
            // The second line credits the Person with the AUTHOR role, and says "Retold by" for
            // collections or when the source title equals the title.
            if (author != null) {
                sb.append("Retold by ");
                sb.append(author.getName());
                sb.append("\n");
            }

        // Written by Author
        } else if (!(hasAuthorName && !isRetelling)) {
            // Reached when the source line was not a plain "Written by". For example, source "The
            // Great Gatsby" by "F.Scott Fitzgerald", title "Gatsby" and person "Jane Doe" give "A
            // Retelling of The Great Gatsby by F.Scott Fitzgerald" and then "Written by Jane Doe".
            if (author != null) {
                sb.append("Written by ");
                sb.append(author.getName());
                sb.append("\n");
            }

        // Retold by Author
        } else if (author != null) {
            // Reached only when the source author is named, the source title is null or empty and
            // the story is not a collection, so the source line read "Written by" and this credit
            // reads "Retold by".
            sb.append("Retold by ");
            sb.append(author.getName());
            sb.append("\n");
        }

        // Illustrated by Illustrator
        if (illust != null) {
            sb.append("Illustrated by ");
            sb.append(illust.getName());
            sb.append("\n");
        }

        // Other role
        if (other != null) {
            // Other roles print their raw type string before the name, and, unlike the lines
            // above, end with no newline.
            sb.append(other.getType());
            sb.append(" ");
            sb.append(other.getName());
        }

        return sb.toString();
    }
}
