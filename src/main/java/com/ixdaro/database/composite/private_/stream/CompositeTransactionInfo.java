/*
 * Lombok-generated value holder for a transaction's id, creation time and branch, never reported
 * as a shadow transaction.
 */
package com.ixdaro.database.composite.private_.stream;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import lombok.Data;

@Data
public class CompositeTransactionInfo implements ITransactionInformation {

	private final long id;
	private final long creationTime;
	private final String branch;

	@Override
	public boolean isShadow() {
		return false;
	}
}
