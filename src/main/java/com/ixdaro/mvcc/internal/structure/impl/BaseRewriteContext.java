package com.ixdaro.mvcc.internal.structure.impl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

/**
 * Class storing all the {@link RewriteContext.IBase bases} to rewrite during the transition history rewrite.
 * All the bases must be registered, otherwise it will fail on rewrite. The base will keep its rewritten form 
 * and the class can be used to perform only one rewriting since the rewritten bases are overwritten on update. That 
 * means that for multiple rewritings, it should be used for one epoch only.
 * In contrast, the {@link #forEachNewBase(Consumer)} is deterministic and will always return the rewritten form of the bases. 
 *
 *
 */
public class BaseRewriteContext {

	/** The map containing the association of the original and the rewritten base */
	protected final Map<Object, Object> rewritten = Collections.synchronizedMap(new IdentityHashMap<>());
	
	/**
	 * Record a new base into the map containing it. If the base
	 * was already created, the method will fail.
	 * 
	 * <b>Note:</b> When registering the base, the object has to
	 * be registered again. For instance, for the dictionaries,
	 * once a 'put' is performed to rewritten the dictionary, that must be 
	 * done on the new attached dictionary and not the previous one after the previous rewriting.
	 * 
	 * @param base The base to register.
	 */
	public void registerBase(Object base) {
		// A base maps to itself until it is updated. Registering it again is tolerated only while
		// that is still true. Once updateBase has replaced the mapping, registering it again
		// throws.
		final Object next = this.rewritten.putIfAbsent(base, base);
		if (next != null && next != base) {
			throw new IllegalStateException(
					"Cannot register again a base once it has been modified: " + base);
		}
	}
	
	/**
	 * Returns the new base to use to rewrite the epochs of the given uncompleted transition. To return 
	 * the correct base, the {@link #updateBase(Object, UnaryOperator)} must have been called before.
	 * 
	 * @param previousBase The base before the update of the last epochs.
	 * @return The new base to use for the next epoch.
	 * @throws IllegalStateException if the base was not registered
	 */
	public <B> B getNextBase(B previousBase) throws IllegalStateException {
		@SuppressWarnings("unchecked")
		final B next = (B) this.rewritten.get(previousBase);
		// Lookup is by identity, so an equal but distinct instance counts as unregistered. A null
		// mapping also throws here.
		if (next == null) {
			throw new IllegalStateException("The base was not registered: " + previousBase.toString());
		}
		return next;
	}
	
	/**
	 * Updates the store to use to perform the rewriting for the next set of epochs and return the mapped store.
	 * 
	 * @param previousBase The base to use for the epochs considered.
	 * @param updater The {@link UnaryOperator} to apply to the filtered store to be able to rewrite it.
	 * @return The filtered store after the update.
	 * @throws IllegalStateException if the store was not registered
	 */
	public <B> B updateBase(B previousBase, UnaryOperator<B> updater) throws IllegalStateException {
		// The updater gets the latest rewritten form, not the original, so successive updates
		// chain: original, then A, then B.
		final B currentStore = getNextBase(previousBase);
		final B updatedStore = updater.apply(currentStore);
		// The key stays the original base, so later lookups must still pass the original instance.
		this.rewritten.put(previousBase, updatedStore);
		return updatedStore;
	}
	
	/**
	 * For each new {@link IBase bases}, execute the given consumer. 
	 * <b>Note:</b>
	 * <ul>
	 * <li>The order may be different depending on the {@link IBase bases} you are accessing.</li>
	 * <li>Do not add new bases into the map while iterating.</li>
	 * </ul> 
	 * 
	 * @param consumer The consumer applied to each rewritten base.
	 */
	public void forEachNewBase(Consumer<Object> consumer) {
		// Passes the latest rewritten form of each base, in no defined order. The consumer must
		// not register bases, since that changes the map during iteration.
		this.rewritten.values().forEach(consumer);
	}
}
