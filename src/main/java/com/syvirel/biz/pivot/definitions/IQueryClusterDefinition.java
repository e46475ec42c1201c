package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.List;

/**
 * Configuration for query nodes of a distributed cluster.
 * <p>
 * It is composed of the original application definitions and some extra properties.
 * </p>
 */
public interface IQueryClusterDefinition extends IClone<IQueryClusterDefinition>, IClusterDefinition {

  /** @return The list of application names (or regular expressions by default). */
  List<IDistributedApplicationDefinition> getApplications();

  /**
   * Sets the list of datacubes this query cluster will have access to.
   *
   * @param applications the list of applications
   */
  void setApplications(List<IDistributedApplicationDefinition> applications);

  /**
   * {@code IDistributedApplicationDefinition} describes basic properties of a distributed
   * application.
   */
  public interface IDistributedApplicationDefinition extends IDescription, IClone<IDistributedApplicationDefinition> {

    /** The separator used to separate distributing fields. */
    final String DISTRIBUTING_FIELD_SEPARATOR = ",";

    /** Returns the identifier of the application. */
    String getApplicationId();

    /** @return The name given to each field used to distribute requests. */
    List<String> getDistributingFields();
  }

}
