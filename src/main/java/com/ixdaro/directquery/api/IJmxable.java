package com.ixdaro.directquery.api;

/**
 * Interface for object with dedicated Jmx bean.
 */
public interface IJmxable {

  /**
   * @return Object to be exposed as JMX bean
   */
  Object toMBean();
}
