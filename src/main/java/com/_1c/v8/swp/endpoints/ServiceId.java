/*
 * Immutable name-and-version pair identifying a service; both parts are required, and equality,
 * hash and text form all use both.
 */
package com._1c.v8.swp.endpoints;

/**
 * Уникальный идентификатор сервисного окружения platform.
 * 
 */
public final class ServiceId {

	private final String name;
	private final String version;

	public ServiceId(String name, String version) {

		// Nulls are rejected here so equals and hashCode can use both fields without null checks.
		if (name == null) {
			throw new IllegalArgumentException("name can`t be null");
		}
		if (version == null) {
			throw new IllegalArgumentException("version can`t be null");
		}
		this.name = name;
		this.version = version;
	}

	@Override
	public String toString() {

		return "[ name='" + name + "' version='" + version + "' ]";
	}

	@Override
	public int hashCode() {

		// Weighting version by 5 keeps swapped pairs apart: ("a","b") hashes to 97+5*98=587,
		// ("b","a") to 98+5*97=583.
		return name.hashCode() + 5 * version.hashCode();
	}

	@Override
	public boolean equals(Object obj) {

		if (obj instanceof ServiceId) {
			ServiceId other = (ServiceId) obj;
			return name.equals(other.name) && version.equals(other.version);
		} else {
			return false;
		}
	}

	public String getName() {

		return this.name;
	}

	public String getVersion() {

		return this.version;
	}
}
