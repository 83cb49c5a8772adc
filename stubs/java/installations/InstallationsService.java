// Stand-in for FirebaseInstallationsApi as the vendored perf component graph names it
// (installations.InstallationsService); the graph only passes it on.
package installations;

public interface InstallationsService {
}
