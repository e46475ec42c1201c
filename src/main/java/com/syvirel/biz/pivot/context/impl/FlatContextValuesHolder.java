package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.ContextValueTranslationException;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IContextValueAdapter;
import com.syvirel.biz.pivot.context.IFlatContextValuesHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link IFlatContextValuesHolder}.<br>
 *
 */
public class FlatContextValuesHolder extends AContextValue implements IFlatContextValuesHolder {

  private static final long serialVersionUID = 3182755602921278886L;

  /**
   * The flat map of key-value specification.
   *
   * @see IFlatContextValuesHolder#getMapping()
   * @see #setMapping(Map)
   */
  protected Map<String, String> map;

  /**
   * Creates an instance with an empty content.
   *
   * @see #FlatContextValuesHolder(Map)
   */
  public FlatContextValuesHolder() {
    // Starts from a mutable HashMap so that setMapping(Map, boolean) can clear it and put entries
    // into it.
    this(new HashMap<>());
  }

  /**
   * Creates an instance with the specified map in parameter.
   *
   * @param map
   *        The flat map of key-value specification.
   *
   * @see #FlatContextValuesHolder()
   */
  public FlatContextValuesHolder(Map<String, String> map) {
    if (null == map) {
      throw new IllegalArgumentException("The argument must not be null");
    }
    // The given map is kept as is, not copied, so later setMapping calls write into the caller's
    // map.
    this.map = map;
  }

  @Override
  public Class<? extends IContextValue> getContextInterface() {
    return IFlatContextValuesHolder.class;
  }

  @Override
  public Map<Class<? extends IContextValue>, IContextValue> expand(IContextValueAdapter adapter)
      throws ContextValueTranslationException {

    // Decode with the given adapter
    List<IContextValue> decodedContextValues = adapter.decode(map);

    // Build a map from the list
    Map<Class<? extends IContextValue>, IContextValue> m = new HashMap<>();
    for (IContextValue decodedContextValue : decodedContextValues) {
      // If two decoded values share a context interface, the later one in the list replaces the
      // earlier one.
      m.put(decodedContextValue.getContextInterface(), decodedContextValue);
    }

    return m;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((map == null) ? 0 : map.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    FlatContextValuesHolder other = (FlatContextValuesHolder) obj;
    // Check only for map
    return map.equals(other.map);
  }

  @Override
  public void alter(Map<Class<? extends IContextValue>, IContextValue> original) {
    // Remove itself so it is not conflicting in the merge
    original.remove(IFlatContextValuesHolder.class);

    // Translate the flat values
    Map<Class<? extends IContextValue>, IContextValue> expanded = null;
    try {
      // The holder has already removed itself from original, so the merge below sees only the
      // values it expands into.
      expanded = expand(ContextValueAdapter.createFromRegistry());
    } catch (ContextValueTranslationException e) {
      // Rewrite the context value translation exception specifying we come from a flat context
      if (e.getContextValueKey() != null) {
        // The message includes the key and value only when the exception names the failing key;
        // otherwise it carries just the reason.
        throw new IllegalArgumentException("Could not translate flat context value with key '"
            + e.getContextValueKey() + "' and value '" + e.getContextValueValue() + "', reason: "
            + e.getMessage(), e);
      }

      throw new IllegalArgumentException(
          "Could not translate flat context value, reason: " + e.getMessage(), e);
    }
    // The merged values are written back into original, replacing any entries under the same
    // context interface.
    original.putAll(ContextUtils.mergeIntersectable(original, expanded));
  }

  /**
   * @return the map
   */
  @Override
  public Map<String, String> getMapping() {
    return this.map;
  }

  /**
   * @param map
   *        the map to set
   */
  private void setMapping(Map<String, String> map) {
    this.map = map;
  }

  @Override
  public boolean setMapping(Map<String, String> map, boolean clearBefore) {
    // A null argument compares unequal, so it reaches the null check below and throws.
    boolean same = this.map.equals(map);
    if (!same) {
      if (null == map) {
        throw new IllegalArgumentException("The map must not be null");
      }
      // Clear it and put all
      if (clearBefore) {
        this.map.clear();
      }
      // Without clearBefore, existing keys missing from the argument stay. The result only says
      // the argument differed: with this map holding a=1 and b=2, passing just a=1 changes nothing
      // but still returns true.
      this.map.putAll(map);

    }
    return !same;
  }

  @Override
  public String toString() {
    return "FlatContextValuesHolder [map=" + map + "]";
  }

  @Override
  public IFlatContextValuesHolder clone() {
    FlatContextValuesHolder clone = (FlatContextValuesHolder) super.clone();

    // Clone the map
    clone.map = new HashMap<>(this.map);
    return clone;
  }

}
