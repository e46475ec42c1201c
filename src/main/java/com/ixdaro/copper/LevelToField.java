package com.ixdaro.copper;

import com.ixdaro.database.api.schema.FieldPath;
import lombok.Value;

/**
 * The mapping of a cube {@link LevelIdentifier level} to a database {@link FieldPath field}.
 */
@Value
public class LevelToField {

	/** The level of the cube. */
	LevelIdentifier level;

	/** The field the level is mapped to. */
	FieldPath field;

}
