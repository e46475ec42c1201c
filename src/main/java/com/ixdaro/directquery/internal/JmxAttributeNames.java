package com.ixdaro.directquery.internal;

/**
 * This class centralises MBean's attribute names that are used in other MBeans and MBeanDto.
 *
 */
public class JmxAttributeNames {
  /** Connection information name. */
  public static final String CONNECTION_INFO = "Connection information";
  /** Schema name. */
  public static final String SCHEMA = "Schema";
  /** Explains the kind of external database used. */
  public static final String EXTERNAL_KIND_DESCRIPTION = "Kind of external database used";
  /** A description of the database id. */
  public static final String DATABASE_ID_DESCRIPTION = "Id of the database";

  /**
   * Holds constants only; it is never instantiated.
   */
  private JmxAttributeNames() {}
}
