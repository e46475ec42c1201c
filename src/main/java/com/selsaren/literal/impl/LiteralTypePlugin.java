/*
 * Registers the built-in literal types on a VariablePlugin: seven scalar types, five temporal
 * types keyed by date-time patterns, and seven array types. The temporal and array entries
 * implement IVariablePluginValue, so their parseKey can build new instances from keys with other
 * bracketed contents.
 */
package com.selsaren.literal.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.store.Types;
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

	/**
	 * Scalar entries are plain LiteralType instances, which have no parseKey of their own.
	 */
	public LiteralTypePlugin() {
		// Each scalar entry shares its content type with its array entry below, e.g. CONTENT_INT
		// for both "int" and "int[]".
		add(new LiteralType("Object", Types.CONTENT_OBJECT, false, "Object", false));

		// Object and String are the only non-primitive scalars; here the parser key is lowercase
		// "string" while the literal is "String".
		add(new LiteralType("String", Types.CONTENT_STRING, false, "string", false));

		add(new LiteralType("boolean", Types.CONTENT_BOOLEAN, false, "boolean", true));

		add(new LiteralType("int", Types.CONTENT_INT, false, "int", true));

		add(new LiteralType("long", Types.CONTENT_LONG, false, "long", true));

		add(new LiteralType("float", Types.CONTENT_FLOAT, false, "float", true));

		add(new LiteralType("double", Types.CONTENT_DOUBLE, false, "double", true));

		/* Temporal Literal Types */
		add(new VariableLiteralType<Date>(Date.class, "date[yyyyMMdd]"));
		// Each temporal key is the class simple name with a lowercase first letter, then a
		// bracketed pattern. VariableLiteralType.parseKey compares that prefix ignoring case, so
		// "localDate[dd/MM/yyyy]" yields a new LocalDate type.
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
		add(new ArrayVariableLiteralType("Object", Types.CONTENT_OBJECT, true, "Object[]", false));
		// Array entries reuse the scalar literal, so ArrayVariableLiteralType.parseKey accepts
		// keys such as "string[]" or "String[4]".
		add(new ArrayVariableLiteralType("String", Types.CONTENT_STRING, true, "string[]", false));
		// Flagged non-primitive unlike scalar boolean, since LiteralType throws
		// ConfigurationException for a primitive array.
		add(new ArrayVariableLiteralType("boolean", Types.CONTENT_BOOLEAN, true, "boolean[]", false));
		add(new ArrayVariableLiteralType("int", Types.CONTENT_INT, true, "int[]", false));
		add(new ArrayVariableLiteralType("long", Types.CONTENT_LONG, true, "long[]", false));
		add(new ArrayVariableLiteralType("float", Types.CONTENT_FLOAT, true, "float[]", false));
		add(new ArrayVariableLiteralType("double", Types.CONTENT_DOUBLE, true, "double[]", false));
	}

}
