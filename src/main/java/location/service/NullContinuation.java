/*
 * Maps any finished task to a null result.
 */
package location.service;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class NullContinuation implements Continuation<Object, Object> {
    /**
     * The private constructor keeps this shared instance the only object of the class.
     */
    public static final NullContinuation INSTANCE = new NullContinuation();

    private NullContinuation() {
    }

    @Override
    public final Object then(Task task) {
        return null;
    }
}
