/*
 * Holds account fields and parses the two date strings into DateTime values the first time each is
 * requested. The parsed values are cached in transient fields, which Java serialization skips.
 */
package app.model;

import org.joda.time.DateTime;

import app.billing.DateUtils;

public class User {
    private String _id;

    public String getAuthenticationToken() {
        return authentication_token;
    }

    public String getId() { return _id; }

    public DateTime getSubscriptionExpiration() {
        if (expirationTime == null) {
            if (subscription_expiration_date == null) {
                // A missing expiration becomes millisecond 0, the epoch, so it falls before any
                // current time.
                expirationTime = new DateTime(0);
            } else {
                expirationTime = DateUtils.parseDateTime(subscription_expiration_date);
            }
        }
        // The cached value is reused even if the string field later changes.
        return expirationTime;
    }

    private String authentication_token;
    private String email;
    private boolean is_teacher;

    public DateTime getCreatedAt() {
        if (createdAtTime == null) {
            createdAtTime = DateUtils.parseDateTime(created_at);
        }

        return createdAtTime;
    }

    private transient DateTime createdAtTime;
    private String created_at;

    private transient DateTime expirationTime;
    private String subscription_expiration_date;

}
