package vision.logging;

import sdk.InstanceCache;
import sdk.SdkComponent;
import sdk.SdkContext;

/**
 * Builds and caches one ModelSession per ModelRequest key.
 */
final class ProcessorFactory extends InstanceCache {
    ProcessorFactory(SessionRegistry registry) {
    }

    @Override
    protected final Object create(Object obj) {
        // The key passed in must be a ModelRequest, or the cast throws ClassCastException.
        ModelRequest modelRequest = (ModelRequest) obj;
        SdkContext sdkContext = SdkContext.getInstance();
        ModelLoader modelLoader = new ModelLoader(SdkContext.getInstance().getApplicationContext(), modelRequest);
        // Both the loader and the session get the application context from the SdkContext
        // singleton.
        return new ModelSession(sdkContext.getApplicationContext(), sdkContext.get(SdkComponent.class), modelLoader, modelRequest.getModelName());
    }
}
