package app.call.state;

/**
 * Marks the call parts (states, screens, the call service) that work under the microphone
 * permission of CallConstants.PERMISSIONS.
 */
public interface CallPermissions {
}
