/*
 * Data holder for one privilege entry: the inherited id, name and uri, plus its action strings and
 * state.
 */
package de.tellero.viwi.mib3.library.api.privileges;

import de.tellero.viwi.mib3.library.core.XObject;

public class Privilege extends XObject {

	private String[] actions;
	private String state;

	public String[] getActions() {
		return actions;
	}

	public String getState() {
		return state;
	}
}
