package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.io.Serializable;

/**
 * <p>
 * The description of the {@link ISchema} instance in order to create the {@link ISchema}.
 * </p>
 */
public interface IActivePivotSchemaInstanceDescription extends IClone<IActivePivotSchemaInstanceDescription>, Serializable, IDescription {

	/**
	 * @return the identifier of the {@link ISchema} in the ActivePivot manager.
	 */
	String getId();

	/**
	 * @param id
	 *            the identifier of the {@link ISchema} in the ActivePivot manager.
	 */
	void setId(String id);

	/**
	 * @return the description of the {@link ISchema} to create.
	 */
	IActivePivotSchemaDescription getActivePivotSchemaDescription();

	/**
	 * @param schemaDescription
	 *            the description of the {@link ISchema} to create.
	 */
	void setActivePivotSchemaDescription(IActivePivotSchemaDescription schemaDescription);

}
