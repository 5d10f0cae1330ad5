/*
 * Full story that adds people credits, pages and layout flags to Book. It also keeps state filled
 * in after loading: the raw JSON through onResult, the file size through setFileSize, and a lazily
 * built byline and spreads.
 */
package com.dorlero.farfaria.data.json;

import app.library.Callback;
import app.library.FallbackPage;

public class Story
        extends Book
        implements Callback
{
    boolean spread_layout;

    Person[] people;

    String slug;

    String cover_voice_over_filename;

    private StoryPage[] pages;

    private transient StoryByline cachedByline;
    private transient String json;
    private transient long   fileSize;
    private transient FallbackPage[] cachedSpreads;

    public StoryByline getByline()
    {
        if (cachedByline == null) {
            cachedByline = new StoryByline(this);
        }
        return cachedByline;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getJson() {
        return json;
    }

    /**
     * '?' while no copy of the story has been downloaded into the stories folder (fileSize is
     * set only for downloaded files).
     */
    public char getDownloadState() {
        return fileSize == 0 ? '?' : 'D';
    }

    @Override
    public void onResult(String json) {
        this.json = json;
    }

    public int getSpreadCount()
    {
        // Spread layouts pair pages, so 32 pages give 16 spreads; integer division also gives 16
        // for 33 pages.
        return pages.length / (spread_layout ? 2 : 1);
    }

    private FallbackPage[] buildSpreads()
    {
        int spreads = getSpreadCount();
        FallbackPage[] pages = new FallbackPage[spreads];
        for (int i = 0; i < spreads; i++) {
            // Spread i joins pages 2i and 2i+1, so spread 0 holds pages 0 and 1.
            pages[i] = new FallbackPage(this.pages[2 * i], this.pages[2 * i + 1]);
        }
        return pages;
    }

    public BasePage[] getDisplayPages()
    {
        // Single-page layouts hand back the page array itself, while spreads are built once and
        // reused.
        if (!isSpreadLayout()) {
            return pages;
        }

        if (cachedSpreads == null) {
            cachedSpreads = buildSpreads();
        }
        return cachedSpreads;
    }

    public boolean isSpreadLayout()
    {
        return spread_layout;
    }

    public void setFileSize(long v) {
        fileSize = v;
    }
}
