package io.emma.android.model.internal;

/**
 * Snapshot of the user: the internal id the server gave, the email and the customer id.
 */
public class EMMAUser {
    private final int eid;
    private final String email;
    private final String customerId;

    /**
     * Immutable, so a new email or customer id needs a new instance; email and customerId may be
     * null.
     */
    public EMMAUser(int eid, String email, String customerId) {
        this.eid = eid;
        this.email = email;
        this.customerId = customerId;
    }

    public int getEid() {
        return eid;
    }

    public String getEmail() {
        return email;
    }

    public String getCustomerId() {
        return customerId;
    }
}
