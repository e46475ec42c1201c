package com.ixdaro.copper;

import lombok.Value;

/**
 * Unique identifier of a hierarchy across the cubes of a schema: the cube name and the identifier
 * of the hierarchy in that cube.
 */
@Value
public class HierarchySchemaCoordinate {

	/** The name of the cube holding the hierarchy. */
	String cubeName;

	/** The identifier of the hierarchy in the cube. */
	HierarchyIdentifier identifier;

}
