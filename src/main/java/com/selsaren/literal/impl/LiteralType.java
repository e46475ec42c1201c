/*
 * Describes a literal data type by its literal name, content type code, array and primitive flags
 * and parser plugin key. It also precomputes a combined type code at construction. All
 * constructors chain to the six-argument one, which rejects primitive arrays and takes the content
 * class from Types when none is given. Static helpers resolve a type from a string through the
 * registered ILiteralType plugin and map Java classes to parser plugin keys.
 */
package com.selsaren.literal.impl;

import com.selsaren.literal.ILiteralType;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.Types;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;
import com.selsaren.vector.array.impl.ArrayObjectVector;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.impl.PluginValue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of {@link ILiteralType}.
 */
public class LiteralType extends PluginValue implements ILiteralType {



	/**
	 * Maps Java classes to parser plugin keys for getLiteralPluginKey. The temporal keys are the
	 * same strings LiteralTypePlugin registers, and both IVector and ArrayDoubleVector map to
	 * "double[]".
	 */
	private static final Map<Class<?>, String> CLASS_TO_LITERAL_PLUGIN_VALUE = Collections.unmodifiableMap(QfsArrays.mutableMap(
			Integer.class, "int",
			Long.class, "long",
			Float.class, "float",
			Double.class, "double",
			Boolean.class, "boolean",
			LocalDate.class, "localDate[yyyy-MM-dd]",
			LocalDateTime.class, "localDateTime[yyyy-MM-dd[[]['T']HH:mm[:ss][.SSS]]]",
			LocalTime.class, "localTime[HH:mm[:ss][.SSS]]",
			Date.class, "date[yyyyMMdd]",
			ZonedDateTime.class, "zonedDateTime[yyyy-MM-dd['T'][[]HH:mm[:ss][.SSS]][XXX]['['VV']']]",
			IVector.class, "double[]",
			ArrayDoubleVector.class, "double[]",
			ArrayFloatVector.class, "float[]",
			ArrayIntegerVector.class, "int[]",
			ArrayLongVector.class, "long[]",
			ArrayObjectVector.class, "Object[]"
	));

	/** Name of the literal type. */
	protected final String literal;
	/** Type of content for containers.*/
	protected final int contentType;
	/** Indicates if it is an array type*/
	protected final boolean isArray;
	/** Plugin key of the parser */
	protected final String pluginParser;
	/** Indicates if it is a primitive type*/
	protected final boolean isPrimitive;

	/**
	 * Java class of the content; when the constructor gets null, it is looked up from the computed
	 * type code.
	 */
	protected final Class<?> contentClass;

	/** Pre-computed Type constant from {@link Types} */
	protected final int type;

	public LiteralType(String literal, int contentType, boolean isArray, String pluginParser, boolean isPrimitive)
			throws ConfigurationException {
		this(literal, contentType, isArray, pluginParser, isPrimitive, null);
	}

	public LiteralType(
			String literal,
			int contentType,
			boolean isArray,
			String pluginParser,
			boolean isPrimitive,
			Class<?> contentClass
	)
			throws ConfigurationException {
		super(pluginParser);

		// Array types must pass isPrimitive false, which is why every array entry in
		// LiteralTypePlugin is non-primitive, even for int or double.
		if (isPrimitive && isArray) {
			throw new ConfigurationException(
					"A " + LiteralType.class.getName() + " cannot be both primitive and array.",
					"Please verify isPrimitive and isArray properties of the type " + getClass().getName());
		}

		this.pluginParser = pluginParser;
		this.contentType = contentType;
		this.literal = literal;
		this.isArray = isArray;
		this.isPrimitive = isPrimitive;

		// Only the content type and the array and primitive flags vary; the other three flags are
		// fixed for every literal type. This must run before the content class fallback, which
		// reads type.
		type = Types.createType(contentType, false, true, true, isArray, isPrimitive);
		this.contentClass = contentClass != null ? contentClass : Types.getTypeClass(type);
	}

	/**
	 * Builds a non-array, non-primitive object-content type whose literal is the simple name. For
	 * example, LocalDate.class gives literal "LocalDate", and the given class is kept as the
	 * content class.
	 */
	public LiteralType(Class<?> contentClass, String pluginKey) {
		this(contentClass.getSimpleName(), Types.CONTENT_OBJECT, false, pluginKey, false, contentClass);
	}

	public LiteralType(Class<?> contentClass) {
		this(contentClass, null);
	}

	@Override
	public String description() {
		return literal + " description";
	}

	@Override
	public String getLiteral() {
		return literal;
	}

	@Override
	public int getContentType() {
		return contentType;
	}

	@Override
	public String toString() {
		// Returns the inherited name field, not literal; key() returns the same field.
		return name;
	}

	@Override
	public boolean isArray() {
		return isArray;
	}

	@Override
	public String getParser() {
		return pluginParser;
	}

	@Override
	public Object key() {
		return name;
	}

	@Override
	public boolean isPrimitive() {
		return isPrimitive;
	}

	@Override
	public Class<?> getContentClass() {
		return contentClass;
	}

	/** Return the pre-computed type. */
	@Override
	public int getType() {
		return type;
	}

	/** Convert a string into an {@link ILiteralType} */
	public static ILiteralType getType(String dataType) {
		// A null input gives null; any other string goes to valueOf on the registered ILiteralType
		// plugin.
		return dataType == null ? null : Registry.getPlugin(ILiteralType.class).valueOf(dataType);
	}

	public static ILiteralType checkAndGetType(String dataType) {
		// Unlike getType, a null dataType throws NullPointerException with the message "No data
		// type provided" before any lookup.
		return ILiteralType.fromRegistry(Objects.requireNonNull(dataType, "No data type provided"));
	}

	public static String getLiteralPluginKey(Class<?> clazz) {
		String plugin = CLASS_TO_LITERAL_PLUGIN_VALUE.get(clazz);
		// Classes missing from the map fall back to their simple name, so String.class gives
		// "String".
		return plugin != null ? plugin : clazz.getSimpleName();
	}

}
