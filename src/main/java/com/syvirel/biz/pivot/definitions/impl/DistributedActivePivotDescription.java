/*
 * Holds the configuration of one distributed cube: its epoch dimension, measures, shared context
 * values, aggregates cache and the plugin definitions for query execution, drillthrough execution
 * and the continuous query engine. Every field starts with a default instance. The
 * Registry-created plugins are chosen by key, and the others are built with their constructors.
 * clone replaces the epoch dimension, the measures and each shared context with copies, but keeps
 * the same cache description object. validate enforces the distributed-cube rules in a fixed order
 * and stops at the first failure. Any checked problem comes out as a DescriptionException. equals
 * and hashCode use the same seven fields.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IAdvancedAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAggregatesCacheDescription;
import com.syvirel.biz.pivot.definitions.IContextValuesDescription;
import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IEpochDimensionDescription;
import com.syvirel.biz.pivot.definitions.IMeasuresDescription;
import com.syvirel.biz.pivot.definitions.IPluginDefinition;
import com.syvirel.biz.pivot.definitions.IPostProcessorDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link IDistributedActivePivotDescription} default Specification Implementation.
 *
 */
public class DistributedActivePivotDescription extends ResourceDescription implements IDistributedActivePivotDescription {

    /** Serial Version UID */
    private static final long serialVersionUID = -9084786729033311983L;

    /** This Cube Epoch Dimension */
    protected IEpochDimensionDescription epochDimensionDescription = new EpochDimensionDescription(false,true);

    /** This Cube QueryExecutor */
    protected IPluginDefinition queryExecutor = Registry.create(IPluginDefinition.class,"BASE");

    /** This Cube Drillthrough Executor */
    protected IPluginDefinition drillthroughExecutor = Registry.create(IPluginDefinition.class,"DISTRIBUTED_DT_EXECUTOR");

    /** This Cube Continuous Query Engine */
    protected IPluginDefinition continuousQueryEngineDefinition = Registry.create(IPluginDefinition.class,"SYNC");

    /** This Cube Measures Description */
    protected IMeasuresDescription measuresDescription = new MeasuresDescription();

    /** The Shared Context */
    protected IContextValuesDescription sharedContexts = new ContextValuesDescription();

    /** The optional AggregatesStore cache configuration */
    protected IAggregatesCacheDescription aggregatesCacheDescription = new AggregatesCacheDescription();

    @Override
    public IEpochDimensionDescription getEpochDimensionDescription() {
        return epochDimensionDescription;
    }

    /**
     * Null is stored as given; validate is where a null epoch dimension is rejected.
     */
    @Override
    public void setEpochDimensionDescription(IEpochDimensionDescription desc) {
        epochDimensionDescription = desc;
    }

    @Override
    public IMeasuresDescription getMeasuresDescription() {
        return measuresDescription;
    }

    /**
     * Null is stored as given, and validate then skips every measure check.
     * addPostProcessorDescription always writes into whatever object is held here at the time of
     * the call.
     */
    @Override
    public void setMeasuresDescription(IMeasuresDescription measures) {
        this.measuresDescription = measures;
    }

    @Override
    public IPluginDefinition getAggregatesContinuousQueryEngine() {
        return continuousQueryEngineDefinition;
    }

    /**
     * Stored without checks. validate calls validate on this definition directly, so it must be
     * set by then.
     */
    @Override
    public void setAggregatesContinuousQueryEngine(IPluginDefinition continuousQueryEngineDefinition) {
        this.continuousQueryEngineDefinition = continuousQueryEngineDefinition;
    }

    @Override
    public IContextValuesDescription getSharedContexts() {
        return sharedContexts;
    }

    /**
     * A null argument is ignored, so the field keeps its previous value. The default set at
     * construction is not null, and clone and validate use this field without a null check.
     */
    @Override
    public void setSharedContexts(IContextValuesDescription sharedContexts) {
        if (sharedContexts != null) {
            this.sharedContexts = sharedContexts;
        }
    }

    @Override
    public IPluginDefinition getQueryExecutor() {
        return queryExecutor;
    }

    @Override
    public void setQueryExecutor(IPluginDefinition qe) {
        this.queryExecutor = qe;
    }

    @Override
    public IPluginDefinition getDrillthroughExecutor() {
        return drillthroughExecutor;
    }

    @Override
    public void setDrillthroughExecutor(IPluginDefinition drillthroughExecutor) {
        this.drillthroughExecutor = drillthroughExecutor;
    }

    /**
     * A null argument is replaced by a fresh default cache description, so this setter never
     * leaves the field null.
     */
    @Override
    public void setAggregatesCacheDescription(IAggregatesCacheDescription aggregateCache) {
        this.aggregatesCacheDescription = aggregateCache != null ? aggregateCache : new AggregatesCacheDescription();
    }

    @Override
    public IAggregatesCacheDescription getAggregatesCacheDescription() {
        return aggregatesCacheDescription;
    }

    /**
     * The post-processor goes straight into the list owned by the current measures description.
     * Any other holder of that same measures object sees the addition too.
     */
    @Override
    public void addPostProcessorDescription(IPostProcessorDescription postProcessorDescription) {
        getMeasuresDescription().getPostProcessorsDescription().add(postProcessorDescription);
    }

    /**
     * Starts from super.clone(), then replaces the epoch dimension, the measures and the shared
     * contexts with copies. The query executor, drillthrough executor and continuous query engine
     * are not reassigned here.
     */
    @Override
    public IDistributedActivePivotDescription clone() {
        try {
            IDistributedActivePivotDescription clone = (IDistributedActivePivotDescription) super.clone();

            // Epoch Dimension clone
            clone.setEpochDimensionDescription(
                    epochDimensionDescription.clone());

            // Measures Description clone
            clone.setMeasuresDescription(measuresDescription.clone());

            // Each shared context value is cloned into a new list. Changing a context on the clone
            // therefore leaves the original's contexts untouched.
            List<IContextValue> contexts = new ArrayList<>();

            for (IContextValue sharedContext : sharedContexts.getValues()) {
                contexts.add(sharedContext.clone());
            }

            // The copy goes through setSharedContexts, which accepts it because the new
            // ContextValuesDescription is never null.
            clone.setSharedContexts(new ContextValuesDescription(contexts));
            // The cache description is not cloned, so the original and the clone hold the same
            // cache object.
            clone.setAggregatesCacheDescription(aggregatesCacheDescription);

            return clone;
        } catch(CloneNotSupportedException e) {
            // Unlike the instance description's clone, a CloneNotSupportedException here yields
            // null rather than an exception.
            return null;
        }
    }

    /**
     * parameters[0] must be a String holding the pivot id. An empty array fails with
     * ArrayIndexOutOfBoundsException, and a non-String fails with ClassCastException. The whole
     * array is also forwarded to the measures validation.
     */
    @Override
    public void validate(Object... parameters) throws DescriptionException {
        final String pivotId = (String) parameters[0];

        // Epoch Dimension
        if (epochDimensionDescription == null) {
            throw new DescriptionException("The epochDimensionDescription must not be null.");

        }

        // The epoch dimension's runtime exception is rethrown as the checked DescriptionException,
        // with the original as its cause.
        try {
            epochDimensionDescription.validate();
        } catch (IxdaRoRuntimeException e) {
            throw new DescriptionException("The epochDimensionDescription is not valid.", e);
        }

        // Runs only after the epoch dimension passed its own validation, so this rule is checked
        // on a valid dimension.
        if (epochDimensionDescription.isEpochLevelEnabled()) {
            throw new DescriptionException("Distributed Cubes do no support the epoch level."
                    + " The feature needs to be disabled.");

        }

        // The measures' own validation runs before the two rules below, so its errors are reported
        // first.
        if (measuresDescription != null) {
            measuresDescription.validate(parameters);

            // distributed cube do not allow any new measure to be specified
            List<IAggregatedMeasureDescription> aggregatedMeasuresDescription =
                    measuresDescription.getAggregatedMeasuresDescription();
            // A distributed cube must declare no aggregated measures. A non-empty list fails with
            // a message naming the pivot id taken from parameters[0]. A null or empty list passes.
            if (aggregatedMeasuresDescription != null && !aggregatedMeasuresDescription.isEmpty()) {
                String message = MessageUtil.formMessage(
                        "[Distributed pivot {0}]: description of the distributed pivot cannot add measures.",
                        pivotId);
                throw new DescriptionException(message);
            }
            // The same rule applies to advanced aggregated measures, with the same message.
            List<IAdvancedAggregatedMeasureDescription> advancedAggregatedMeasuresDescription =
                    measuresDescription.getAdvancedAggregatedMeasuresDescription();
            if (advancedAggregatedMeasuresDescription != null && !advancedAggregatedMeasuresDescription.isEmpty()) {
                String message = MessageUtil.formMessage(
                        "[Distributed pivot {0}]: description of the distributed pivot cannot add measures.",
                        pivotId);
                throw new DescriptionException(message);
            }
        }

        // The engine definition is checked against the IAggregatesContinuousQueryEngine type, and
        // any runtime failure is wrapped in a DescriptionException.
        try {
            continuousQueryEngineDefinition.validate(IAggregatesContinuousQueryEngine.class);
        } catch (IxdaRoRuntimeException e) {
            throw new DescriptionException("The continuous query engine is not valid.", e);
        }

        // Shared contexts are validated last, so they are reached only if every earlier check
        // passed.
        try {
            sharedContexts.validate();
        } catch (IxdaRoRuntimeException e) {
            throw new DescriptionException("The shared context is not valid.", e);
        }
    }

    /**
     * Folds the seven fields in the order aggregatesCache, continuousQueryEngine,
     * drillthroughExecutor, epoch, measures, queryExecutor, sharedContexts. Each step multiplies
     * by 31 and a null field adds 0. These are exactly the fields equals compares, so equal
     * objects hash alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (aggregatesCacheDescription == null ? 0 : aggregatesCacheDescription.hashCode());
        result = prime * result
                + (continuousQueryEngineDefinition == null ? 0 : continuousQueryEngineDefinition.hashCode());
        result = prime * result + (drillthroughExecutor == null ? 0 : drillthroughExecutor.hashCode());
        result = prime * result + (epochDimensionDescription == null ? 0 : epochDimensionDescription.hashCode());
        result = prime * result + (measuresDescription == null ? 0 : measuresDescription.hashCode());
        result = prime * result + (queryExecutor == null ? 0 : queryExecutor.hashCode());
        result = prime * result + (sharedContexts == null ? 0 : sharedContexts.hashCode());
        return result;
    }

    /**
     * Matching requires the exact same runtime class, so a subclass instance never equals this
     * class. The seven fields are compared with null-safe checks, and the first mismatch returns
     * false at once.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (this == obj) {
            equal = true;
        } else if (obj != null && getClass() == obj.getClass()) {
            DistributedActivePivotDescription other = (DistributedActivePivotDescription) obj;
            {
                if (aggregatesCacheDescription == null) {
                    if (other.aggregatesCacheDescription != null) {
                        return false;
                    }
                } else if (!aggregatesCacheDescription.equals(other.aggregatesCacheDescription)) {
                    return false;
                }
                if (continuousQueryEngineDefinition == null) {
                    if (other.continuousQueryEngineDefinition != null) {
                        return false;
                    }
                } else if (!continuousQueryEngineDefinition.equals(other.continuousQueryEngineDefinition)) {
                    return false;
                }
                if (drillthroughExecutor == null) {
                    if (other.drillthroughExecutor != null) {
                        return false;
                    }
                } else if (!drillthroughExecutor.equals(other.drillthroughExecutor)) {
                    return false;
                }
                if (epochDimensionDescription == null) {
                    if (other.epochDimensionDescription != null) {
                        return false;
                    }
                } else if (!epochDimensionDescription.equals(other.epochDimensionDescription)) {
                    return false;
                }
                if (measuresDescription == null) {
                    if (other.measuresDescription != null) {
                        return false;
                    }
                } else if (!measuresDescription.equals(other.measuresDescription)) {
                    return false;
                }
                if (queryExecutor == null) {
                    if (other.queryExecutor != null) {
                        return false;
                    }
                } else if (!queryExecutor.equals(other.queryExecutor)) {
                    return false;
                }
                if (sharedContexts == null) {
                    if (other.sharedContexts != null) {
                        return false;
                    }
                } else if (!sharedContexts.equals(other.sharedContexts)) {
                    return false;
                }
                // Reached only when all seven fields matched.
                equal = true;
            }
        }
        return equal;
    }

    /**
     * Prints the simple class name followed by the seven fields, in an order different from the
     * one used by equals.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append(" [measuresDescription=");
        builder.append(measuresDescription);
        builder.append(", aggregatesCacheDescription=");
        builder.append(aggregatesCacheDescription);
        builder.append(", epochDimensionDescription=");
        builder.append(epochDimensionDescription);
        builder.append(", queryExecutor=");
        builder.append(queryExecutor);
        builder.append(", drillthroughExecutor=");
        builder.append(drillthroughExecutor);
        builder.append(", continuousQueryEngineDefinition=");
        builder.append(continuousQueryEngineDefinition);
        builder.append(", sharedContexts=");
        builder.append(sharedContexts);
        builder.append("]");
        return builder.toString();
    }

}
