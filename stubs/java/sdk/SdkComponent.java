package sdk;

/**
 * Stand-in for the SDK component that the vision logging code looks up in its context by class.
 * The component itself is not part of this project.
 */
public class SdkComponent {
}
