package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.impl.AContextValue;
import com.syvirel.biz.pivot.context.impl.StringMapRepositoryAdapter;
import com.syvirel.biz.pivot.query.IQueryMonitoring;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link IQueryMonitoring}.
 * 
 */
public class QueryMonitoring extends AContextValue implements IQueryMonitoring {

	private static final long serialVersionUID = -8603426426502028868L;

	/** Property name for the {@link #executionPlanPrint} property. */
	public static final String EXECUTION_PLAN_PRINT = "executionPlanPrint";
	/** Property name for the {@link #executionTimingPrint} property. */
	public static final String EXECUTION_TIMING_PRINT = "executionTimingPrint";
	/** Property name for the {@link #queryPlanExport} property. */
	public static final String QUERY_PLAN_EXPORT = "queryPlanExport";
	/** Property name for the {@link #queryPlanSummary} property. */
	public static final String QUERY_PLAN_SUMMARY = "queryPlanSummary";
	/** Property name for the {@link #queryPlanCycleDetection} property. */
	public static final String QUERY_PLAN_CYCLE_DETECTION = "queryPlanCycleDetection";

	/**
	 * The set of suffixes of properties available in this context.
	 */
	protected static final Set<String> availablePropertySuffixes = new HashSet<>(4);
	static {
		// Every property constant must be listed here. QueryMonitoringTranslator builds its
		// available properties from this set and throws an Error for any entry its switch does not
		// handle.
		availablePropertySuffixes.add(EXECUTION_PLAN_PRINT);
		availablePropertySuffixes.add(EXECUTION_TIMING_PRINT);
		availablePropertySuffixes.add(QUERY_PLAN_EXPORT);
		availablePropertySuffixes.add(QUERY_PLAN_SUMMARY);
		availablePropertySuffixes.add(QUERY_PLAN_CYCLE_DETECTION);
	}

	/** Raw parameters hold in this class. */
	protected Map<String, String> repository = new LinkedHashMap<>();
	/**
	 * Utility class which is responsible to encode/decode {@link #repository}. At initialization it
	 * spies on the {@link #repository}.
	 */
	protected StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter(null, repository);

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IQueryMonitoring.class;
	}

	@Override
	public QueryMonitoring clone() {
		QueryMonitoring clone = (QueryMonitoring) super.clone();
		// The clone has a different repository but with the same keys and values
		clone.repository = new LinkedHashMap<>();
		// super.clone copies fields shallowly. Without a new adapter over clone.repository, the
		// clone's getters and setters would still use the original's map.
		clone.adapter = new StringMapRepositoryAdapter(null, clone.repository);
		// Goes through the overridden putAll into clone.repository. The String keys and values are
		// copied by reference.
		clone.putAll(this);
		return clone;
	}

	/**
	 * Retrieve the boolean for the given key from the map and parse it.
	 *
	 * @param key the property to read
	 * @param defaultValue the value returned when the property is not set
	 * @return the parsed value, or {@code defaultValue} if absent
	 */
	protected boolean getOrDefaultValue(final String key, final boolean defaultValue) {
		final String enabled = adapter.getString(key);
		if (null == enabled) {
			return defaultValue;
		}
		// Only "true", in any case, parses to true. Any other non-null text, such as "yes" or "1",
		// gives false rather than defaultValue.
		return Boolean.valueOf(enabled);
	}

	/**
	 * Calls {@link StringMapRepositoryAdapter#putInRepository(String, String)} or
	 * {@link StringMapRepositoryAdapter#remove(String)} given the {@code value}.
	 * 
	 * @param property the String property to set the value on
	 * @param value the value to set to the property
	 */
	protected void setParameter(final String property, final String value) {
		// A null value removes the property, so the getter falls back to its default.
		if (null != value) {
			this.adapter.putInRepository(property, value);
		} else {
			this.adapter.remove(property);
		}
	}

	// ------------------------------------------------------
	// -------------------------MAP--------------------------
	// ------------------------------------------------------
	@Override
	public int size() {
		// These Map methods use repository directly, the same map the adapter reads, so an entry
		// added through put is seen by the flag getters.
		return repository.size();
	}

	@Override
	public boolean isEmpty() {
		return repository.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return repository.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return repository.containsValue(value);
	}

	@Override
	public String get(Object key) {
		return repository.get(key);
	}

	@Override
	public String put(String key, String value) {
		return repository.put(key, value);
	}

	@Override
	public String remove(Object key) {
		return repository.remove(key);
	}

	@Override
	public void putAll(Map<? extends String, ? extends String> m) {
		repository.putAll(m);
	}

	@Override
	public void clear() {
		repository.clear();
	}

	@Override
	public Set<String> keySet() {
		return repository.keySet();
	}

	@Override
	public Collection<String> values() {
		return repository.values();
	}

	@Override
	public Set<Map.Entry<String, String>> entrySet() {
		return repository.entrySet();
	}

	// ------------------------------------------------------
	// ---------------------OBJECT---------------------------
	// ------------------------------------------------------

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only the five parsed flags, matching equals. A flag left unset and a flag set to
		// its default give the same hash, and other keys are ignored. 1231 and 1237 are the values
		// Boolean.hashCode uses.
		result = prime * result + (executionPlanPrint() ? 1231 : 1237);
		result = prime * result + (executionTimingPrint() ? 1231 : 1237);
		result = prime * result + (queryPlanExport() ? 1231 : 1237);
		result = prime * result + (queryPlanSummary() ? 1231 : 1237);
		result = prime * result + (queryPlanCycleDetection() ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a QueryMonitoring.
		if (getClass() != obj.getClass())
			return false;
		QueryMonitoring other = (QueryMonitoring) obj;
		// Compares parsed flags, not the raw repository. For example, an empty instance equals one
		// holding only queryPlanCycleDetection=true.
		if (other.executionPlanPrint() != executionPlanPrint())
			return false;
		if (other.executionTimingPrint() != executionTimingPrint())
			return false;
		if (other.queryPlanExport() != queryPlanExport())
			return false;
		if (other.queryPlanSummary() != queryPlanSummary())
			return false;
		if (other.queryPlanCycleDetection() != queryPlanCycleDetection())
			return false;
		return true;
	}

	// ------------------------------------------------------
	// --------------------QUERY MONITORING------------------
	// ------------------------------------------------------

	@Override
	public QueryMonitoring enableExecutionPlanningPrint() {
		this.setParameter(EXECUTION_PLAN_PRINT, Boolean.TRUE.toString());
		return this;
	}

	@Override
	public QueryMonitoring disableExecutionPlanningPrint() {
		// Stores "false" explicitly rather than removing the key, so the choice is kept when the
		// entries are encoded.
		this.setParameter(EXECUTION_PLAN_PRINT, Boolean.FALSE.toString());
		return this;
	}

	@Override
	public QueryMonitoring enableExecutionTimingPrint() {
		this.setParameter(EXECUTION_TIMING_PRINT, Boolean.TRUE.toString());
		return this;
	}

	@Override
	public QueryMonitoring disableExecutionTimingPrint() {
		this.setParameter(EXECUTION_TIMING_PRINT, Boolean.FALSE.toString());
		return this;
	}

	@Override
	public IQueryMonitoring enableQueryPlanExport() {
		this.setParameter(QUERY_PLAN_EXPORT, Boolean.TRUE.toString());
		return this;
	}

	@Override
	public IQueryMonitoring disableQueryPlanExport() {
		this.setParameter(QUERY_PLAN_EXPORT, Boolean.FALSE.toString());
		return this;
	}

	@Override
	public IQueryMonitoring enableQueryPlanSummary() {
		this.setParameter(QUERY_PLAN_SUMMARY, Boolean.TRUE.toString());
		return this;
	}

	@Override
	public IQueryMonitoring disableQueryPlanSummary() {
		this.setParameter(QUERY_PLAN_SUMMARY, Boolean.FALSE.toString());
		return this;
	}

	@Override
	public IQueryMonitoring enableQueryPlanCycleDetection() {
		this.setParameter(QUERY_PLAN_CYCLE_DETECTION, Boolean.TRUE.toString());
		return this;
	}

	@Override
	public IQueryMonitoring disableQueryPlanCycleDetection() {
		// Removing this key would bring the flag back to its default of true, so "false" must be
		// stored.
		this.setParameter(QUERY_PLAN_CYCLE_DETECTION, Boolean.FALSE.toString());
		return this;
	}

	@Override
	public boolean executionPlanPrint() {
		return getOrDefaultValue(EXECUTION_PLAN_PRINT, false);
	}

	@Override
	public boolean executionTimingPrint() {
		return getOrDefaultValue(EXECUTION_TIMING_PRINT, false);
	}

	@Override
	public boolean queryPlanExport() {
		return getOrDefaultValue(QUERY_PLAN_EXPORT, false);
	}

	@Override
	public boolean queryPlanSummary() {
		return getOrDefaultValue(QUERY_PLAN_SUMMARY, false);
	}

	@Override
	public boolean queryPlanCycleDetection() {
		// This is the only flag that defaults to true; the other four default to false when
		// absent.
		return getOrDefaultValue(QUERY_PLAN_CYCLE_DETECTION, true);
	}

	@Override
	public String toString() {
		return "QueryMonitoring [printExecutionPlan=" + executionPlanPrint() + ", printExecutionTiming=" + executionTimingPrint()
				+ ", queryPlanExport=" + queryPlanExport() + ", queryPlanSummary=" + queryPlanSummary() + ", queryPlanCycleDetection="
				+ queryPlanCycleDetection() + "]";
	}
}
