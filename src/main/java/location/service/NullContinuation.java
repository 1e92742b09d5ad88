package location.service;

import tasks.ResultContinuation;
import tasks.ResultTask;

/**
 * Shared continuation that discards the task result and yields null.
 */
public final class NullContinuation implements ResultContinuation<Object, Object> {
    public static final NullContinuation INSTANCE = new NullContinuation();

    private NullContinuation() {
    }

    @Override
    public final Object then(ResultTask task) {
        return null;
    }
}
