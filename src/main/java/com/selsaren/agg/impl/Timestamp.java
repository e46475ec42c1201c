package com.selsaren.agg.impl;

import com.selsaren.agg.ITimestamp;

import java.util.Date;

/**
 * Mutable {@link ITimestamp}: the contributions of a transaction share it, and it is set to the time
 * of the transaction when it commits.
 */
public class Timestamp implements ITimestamp {

	private static final long serialVersionUID = 60000L;

	/** The time of the contributions. */
	protected volatile Date date;

	@Override
	public Date getDate() {
		return this.date;
	}

	/**
	 * Sets the time of the contributions.
	 *
	 * @param date the time
	 */
	public void setDate(final Date date) {
		this.date = date;
	}

	@Override
	public String toString() {
		final Date d = this.date;
		return d == null ? "Timestamp[not set]" : d.toString();
	}

}
