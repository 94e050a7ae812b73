/*
 * Stores the client library's credentials, keyed by identifier, as a JSON array in one private app
 * file, and reads them back. saveCredentials turns the map into a list of
 * MIBIdentifierCredentialsPair objects, serializes the list and overwrites the file.
 * loadCredentials reads the file, deserializes the list through the pair class's Jackson
 * annotations and rebuilds the map. Both use getCredentialsFile, so they share one file whose
 * location depends on ClientLibrary's application context. I/O failures are logged, not thrown.
 */
package com.priratia.vwentrynaviapp.core.iav;

import android.support.annotation.NonNull;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;

import de.tellero.viwi.mib3.library.api.ClientLibrary;
import de.tellero.viwi.mib3.library.api.credentials.CredentialsStorageProvider;
import de.tellero.viwi.mib3.library.api.credentials.PersistentCredentials;
import de.tellero.viwi.mib3.library.core.MIBIdentifier;
import de.tellero.viwi.mib3.library.internal.diagnostic.L;
import de.tellero.viwi.mib3.library.internal.utils.CommonUtils;
import de.tellero.viwi.mib3.library.internal.utils.JsonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class JsonBasedCredentialsStore implements CredentialsStorageProvider {

    private static final String FILE_NAME = "viwi-credentials";

    @Override
    public void saveCredentials(Map<MIBIdentifier, PersistentCredentials> credentials) {
        // Each entry becomes a pair so the key is written as a full JSON object next to its
        // credentials rather than as a JSON field name.
        ArrayList<MIBIdentifierCredentialsPair> mibIdentifierCredentialsPairs = new ArrayList<>();

        for (Map.Entry<MIBIdentifier, PersistentCredentials> entry : credentials.entrySet()) {
            MIBIdentifierCredentialsPair pair = new MIBIdentifierCredentialsPair(entry.getKey(), entry.getValue());
            mibIdentifierCredentialsPairs.add(pair);
        }

        // The whole list replaces the file's content, so the stored set is exactly the last map
        // passed in.
        saveToFile(JsonUtils.toJson(mibIdentifierCredentialsPairs));
    }

    @Override
    public Map<MIBIdentifier, PersistentCredentials> loadCredentials() {
        Map<MIBIdentifier, PersistentCredentials> mibIdentifierCredentialsMap = new HashMap<>();
        try {
            String jsonFromFile = readFromFile();
            // A null result means the file does not exist yet, and the method then returns an
            // empty map instead of failing.
            if (jsonFromFile != null) {
                // The anonymous subclass keeps the generic element type at runtime, so Jackson
                // builds MIBIdentifierCredentialsPair objects rather than plain maps.
                TypeReference<ArrayList<MIBIdentifierCredentialsPair>> typeReference = new TypeReference<ArrayList<MIBIdentifierCredentialsPair>>() {
                };

                List<MIBIdentifierCredentialsPair> mibIdentifierCredentialsPairs = JsonUtils.objectMapper().readValue(jsonFromFile, typeReference);
                for (MIBIdentifierCredentialsPair pair : mibIdentifierCredentialsPairs) {
                    // If two pairs carry equal identifiers, the later one in the file wins.
                    mibIdentifierCredentialsMap.put(pair.getMibIdentifier(), pair.getCredentials());
                }
            }
        } catch (IOException e) {
            // Jackson parse and mapping errors are IOExceptions too, so a corrupt file ends here;
            // the read fails before any entry is put, and the caller gets an empty map.
            L.e(e, "Could not read stored credentials.");
        }

        return mibIdentifierCredentialsMap;
    }

    private void saveToFile(String content) {
        File credentialsFile = getCredentialsFile();
        FileOutputStream credentialsOutputStream = null;
        try {
            if (!credentialsFile.exists()) {
                credentialsFile.createNewFile();
            }
            // A FileOutputStream opened without append truncates the file, so no old content
            // lingers after a shorter write.
            credentialsOutputStream = new FileOutputStream(credentialsFile);
            IOUtils.write(content, credentialsOutputStream, "UTF-8");
        } catch (IOException e) {
            L.e(e, "Could not save credentials to file: " + credentialsFile.toString());
        } finally {
            // Runs on success and on failure so the stream is released even when writing throws;
            // the stream is still null if opening failed.
            CommonUtils.closeSilently(credentialsOutputStream);
        }

    }
    public void deleteFromFile() {
        File file = getCredentialsFile();
        // The logged value is the boolean from delete, which is false when the file was absent or
        // could not be removed.
        Log.d("JsonBased", "delete file " + file.getAbsoluteFile().delete());
    }

    /**
     * Returns null rather than an empty string when the file is absent, which loadCredentials uses
     * to tell a missing file from an empty one.
     */
    private String readFromFile() throws IOException {
        String content = null;
        File credentialsFile = getCredentialsFile();
        FileInputStream is = null;
        try {
            if (credentialsFile.exists()) {
                is = new FileInputStream(credentialsFile);
                content = IOUtils.toString(is, "UTF-8");
            }
        } finally {
            CommonUtils.closeSilently(is);
        }

        return content;
    }

    @NonNull
    private File getCredentialsFile() {
        // Resolved on every call from the ClientLibrary singleton, so its application context must
        // be available before credentials are saved, loaded or deleted; the file lives in the
        // app's private files directory.
        ClientLibrary cl = ClientLibrary.getInstance();
        File filesDir = cl.getApplicationContext().getFilesDir();
        return new File(filesDir, FILE_NAME);
    }

}
