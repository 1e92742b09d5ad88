package vision.logging;

/**
 * Key of a ProcessorFactory: the model that a session is made for.
 */
final class ModelRequest {
    private final String modelName;

    /**
     * The name is kept as given and serves as the key.
     */
    ModelRequest(String modelName) {
        this.modelName = modelName;
    }

    String getModelName() {
        return modelName;
    }
}
