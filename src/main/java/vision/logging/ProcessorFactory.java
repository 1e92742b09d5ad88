/*
 * LazyInstanceMap subclass whose create builds a ModelSession for each ModelRequest key it is
 * given. The session is wired with a ModelLoader for that request, the SdkComponent fetched from
 * the MlKitContext singleton, and the request's model name.
 */
package vision.logging;

import com.google.mlkit.common.sdkinternal.LazyInstanceMap;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import sdk.SdkComponent;

final class ProcessorFactory extends LazyInstanceMap {
    ProcessorFactory(SessionRegistry registry) {
    }

    @Override
    protected final Object create(Object key) {
        // Keys must be ModelRequest instances; any other type fails here with ClassCastException.
        ModelRequest modelRequest = (ModelRequest) key;
        MlKitContext sdkContext = MlKitContext.getInstance();
        ModelLoader modelLoader = new ModelLoader(MlKitContext.getInstance().getApplicationContext(), modelRequest);
        // Both the loader and the session get the application context from the MlKitContext
        // singleton.
        return new ModelSession(sdkContext.getApplicationContext(), sdkContext.get(SdkComponent.class), modelLoader, modelRequest.getModelName());
    }
}
