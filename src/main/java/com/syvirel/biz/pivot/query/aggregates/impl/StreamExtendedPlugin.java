package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.fwk.types.impl.VariableExtendedPlugin;

/**
 * Extended plugin holding all the available {@link IStream} implementations.
 *
 * @see IStream
 *
 */
public class StreamExtendedPlugin extends VariableExtendedPlugin<IStream<?>> {

	/** Constructor */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public StreamExtendedPlugin() {
		// The raw cast is needed because the class literal's type does not match the plugin's
		// generic parameter.
		add("TRANSACTION", "Transaction stream", (Class)TransactionStream.class);
	}

}
