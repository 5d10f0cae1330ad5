/*
 * Reads the lands list from a raw JSON resource with Gson on first use and indexes it by theme.
 * Both getters load lazily and share the same results.
 */
package analytics;

import android.content.Context;

import com.google.gson.Gson;
import com.dorlero.farfaria.R;
import com.dorlero.farfaria.data.json.BookshelfLogo;

import java.util.HashMap;
import java.util.Map;

import app.billing.RawResourceReader;

public class LandLoader {

    private BookshelfLogo[] lands;
    private Map<String,BookshelfLogo> landsByKey;

    private Gson gson;
    private Context context;

    public LandLoader(Context context) {
        this.context = context;
        gson = new Gson();
    }

    /**
     * When two entries share a theme, the later one wins in the map; a theme that is not found
     * gives null from getLand.
     */
    private void loadLands() {
        String json = RawResourceReader.readRawString(R.raw.lands, context);
        lands = gson.fromJson(json, BookshelfLogo[].class);
        landsByKey = new HashMap<>();
        for (BookshelfLogo bookshelfLogo : lands) {
            landsByKey.put(bookshelfLogo.getTheme(), bookshelfLogo);
        }
    }

    public BookshelfLogo[] getLands() {
        if (lands == null) {
            loadLands();
        }
        return lands;
    }

    public BookshelfLogo getLand(String key) {
        if (landsByKey == null) {
            loadLands();
        }
        return landsByKey.get(key);
    }

}
