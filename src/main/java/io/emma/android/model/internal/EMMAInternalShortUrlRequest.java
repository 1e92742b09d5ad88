package io.emma.android.model.internal;

/**
 * Asks the server for the full link of a short powlink: its id, domain and query parameters.
 */
public class EMMAInternalShortUrlRequest extends EMMAObservableTransmitObject {
    public EMMAInternalShortUrlRequest(EMMAUser user, EMMADevice device, EMMAShortUrl shortUrl) {
        setUser(user);
        setDevice(device);
        setType(getType());
        setAction(getAction());
        // The raw keys "id", "domain" and "params" bypass the server key table, so renaming them
        // changes what is sent.
        getParams().put("id", shortUrl.getId());
        getParams().put("domain", shortUrl.getDomain());
        getParams().put("params", shortUrl.getParams());
    }

    @Override
    public String getAction() {
        return "resolve";
    }

    @Override
    public String getType() {
        return "stu";
    }

    /**
     * Resolved at once and dropped on failure.
     */
    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    @Override
    public boolean removeOnError() {
        return true;
    }
}
