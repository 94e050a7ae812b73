/*
 * Runs a TLS client handshake and, as the handshake finishes, derives a 16-byte client write key
 * and a 16-byte server write key from the session key block for callers to read.
 */
package org.spongycastle.crypto.tls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import org.spongycastle.crypto.params.KeyParameter;

public class RegistrationTlsClientProtocol extends TlsClientProtocol {
    private KeyParameter clientWriteKey;
    private KeyParameter serverWriteKey;

    public RegistrationTlsClientProtocol(InputStream is, OutputStream os, SecureRandom random) {
        super(is, os, random);
    }

    /**
     * The key fields stay null until the handshake finishes, so calling either getter earlier
     * throws NullPointerException.
     */
    public byte[] getClientWriteKey() {
        return clientWriteKey.getKey();
    }

    public byte[] getServerWriteKey() {
        return serverWriteKey.getKey();
    }

    @Override
    protected void cleanupHandshake() {
        // The keys are derived before the parent's cleanup runs.
        extractWriteKeys();
        super.cleanupHandshake();
    }

    @Override
    protected void failWithError(short alertLevel, short alertDescription, String message, Throwable cause) throws IOException {
        try {
            super.failWithError(alertLevel, alertDescription, message, cause);
        } catch (IOException e) {
            // Rethrows with the same message but with the supplied cause attached.
            throw new IOException(e.getMessage(), cause);
        }
    }

    private void extractWriteKeys() {
        // From the 40-byte key block, bytes 0 to 15 become the client key and bytes 16 to 31 the
        // server key.
        byte[] keyBlock = TlsUtils.calculateKeyBlock(tlsClientContext, 40);
        clientWriteKey = new KeyParameter(keyBlock, 0, 16);
        serverWriteKey = new KeyParameter(keyBlock, 16, 16);
    }
}
