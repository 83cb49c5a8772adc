package app.sdp;

/**
 * The media callbacks a call session held before they were cleared (CallSession.clearCallbacks).
 * The session keeps none at present, so nothing reads a member of it.
 */
class CallbackHandle {
}
