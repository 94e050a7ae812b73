/*
 * Keeps the credentials of each MIB in an in-memory map and mirrors it to the storage provider
 * configured on ClientLibrary. The single instance fills the map from that provider once, when it
 * is first created. Each mutating method then writes the whole map back through saveCredentials
 * while still holding stateLock, except clearCredentials(mibId) when nothing was removed. Reads
 * are served from memory only. A missing provider, or one that throws, is logged, and the
 * in-memory map keeps working regardless.
 */
package de.tellero.viwi.mib3.library.internal.credentials;

import android.support.annotation.WorkerThread;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.api.credentials.CredentialsStorageProvider;
import de.tellero.viwi.mib3.library.api.credentials.PersistentCredentials;
import de.tellero.viwi.mib3.library.core.MIBIdentifier;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;

import java.security.KeyPair;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.spongycastle.cert.X509CertificateHolder;

public class CredentialsProvider {

    /**
     * Created lazily by getInstance(), so the one and only load happens on the first call.
     * ClientLibrary's storage provider must already be configured by then for anything to be
     * loaded.
     */
    private static CredentialsProvider instance;

    /**
     * Guards storedCredentials and is held across saveCredentials, so the map cannot change while
     * it is copied for the provider.
     */
    private final Object stateLock = new Object();
    private Map<MIBIdentifier, Credentials> storedCredentials;


    public static CredentialsProvider getInstance() {
        if (instance == null) {
            instance = new CredentialsProvider();
        }
        return instance;
    }

    private CredentialsProvider() {
        loadCredentials();
    }


    /**
     * Returns null when no entry exists for mibId.
     */
    public Credentials findCredentials(MIBIdentifier mibId) {
        synchronized (this.stateLock) {
            return this.storedCredentials.get(mibId);
        }
    }

    /**
     * Replaces any entry with an equal mibId and then saves synchronously on the calling thread,
     * as the annotation indicates.
     */
    @WorkerThread
    public void addOrReplaceCredentials(MIBIdentifier mibId, Credentials credentials) {
        synchronized (this.stateLock) {
            this.storedCredentials.put(mibId, credentials);
            saveCredentials();
        }
    }

    /**
     * Saves even when the map was already empty, so the provider is handed an empty map.
     */
    @WorkerThread
    public void clearCredentials() {
        synchronized (this.stateLock) {
            this.storedCredentials.clear();
            saveCredentials();
        }
    }

    /**
     * Returns true only if an entry was removed; the provider is called only in that case, so
     * removing an unknown mibId causes no save.
     */
    @WorkerThread
    public boolean clearCredentials(MIBIdentifier mibId) {
        boolean changed;
        synchronized (this.stateLock) {
            changed = this.storedCredentials.remove(mibId) != null;
            if (changed) {
                saveCredentials();
            }
        }
        return changed;
    }

    /**
     * This is a read-only view of the live map, not a copy: later adds and removals show through
     * it, and it cannot be used to change the stored credentials.
     */
    public Map<MIBIdentifier, Credentials> getStoredCredentials() {
        synchronized (this.stateLock) {
            return Collections.unmodifiableMap(this.storedCredentials);
        }
    }

    /**
     * The map is created empty before the provider is touched. A missing provider, a null result
     * or an exception therefore leaves a usable map, and entries copied before an exception stay
     * loaded.
     */
    private void loadCredentials() {
        this.storedCredentials = new HashMap<>();

        L.i("Load credentials using credentials storage provider.");

        CredentialsStorageProvider credentialsStorageProvider = ClientLibrary.getInstance().getCredentialsStorageProvider();
        if (credentialsStorageProvider == null) {
            L.w("Can not load credentials. No storage provider is configured.");
        } else {
            try {
                Map<MIBIdentifier, PersistentCredentials> result = credentialsStorageProvider.loadCredentials();
                if (result == null) {
                    L.w("Credentials storage provider returned null value");
                } else {
                    for (Map.Entry<MIBIdentifier, PersistentCredentials> entry : result.entrySet()) {
                        MIBIdentifier mibId = entry.getKey();

                        PersistentCredentials persistentCredentials = entry.getValue();
                        // Each persisted entry is copied field by field into a new Credentials. A
                        // null value in result throws here and ends loading through the catch
                        // below.
                        Credentials credentials = new Credentials.Builder()
                                .setClientId(persistentCredentials.getClientId())
                                .setClientKeyPair(persistentCredentials.getClientKeyPair())
                                .setMibCertificateChain(persistentCredentials.getMibCertificate())
                                .setSignedClientCertificate(persistentCredentials.getSignedClientCertificate())
                                .build();
                        this.storedCredentials.put(mibId, credentials);
                    }
                }
            } catch (Exception e) {
                L.e(e, "Could not load credentials. Storage provider throw exception: %s", e.getMessage());
            }
        }

    }

    /**
     * Runs only with stateLock held. It converts every entry into a PersistentCredentialsImpl and
     * passes the provider the full map, not just the changed entry. A provider exception is
     * logged, and the in-memory change stays in place.
     */
    private void saveCredentials() {
        L.i("Save credentials using credentials storage provider.");

        CredentialsStorageProvider credentialsStorageProvider = ClientLibrary.getInstance().getCredentialsStorageProvider();
        if (credentialsStorageProvider == null) {
            L.w("Can not save credentials. No storage provider is configured.");
        } else {
            Map<MIBIdentifier, PersistentCredentials> credentialsToPersist = new HashMap<>();
            for (Map.Entry<MIBIdentifier, Credentials> entry : this.storedCredentials.entrySet()) {
                Credentials credentials = entry.getValue();
                PersistentCredentialsImpl persistentCredentials = new PersistentCredentialsImpl();
                persistentCredentials.clientId = credentials.getClientId();
                persistentCredentials.clientKeyPair = credentials.getClientKeyPair();
                persistentCredentials.mibCertificate = credentials.getMibCertificate();
                persistentCredentials.signedClientCertificate = credentials.getSignedClientCertificate();
                credentialsToPersist.put(entry.getKey(), persistentCredentials);
            }

            try {
                credentialsStorageProvider.saveCredentials(credentialsToPersist);
            } catch (Exception e) {
                L.e(e, "Could not save credentials. Storage provider throw exception: %s", e.getMessage());
            }

        }
    }

    /**
     * Carrier handed to the provider; saveCredentials sets its private fields directly, which Java
     * allows from the enclosing class.
     */
    private static class PersistentCredentialsImpl implements PersistentCredentials {
        private String clientId;
        private KeyPair clientKeyPair;
        private X509CertificateHolder signedClientCertificate;
        private X509CertificateHolder mibCertificate;

        @Override
        public String getClientId() {
            return clientId;
        }

        @Override
        public KeyPair getClientKeyPair() {
            return clientKeyPair;
        }

        @Override
        public X509CertificateHolder getSignedClientCertificate() {
            return signedClientCertificate;
        }

        @Override
        public X509CertificateHolder getMibCertificate() {
            return mibCertificate;
        }
    }
}
