// Stand-in (being written).
package ar.com.pelbefen.stubs;

final class UsageLimitsServer implements StubServers.Site {
    @Override
    public StubServers.Response handle(StubServers.Request request) {
        return null;
    }
}
