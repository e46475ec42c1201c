package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import java.util.Collections;
import java.util.Map;

/**
 * A {@link ContextSnapshot} stamped with the time it was last used, so that unused snapshots can
 * expire.
 */
public class TimeStampedContextSnapshot extends ContextSnapshot {

	private static final long serialVersionUID = 1L;

	/** The time of last use, in milliseconds since the epoch. */
	protected volatile long timeStamp;

	/**
	 * Creates an empty snapshot stamped now.
	 */
	public TimeStampedContextSnapshot() {
		this(Collections.emptyMap(), System.currentTimeMillis());
	}

	/**
	 * @param values the context values by context interface
	 * @param timeStamp the time of last use, in milliseconds since the epoch
	 */
	public TimeStampedContextSnapshot(final Map<Class<? extends IContextValue>, IContextValue> values, final long timeStamp) {
		super(values);
		this.timeStamp = timeStamp;
	}

	/**
	 * @return the time of last use, in milliseconds since the epoch
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @param timeStamp the time of last use, in milliseconds since the epoch
	 */
	public void setTimeStamp(final long timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public String toString() {
		return super.toString() + "@" + timeStamp;
	}

}
