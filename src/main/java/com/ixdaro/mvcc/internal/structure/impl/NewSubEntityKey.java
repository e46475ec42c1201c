package com.ixdaro.mvcc.internal.structure.impl;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.multiversion.IVersion;

/**
 * Implementation of {@link VersionRewriteContext.IVersionKey} used to store the rewritten sub entity version.
 * The parent entity is compared by identity.
 *
 *
 * @param <E> The type of the parent entity of the sub entity.
 */
final class NewSubEntityKey<E extends IVersion> implements VersionRewriteContext.IVersionKey {

	private final IVersion parentEntity;
	
	private final IDatabaseVersionTreeRewriting.ISubVersionKey subEntityKey;

	public NewSubEntityKey(IVersion parentEntity, IDatabaseVersionTreeRewriting.ISubVersionKey subEntityKey) {
		this.parentEntity = parentEntity;
		this.subEntityKey = subEntityKey;
	}

	public IVersion getParentEntity() {
		return parentEntity;
	}

	public IDatabaseVersionTreeRewriting.ISubVersionKey getSubEntityKey() {
		return subEntityKey;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The exact-class check keeps a key of another IVersionKey type from ever equalling this
		// one.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final NewSubEntityKey<?> other = (NewSubEntityKey<?>) obj;
		// The parent is compared by identity, to match the identityHashCode used in hashCode. Two
		// equal but distinct parent versions give different keys.
		if (parentEntity != other.parentEntity) {
			return false;
		}
		// The sub key is compared with equals, so it must be non-null here and in hashCode.
		return subEntityKey.equals(other.subEntityKey);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + System.identityHashCode(parentEntity);
		result = prime * result + subEntityKey.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "NewSubEntityKey(parentEntity=" + getParentEntity() + ", subEntityKey=" + getSubEntityKey() + ")";
	}
}
