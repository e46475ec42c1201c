package com.selsaren.desc;

import java.util.List;
import java.util.Set;

/**
 * A {@link IFieldPermission} that allows adding role based permission for fields.
 */
public interface  IWritableFieldPermission extends IFieldPermission {

	/**
	 * Sets the roles having the read access for the whole store.
	 *
	 * @param readerRoles The roles having the read access
	 */
	void setReaderRoles(Set<String> readerRoles);

	/**
	 * Sets the roles having the modification access.
	 * This grants the read access too.
	 *
	 * @param writerRoles The roles roles having the modification access
	 */
	void setWriterRoles(Set<String> writerRoles);

	/**
	 * Sets the users having the read access for the whole store.
	 *
	 * @param readers The users having the read access
	 */
	void addReaders(List<String> readers);

	/**
	 * Sets the users having the modification access.
	 * This grants the read access too.
	 *
	 * @param writers The users having the modification access
	 */
	void addWriters(List<String> writers);

}
