package vision.logging;

import android.content.Context;

import sdk.SdkComponent;

/**
 * One session of a named model, with its loader and the SDK component it runs under.
 */
final class ModelSession {
    final Context context;
    final SdkComponent component;
    final ModelLoader loader;
    final String modelName;

    /**
     * All four values are kept as given; the name is stored next to the loader's request.
     */
    ModelSession(Context context, SdkComponent component, ModelLoader loader, String modelName) {
        this.context = context;
        this.component = component;
        this.loader = loader;
        this.modelName = modelName;
    }
}
