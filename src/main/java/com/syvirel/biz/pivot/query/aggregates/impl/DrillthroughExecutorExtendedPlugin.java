/*
 * Offers the drill-through executor implementations; the constructor adds a single one, under the
 * key "BASE", described as a regular executor and backed by DrillthroughExecutor.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

/**
 * Extended plugin registering the available {@link IDrillthroughExecutor} implementations.
 */
@QuartetExtendedPlugin(
        intf = IDrillthroughExecutor.class,
        description = "")
public class DrillthroughExecutorExtendedPlugin extends ExtendedPlugin<IDrillthroughExecutor> {

    /** Constructor */
    public DrillthroughExecutorExtendedPlugin() {
        add("BASE", "Regular executor", DrillthroughExecutor.class);
    }

}
