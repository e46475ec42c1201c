/*
 * Keeps a multi-version holder over one fallback aggregate provider and a map of partial
 * providers, both stored in a shared base that every version of the holder refers to. Each new
 * transaction starts from the epoch of the holder's most recent version. Each version is built
 * from an epoch and the shared base. Rebuilding forks one child task per rebuildable provider
 * under the caller's completer. Each task rewrites that provider's entry in every holder version,
 * walking from the oldest version forward in step with the rebuilt provider's version chain.
 * Monitoring exposes the fallback and the partial providers as named children.
 */
package com.selsaren.pivot.cube.provider.impl;

import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.AAsyncTransactionalMultiVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderHolderVersion;
import com.selsaren.multiversion.squash.ISquashableGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderBase;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderTransaction;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProviderHolder;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.selsaren.pivot.cube.provider.multi.impl.PartialAggregateProvider;
import com.selsaren.pool.ATasksPerNumaNode;
import com.syvirel.biz.pivot.IRebuildable;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiVersionAggregateProviderHolder
		extends AAsyncTransactionalMultiVersion<AggregateProviderHolderBase, IAggregateProviderHolderTransaction, AggregateProviderHolderVersion>
		implements
		IRebuildable<AggregateProviderHolderVersion>,
		IMultiVersionAggregateProviderHolder,
        IPivotMultiVersionTreeRewriting {

	public MultiVersionAggregateProviderHolder(
			AggregateProviderCreationParts parts,
			AggregateProviderCreationContext context) {
		this(new AggregateProviderHolderBase(parts, context));
	}

	protected MultiVersionAggregateProviderHolder(final AggregateProviderHolderBase base) {
		// The base must already hold a fallback provider with at least one version, since its
		// epoch is read here before the superclass is set up.
		super(
				base,
				// The holder starts at the most recent epoch of the fallback provider
				base.fallbackProvider.getMostRecentVersion().getEpoch());
	}

	@Override
	protected IAggregateProviderHolderTransaction createNewTransaction() {
		// New transactions are based on the holder's own latest epoch, not on the fallback
		// provider's.
		final IEpoch currentEpoch = this.getMostRecentVersion().getEpoch();
		return new AggregateProviderHolderTransaction(this.base, currentEpoch);
	}

	@Override
	protected AggregateProviderHolderVersion createVersion(IEpoch epoch, IAggregateProviderHolderTransaction transaction) {
		// The transaction argument is ignored; the version is built only from the epoch and the
		// shared base.
		return new AggregateProviderHolderVersion(epoch, this.base);
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		// Delegates entirely to the base, passing destroyOnly through unchanged.
		return this.base.compress(destroyOnly);
	}

	@Override
	public AggregateProviderHolderVersion rebuild(CancellableCountedCompleter<?> completer) {
		final AggregateProviderHolderBase base = this.base;
		// The oldest version is read once, before any task is forked, so every task below walks
		// the same chain from the same starting point.
		final AggregateProviderHolderVersion oldestVersion = (AggregateProviderHolderVersion) base.getOldestVersion();
		if(base.fallbackProvider instanceof IRebuildable) {
			@SuppressWarnings("unchecked")
			IRebuildable<ISquashableGlobalAggregateProviderVersion> rebuidable = (IRebuildable<ISquashableGlobalAggregateProviderVersion>) base.fallbackProvider;
			// The parent's pending count is raised before forking, so the caller's completer
			// cannot complete while this child task is still running.
			completer.addToPendingCount(1);
			CancellableCountedCompleter<?> rebuildAction = new CancellableCountedCompleter<Void>(completer) {
				@Override
				protected void computeSafely() throws Throwable {
					// The rebuild receives this task as its completer, so any work it forks is
					// counted under this task.
					final ISquashableGlobalAggregateProviderVersion newOldestV = rebuidable.rebuild(this);
					if(newOldestV != null) {
						ISquashableGlobalAggregateProviderVersion w = newOldestV;
						// The checks inside are assertions, so they run only when assertions are
						// enabled, and the returned value is not used.
						checkSameEpoch(oldestVersion, w);
						AggregateProviderHolderVersion v = oldestVersion;
						// Both chains advance in lockstep, pairing the i-th holder version with
						// the i-th rebuilt version; for example, holder versions at epochs 3, 5
						// and 7 are paired with rebuilt versions at epochs 3, 5 and 7.
						while(v != null) {
							v.fallbackProvider = w;
							v = v.getNext();
							w = w.getNext();
						}
					}
				}
			};
			rebuildAction.fork();
		}
		// Each partial provider whose delegate is rebuildable gets its own forked task, which
		// follows the same pattern as the fallback task above.
		for (PartialAggregateProvider partial : base.partialProviders.values()) {
			if(partial.getDelegate() instanceof IRebuildable) {
				@SuppressWarnings("unchecked")
				IRebuildable<ISquashableGlobalAggregateProviderVersion> rebuildable = (IRebuildable<ISquashableGlobalAggregateProviderVersion>) partial.getDelegate();
				completer.addToPendingCount(1);
				CancellableCountedCompleter<?> rebuildAction = new CancellableCountedCompleter<Void>(completer) {
					@Override
					protected void computeSafely() throws Throwable {
						final ISquashableGlobalAggregateProviderVersion newOldestV = rebuildable.rebuild(this);
						if(newOldestV != null) {
							ISquashableGlobalAggregateProviderVersion w = newOldestV;
							checkSameEpoch(oldestVersion, w);
							AggregateProviderHolderVersion v = oldestVersion;
							while(v != null) {
								// The entry is keyed by the partial provider and replaces whatever
								// that version's map held for it before.
								v.partialProviders.put(partial, w);
								v = v.getNext();
								w = w.getNext();
							}
						}
					}
				};
				rebuildAction.fork();
			}
		}
		// The result is always null; rebuilt providers are written into the existing versions by
		// the forked tasks, and their completion is signalled only through the completer.
		return null;
	}

	/**
	 * Asserts that both chains have the same length and matching epoch ids at each position, and
	 * that b ends exactly where a ends; it always returns true.
	 */
	private static boolean checkSameEpoch(ISquashableAggregateProviderHolderVersion a, ISquashableGlobalAggregateProviderVersion b) {
		while(a != null) {
			assert b != null && a.getEpochId() == b.getEpochId()	: a + " " + b;
			a = a.getNext();
			b = b.getNext();
		}
		assert b == null;
		return true;
	}

	@Override
	public IAggregateProviderHolderBase getBase() {
		return this.base;
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Collections.emptyList();
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return Collections.emptyList();
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		Map<String, IMonitoredComponent> allChildren = new LinkedHashMap<>();
		// The LinkedHashMap keeps insertion order, so the fallback provider stays first, ahead of
		// the partial providers in map iteration order.
		allChildren.put("Underlying provider", base.fallbackProvider);

		// Note that if several partial providers have the same name, then we're in trouble,
		// because there's no way to differentiate between partial providers.
		base.partialProviders.values().forEach(p -> allChildren.put(p.getName(), p));
		return allChildren;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Only the most recent version is measured, not the older versions that are still kept.
		return this.getMostRecentVersion().getMemoryStatistic();
	}

	public IActivePivotContext getContext() {
		return getBase().getContext();
	}


	@Override
	public void rewriteMultiVersion(PivotMultiVersionRewriteContext context) {
		// Both fields are swapped for the context's rewritten counterparts, so that later
		// transactions and versions are built on the rewritten base.
		base = context.getRewrittenBase(base);
        latest = context.getRewrittenVersion(latest);
	}
}
