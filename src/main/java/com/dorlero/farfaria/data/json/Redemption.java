/*
 * Redemption record whose expiry comes from a term string such as "21 minutes". getExpiry requires
 * redeemed_at to parse, then adds the parsed term to the current time.
 */
package com.dorlero.farfaria.data.json;

import app.billing.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class Redemption
{
    // 2015-11-10T23:52:22Z
    private String redeemed_at;

    // 21 minutes
    private String term;

    private Duration parseDuration()
    {
        String[] parts = term.split(" ");
        // The term is "<count> <unit>", with a month taken as 30 days and a year as 365. "21
        // minutes" gives 21 × 60 × 1000 = 1,260,000 ms, and any other unit throws.
        long len = Integer.parseInt(parts[0]);
        long mod;
        String unit = parts[1];
        if (unit.startsWith("minute")) {
            mod = 60;
        } else if (unit.startsWith("day")) {
            mod = 3600 * 24;
        } else if (unit.startsWith("month")) {
            mod = 3600 * 24 * 30;
        } else if (unit.startsWith("year")) {
            mod = 3600 * 24 * 365;
        } else {
            throw new RuntimeException("unrecognised unit: " + unit);
        }

        return new Duration(len * mod * 1000);
    }

    public DateTime getExpiry()
    {
        DateTime redemptionTime = DateUtils.parseDateTime(redeemed_at);
        if (redemptionTime == null) {
            throw new RuntimeException("redeemed_at could not be parsed");
        }

        // The term is counted from now, not from the redemption time.
        Duration dur = parseDuration();
        return new DateTime().plus(dur);
    }
}
