package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandler;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.fwk.QuartetExtendedPluginValue;

/**
 * {@link IAggregatesContinuousHandler} triggering a full refresh on any stream event on the {@link TransactionStream}.
 */
@QuartetExtendedPluginValue(
		intf = IAggregatesContinuousHandler.class,
		key = TransactionStreamFullRefreshHandler.PLUGIN_TYPE
)
public class TransactionStreamFullRefreshHandler extends AFullRefreshHandler<IActivePivotTransactionInfo> {
	
	/**
	 * The serialized form is tied to this value, so changing it prevents reading previously
	 * serialized handlers.
	 */
	private static final long serialVersionUID = 555920134489722045L;
	
	/** Plugin type for the transaction stream full refresh handler. */
	public static final String PLUGIN_TYPE = "FULL_REFRESH";

	/**
	 * The handler attaches to the stream keyed by TransactionStream.PLUGIN_TYPE (see
	 * getStreamKey), so every committed transaction triggers a full refresh.
	 */
	public TransactionStreamFullRefreshHandler(IActivePivotVersion pivot) {
		super(pivot);
	}

	/** {@inheritDoc} */
	@Override public String getStreamKey() { return TransactionStream.PLUGIN_TYPE; }
	
	/** {@inheritDoc} */
	@Override public String getType() { return PLUGIN_TYPE; }
}
