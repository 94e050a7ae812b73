package de.tellero.viwi.mib3.library.core.registration;

import de.tellero.viwi.mib3.library.internal.diagnostic.L;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class is used for the confirmation of the registration process.
 * <p>
 * A new instance is passed to the client if the registration process has started via the method
 * <code>RegistrationProcessCallback.registrationProcessStarted(confirmation)</code>
 * and can be used to confirm the pairing. The client confirms the registration by calling
 * <code>RegistrationConfirmation.confirmRegistration</code> or stops the registration process by calling
 * <code>RegistrationConfirmation.cancelRegistration</code>.
 */
public class RegistrationConfirmation {

    /**
     * Written by the confirming thread and read by the waiting thread after the latch releases.
     */
    private boolean userCanceledRegistration;
    private boolean confirmationTimeout;

    private boolean registrationResponseReceived;

    private final String pairingNumber;
    private final CountDownLatch countDownLatch;

    RegistrationConfirmation(String pairingNumber) {
        this.pairingNumber = pairingNumber;
        // Two counts: one for the user's confirmation and one for a registration response.
        // Cancelling or a failed response uses both at once, so the wait ends without the other
        // event.
        this.countDownLatch = new CountDownLatch(2);
    }

    /**
     * Get the pairing number.
     *
     * @return the pairing number.
     */
    public String getPairingNumber() {
        return pairingNumber;
    }

    /**
     * Confirm the registration. This hand over the control to the
     * registration process, which perform the registration process.
     */
    public void confirmRegistration() {
        userCanceledRegistration = false;
        // Calling this twice also reaches zero, releasing the wait before a response arrives.
        countDownLatch.countDown();
    }

    /**
     * Cancel the registration. This hand over the control to the
     * registration process, which canceled the registration.
     */
    public void cancelRegistration() {
        userCanceledRegistration = true;
        // Both counts are used so the wait ends at once, even with no response yet; counting down
        // at zero does nothing.
        countDownLatch.countDown();
        countDownLatch.countDown();
    }

    void registrationResponseReceived(boolean success) {
        registrationResponseReceived = true;
        countDownLatch.countDown();

        if (!success) {
            // A failed response needs no user confirmation, so it also uses the confirmation's
            // count.
            countDownLatch.countDown();
        }
    }

    void awaitConfirmation() {
        try {
            // Blocks for at most 150 s. After an interrupt the flag stays false, so the caller
            // cannot tell an interrupt from a normal release.
            confirmationTimeout = !countDownLatch.await(150, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            L.e("Interrupted waiting on user confirmation for registration process.");
        }
    }

    boolean hasUserCanceledRegistration() {
        return userCanceledRegistration;
    }

    boolean isConfirmationTimeout() {
        return confirmationTimeout;
    }

    boolean isRegistrationResponseReceived() {
        return registrationResponseReceived;
    }
}
