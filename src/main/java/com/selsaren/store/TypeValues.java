package com.selsaren.store;

import com.ixdaro.type.IFieldType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * The global default values of the types: the value a non-nullable field takes when no default is
 * declared for it.
 */
public class TypeValues {

	/** The global default value of the object fields */
	public static final Object GLOBAL_DEFAULT_OBJECT = "N/A";

	/** The global default value of the String fields */
	public static final String GLOBAL_DEFAULT_STRING = "N/A";

	/** The global default value of the {@link LocalDate} fields */
	public static final LocalDate GLOBAL_DEFAULT_LOCAL_DATE = LocalDate.EPOCH;

	/** The global default value of the {@link LocalTime} fields */
	public static final LocalTime GLOBAL_DEFAULT_LOCAL_TIME = LocalTime.MIDNIGHT;

	/** The global default value of the {@link LocalDateTime} fields */
	public static final LocalDateTime GLOBAL_DEFAULT_LOCAL_DATETIME = LocalDateTime.of(LocalDate.EPOCH, LocalTime.MIDNIGHT);

	/** The global default value of the timestamp fields */
	public static final Instant GLOBAL_DEFAULT_TIMESTAMP = Instant.EPOCH;

	/** The global default value of the {@link ZonedDateTime} fields */
	public static final ZonedDateTime GLOBAL_DEFAULT_ZONED_DATE_TIME = ZonedDateTime.of(GLOBAL_DEFAULT_LOCAL_DATETIME, ZoneOffset.UTC);

	private TypeValues() {
		// static values only
	}

	/**
	 * Gives the global default value of a type.
	 *
	 * @param type a type built by {@link Types}
	 * @return the global default value of the type, <code>null</code> for the array types that have none
	 */
	public static Object getGlobalDefaultValue(final int type) {
		if (Types.isArray(type)) {
			return null;
		}
		switch (Types.getContentType(type)) {
		case Types.CONTENT_BOOLEAN:
			return Boolean.FALSE;
		case Types.CONTENT_INT:
			return 0;
		case Types.CONTENT_LONG:
			return 0L;
		case Types.CONTENT_FLOAT:
			return 0f;
		case Types.CONTENT_DOUBLE:
			return 0d;
		case Types.CONTENT_STRING:
			return GLOBAL_DEFAULT_STRING;
		default:
			return GLOBAL_DEFAULT_OBJECT;
		}
	}

	/**
	 * Gives the global default value of a field type, taking its data class into account for the
	 * date and time types that share the object type.
	 *
	 * @param fieldType a field type
	 * @return the global default value of the type, <code>null</code> for the types that have none
	 */
	public static Object getGlobalDefaultValue(final IFieldType fieldType) {
		final Class<?> dataClass = fieldType.getDataClass();
		if (LocalDate.class.equals(dataClass)) {
			return GLOBAL_DEFAULT_LOCAL_DATE;
		} else if (LocalTime.class.equals(dataClass)) {
			return GLOBAL_DEFAULT_LOCAL_TIME;
		} else if (LocalDateTime.class.equals(dataClass)) {
			return GLOBAL_DEFAULT_LOCAL_DATETIME;
		} else if (Instant.class.equals(dataClass)) {
			return GLOBAL_DEFAULT_TIMESTAMP;
		} else if (ZonedDateTime.class.equals(dataClass)) {
			return GLOBAL_DEFAULT_ZONED_DATE_TIME;
		}
		return getGlobalDefaultValue(fieldType.getDataType());
	}

}
