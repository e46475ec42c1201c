/*
 * Wraps one JustInTimeAggregateProviderBase as a multi-version global aggregate provider,
 * registered as a plugin under the key "JUST_IN_TIME". Each new version records only its epoch and
 * the current base, and each new transaction is a JustInTimeTransaction on that same base, so all
 * versions and transactions share one base. Measure names come from the base, while memory
 * statistics come from the most recent version. A rewrite replaces both the base and the latest
 * version through the rewrite context.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderTransaction;
import com.selsaren.pivot.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AMultiVersionGlobalAggregateProvider;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Multi-version wrapper of a {@link JustInTimeAggregateProviderBase}.
 */
@QuartetExtendedPluginValue(intf = IMultiVersionGlobalAggregateProvider.class, key = "JUST_IN_TIME")
public class MultiVersionJustInTimeAggregateProvider extends
		AMultiVersionGlobalAggregateProvider<JustInTimeAggregateProviderBase, JustInTimeAggregateProviderVersion>
		implements IPivotMultiVersionTreeRewriting {

	/** The description of this provider. */
	public static final String DESCRIPTION = "Just In Time aggregate provider with adaptive partitioning";

	/**
	 * Constructor to wrap a non-multi version provider.
	 *
	 * @param base the non-multi version base.
	 */
	public MultiVersionJustInTimeAggregateProvider(final JustInTimeAggregateProviderBase base) {
		super(base);
	}

	/**
	 * Constructor to wrap a non-multi version provider with an initial epoch.
	 *
	 * @param base the non-multi version base.
	 * @param initialEpoch the epoch to initialize with.
	 */
	public MultiVersionJustInTimeAggregateProvider(
			final JustInTimeAggregateProviderBase base,
			final IEpoch initialEpoch
	) {
		super(base, initialEpoch);
	}

	/**
	 * Constructor.
	 *
	 * @param parts the parts to create underlying attributes.
	 * @param context the context to create underlying attributes.
	 */
	public MultiVersionJustInTimeAggregateProvider(
			final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context
	) {
		// Builds the base from the creation parts and context, then wraps it through the
		// single-argument constructor, so no initial epoch is given.
		super(new JustInTimeAggregateProviderBase(parts, context));
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// Nothing is scheduled, whatever the value of destroyOnly, because an empty task set is
		// returned.
		return TasksPerNumaNode.empty();
	}

	@Override
	protected JustInTimeAggregateProviderVersion createVersion(
			final IEpoch epoch,
			final IGlobalAggregateProviderTransaction transaction
	) {
		// The transaction argument is not read: a version holds only the epoch and a reference to
		// the current base, so versions differ by epoch rather than by data held per version.
		return new JustInTimeAggregateProviderVersion(epoch, this.base);
	}

	@Override
	public Collection<String> getMeasures() {
		return this.base.getMeasureNames();
	}

	@Override
	public void rewriteMultiVersion(final PivotMultiVersionRewriteContext context) {
		// Base and latest version are both taken from the same rewrite context, so the latest
		// version stays matched with the rewritten base.
		this.base = context.getRewrittenBase(this.base);
		this.latest = context.getRewrittenVersion(this.latest);
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return List.of(
				new Property("Type"),
				new Property("Epoch of latest version", "LatestEpoch")
		);
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return null;
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Only the most recent version is measured, so the statistic reflects the latest epoch.
		return getMostRecentVersion().getMemoryStatistic();
	}

	@Override
	protected JustInTimeTransaction createNewTransaction() {
		// The transaction targets the current base; JustInTimeTransaction's commit, asyncCommit
		// and rollback are no-ops, so nothing is written back on commit.
		return new JustInTimeTransaction(this.base);
	}

	/**
	 * Gets the provider base.
	 * @return the provider base
	 */
	JustInTimeAggregateProviderBase getBase() {
		// Package-private, giving classes in this package direct access to the shared base.
		return base;
	}

}
