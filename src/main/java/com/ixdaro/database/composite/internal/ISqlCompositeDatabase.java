/*
 * Combines the composite database and SQL generator interfaces, adding no members.
 */
package com.ixdaro.database.composite.internal;

import com.ixdaro.database.sql.internal.IDatabaseWithSqlGenerator;

public interface ISqlCompositeDatabase extends ICompositeDatabase, IDatabaseWithSqlGenerator {
}
