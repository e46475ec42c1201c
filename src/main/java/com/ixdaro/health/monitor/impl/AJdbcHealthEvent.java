/*
 * Gives every JDBC fetching event one shared, read-only tag set, so subclasses only supply a level
 * and the handler call.
 */
package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IJdbcSourceHealthEventHandler;
import com.selsaren.util.impl.QfsArrays;

import java.util.Collections;
import java.util.Set;

/**
 * Base abstract class for jdbc events.
 */
public abstract class AJdbcHealthEvent extends AHealthEvent implements IJdbcSourceHealthEventHandler.IJdbcHealthEvent {

	/**
	 * Wrapped as unmodifiable, so callers of getTags cannot alter tags shared by all JDBC events.
	 */
	public static final Set<String> TAGS = Collections.unmodifiableSet(QfsArrays.mutableSet("jdbc","fetching","source"));
	
	@Override
	public Set<String> getTags() {
		return TAGS;
	}

}
