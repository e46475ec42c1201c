package com.syvirel.biz.pivot;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.fwk.IAgent;

import java.util.Map;
import java.util.Objects;

/**
 * ActivePivot Manager. Holds the schemas, catalogs and {@link IActivePivot} instances.
 *
 */
public interface IActivePivotManager extends IAgent, IMemoryMonitored {

	/**
	 * Getter for the manager name.
	 *
	 * @return The manager name
	 */
	String getName();

	/**
	 * Getter for the ActivePivot version of this component.
	 *
	 * @return The ActivePivot version of this component
	 */
	String getActivePivotVersion();

	/**
	 * Getter for all the schemas associated to this manager.
	 *
	 * @return The map of schemas
	 */
	Map<String, IActivePivotSchema> getSchemas();

	/**
	 * Getter for all the catalogs associated to this manager.
	 *
	 * @return The map of catalogs
	 */
	Map<String, ICatalog> getCatalogs();

	/**
	 * Getter for all the active pivot associated to this manager.
	 *
	 * @return The map of active pivots
	 */
	Map<String, IMultiVersionActivePivot> getActivePivots();

	/**
	 * Fails fast when the id is unknown, unlike getActivePivots().get(id), which returns null. The
	 * NullPointerException message names both the missing id and this manager. The supplier builds
	 * that message only on failure, so successful lookups pay no string concatenation.
	 */
	default IMultiVersionActivePivot getActivePivot(String activePivotId) {
		return Objects.requireNonNull(
				getActivePivots().get(activePivotId),
				() -> "No ActivePivot named " + activePivotId + " in manager " + getName());
	}

	IActivePivotManagerDescription getDescription();

}
