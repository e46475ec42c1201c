/*
 * Holds a comparator's plugin key and an optional list of order descriptions, which together say
 * which registered comparator to build and how to configure it. The setters return this so calls
 * can be chained. Copies, equality and hash codes take both the key and the orders into account.
 * validate checks the key against the comparator plugins held by the Registry.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IComparatorDescription;
import com.syvirel.biz.pivot.definitions.IComparatorOrderDescription;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.ordering.IComparator;

import java.util.ArrayList;
import java.util.List;

public class ComparatorDescription implements IComparatorDescription {

  /** serialVersionUID */
  protected static final long serialVersionUID = 851320102135L;
  /** Plugin Key */
  protected String pluginKey;
  /** Order */
  protected List<IComparatorOrderDescription> orders;

  /** Empty constructor. */
  public ComparatorDescription() {
    super();
  }

  /**
   * Constructor.
   * 
   * @param pluginKey the plugin key.
   */
  public ComparatorDescription(final String pluginKey) {
    super();
    this.pluginKey = pluginKey;
  }

  /**
   * The orders list is rebuilt with a clone of each order, so editing the copy's orders leaves
   * this description untouched; when orders is null the copy keeps null.
   */
  @Override
  public ComparatorDescription clone() {
    try {
      final ComparatorDescription comparator = (ComparatorDescription) super.clone();
      if (this.orders != null) {
        final List<IComparatorOrderDescription> comparatorOrders = new ArrayList<>();
        for (final IComparatorOrderDescription order : this.orders) {
          comparatorOrders.add(order.clone());
        }
        comparator.setOrders(comparatorOrders);
      }
      return comparator;
    } catch (final CloneNotSupportedException e) {
      // Returns null if super.clone throws CloneNotSupportedException.
      return null;
    }
  }

  @Override
  public String getPluginKey() {
    return this.pluginKey;
  }

  @Override
  public ComparatorDescription setPluginKey(final String pluginKey) {
    this.pluginKey = pluginKey;
    return this;
  }

  @Override
  public List<IComparatorOrderDescription> getOrders() {
    return this.orders;
  }

  @Override
  public ComparatorDescription setOrders(final List<IComparatorOrderDescription> orders) {
    this.orders = orders;
    return this;
  }

  /**
   * Only the plugin key is printed, so an unset key gives "null" when concatenated and a null
   * return otherwise.
   */
  @Override
  public String toString() {
    return this.pluginKey;
  }

  /**
   * Orders are hashed before the plugin key, the same two fields equals compares; with both null
   * the result is 31 * (31 * 1 + 0) + 0 = 961.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.orders == null) ? 0 : this.orders.hashCode());
    result = prime * result + ((this.pluginKey == null) ? 0 : this.pluginKey.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (this.getClass() != obj.getClass()) {
      return false;
    }
    final ComparatorDescription other = (ComparatorDescription) obj;
    if (this.orders == null) {
      if (other.orders != null) {
        return false;
      }
    } else if (!this.orders.equals(other.orders)) {
      return false;
    }
    if (this.pluginKey == null) {
      if (other.pluginKey != null) {
        return false;
      }
    } else if (!this.pluginKey.equals(other.pluginKey)) {
      return false;
    }
    return true;
  }

  /**
   * The null check runs before the Registry lookup; an unknown key fails with a message listing
   * every available comparator key. The parameters are ignored.
   */
  @Override
  public void validate(final Object... parameters) throws DescriptionException {

    if (this.pluginKey == null) {
      throw new DescriptionException("The pluginKey must not be null.");
    }

    if (!Registry.getExtendedPlugin(IComparator.class).isValid(this.pluginKey)) {
      throw new DescriptionException(
          "The pluginKey {0} does not define a valid comparator. Available comparators: {1}",
          this.pluginKey,
          Registry.getExtendedPlugin(IComparator.class).keys());
    }

  }
}
