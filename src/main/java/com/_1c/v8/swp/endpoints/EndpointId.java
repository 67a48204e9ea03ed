/*
 * Immutable integer identifier for an endpoint; equality, hash and ordering all follow the int, so
 * it can key hashed and sorted maps.
 */
package com._1c.v8.swp.endpoints;

/**
 * Уникальный идентификатор конечной точки сервисного окружения platform.
 * 
 */
public final class EndpointId implements Comparable<EndpointId> {

	private final int id;

	public EndpointId(int id) {

		this.id = id;
	}

	@Override
	public int hashCode() {

		return id;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj instanceof EndpointId) {
			return id == ((EndpointId) obj).id;
		}
		return false;
	}

	@Override
	public String toString() {

		// Printed in hex, so id 26 appears as "1a".
		return Integer.toHexString(id);
	}

	public int compareTo(EndpointId o) {

		return id < o.id ? -1 : (id == o.id ? 0 : 1);
	}
	
	public int toInteger() {
		
		return id;
	}
}
