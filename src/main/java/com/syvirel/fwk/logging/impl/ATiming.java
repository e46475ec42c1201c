package com.syvirel.fwk.logging.impl;

import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.context.IUserAuthentication;
import com.syvirel.fwk.logging.IQueryTiming;

import java.util.Map;

/**
 * Base of the timings of the queries: the type of the query, the user, the epoch and the details
 * of the query.
 */
public abstract class ATiming implements IQueryTiming {

	/** The type of the timing */
	protected String type;

	/** The user who ran the query */
	protected String user;

	/** Whether the query is real-time */
	protected boolean realtime;

	/** The epoch of the query */
	protected long epochId;

	/** The details of the query */
	protected Map<String, Object> details;

	/**
	 * Reads the name of the user from the {@link IUserAuthentication} of the context of a pivot.
	 *
	 * @param session The session of the query
	 * @return The name of the user, or <code>null</code> if it is unknown
	 */
	public static String extractUsername(Object session) {
		if (!(session instanceof IActivePivot) || ((IActivePivot) session).getContext() == null) {
			return null;
		}
		final IUserAuthentication authentication = ((IActivePivot) session).getContext().get(IUserAuthentication.class);
		return authentication == null ? null : authentication.getName();
	}

	@Override
	public String getType() {
		return type;
	}

	/**
	 * @param type The type of the timing
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return The user who ran the query
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user The user who ran the query
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return Whether the query is real-time
	 */
	public boolean isRealtime() {
		return realtime;
	}

	/**
	 * @param realtime Whether the query is real-time
	 */
	public void setRealtime(boolean realtime) {
		this.realtime = realtime;
	}

	/**
	 * @return The epoch of the query
	 */
	public long getEpochId() {
		return epochId;
	}

	/**
	 * @param epochId The epoch of the query
	 */
	public void setEpochId(long epochId) {
		this.epochId = epochId;
	}

	/**
	 * @return The details of the query
	 */
	public Map<String, Object> getDetails() {
		return details;
	}

	/**
	 * @param details The details of the query
	 */
	public void setDetails(Map<String, Object> details) {
		this.details = details;
	}

}
