/*
 * Holds a Section array and a count, and exposes only the array.
 */
package app.model;

import com.dorlero.farfaria.data.json.Section;

public class SectionList {
    private Section[] sections;
    private int count;

    public Section[] getSections() {
        return sections;
    }
}
