/*
 * Holds a dashboard event definition whose identity is its token alone. equals and hashCode
 * compare only the token, so two instances with the same token but different id, name or category
 * are equal and land in the same hash bucket.
 */
package io.emma.android.model.internal;

public class EMMADashboardEvent {
    private int id;
    private String token;
    private String name;
    private String category;
    private boolean active;

    public EMMADashboardEvent(String token) {
        this.token = token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EMMADashboardEvent that = (EMMADashboardEvent) o;

        return !(token != null ? !token.equals(that.token) : that.token != null);
    }

    public String getCategory() {
        return category;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    @Override
    public int hashCode() {
        return token != null ? token.hashCode() : 0;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isScreenEvent() {
        // Matches the exact lowercase literal "screen"; a null category gives false rather than an
        // exception.
        return getCategory() != null && getCategory().equals("screen");
    }
}
