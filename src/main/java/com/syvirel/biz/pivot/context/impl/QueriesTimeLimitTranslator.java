/*
 * Stores an IQueriesTimeLimit under the key "queriesTimeLimit" as its number of seconds, and
 * rebuilds one from that number through the QueriesTimeLimit factory.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IQueriesTimeLimit;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * {@link IContextValueTranslator} for {@link IQueriesTimeLimit}
 */
public class QueriesTimeLimitTranslator extends IntegerContextValueTranslator<IQueriesTimeLimit> {

	public static final String KEY = "queriesTimeLimit";

	public static final String DESCRIPTION = "The amount of time (in seconds) after which a running query is cancelled and its resources reclaimed.";

	@Override
	public String key() {
		return KEY;
	}

	@Override
	public Class<IQueriesTimeLimit> getContextInterface() {
		return IQueriesTimeLimit.class;
	}

	@Override
	protected IQueriesTimeLimit createInstance(Integer value) {
		// The value goes through the constructor's checks, so a stored 0 throws
		// IllegalArgumentException and -1 yields a limit of -1 seconds.
		return QueriesTimeLimit.of(value.intValue(),TimeUnit.SECONDS);
	}

	@Override
	protected Integer getContent(IQueriesTimeLimit instance) {
		// The int is boxed and so never null, which means the inherited encode always writes the
		// key.
		return instance.getTimeLimitInSeconds();
	}

	@Override
	public Map<String, String> getAvailablePropertiesDescription() {
		return Collections.singletonMap(key(), DESCRIPTION);
	}
}
