// Stand-in for FirebaseApp as the vendored perf component graph names it (core.AppInitializer);
// the graph only passes it on.
package core;

public class AppInitializer {
}
