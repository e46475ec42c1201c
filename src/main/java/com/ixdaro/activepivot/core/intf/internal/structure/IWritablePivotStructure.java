package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;

import java.util.function.Consumer;

/**
 * Structure updater for the ActivePivot instances.
 *
 * Notes:
 *     MDX requires all new members of a hierarchy to be added before the associated measure.
 *     This measure must not require new contributions from data providers.
 */
public interface IWritablePivotStructure extends IPivotStructure {

	/**
	 * Declares a new dimension.
	 * @param dimension The dimension to add.
	 */
	void addDimension(IAxisDimensionDescription dimension);

	/**
	 * Adds a hierarchy to the dimension {@code dimensionId}.
	 * <br>
	 * Does nothing if the pivot does not have a dimension with this identifier.
	 *
	 * @param dimensionId The identifier of the dimension.
	 * @param hierarchy The hierarchy to add.
	 */
	void addHierarchy(String dimensionId, IHierarchyDescription hierarchy);

	/**
	 * Declares a new measure metadata to the cube.
	 * <br>
	 * The measure has to be updated (its descriptor) BEFORE the callback function is called.
	 *
	 * @param measure The measure to add.
	 */
	void addMeasure(IMeasureMemberDescription measure);

	/**
	 * Allows to update the metadata of a measure.
	 * <br>
	 * This includes the group, folder, formatter, visibility of a measure.
	 * <br>
	 * Does nothing if the cube does not have a measure with this name.
	 *
	 * @param measureName The name of the measure.
	 * @param f The function updating the measure.
	 */
	void updateMeasureMetadata(String measureName, Consumer<IMeasureMemberDescription> f);

	/**
	 * Adds declarative way to register a {@link PostProcessor}.
	 * The process can update the metadata of the cube (add a member, a measure, ...).
	 * <br>
	 * <b>Warning</b>: this method does the equivalent of {@link #updateMeasureMetadata}
	 * and does not need to be considered if
	 * {@link #updateMeasureMetadata(String, Consumer)} is called.
	 *
	 * <p>
	 * {@link #updateMeasureMetadata} is generally more efficient.
	 * </p>
	 *
	 * @param procedure The procedure that will register the {@link PostProcessor}
	 *
	 */
	void addAnalysisAggregationProcedure(IAnalysisAggregationProcedureDescription procedure);

	/**
	 *
	 * @param level the level to synchronized
	 * @param reachableField the field of the level to synchronized
	 */
	void sameDictionary(LevelIdentifier level, ReachableField reachableField);

	/**
	 *
	 * @param level the level to synchronized
	 * @param otherField the field of the level to synchronized
	 */
	void sameDictionary(LevelIdentifier level, StoreField otherField);
}
