/*
 * Creates variance aggregations for one plain column under a key given at construction, which lets
 * several variance-related functions share this class. Multi-column vectors always fail with
 * NotImplementedException. Equality and hashing add the key to the parent's checks, so two
 * instances with different keys are distinct.
 */
package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.ISqlAggregation;
import com.ixdaro.database.sql.internal.agg.impl.VarianceSqlAggregation;
import com.ixdaro.database.sql.internal.schema.IMultiColumnVectorFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.type.IFieldType;
import com.selsaren.fwk.services.NotImplementedException;

import java.util.Objects;

public class SqlVarianceAggregationFunction extends ASingleInputSqlAggregationFunction {

    private final String pluginKey;

    @Override
    public Object key() {
        return pluginKey;
    }

    @Override
    protected ISqlAggregation getSingleColumnAggregation(ISingleColumnFieldDescription column,
        IFieldType outputType) {
        return new VarianceSqlAggregation(column, outputType);
    }

    @Override
    protected ISqlAggregation getMultiColumnsVectorizedAggregation(
        IMultiColumnVectorFieldDescription column,
        IFieldType outputType
    ) {
        throw new NotImplementedException("Variance related functions are not supported on vectors");
    }

    @Override
    public boolean equals(Object obj) {
        // Any inequality found by the parent settles the result before the key is compared.
        if (!super.equals(obj)) {
            return false;
        }
        SqlVarianceAggregationFunction fobj = (SqlVarianceAggregationFunction) obj;
        return pluginKey.equals(fobj.pluginKey);
    }

    @Override
    public int hashCode() {
        // Mixes the key into the hash so that instances equal under equals, which compares the
        // key, also hash alike.
        return Objects.hash(super.hashCode(), pluginKey);
    }

    public SqlVarianceAggregationFunction(String pluginKey) {
        this.pluginKey = pluginKey;
    }
}
