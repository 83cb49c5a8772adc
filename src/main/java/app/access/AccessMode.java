package app.access;

/**
 * The configuration a bridge session (app.bridge.Session#getConfig) runs with. Nothing reads
 * any member of it.
 */
public interface AccessMode {
}
