// Stands in for the app's backend API: the small story data set the stand-in server answers from.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Catalog {
    static final long DAY = 24L * 60 * 60 * 1000;
    static final String COVER = "cover.png";
    static final String COVER_VOICE = "cover.wav";
    private static final String[] AGE_GROUPS = {"2-4", "4-5", "5-6", "6-7", "7-9"};
    private static final Pattern WORD = Pattern.compile("\\S+");

    static final class Page {
        final String id;
        final String text;
        final String image;
        final String voice;

        Page(String id, int number, String text) {
            this.id = id;
            this.text = text;
            this.image = "page" + number + ".png";
            this.voice = "page" + number + ".wav";
        }

        /** One "millis:charOffset:charLength" triple per word; millis and offset count from the previous word. */
        String pinspot() {
            StringBuilder sb = new StringBuilder();
            Matcher m = WORD.matcher(text);
            long at = 300, lastAt = 0;
            int lastOffset = 0;
            while (m.find()) {
                int length = m.end() - m.start();
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(at - lastAt).append(':').append(m.start() - lastOffset).append(':').append(length);
                lastAt = at;
                lastOffset = m.start();
                at += 200 + 70 * length;
            }
            return sb.toString();
        }

        /** Voice-over length: the last word's end plus half a second. */
        long audioMillis() {
            long at = 300;
            Matcher m = WORD.matcher(text);
            while (m.find()) {
                at += 200 + 70 * (m.end() - m.start());
            }
            return at + 500;
        }

        int words() {
            int n = 0;
            Matcher m = WORD.matcher(text);
            while (m.find()) {
                n++;
            }
            return n;
        }
    }

    static final class Story {
        final String id;
        final String title;
        final String theme;
        final String level;
        final String author;
        final String reteller;
        final String illustrator;
        final String sourceTitle;
        final int readCount;
        final boolean published;
        final long publishedAt;
        final Page[] pages;

        Story(String id, String title, String theme, String level, String author, String reteller, String illustrator,
              String sourceTitle, int readCount, boolean published, long publishedAt, Page[] pages) {
            this.id = id;
            this.title = title;
            this.theme = theme;
            this.level = level;
            this.author = author;
            this.reteller = reteller;
            this.illustrator = illustrator;
            this.sourceTitle = sourceTitle;
            this.readCount = readCount;
            this.published = published;
            this.publishedAt = publishedAt;
            this.pages = pages;
        }

        /** Title or an author's name contains the query, ignoring case. */
        boolean matches(String query) {
            String q = query.trim().toLowerCase(Locale.US);
            return title.toLowerCase(Locale.US).contains(q) || author.toLowerCase(Locale.US).contains(q)
                    || (reteller != null && reteller.toLowerCase(Locale.US).contains(q));
        }
    }

    final List<Story> stories = new ArrayList<Story>();
    private int pageCount = 0;

    Catalog(long now) {
        long today = now - now % DAY;
        add("Pip Finds a Hat", "Animal Kingdom", "A", "Nell Arden", null, "Tomas Reyes", null, 1280, true, today - 3 * DAY,
                "Pip the hedgehog found a red hat by the old oak tree.",
                "It was too big. It fell over his eyes and his nose.",
                "So Pip gave the hat to a tired frog, who slept in it all afternoon.");
        add("The Owl Who Counted Stars", "Animal Kingdom", "C", "Ruth Calloway", null, "Ines Marlow", null, 860, true, today - 40 * DAY,
                "Every night, Olive the owl counted the stars above the wide green valley.",
                "One, two, three... she always lost count somewhere near one hundred.",
                "Her friend the badger said, why not count the dark spaces instead?",
                "Olive laughed, tucked her head under her wing, and counted sheep.");
        add("The Goose Girl's Ribbon", "Fairy Tales Falls", "F", "Brothers Grimm", "Ada Finch", "Tomas Reyes", "The Goose Girl", 540, true, today - 120 * DAY,
                "A princess was sent far away, but a jealous maid stole her name and her horse.",
                "In the new kingdom, the princess tended geese and tied her hair with a blue ribbon.",
                "The old king heard her story at the well, and the truth came out at last.");
        add("The Princess and the Puddle", "Fairy Tales Falls", "D", "Owen Pryce", null, "Ines Marlow", null, 320, true, today - 9 * DAY,
                "Princess Maud would not step over the puddle, and the whole parade stopped.",
                "Then a duck swam by, and Maud jumped right in with her royal boots.");
        add("Moon Soup", "Bedtime Bluffs", "B", "Hattie Lund", null, "Sam Okoro", null, 2100, true, today - 60 * DAY,
                "Grandpa Bear stirred a pot of moon soup, silver and warm.",
                "Little Bear had one spoon, then two, then a yawn.",
                "The moon winked from the window. Goodnight, soup. Goodnight, moon.");
        add("The Sleepy Lighthouse", "Bedtime Bluffs", "E", "Hattie Lund", null, "Sam Okoro", null, 75, false, today + 7 * DAY,
                "At the edge of the bluffs, a lighthouse blinked its big bright eye.",
                "When the last boat came home safe, the lighthouse let its light grow soft and slow.");
    }

    private void add(String title, String theme, String level, String author, String reteller, String illustrator,
                     String sourceTitle, int readCount, boolean published, long publishedAt, String... texts) {
        Page[] pages = new Page[texts.length];
        for (int i = 0; i < texts.length; i++) {
            pages[i] = new Page(String.format("5e1b%020x", ++pageCount), i + 1, texts[i]);
        }
        stories.add(new Story(String.format("5e1a%020x", stories.size() + 1), title, theme, level, author, reteller,
                illustrator, sourceTitle, readCount, published, publishedAt, pages));
    }

    /** Stories "<theme> 01" and on, level B, published a day apart, the first one newest. */
    void addStories(String theme, int count) {
        long at = System.currentTimeMillis() - DAY;
        for (int i = 1; i <= count; i++) {
            add(String.format("%s %02d", theme, i), theme, "B", "Nell Arden", null, "Sam Okoro", null, 100 + i, true,
                    at - i * DAY, "Once upon a time there was a story.");
        }
    }

    Story find(String id) {
        for (Story s : stories) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    Page page(String id) {
        for (Story s : stories) {
            for (Page p : s.pages) {
                if (p.id.equals(id)) {
                    return p;
                }
            }
        }
        return null;
    }

    /** order_by: "" (title), published_at (newest first), az_level, read_count (most first); ties by title. */
    static void sort(List<Story> list, final String order) {
        Collections.sort(list, new Comparator<Story>() {
            @Override
            public int compare(Story a, Story b) {
                int c = 0;
                if ("published_at".equals(order)) {
                    c = Long.compare(b.publishedAt, a.publishedAt);
                } else if ("az_level".equals(order)) {
                    c = a.level.compareTo(b.level);
                } else if ("read_count".equals(order)) {
                    c = Integer.compare(b.readCount, a.readCount);
                }
                return c != 0 ? c : a.title.compareToIgnoreCase(b.title);
            }
        });
    }

    static String iso(long millis) {
        return Instant.ofEpochSecond(millis / 1000).toString();
    }

    /** The Book object of lists and sections. */
    static JsonObject book(Story s) {
        int words = 0;
        for (Page p : s.pages) {
            words += p.words();
        }
        int rank = s.level.charAt(0) - 'A';
        JsonObject level = new JsonObject();
        level.addProperty("az_level", s.level);
        level.addProperty("lexile_code", "L");
        level.addProperty("lexile_measure", 100 + 80 * rank);
        JsonObject author = new JsonObject();
        author.addProperty("name", s.author);
        JsonArray ages = new JsonArray();
        ages.add(AGE_GROUPS[Math.min(rank / 2, AGE_GROUPS.length - 1)]);
        JsonObject meta = new JsonObject();
        meta.addProperty("title", s.title);
        meta.addProperty("source_title", s.sourceTitle);
        meta.add("source_author", author);
        meta.addProperty("source_is_collection", false);
        meta.add("age_groups", ages);
        meta.add("reading_level", level);
        meta.addProperty("word_count_auto", words);
        meta.addProperty("word_count_manual", 0);
        JsonObject o = new JsonObject();
        o.addProperty("_id", s.id);
        o.add("metadatum", meta);
        o.addProperty("cover_art_filename", COVER);
        o.addProperty("spotlight_approved", s.readCount >= 1000);
        o.addProperty("published", s.published);
        o.addProperty("published_at", iso(s.publishedAt));
        return o;
    }

    /** The full Story of the detail request, with pinspot timings. */
    static JsonObject story(Story s) {
        JsonObject o = book(s);
        JsonArray people = new JsonArray();
        if (s.reteller != null) {
            people.add(person(s.reteller, "author"));
        }
        people.add(person(s.illustrator, "illustrator"));
        JsonArray pages = new JsonArray();
        for (Page p : s.pages) {
            JsonObject page = new JsonObject();
            page.addProperty("_id", p.id);
            page.addProperty("text", p.text);
            page.addProperty("voice_over_filename", p.voice);
            page.addProperty("background_image_filename", p.image);
            page.addProperty("pinspot", p.pinspot());
            pages.add(page);
        }
        o.addProperty("spread_layout", false);
        o.add("people", people);
        o.addProperty("slug", s.title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""));
        o.addProperty("cover_voice_over_filename", COVER_VOICE);
        o.add("pages", pages);
        return o;
    }

    private static JsonObject person(String name, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("type", type);
        return o;
    }
}
