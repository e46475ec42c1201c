/*
 * Holds a per-query time limit as whole seconds, with -1 meaning no limit. The constructor
 * converts an amount in any TimeUnit to seconds and rejects amounts under one second, and every
 * static factory goes through it. Equality, hashing and cloning depend only on the stored seconds.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IQueriesTimeLimit;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The Default implementation of {@link IQueriesTimeLimit}
 */
public class QueriesTimeLimit extends AContextValue implements IQueriesTimeLimit {

	private static final long serialVersionUID = 985475258961601914L;

	/**
	 * A negative value means no limit; -1 is what withoutLimit stores and what the private
	 * constructor leaves in place.
	 */
	protected int timeLimitInSeconds = -1;

	private QueriesTimeLimit() {
	}

	public QueriesTimeLimit(long timeLimit, TimeUnit unit) {
		// The conversion truncates, so 1500 ms stores 1. Math.toIntExact throws
		// ArithmeticException when the seconds do not fit in an int.
		timeLimitInSeconds = Math.toIntExact(unit.toSeconds(timeLimit));

		Duration limitDuration = Duration.of(timeLimit, unit.toChronoUnit());
		// Zero, or an amount such as 500 ms, has zero whole seconds and is rejected after the
		// field is set; -1 seconds gives -1 and passes.
		if (limitDuration.toSeconds() == 0) {
			throw new IllegalArgumentException(
					"The created QueriesTimeLimit has a Duration lower than 1 second which is not supported");
		}
	}
	public static QueriesTimeLimit withoutLimit(){
		return new QueriesTimeLimit(-1,TimeUnit.SECONDS);
	}

	public static QueriesTimeLimit defaultLimit(){
		return new QueriesTimeLimit(30,TimeUnit.SECONDS);
	}

	public static QueriesTimeLimit of(long duration, TimeUnit unit) {
		return new QueriesTimeLimit(duration, unit);
	}

	public static QueriesTimeLimit of(Duration duration) {
		// toSeconds drops the fraction, so 2.5 s becomes 2 and 0.4 s reaches the constructor as 0
		// and throws.
		return new QueriesTimeLimit(duration.toSeconds(), TimeUnit.SECONDS);
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IQueriesTimeLimit.class;
	}

	@Override
	public int getTimeLimitInSeconds() {
		return timeLimitInSeconds;
	}

	/**
	 * Stores the value as given, without the sub-second check the constructor applies.
	 */
	public void setTimeLimitInSeconds(int limit) {
		timeLimitInSeconds = limit;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + timeLimitInSeconds;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Classes must match exactly, so a subclass instance with the same seconds is never equal.
		if (getClass() != obj.getClass())
			return false;
		QueriesTimeLimit other = (QueriesTimeLimit) obj;
		if (timeLimitInSeconds != other.timeLimitInSeconds)
			return false;
		return true;
	}


	@Override
	public String toString() {
		return "QueriesTimeLimit [timeLimitInSeconds=" + timeLimitInSeconds + "]";
	}

	@Override
	public IQueriesTimeLimit clone() {
		QueriesTimeLimit clone = (QueriesTimeLimit) super.clone();
		clone.timeLimitInSeconds = timeLimitInSeconds;
		return clone;
	}
}
