/*
 * Checks over the live network that an EJE authorization still identifies the expected account,
 * reporting the result as a CourtSessionPolicy disposition. verify first picks the use whose realm
 * is "eje", requires it to match owner and epoch, and requires an active budget, a current
 * snapshot and a header equal to the one stored now. It then runs a CourtEjeIdentityProof on a
 * client bound to the active network, waiting in short slices that recheck budget, snapshot and
 * network. Any doubt, error or change yields INCONCLUSIVE; only an explicit lost-session result
 * gives SESSION_LOST.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Confirms an EJE session over the active network before trusting it. */
final class EjeMaintenanceProof {
    private EjeMaintenanceProof() {}

    static CourtSessionPolicy.ResponseDisposition verify(Context context, String owner,
            long epoch, String authorization, CourtAccountsStore.Use[] uses,
            BooleanSupplier currentSnapshot, EjeRefreshStore.RefreshBudget budget) {
        // Only the first entry whose realm is "eje" is used; later eje entries are ignored.
        CourtAccountsStore.Use use = null;
        if (uses != null) {
            for (CourtAccountsStore.Use candidate : uses) {
                if (candidate != null && "eje".equals(candidate.realm)) {
                    use = candidate;
                    break;
                }
            }
        }
        // This comparison runs before the try block, so owner must not be null.
        if (use == null || !owner.equals(use.ownerKey) || epoch != use.accountEpoch)
            return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
        try {
            // Comparing with the freshly read header means a token already rotated or cleared by
            // storage is never probed.
            if (!budget.active() || !currentSnapshot.getAsBoolean()
                    || authorization.isEmpty()
                    || !authorization.equals(EjeAuthStore.authorizationHeader(
                            context, owner, epoch))) {
                return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            Network network = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null
                    : cm.getNetworkCapabilities(network);
            // Preferences decide whether this network may be used, given the mobile-data setting,
            // internet capability and whether the transport is Wi-Fi.
            if (capabilities == null || !CourtSessionPreferences.networkAllowed(
                    CourtSessionPreferences.allowMobileData(context),
                    capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_INTERNET),
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))) {
                return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
            }
            // Sockets and DNS lookups both go through the chosen network; the proof client is
            // closed when the block exits.
            try (CourtEjeIdentityProof proof = new CourtEjeIdentityProof(
                    CourtAnonymousHttpClient.create().newBuilder()
                            .socketFactory(network.getSocketFactory())
                            .dns(host -> Arrays.asList(network.getAllByName(host)))
                            .build())) {
                CountDownLatch latch = new CountDownLatch(1);
                AtomicReference<CourtEjeIdentityProof.Result> reference =
                        new AtomicReference<>();
                proof.verify(authorization, result -> {
                    reference.set(result);
                    latch.countDown();
                });
                // Each wait is at most 250 ms; with 600 ms remaining it waits 250, 250, then 100,
                // rechecking budget, snapshot and network between slices.
                while (!latch.await(Math.min(250L, budget.remainingMs()),
                        TimeUnit.MILLISECONDS)) {
                    if (!budget.active() || !currentSnapshot.getAsBoolean()
                            || !network.equals(cm.getActiveNetwork())) {
                        return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
                    }
                }
                // Everything is rechecked after the callback, including the stored header, since
                // it may have been replaced while the probe ran.
                if (!budget.active() || !currentSnapshot.getAsBoolean()
                        || !network.equals(cm.getActiveNetwork())
                        || !authorization.equals(EjeAuthStore.authorizationHeader(
                                context, owner, epoch))) {
                    return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
                }
                CourtEjeIdentityProof.Result result = reference.get();
                if (result == null)
                    return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
                // A lost session takes precedence over any confirmation flag.
                if (result.sessionLost)
                    return CourtSessionPolicy.ResponseDisposition.SESSION_LOST;
                // With no account id on the use, confirmation alone suffices; otherwise the server
                // identity must match the stored account.
                return result.confirmed && (use.accountId.isEmpty()
                        || CourtAccountsStore.ejeServerIdentityMatches(context, use, result,
                        false))
                        ? CourtSessionPolicy.ResponseDisposition.AUTHENTICATED
                        : CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
            }
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so callers up the stack still see it.
            Thread.currentThread().interrupt();
            return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
        } catch (RuntimeException ignored) {
            return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
        }
    }
}
