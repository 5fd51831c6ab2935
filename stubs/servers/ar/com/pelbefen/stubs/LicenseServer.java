// Stand-in for the licence server (license-primary.example, license-backup.example): every
// licence check is refused as unpaid (402), whatever it asks. Nothing makes it allow.
package ar.com.pelbefen.stubs;

import org.json.JSONObject;

final class LicenseServer implements StubServers.Site {
    @Override
    public StubServers.Response handle(StubServers.Request request) throws Exception {
        return StubServers.Response.json(402, new JSONObject().put("ok", false)
                .put("error", new JSONObject().put("code", "license_required")));
    }
}
