package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.fwk.types.IExtendedPluginValue;

import java.util.Collection;
import java.util.List;

/**
 * Executes drillthrough queries.
 *
 */
public interface IDrillthroughExecutor extends IExtendedPluginValue {

	/**
	 * Plugin key of the default executor implementation. Each row comes back as an Object[]; the
	 * header overload takes headers from the caller, for example from executeHeaders, instead of
	 * computing them.
	 */
	public static final String DEFAULT_PLUGIN_KEY = "BASE";

	/**
	 * Executes a {@link IDrillthroughQuery drillthrough query}.
	 *
	 * @param query the drillthrough query
	 * @return the list of drillthrough rows
	 */
	List<Object[]> execute(IDrillthroughQuery query);

	/**
	 * Executes a {@link IDrillthroughQuery drillthrough query} on specified headers.
	 *
	 * @param headers the list of drillthrough headers
	 * @param query the drillthrough query
	 * @return the list of drillthrough rows
	 */
	List<Object[]> execute(List<IDrillthroughHeader> headers, IDrillthroughQuery query);

	/**
	 * Computes the drillthrough headers.
	 *
	 * @param locations query scope
	 * @param mdxMeasureNames measure names
	 * @param isSandbox flag to enable the sandbox functionality
	 * @return list of drillthrough headers
	 */
	List<IDrillthroughHeader> executeHeaders(Collection<ILocation> locations, Collection<String> mdxMeasureNames, boolean isSandbox);
}
