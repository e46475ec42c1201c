/*
 * Pairs a dictionary key with its dictionary configuration as a node of the datastore structure
 * graph; both are fixed at construction, and the configuration is reached by subclasses and the
 * package through getConfig.
 */
package com.ixdaro.store.structure.impl;

import com.ixdaro.dic.provider.impl.DictionaryConfiguration;
import com.ixdaro.store.structure.graph.IDatastoreStructureDefinition;

/** Representation of a dictionary definition in the structure graph. */
class FieldDictionaryDefinition implements IDatastoreStructureDefinition {

  /** The dictionary key. */
  protected final DictionaryKey dictionaryKey;

  /** The dictionary configuration. */
  protected final DictionaryConfiguration config;

  /** Constructor. */
  public FieldDictionaryDefinition(DictionaryKey dictionaryKey, DictionaryConfiguration config) {
    super();
    this.dictionaryKey = dictionaryKey;
    this.config = config;
  }

  @Override
  public String toString() {
    // Prints the key and the configuration, reading the configuration through getConfig.
    return "FieldDictionaryDefinition"
        + "("
        + "dictionaryKey="
        + this.dictionaryKey
        + ", config="
        + getConfig()
        + ")";
  }

  protected DictionaryConfiguration getConfig() {
    return this.config;
  }
}
