/*
 * Maps each privilege action to the fixed string that getValue returns, for example DELETE_OWN to
 * "deleteOwn".
 */
package de.tellero.viwi.mib3.library.api.privileges;

/**
 * Possible privilege actions.
 */
public enum PrivilegeAction {

	CREATE ("create"),

	READ ("read"),

	UPDATE ("update"),

	DELETE ("delete"),

	DELETE_OWN ("deleteOwn");

	private final String value;

	private PrivilegeAction(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
