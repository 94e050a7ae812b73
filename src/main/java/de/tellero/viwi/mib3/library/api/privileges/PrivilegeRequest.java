/*
 * Collects the three fields of a privilege request and serialises the object with JsonUtils.
 */
package de.tellero.viwi.mib3.library.api.privileges;

import de.tellero.viwi.mib3.library.internal.utils.JsonUtils;

/**
 * Body of a privilege request: the resource name, the requesting client's path and the wanted
 * actions, written by their wire names.
 */
public class PrivilegeRequest {

	private String name;
	private String client;
	private String[] actions;

	public void setName(String name) {
		this.name = name;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public void setActions(PrivilegeAction[] actions) {
		// Each action is stored as its getValue() string, in the same order. The array must not be
		// null, and an empty array gives an empty list.
		this.actions = new String[actions.length];
		for (int i = 0; i < actions.length; i++) {
			this.actions[i] = actions[i].getValue();
		}
	}

	public String toJson() {
		return JsonUtils.toJson(this);
	}
}
