/*
 * Holds up to three values that identify what a loader fetches, with value-based equality over all
 * three.
 */
package app.loader;

public class Params {
    /**
     * All three values are null, so it equals any Params whose three values are null.
     */
    public static final Params EMPTY = new Params(null, null, null);
    
    protected Object primary;
    protected Object secondary;
    protected Object tertiary;

    /**
     * Sets only primary, leaving secondary and tertiary null.
     */
    public Params(Object primary) {
        this.primary = primary;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Params)) return false;

        Params params = (Params) o;

        if (primary != null ? !primary.equals(params.primary) : params.primary != null) return false;
        if (tertiary != null ? !tertiary.equals(params.tertiary) : params.tertiary != null)
            return false;
        if (secondary != null ? !secondary.equals(params.secondary) : params.secondary != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the three hashes as (p*31+s)*31+t with null as 0, matching equals; a lone
        // primary with hash h gives 961h.
        int result = primary != null ? primary.hashCode() : 0;
        result = 31 * result + (secondary != null ? secondary.hashCode() : 0);
        result = 31 * result + (tertiary != null ? tertiary.hashCode() : 0);
        return result;
    }

    Params(Object primary, Object secondary, Object tertiary) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    public Object getPrimary() {
        return primary;
    }
}
