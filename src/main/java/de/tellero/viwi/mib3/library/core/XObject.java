/*
 * Base type giving API objects an id, name and uri, with equality and hashing defined by the id
 * alone.
 */
package de.tellero.viwi.mib3.library.core;

public class XObject {

	private String id;
	private String name;
	private String uri;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUri() {
		return uri;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		XObject xObject = (XObject) o;
		// Objects of the same runtime class compare by id only. Two objects with null ids are
		// equal, which matches hashCode returning 0 for a null id.
		return id != null ? id.equals(xObject.id) : xObject.id == null;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
}
