package com.ixdaro.database.sql.internal.schema;

/**
 * Description of a vector field whose elements are read from several external columns, one per
 * element.
 */
public interface IMultiColumnVectorFieldDescription extends ISqlFieldDescription {
}
