/*
 * Process-wide singleton holding the application context, a credentials storage provider, a
 * diagnostic facility and one shared ClientConfiguration. initialize must run before getInstance,
 * which otherwise throws IllegalStateException. Each initialize call builds a fresh instance with
 * a new default configuration and facility. References taken earlier keep pointing at the old
 * objects.
 */
package de.tellero.viwi.mib3.library.api;

import android.app.Application;
import android.content.Context;

import de.tellero.viwi.mib3.library.api.credentials.CredentialsStorageProvider;
import de.tellero.viwi.mib3.library.api.diagnostic.DiagnosticFacility;
import de.tellero.viwi.mib3.library.internal.diagnostic.InternalDiagnosticFacility;

public class ClientLibrary {

	/**
	 * Null until initialize runs; being static, it is shared by every caller of getInstance.
	 */
	private static ClientLibrary instance;
	
	public static ClientLibrary getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Client library not initialized.");
		}
		return instance;
	}
	
	/**
	 * Nothing guards repeated calls: each one replaces the instance, dropping settings made on the
	 * previous ClientConfiguration.
	 */
	public static void initialize(Application applicationContext, CredentialsStorageProvider credentialsStorageProvider) {
		instance = new ClientLibrary(applicationContext, credentialsStorageProvider);
	}
	
	private final Context applicationContext;
	
	private final InternalDiagnosticFacility diagnosticFacility;
	
	private final ClientConfiguration clientConfiguration;
	
	private final CredentialsStorageProvider credentialsStorageProvider;

	/**
	 * Private, so instances come only from initialize; the Application is kept as its Context
	 * supertype.
	 */
	private ClientLibrary(Application applicationContext, CredentialsStorageProvider credentialsStorageProvider) {
		this.applicationContext = applicationContext; 
		this.credentialsStorageProvider = credentialsStorageProvider;
		this.diagnosticFacility = new InternalDiagnosticFacility();
		this.clientConfiguration = new ClientConfiguration();
		
	}

	/**
	 * Returns the DiagnosticFacility associated with this
	 * ClientLibrary.
	 *
	 * @return diagnostic facility
	 */
	public DiagnosticFacility getDiagnosticFacility() {
		// The internal facility is handed out through its public DiagnosticFacility type.
		return diagnosticFacility;
	}
	
	/**
	 * Returns the ClientConfiguration associated with this
	 * ClientLibrary.
	 * 
	 * @return client configuration
	 */
	public ClientConfiguration getClientConfiguration() {
		// Returns the same mutable object on every call, so its setters change the configuration
		// for every holder of this library.
		return clientConfiguration;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public CredentialsStorageProvider getCredentialsStorageProvider() {
		return credentialsStorageProvider;
	}
	
}
