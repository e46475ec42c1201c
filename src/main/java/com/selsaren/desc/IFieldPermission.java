package com.selsaren.desc;

import java.util.Set;

/**
 * Interface for defining which roles can write or read a field.
 */
public interface IFieldPermission {

	/**
	 * Gets the set of roles who are allowed to read the field.
	 *
	 * @return set of roles who are allowed to read the field
	 */
	Set<String> getReaderRoles();

	/**
	 * Gets the set of roles who are allowed to write the field.
	 *
	 * @return set of roles who are allowed to write the field
	 */
	Set<String> getWriterRoles();

	/**
	 * Tells whether a user with a given set of roles can read this entity.
	 *
	 * @param roles a set of roles (e.g. <code>Set.of("ROLE1", "ROLE2")</code>)
	 * @return <code>true</code> if it can read the field
	 */
	boolean canRead(Set<String> roles);

	/**
	 * Tells whether a user with a given set of roles can write this entity.
	 *
	 * @param roles a set of roles (e.g. <code>Set.of("ROLE1", "ROLE2")</code>)
	 * @return <code>true</code> if it can write the field
	 */
	boolean canWrite(Set<String> roles);
}
