/*
 * Outcome of Connection.connect, built only through the ok and error factories. ok marks success
 * and keeps the identifier. error also records an ErrorCode and an optional details text.
 */
package de.tellero.viwi.mib3.library.core.connection;

import de.tellero.viwi.mib3.library.core.MIBIdentifier;

public class ConnectResult {

	public static enum ErrorCode {
		REGISTRATION_ABORT_BY_USER,
		REGISTRATION_TIMEOUT,
		REGISTRATION_GENERAL,
		NO_MIB_IDENTIFIER,
		SERVICE_REGISTRY_WEBSOCKET_ERROR,
		SERVICE_REGISTRY_CONNECTION_ERROR
	}

	private final boolean successful;
	private final MIBIdentifier mibIdentifier;
	/**
	 * errorCode and details stay null on a successful result, and the two-argument error also
	 * leaves details null.
	 */
	private ErrorCode errorCode;
	private String details;

	public static ConnectResult ok(MIBIdentifier mibIdentifier) {
		return new ConnectResult(true, mibIdentifier);
	}

	public static ConnectResult error(MIBIdentifier mibIdentifier, ErrorCode errorCode) {
		return error(mibIdentifier, errorCode, null);
	}

	/**
	 * The identifier may be null here, as when Connection could not load the MIB identifier.
	 */
	public static ConnectResult error(MIBIdentifier mibIdentifier, ErrorCode errorCode, String details) {
		ConnectResult connectResult = new ConnectResult(false, mibIdentifier);
		connectResult.errorCode = errorCode;
		connectResult.details = details;
		return connectResult;
	}

	private ConnectResult(boolean successful, MIBIdentifier mibIdentifier) {
		this.successful = successful;
		this.mibIdentifier = mibIdentifier;
	}

	public String getDetails() {
		return details;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public MIBIdentifier getMibIdentifier() {
		return mibIdentifier;
	}
}
