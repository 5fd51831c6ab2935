// Stand-in for the update server (updates.example): serves the release manifest
// (GET /android-release.json) and the APKs (GET /downloads/<apk>) from the files in the folder
// that the setting stubs.updates.dir names (android-release.json and the APK files beside it).
// It serves them as they are: the app checks the manifest, the download's size and hash, and the
// APK's package, version and signer itself.
package ar.com.pelbefen.stubs;

import java.io.File;
import java.nio.file.Files;

final class UpdateServer implements StubServers.Site {
    @Override
    public StubServers.Response handle(StubServers.Request request) throws Exception {
        File dir = StubServers.setting("stubs.updates.dir");
        if (dir == null || !"GET".equals(request.method)) return null;
        if ("/android-release.json".equals(request.path)) return file(new File(dir, "android-release.json"), "application/json");
        String name = request.path.startsWith("/downloads/") ? request.path.substring("/downloads/".length()) : "";
        // Only a plain file name of the folder is served.
        if (!name.matches("[A-Za-z0-9._-]+\\.apk")) return null;
        return file(new File(dir, name), "application/vnd.android.package-archive");
    }

    private static StubServers.Response file(File file, String type) throws Exception {
        return file.isFile() ? StubServers.Response.bytes(200, type, Files.readAllBytes(file.toPath())) : null;
    }
}
