package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.List;

/**
 * <p>
 * This interface allows to describe an ActivePivot manager.<br>
 * All description must implement this interface, it must have all the information needed to
 * create an {@link IActivePivotManager}.
 * </p>
 *
 */
public interface IActivePivotManagerDescription extends IDescription, IClone<IActivePivotManagerDescription> {

	/** 
	 * Prefix for a distributed {@link ICatalog} id.
	 */
	String DISTRIBUTED_CATALOG_PREFIX = "DistributedCatalog";
	/** 
	 * Prefix for a distributed {@link ISchema} id.
	 */
	String DISTRIBUTED_SCHEMA_PREFIX = "DistributedSchema";
	
	/**
	 * Get the name of the ActivePivot manager.
	 * @return String of the name of the manager.
	 */
	String getName();

	/**
	 * @param schemas
	 *            the list of schema of descriptions to set represented by {@link IActivePivotSchemaInstanceDescription}
	 *            for the manager.
	 */
	void setSchemas(List<? extends IActivePivotSchemaInstanceDescription> schemas);

	/**
	 * @return the list of schema of descriptions {@link IActivePivotSchemaInstanceDescription}
	 * for the manager to create.
	 */
	List<? extends IActivePivotSchemaInstanceDescription> getSchemas();

	/**
	 * @param catalogs
	 *            the list of catalog description {@link ICatalogDescription} to set.
	 */
	void setCatalogs(List<? extends ICatalogDescription> catalogs);

	/**
	 * @return the list of catalog descriptions {@link ICatalogDescription} to create.
	 */
	List<? extends ICatalogDescription> getCatalogs();
}
