/*
 * Loads the bookshelf sections for the day given by calendar, formatted through DateUtils, and
 * decodes them as a SectionList. It extends GsonRequest directly, so no published filter is added,
 * unlike the story list requests.
 */
package app.network;

import com.android.volley.Response;

import java.util.Calendar;

import app.billing.DateUtils;
import app.model.SectionList;

public class SectionsRequest extends GsonRequest<SectionList> {
    public SectionsRequest(String authToken, Calendar calendar, Response.Listener<SectionList> listener, Response.ErrorListener errorListener) {
        super(ApiRequest.getBaseUri().buildUpon()
                .appendPath("sections.json")
                .appendQueryParameter("auth_token", authToken)
                .appendQueryParameter("exclude_spread", "false")
                .appendQueryParameter("v", "2")
                .appendQueryParameter("date", DateUtils.formatCalendarDate(calendar))
                .toString(),
                SectionList.class, null, listener, errorListener);
    }
}
