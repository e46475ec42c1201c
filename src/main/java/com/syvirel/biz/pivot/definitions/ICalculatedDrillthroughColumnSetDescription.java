package com.syvirel.biz.pivot.definitions;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Definition of a set of calculated columns for the drillthrough result set of a cube query.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "className")
public interface ICalculatedDrillthroughColumnSetDescription extends IPluginDefinition{

}
