package com.syvirel.biz.pivot.definitions;

import com.ixdaro.database.api.query.AliasedField;
import com.syvirel.fwk.IClone;

import java.util.List;

/** {@link ISelectionDescription} is the interface to describe the selection in the datastore. */
public interface ISelectionDescription extends IDescription, IClone<ISelectionDescription> {

	/** @return the name of the table that can be linked in the final selection. */
	public String getBaseStore();

	/** @param baseStore The name of the base table for the selection to set. */
	public void setBaseStore(final String baseStore);

	/** @return the fields declaration with potential aliases for the selection. */
	public ISelectionFieldsDescription getSelectionFields();

	/** @param subSelectionFields The fields description for this selection to set. */
	public void setSelectionFields(final ISelectionFieldsDescription subSelectionFields);

	/** @return the fields of the selection. */
	public List<AliasedField> getFields();

}
