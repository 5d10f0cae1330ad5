/*
 * Presents a story page with another page as backup. Text, playability and background image come
 * from the main page, and hotspots come from the fallback page. getFallbackCoverArt and
 * getFallbackText expose the fallback page's image and text.
 */
package app.library;

import com.dorlero.farfaria.data.json.BasePage;
import com.dorlero.farfaria.data.json.StoryPage;

public class FallbackPage extends BasePage
{
    private final StoryPage fallbackPage;
    private final StoryPage page;

    public FallbackPage(StoryPage fallbackPage, StoryPage page)
    {
        this.fallbackPage = fallbackPage;
        this.page = page;
    }

    @Override
    public ContentUri getUri()
    {
        // A page holding only the blank placeholder uses the fallback page's media instead.
        ContentUri currentUri = page.getUri();
        // Example: a main URI ending in "/0-blank.mp3" returns the fallback URI if that is
        // non-null, and keeps the blank one otherwise. The test is a substring match on the
        // original string.
        if(currentUri == null || !currentUri.getOriginal().contains("0-blank.mp3"))
            return currentUri;

        ContentUri fallbackUri = fallbackPage.getUri();
        if(fallbackUri != null)
            return fallbackUri;
        else
            return currentUri;
    }

    @Override
    public boolean isPlayable()
    {
        return page.isPlayable();
    }

    @Override
    public ContentUri getBackgroundImage()
    {
        return page.getBackgroundImage();
    }

    @Override
    public SegmentTime[] getHotspots()
    {
        return fallbackPage.getHotspots();
    }

    @Override
    public String getText()
    {
        return page.getText();
    }

    public ContentUri getFallbackCoverArt()
    {
        return fallbackPage.getBackgroundImage();
    }

    public String getFallbackText()
    {
        return fallbackPage.getText();
    }
}
