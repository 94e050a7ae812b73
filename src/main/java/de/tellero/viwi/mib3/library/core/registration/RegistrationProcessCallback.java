package de.tellero.viwi.mib3.library.core.registration;

/**
 * This interface must be implemented by the client application to perform
 * the registration process together with the client library.
 */
public interface RegistrationProcessCallback {

    /**
     * The name of the client application within MIB 3.
     *
     * @return the logical name of the application.
     */
    String getAppName();

    /**
     * Called after the registration process finished and passed the
     * result data.
     *
     * @param registrationResult the result of the registration process
     */
    void registrationProcessDone(RegistrationResult registrationResult);

    /**
     * Called after the registration process started and passed the vin.
     *
     * @param vin the vin of the car.
     */
    void registrationProcessStarted(String vin);

    /**
     * Called after the registration process started and passed an object
     * to confirm or cancel the registration process.
     *
     * @param confirmation the instance for the confirmation callback.
     */
    void registrationProcessStarted(RegistrationConfirmation confirmation);
}
