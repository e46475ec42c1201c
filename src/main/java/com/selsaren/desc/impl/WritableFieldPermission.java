/*
 * Holds the reader and writer role sets of a field and answers whether a given set of roles may
 * read or write it. The no-argument constructor starts both sets empty so addReaders and
 * addWriters can fill them, while the other constructor keeps the sets it is given.
 */
package com.selsaren.desc.impl;

import com.selsaren.desc.IWritableFieldPermission;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WritableFieldPermission implements IWritableFieldPermission {

	private Set<String> readerRoles;
	private Set<String> writerRoles;

	public WritableFieldPermission(final Set<String> readerRoles, final Set<String> writerRoles) {
		this.readerRoles = readerRoles;
		this.writerRoles = writerRoles;
	}

	public WritableFieldPermission() {
		this.readerRoles = new HashSet<String>();
		this.writerRoles = new HashSet<String>();
	}

	@Override
	public Set<String> getReaderRoles() {
		return readerRoles;
	}

	@Override
	public void setReaderRoles(final Set<String> readerRoles) {
		this.readerRoles = readerRoles;
	}

	@Override
	public Set<String> getWriterRoles() {
		return writerRoles;
	}

	@Override
	public void setWriterRoles(final Set<String> writerRoles) {
		this.writerRoles = writerRoles;
	}

	@Override
	public void addReaders(final List<String> readers) {
		for (String reader : readers) {
			readerRoles.add(reader);
		}
	}

	@Override
	public void addWriters(final List<String> writers) {
		for (String writer : writers) {
			writerRoles.add(writer);
		}
	}

	@Override
	public boolean canRead(final Set<String> roles) {
		// A writer role also grants read, so with writerRoles {"admin"}, empty readerRoles and
		// roles {"admin"} this returns true.
		return canWrite(roles) || !Collections.disjoint(readerRoles, roles);
	}

	@Override
	public boolean canWrite(final Set<String> roles) {
		// True when at least one role is shared, so an empty roles set gives false.
		return !Collections.disjoint(writerRoles, roles);
	}

}
