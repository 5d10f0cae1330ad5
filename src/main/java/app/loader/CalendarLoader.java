/*
 * Loads a SectionList for the Calendar held as the primary parameter, building a SectionsRequest
 * that reports back to this loader as both listeners.
 */
package app.loader;

import com.android.volley.Request;

import java.util.Calendar;

import app.model.SectionList;
import app.network.SectionsRequest;

public class CalendarLoader extends VolleyLoader<SectionList> {
    public Calendar getCalendar() {
        return (Calendar) getParams().getPrimary();
    }

    @Override
    protected Request createRequest(String key) {
        return new SectionsRequest(key, getCalendar(), this, this);
    }
}
