/*
 * Wraps a single email string, which getEmail returns unchanged.
 */
package app.model;

public class EmailAddress {
    private String mEmail;

    public EmailAddress(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }
}
