package com.selsaren.literal.impl;

import com.selsaren.literal.ILiteralType;
import com.syvirel.fwk.types.impl.VariablePlugin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Plugin implementing the {@link ILiteralType}
 *
 *
 */
public class LiteralTypePlugin extends VariablePlugin<ILiteralType> {

	public LiteralTypePlugin() {
		// Each scalar entry shares its content type with its array entry below, e.g. 48 for both
		// "int" and "int[]".
		add(new LiteralType("Object", 128, false, "Object", false));

		add(new LiteralType("String", 144, false, "string", false));

		add(new LiteralType("boolean", 0, false, "boolean", true));

		add(new LiteralType("int", 48, false, "int", true));

		add(new LiteralType("long", 64, false, "long", true));

		add(new LiteralType("float", 80, false, "float", true));

		add(new LiteralType("double", 96, false, "double", true));

		/* Temporal Literal Types */
		add(new VariableLiteralType<Date>(Date.class, "date[yyyyMMdd]"));
		// These keys must stay identical to the strings in LiteralType's class map, or
		// getLiteralPluginKey returns keys that do not match the registered ones.
		add(new VariableLiteralType<LocalDate>(LocalDate.class, "localDate[yyyy-MM-dd]"));
		add(new VariableLiteralType<LocalTime>(LocalTime.class, "localTime[HH:mm[:ss][.SSS]]"));
		add(new VariableLiteralType<LocalDateTime>(
				LocalDateTime.class,
				"localDateTime[yyyy-MM-dd[[]['T']HH:mm[:ss][.SSS]]]"
		));
		add(new VariableLiteralType<ZonedDateTime>(
				ZonedDateTime.class,
				"zonedDateTime[yyyy-MM-dd['T'][[]HH:mm[:ss][.SSS]][XXX]['['VV']']]"
		)); // Examples of datetimes with zone :

		//    yyyy-MM-ddTHH:mm:ss.SSS
		//    yyyy-MM-ddTHH:mm:ss.SSSZ
		//    yyyy-MM-ddTHH:mm:ss.SSS+01:00[Europe/Paris]

		// Add array types
		add(new ArrayVariableLiteralType("Object", 128, true, "Object[]", false));
		// Array entries pass isPrimitive false because LiteralType rejects types that are both
		// primitive and array.
		add(new ArrayVariableLiteralType("String", 144, true, "string[]", false));
		add(new ArrayVariableLiteralType("boolean", 0, true, "boolean[]", false));
		add(new ArrayVariableLiteralType("int", 48, true, "int[]", false));
		add(new ArrayVariableLiteralType("long", 64, true, "long[]", false));
		add(new ArrayVariableLiteralType("float", 80, true, "float[]", false));
		add(new ArrayVariableLiteralType("double", 96, true, "double[]", false));
	}

}
