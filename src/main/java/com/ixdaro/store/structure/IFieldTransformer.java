package com.ixdaro.store.structure;

import com.ixdaro.util.cells.ICellFunction;

/**
 * Interface for applying a cell function transformation to a field.
 *
 */
public interface IFieldTransformer {

  /**
   * Returns the target store.
   *
   * @return the target store.
   */
  String getStoreName();

  /**
   * Returns the target field.
   *
   * @return the target field
   */
  String getFieldName();

  /**
   * Returns the cell function.
   *
   * @return the cell function.
   */
  ICellFunction getOrCreateTransformation();

  /**
   * Return true if the field dictionary is changed.
   *
   * @return dictionaryChanged
   */
  boolean isDictionaryChanged();

  /**
   * Combines two {@link IFieldTransformer}.
   *
   * <p>Fails if they do not target the same field.
   *
   * @param others the other updater to combine with.
   * @return the combined transformer
   * @throws IllegalArgumentException if they do not target the same field.
   */
  IFieldTransformer combine(IFieldTransformer others) throws IllegalArgumentException;
}
