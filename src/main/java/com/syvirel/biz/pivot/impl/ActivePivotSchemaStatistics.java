package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.IActivePivotSchema;
import com.syvirel.biz.pivot.transaction.IActivePivotSchemaTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;
import com.syvirel.fwk.monitoring.impl.CounterMonitor;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;
import com.syvirel.fwk.monitoring.impl.ThroughputMonitor;

/**
 * Statistics implementation for {@link IActivePivotSchema}.
 */
public class ActivePivotSchemaStatistics extends AbstractStatistics implements ITransactionListener<IActivePivotSchemaTransactionInfo> {
	
	/** {@link IActivePivotSchema} being monitored */
	final IActivePivotSchema schema;
	
	/** Total count of projections (contributions minus removals) */
	final QuantityMonitor projectionMonitor = new QuantityMonitor("Projection Monitor");
	/** Transaction count and processed projections (total and per transaction) */
	final QuantityMonitor transactionMonitor = new QuantityMonitor("Transaction Monitor");
	/** Transaction event count (start, commit, rolled back) */
	final CounterMonitor transactionEventMonitor = new CounterMonitor("Transaction Events","STARTED","COMMITTED","ROLLEDBACK");
	/** Throughput of processed projections */
	final ThroughputMonitor throughputMonitor = new ThroughputMonitor("Throughput Monitor");

	/**
	 * Constructor
	 * @param schema {@link IActivePivotSchema} being monitored
	 */
	public ActivePivotSchemaStatistics(IActivePivotSchema schema) {
		super("ActivePivot Schema Statistics");
		this.schema = schema;
		
		// transactionMonitor is registered under three attributes (count, total and average), so
		// one recorded value feeds all three.
		registerMonitoredStatistic(projectionMonitor, "TOTAL", "Projections - total");
		registerMonitoredStatistic(transactionMonitor, "COUNT", "Transaction count");
		registerMonitoredStatistic(transactionMonitor, "TOTAL", "Processed projections - total");
		registerMonitoredStatistic(transactionMonitor, "AVG", "Processed projections - average per transaction");
		registerMonitoredStatistic(transactionEventMonitor, "MAP", "Transaction events");
		registerMonitoredStatistic(throughputMonitor, "THROUGHPUT", "Processed projections - throughput per second");
	}
	
	@Override
	public void enable(String monitorName) {
		super.enable(monitorName);
		// The listener registration is re-evaluated after every enable and disable, so it follows
		// the current monitor state.
		manageTransactionListener();
	}

	@Override
	public void disable(String monitorName) {
		super.disable(monitorName);
		manageTransactionListener();
	}
	
	/**
	 * Adds/removes the {@link ITransactionListener} depending on which monitor is enabled. If at least one relevant monitor is enabled,
	 * registers this as {@link ITransactionListener}. Otherwise, de-registers it.
	 */
	@SuppressWarnings("unchecked")
	protected void manageTransactionListener() {
		// Any enabled monitor causes this listener to be registered. The contains check prevents
		// the listener from being registered twice.
		if(isEnabled(transactionEventMonitor.getName()) || isEnabled(transactionMonitor.getName())
				|| isEnabled(projectionMonitor.getName()) || isEnabled(throughputMonitor.getName())){
			if(!schema.getTransactionManager().getListeners().contains(this))
				schema.getTransactionManager().getListeners().add(this);
		} else if (schema.getTransactionManager().getListeners().contains(this))
			schema.getTransactionManager().getListeners().remove(this);
	}

	@Override
	public void transactionCommitted(String transactionManagerId, long transactionId, IActivePivotSchemaTransactionInfo transactionInfo) {
		// Example: 10 contributions and 3 removals give added = 7 and processed = 13. Added is
		// negative when removals exceed contributions.
		long added = transactionInfo.getContributionCount() - transactionInfo.getRemovalCount();
		long processed = transactionInfo.getContributionCount() + transactionInfo.getRemovalCount();
		
		projectionMonitor.record(added);
		transactionEventMonitor.increment("COMMITTED",1);
		transactionMonitor.record(processed);
		throughputMonitor.record(processed);
		
	}

	@Override
	public void transactionRolledBack(String transactionManagerId, long transactionId) {
		transactionEventMonitor.increment("ROLLEDBACK",1);
		
	}

	@Override
	public void transactionStarted(String transactionManagerId, long transactionId) {
		transactionEventMonitor.increment("STARTED",1);
	}

}
