package com.syvirel.biz.pivot.definitions;

import com.ixdaro.database.api.query.AliasedField;

/** {@link ISelectionFieldsDescription} describes the fields of a sub-selection. */
public interface ISelectionFieldsDescription extends IDescriptionWithImports<AliasedField> {
}
