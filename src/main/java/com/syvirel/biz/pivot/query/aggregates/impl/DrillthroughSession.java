/*
 * Holds the pivot version and schema selection session for one drill-through, both fixed at
 * construction. The cube selection is not cached: it is read from the schema selection session on
 * every call.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.selsaren.store.selection.ISelection;
import com.syvirel.biz.pivot.IActivePivotVersion;

/**
 * Drill-through session bound to a pivot version and a schema selection session.
 */
public final class DrillthroughSession implements IDrillthroughSession {

	private final IActivePivotVersion pivotVersion;
	private final IActivePivotSchemaSelectionSession schemaSelectionSession;

	public DrillthroughSession(IActivePivotVersion pivotVersion, IActivePivotSchemaSelectionSession schemaSelectionSession) {
		super();
		this.pivotVersion = pivotVersion;
		this.schemaSelectionSession = schemaSelectionSession;
	}

	@Override
	public IActivePivotVersion getActivePivotVersion() {
		return pivotVersion;
	}

    public ISelection getCubeSelection() {
	    return getSchemaSelectionSession().getCubeSelection();
    }

	/**
	 * Package-private, so only code in this package reaches the full schema selection session.
	 */
	IActivePivotSchemaSelectionSession getSchemaSelectionSession() {
		return schemaSelectionSession;
	}
}
