package com.ixdaro.directquery.internal;

import com.selsaren.jmx.JmxChildren;

import java.util.Map;
import java.util.function.Supplier;

/**
 * MBean providing information about the database's components. This MBean does NOT provide any
 * information about the data of the database.
 *
 */
public class DatabaseMBean {
  final private Supplier<Map<String, Object>> entryPoint;

  @JmxChildren
  public Map<String, Object> getChildren() {
    // The supplier is called on every read, so the children reflect the state at query time, not
    // at construction.
    return this.entryPoint.get();
  }

  public DatabaseMBean(final Supplier<Map<String, Object>> entryPoint) {
    this.entryPoint = entryPoint;
  }
}
