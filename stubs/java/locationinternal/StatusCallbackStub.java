package locationinternal;

/**
 * Stand-in for the Play services location service's status callback (not available here): the
 * in-process service calls it with the status of a call, and when it drops a registration.
 */
public abstract class StatusCallbackStub {
    public abstract void onStatusResult(StatusResult result);

    public abstract void onRemoved();
}
