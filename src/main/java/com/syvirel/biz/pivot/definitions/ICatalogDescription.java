package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.io.Serializable;
import java.util.List;

/**
 * Description of a catalog.
 */
public interface ICatalogDescription extends IClone<ICatalogDescription>, Serializable, IDescription {

	/**
	 * Get the catalog id.
	 *
	 * @return the catalog id.
	 */
	String getId();

	/**
	 * Set the catalog id.
	 *
	 * @param id
	 *            the catalog id to set.
	 */
	void setId(final String id);

	/**
	 * @return the {@link IActivePivot} to include.
	 */
	List<String> getActivePivotIds();

	/**
	 * @param actpivotids
	 *            the {@link IActivePivot} to include.
	 */
	void setActivePivotIds(final List<String> actpivotids);
}
