package com.syvirel.biz.pivot.cube.formatter;

import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.fwk.types.IPluginValue;

/**
 * A {@link ICubeFormatterFactory} is a factory to create a {@link ICubeFormatter} from a given {@link IMdxContext}.
 *
 *
 * @see ICubeFormatter
 *
 */
public interface ICubeFormatterFactory extends IPluginValue, AutoCloseable {
	/**
	 * Extracts all needed information (locale, custom measure captions) from the {@link IMdxContext} to create a new {@link ICubeFormatter}.
	 *
	 * @param cubeId ID of the cube which formatter is to be created
	 * @param mdxContext Information needed to create formatters
	 * @return The formatter newly created
	 */
	ICubeFormatter create(String cubeId, IMdxContext mdxContext);

}
