/*
 * Caches one successful validation, keyed by the identity and credential object references plus
 * the owner string and epoch, so repeated checks with unchanged inputs skip the validator.
 */
package ar.com.pelbefen.app;

/** Remembers the last validated identity, credential, owner and epoch; the
 *  validator runs again only when one of them changes.
 */
final class ScanCoordinationEligibilityWitness {
    interface Validator {
        void validate() throws Exception;
    }

    private ScanAssistStoreWitness.Value identity;
    private ExportCredentialWitness.Value credential;
    private String owner = "";
    private long epoch;

    synchronized boolean available(
            ScanAssistStoreWitness.Value identity,
            ExportCredentialWitness.Value credential,
            String owner,
            long epoch,
            Validator validator
    ) throws Exception {
        if (identity == null || credential == null || owner == null || owner.isEmpty()) {
            clear();
            return false;
        }
        // identity and credential compare by reference, so an equal but distinct object still
        // triggers validation.
        if (this.identity == identity && this.credential == credential
                && this.owner.equals(owner) && this.epoch == epoch) {
            return true;
        }
        // Clearing before validating means a throwing validator leaves nothing cached, and its
        // exception reaches the caller.
        clear();
        validator.validate();
        this.identity = identity;
        this.credential = credential;
        this.owner = owner;
        this.epoch = epoch;
        return true;
    }

    private void clear() {
        identity = null;
        credential = null;
        owner = "";
        epoch = 0L;
    }
}
