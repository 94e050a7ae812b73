/*
 * Pluggable storage that saves and loads PersistentCredentials keyed by MIBIdentifier, passing the
 * whole map each time.
 */
package de.tellero.viwi.mib3.library.api.credentials;

import de.tellero.viwi.mib3.library.core.MIBIdentifier;

import java.util.Map;

public interface CredentialsStorageProvider {

    void saveCredentials(Map<MIBIdentifier, PersistentCredentials> credentialsMap);

    Map<MIBIdentifier, PersistentCredentials> loadCredentials();
}
