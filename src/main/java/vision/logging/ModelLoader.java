package vision.logging;

import android.content.Context;

/**
 * Loads the model that a request names, in the given context.
 */
final class ModelLoader {
    final Context context;
    final ModelRequest request;

    /**
     * Both values are kept as given for the load.
     */
    ModelLoader(Context context, ModelRequest request) {
        this.context = context;
        this.request = request;
    }
}
