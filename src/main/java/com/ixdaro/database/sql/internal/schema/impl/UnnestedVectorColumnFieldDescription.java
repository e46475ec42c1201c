package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.sql.internal.schema.ASqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescriptionVisitor;
import com.ixdaro.type.IFieldType;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Vector field of an unnested vector table: each element of the vector is stored on its own row
 * of the external table, in the column of the {@link #getUnnestedColumn() unnested column}.
 */
@EqualsAndHashCode(callSuper = true)
public final class UnnestedVectorColumnFieldDescription
		extends ASqlFieldDescription<IExternalColumn> implements ISingleColumnFieldDescription {

	/** The scalar field holding one element of the vector per row. */
	@Getter private final ISingleColumnFieldDescription unnestedColumn;

	/**
	 * Constructor.
	 *
	 * @param tableName the name of the table of the field
	 * @param name the name of the vector field
	 * @param type the (array) type of the vector field
	 * @param unnestedColumn the scalar field holding one element of the vector per row
	 */
	@Builder(toBuilder = true)
	public UnnestedVectorColumnFieldDescription(
			String tableName,
			String name,
			IFieldType type,
			ISingleColumnFieldDescription unnestedColumn) {
		super(tableName, name, type, unnestedColumn.getExternalColumn(), false, null, null);
		this.unnestedColumn = unnestedColumn;
	}

	@Override
	public IExternalColumn getExternalColumn() {
		return super.getSqlRepresentation();
	}

	@Override
	public UnnestedVectorColumnFieldDescription clone() {
		return toBuilder().build();
	}

	@Override
	public <R> R accept(final ISqlFieldDescriptionVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
