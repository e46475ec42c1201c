package com.ixdaro.mvcc.internal.structure.impl;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.mvcc.internal.structure.IVersionTreeRewriting;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Implementation of {@link IVersionTreeRewriting.IVersionRewriteContext}.
 *
 *
 * @param <R> The type of the rewritten entities.
 * @param <C> The specific type of the {@link IVersionTreeRewriting.IVersionRewriteContext context} used to spawn inside the rewriting tree of {@link IVersion entities}.
 */
public class VersionRewriteContext<R extends IVersionTreeRewriting<C>, C extends IVersionTreeRewriting.IVersionRewriteContext<R>>
		implements IVersionTreeRewriting.IVersionRewriteContext<R> {

	/** Map associating the entity and its rewritten version */
	protected final Map<IVersionKey, IVersion> versions;

	/**
	 * Function to apply to different elements of the base (e.g. data stores, dictionaries, record formats)
	 * such that the entity will have access to the rewritten version of the base element.
	 */
	protected final UnaryOperator<Object> rewrittenBaseProvider;

	/**
	 * Class containing the map of all the epochs and associated properties.
	 */
	protected final IEpochMapper epochMapper;

	/**
	 * Constructor.
	 *
	 * @param rewrittenBaseProvider The function to apply to different elements of the base (e.g. data stores, dictionaries, record formats)
	 *  such that the entity will have access to the rewritten version of the base element.
	 * @param epochMapper The mapping of the epochs to their rewritten counterparts.
	 */
	protected VersionRewriteContext(final UnaryOperator<Object> rewrittenBaseProvider, final IEpochMapper epochMapper) {
		// ConcurrentHashMap rejects null values, so a rewrite that returns null fails when it is
		// recorded.
		this.versions = new ConcurrentHashMap<>();
		this.rewrittenBaseProvider = rewrittenBaseProvider;
		this.epochMapper = epochMapper;
	}

	@Override
	public IEpoch getRewrittenEpoch(IEpoch currentEpoch) {
		return this.epochMapper.getRewrittenEpoch(currentEpoch);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V extends R> V getRewrittenVersion(final V currentVersion) {
		// The mapped epoch is computed even when a cached rewrite exists, because the check below
		// needs it.
		final IEpoch newEpoch = this.epochMapper.getRewrittenEpoch(currentVersion.getEpoch());

		// The lookup and the recording are separate steps. If the same version gets recorded by
		// another path between them, recordVersion throws instead of returning the cached one.
		final V rewritten = getOrCreate(new EntityKey<>(currentVersion), () -> (V) currentVersion.rewrite(newEpoch, (C) this));
		// A cached version may belong to an earlier rewritten epoch, but never a later one. E.g. a
		// mapped epoch with id 5 and a cached version at id 7 fails.
		if (rewritten.getEpochId() > newEpoch.getId()) {
			throw new IllegalStateException("Issue with the rewritten version of " + currentVersion + ". "
					+ newEpoch + " < " + rewritten.getEpoch());
		}
		return rewritten;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <B> B getRewrittenBase(final B currentBase) {
		// No registration check is made here; the outcome for an unknown base depends entirely on
		// the provider.
		return (B) this.rewrittenBaseProvider.apply(currentBase);
	}

	/**
	 * Return the entity associated with the version registered using the given {@link IVersionKey}.
	 * Otherwise, execute the given provider to create an instance of the rewritten entity.
	 * 
	 * @param key The identifier of the {@link IVersion} entity.
	 * @param supplier The provider which will create the rewritten entity if not already in the context.
	 * @return The rewritten entity, either not yet created or already created.
	 */
	@SuppressWarnings("unchecked")
	private <V extends IVersion, K extends IVersionKey> V getOrCreate(final K key, final Supplier<? extends V> supplier) {
		// EntityKey compares by identity, so only the same instance hits the cache.
		V version = (V) this.versions.get(key);
		if (null == version) {
			version = supplier.get();
			recordVersion(key, version);
		}
		return version;
	}

	/**
	 * Rewriting both the sub version and the parent version of a sub entity may lead to duplicates of sub version trees.
	 * To simplify the rewriting of the trees, the rewritten sub entities should be recorded and requested using their
	 * original parent entity and their value in the parent entity, as identified by {@link IDatabaseVersionTreeRewriting.ISubVersionKey}.
	 *
	 * @param newSubVersion The rewritten sub entity to register.
	 * @param currentParentVersion The parent entity before rewriting.
	 * @param subVersionKey The key identifying the new sub version inside the parent.
	 */
	@Override
	public void recordSubVersion(final IVersion newSubVersion, final IVersion currentParentVersion, final IDatabaseVersionTreeRewriting.ISubVersionKey subVersionKey) {
		// Sub versions are keyed by the original parent instance and the sub key, so the parent
		// and the sub entity rewrites resolve to one sub version.
		recordVersion(new NewSubEntityKey<>(currentParentVersion, subVersionKey), newSubVersion);	
	}

	
	protected void recordVersion(IVersionKey key, IVersion newVersion) throws IllegalStateException {
		// putIfAbsent keeps the first version recorded, and a second recording for the same key
		// always throws.
		final IVersion previous = this.versions.putIfAbsent(key, newVersion);
		if (previous != null) {
			// The version was previously recorded
			throw new IllegalStateException("Cannot replace a version already updated: " + previous);
		}
	}
	
	@Override
	public <V extends IVersion & IDatabaseVersionTreeRewriting> V getSubVersion(final IVersion currentParentVersion, final IDatabaseVersionTreeRewriting.ISubVersionKey subVersionKey) {
		return getVersionOrThrow(new NewSubEntityKey<>(currentParentVersion, subVersionKey));
	}
	
	protected <V extends IVersion> V getVersionOrThrow(IVersionKey key) {
		@SuppressWarnings("unchecked")
		final V version = (V) this.versions.get(key);
		// Throws a NullPointerException carrying the key when nothing was recorded.
		return Objects.requireNonNull(version, "Missing rewritten version for " + key);
	}


	@Override
	public boolean hasSubVersion(IVersion currentParentVersion, IDatabaseVersionTreeRewriting.ISubVersionKey subVersionKey) {
		final NewSubEntityKey<?> key = new NewSubEntityKey<>(currentParentVersion, subVersionKey);
		// The parent must be the same pre-rewrite instance that was passed to recordSubVersion,
		// since it is matched by identity.
		return this.versions.containsKey(key);
	}

	
	/**
	 * Implementation of {@link IVersionKey} used to store the rewritten version of the
	 * entity identified by the instance. The entity is compared by identity.
	 *
	 *
	 * @param <E> The type of the entity to rewrite.
	 */
	protected static final class EntityKey<E extends IVersion> implements IVersionKey {

		private final E entity;

		public EntityKey(E entity) {
			this.entity = entity;
		}

		public E getEntity() {
			return entity;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final EntityKey<?> other = (EntityKey<?>) obj;
			// Identity comparison, kept consistent with the identityHashCode in hashCode.
			return entity == other.entity;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(entity);
		}

		@Override
		public String toString() {
			return "VersionRewriteContext.EntityKey(entity=" + getEntity() + ")";
		}
	}

	/**
	 * Key used to identify a rewritten version inside the context.
	 * The interface will be typed by different implementations.
	 *
	 */
	protected interface IVersionKey {

	}
}
