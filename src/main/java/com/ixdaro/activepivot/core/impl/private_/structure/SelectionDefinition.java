/*
 * Graph node wrapping the schema's selection description, used as the value stored under the
 * selection key. Lombok supplies the all-args constructor, the desc getter and toString. Adding a
 * field never changes an existing definition; spawnNewDefinitionWithAdditionalField returns a new
 * one instead.
 */
package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.intf.internal.structure.graph.IPivotStructureDefinition;
import com.ixdaro.database.api.query.AliasedField;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.definitions.impl.SelectionDescription;

import java.util.ArrayList;
import java.util.Collections;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Definition of a selection in the {@link PivotSchemaStructure graph representing a pivot schema}.
 *
 * @see ISelectionDescription
 * @see IPivotStructureDefinition
 */
@AllArgsConstructor
@Getter
@ToString
public class SelectionDefinition implements IPivotStructureDefinition {

  /** Descriptor of the selection. */
  private final ISelectionDescription desc;

  SelectionDefinition spawnNewDefinitionWithAdditionalField(AliasedField field) {
    // Copies the base store and the current field list into a new description, so the original
    // list is not modified.
    final SelectionDescription newDesc =
        new SelectionDescription(desc.getBaseStore(), new ArrayList<>(desc.getFields()));
    // The field is appended after the existing ones: with fields a and b, adding c gives a new
    // definition with a, b, c while this one keeps a and b.
    newDesc.getSelectionFields().addValues(Collections.singletonList(field));
    return new SelectionDefinition(newDesc);
  }
}
