/*
 * Pairs a selection description with an open schema selection session and hands back both; closing
 * the holder closes that session.
 */
package com.syvirel.biz.pivot.source.impl;

import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.selsaren.store.ISchemaSelectionSession;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;

public class SchemaSelectionSessionHolder implements ISchemaSelectionSessionHolder {
    private final ISelectionDescription selectionDescription;
    private final ISchemaSelectionSession sss;

    @Override
    public ISelectionDescription getDescription() {
        return selectionDescription;
    }

    @Override
    public ISchemaSelectionSession getSchemaSelectionSession() {
        return sss;
    }

    @Override
    public void close() {
        sss.close();
    }

    public SchemaSelectionSessionHolder(ISelectionDescription selectionDescription, ISchemaSelectionSession sss) {
        this.selectionDescription = selectionDescription;
        this.sss = sss;
    }
}
