package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.context.impl.MultipleContextValueTranslator;
import com.syvirel.biz.pivot.context.impl.StringMapRepositoryAdapter;
import com.syvirel.biz.pivot.query.IQueryMonitoring;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link IContextValueTranslator} for {@link IQueryMonitoring} in order to transmit it between
 * members. The encoding/decoding of {@link IQueryMonitoring} is performed by method
 * {@link #encode(IQueryMonitoring, Map)} and {@link #decode(Map)}.
 *
 */
public class QueryMonitoringTranslator extends MultipleContextValueTranslator<IQueryMonitoring> {

	// KEY IS USED AS THE NAME PROPERTY AND IS USE IN THE SEND OF MESSAGE BETWEEN
	// MEMBER
	// IT SHOULD NOT CHANGES IN THE FUTURE WITHOUT VERSIONING
	public static final String KEY = "monitoring";

	/** Set of properties available for query monitoring */
	protected volatile Map<String, String> availableProperties;

	public QueryMonitoringTranslator() {
		super(KEY);
	}

	@Override
	public Class<IQueryMonitoring> getContextInterface() {
		return IQueryMonitoring.class;
	}

	/**
	 * Encodes the {@link IQueryMonitoring} object into the {@code repository}. To perform it, it
	 * iterates on all entries of the {@link IQueryMonitoring} and inserts each of them into the
	 * {@code repository} using {@link StringMapRepositoryAdapter}.
	 *
	 * @param value
	 *            the {@link IQueryMonitoring} to be encoded
	 * @param repository
	 *            Where to encode
	 * @see StringMapRepositoryAdapter
	 */
	@Override
	public void encode(IQueryMonitoring value, Map<String, String> repository) {
		// The codec is given KEY, unlike the null used by QueryMonitoring's own adapter. Available
		// property names are likewise formed as KEY + '.' + suffix.
		StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(key, repository);
		for (final Map.Entry<String, String> e : value.entrySet()) {
			codec.putInRepository(e.getKey(), e.getValue(), 0);
		}
	}

	/**
	 * Conversely from {@link #encode(IQueryMonitoring, Map)} this method translates the
	 * {@code repository} into a {@link IQueryMonitoring}.
	 *
	 * @param repository
	 *            Where to seek
	 * @return the decoded {@link IQueryMonitoring}, or null if there is nothing to decode
	 */
	@Override
	public IQueryMonitoring decode(Map<String, String> repository) {
		StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(key, repository);
		// Returns null, not an empty QueryMonitoring, when nothing is present, so callers must
		// handle null.
		if (!codec.needToDecode()) {
			return null;
		}
		final IQueryMonitoring result = new QueryMonitoring();
		result.putAll(codec.getAll());
		return result;
	}

	@Override
	public Map<String, String> getAvailableProperties() {
		// Double-checked locking: the map is computed once per translator. The volatile field
		// makes sure other threads see the fully built map.
		if (null == availableProperties) {
			synchronized (this) {
				if (null == availableProperties) {
					availableProperties = computeAvailableProperties();
				}
			}
		}
		return availableProperties;
	}

	/**
	 * Compute the list of all available configurable properties in this context and their type as
	 * per UI norms.
	 *
	 * @return the map from property name to property type
	 */
	protected Map<String, String> computeAvailableProperties() {
		// Each suffix becomes a BOOL entry, for example "monitoring.executionPlanPrint" -> "BOOL".
		// A suffix added to QueryMonitoring without a case below makes the first call throw Error.
		final Map<String, String> properties = new HashMap<>(QueryMonitoring.availablePropertySuffixes.size());
		final String prefix = KEY + '.';
		for (final String prop : QueryMonitoring.availablePropertySuffixes) {
			final String propVal = prefix + prop;
			switch (prop) {
				case QueryMonitoring.EXECUTION_PLAN_PRINT:
				case QueryMonitoring.QUERY_PLAN_EXPORT:
				case QueryMonitoring.QUERY_PLAN_SUMMARY:
				case QueryMonitoring.EXECUTION_TIMING_PRINT:
				case QueryMonitoring.QUERY_PLAN_CYCLE_DETECTION:
					properties.put(propVal, "BOOL");
					break;
				default:
					throw new Error("Unknown query monitoring property: " + prop);
			}
		}
		return properties;
	}
}
