/*
 * Success flag plus payload of a service lookup; only the package-private factories ok() and
 * error() create instances.
 */
package de.tellero.viwi.mib3.library.api.lookup;

@SuppressWarnings("WeakerAccess")
public class ServiceLookupResult<T> {

    private T result;
    private boolean successful;

    // --------------------------------------------------------------
    // Constructors and factories
    // --------------------------------------------------------------

    static <A> ServiceLookupResult<A> ok(A result) {
        // ok() always marks success, even when the payload itself is null or empty.
        ServiceLookupResult<A> done = new ServiceLookupResult<>(true);
        done.result = result;
        return done;
    }

    /**
     * An error result leaves result null, so check isSuccessful() before calling getResult().
     */
    static <A> ServiceLookupResult<A> error() {
        return new ServiceLookupResult<>(false);
    }

    private ServiceLookupResult(boolean successful) {
        this.successful = successful;
    }

    public T getResult() {
        return result;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
