package com.ixdaro.desc.build;

/**
 * One or more measures have been created.
 */
public interface IHasAtLeastOneMeasure extends ICubeDescriptionBuilder.INamedCubeDescriptionBuilder {

}
