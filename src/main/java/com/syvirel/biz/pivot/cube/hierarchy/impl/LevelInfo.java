/*
 * Holds the immutable description of one hierarchy level: its name, ordinal, selection field,
 * member data type, comparator, formatter, classification, level type and default member
 * properties. The constructor validates these inputs and derives three values: the comparator used
 * to order discriminators, the level type, and a function that parses a member name into a
 * discriminator of the level's data type. LevelInfoBuilder gathers the arguments and calls that
 * constructor, and from() seeds a builder from any existing ILevelInfo. Serialization goes through
 * SerializedLevelInfo, which flattens the field type and then rebuilds the level through the same
 * constructor on read.
 */
package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.util.impl.QfsStrings;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.ComparableComparator;
import com.syvirel.fwk.ordering.impl.DoubleComparator;
import com.syvirel.fwk.ordering.impl.FloatComparator;
import com.syvirel.fwk.ordering.impl.IntComparator;
import com.syvirel.fwk.ordering.impl.LongComparator;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;
import com.syvirel.fwk.ordering.impl.StringComparator;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/**
 * A <code>LevelInfo</code> object describes a level in a hierarchy, this contains default members properties, id, a discriminator field name, a default
 * comparator for members etc
 * The level knows its hierarchy and its dimension.
 */
public class LevelInfo implements ILevelInfo {

	private static final long serialVersionUID = 1691067552494160831L;

	/** The constant comparator */
	protected static final IComparator<Object> defaultComparator = new NaturalOrderComparator();

	/** The name. */
	protected final String name;

	/**
	 * The alias of the field which will be used to classify the records to find the member(s) of this level.
	 * <p>
	 * It may be null in the case of levels that don't have a selection field (cf {@link ILevelInfo#getSelectionField()}).
	 */
	private final String selectionField;

	/** The properties. */
	protected final Properties properties;

	/** The ordinal. */
	protected final int ordinal;

	/** The comparator */
	protected final IComparator<Object> comparator;

	/** The formatter */
	protected final String formatter;

	/** The specific members comparator */
	protected IComparator<IAxisMember> memberComparator;

	/** The classification type */
	protected final ClassificationType classificationType;

	/** The level type */
	protected final LevelType levelType;

	/** The data type of the underlying discriminator field. */
	private final IFieldType dataType;

	/** The Default members properties configuration */
	protected final Map<String, IProperty> memberProperties;

	/** The level's owner hierarchy */
	protected final IHierarchyInfo hierarchyInfo;

	/** Converter used to get a discriminator corresponding to the provided member name. */
	protected final Function<String, Object> nameToDiscriminatorConverter;

	/**
	 * Instantiates a new level info.
	 *
	 * @param name the name
	 * @param selectionField the alias of the field which will be used to classify the records to find the member(s) of this level
	 * @param properties the properties
	 * @param ordinal the ordinal
	 * @param dataType the field type
	 * @param comparator the comparator
	 * @param formatter the formatter
	 * @param classificationType the classification type
	 * @param levelType the level type
	 * @param memberProperties the member properties
	 * @param hierarchyInfo the hierarchy info
	 */
	public LevelInfo(String name, String selectionField, Properties properties, int ordinal, IFieldType dataType, IComparator<?> comparator, String formatter,
			ClassificationType classificationType, LevelType levelType, Map<String, IProperty> memberProperties, IHierarchyInfo hierarchyInfo) {
		// Validation runs in field order, so a bad name is reported before a bad selection field,
		// ordinal or data type.
		this.name = QfsStrings.requireNonNullNorBlank(name, "level name");
		this.selectionField = validateAndGetSelectionField(selectionField);
		if (ordinal < 0) {
			throw new IllegalArgumentException("Invalid ordinal for level " + name + ": " + ordinal);
		}
		this.ordinal = ordinal;
		// A null dataType fails here with a NullPointerException before any other field type
		// check; the builder defaults it to StandardTypes.OBJECT.
		if (dataType.isNullable()) {
			throw new IllegalArgumentException("Invalid fieldType for level " + name + ": fieldType should not be nullable.");
		}
		this.dataType = dataType;
		// Comparator choice: null picks a default from the data type, for example IntComparator
		// for an INTEGER level. A comparator equal to the natural-order one reuses that instance.
		// Anything else is wrapped so the data member sorts first. Type defaults are not wrapped.
		if (comparator == null) {
			this.comparator = getDefaultComparator(this.dataType);
		} else if (defaultComparator.equals(comparator)) {
			// Do not create a composite IComparator for no reason.
			this.comparator = defaultComparator;
		} else {
			this.comparator = new DiscriminatorComparator(comparator);
		}
		this.formatter = formatter;
		this.classificationType = classificationType;
		this.properties = properties;
		// When no level type is given it is derived from the classification:
		// ClassificationType.ALL gives LevelType.ALL, and any other classification, including
		// null, gives LevelType.REGULAR.
		if (levelType != null) {
			this.levelType = levelType;
		}else {
			if(ClassificationType.ALL == classificationType) {
				this.levelType = LevelType.ALL;
			}else {
				this.levelType = LevelType.REGULAR;
			}
		}
		// Null member properties become an empty map, so getMemberProperties never returns null.
		this.memberProperties = null != memberProperties ? memberProperties : Collections.emptyMap();
		this.hierarchyInfo = hierarchyInfo;
		// Built once per level and kept, so every call to getNameToDiscriminatorConverter returns
		// the same function instance.
		this.nameToDiscriminatorConverter = createNameToDiscriminatorConverter(hierarchyInfo, name, this.dataType);
	}

	/**
	 * Maps the builder's sentinel to a null selection field. A plain null is rejected, so leaving
	 * out the selection field must be requested explicitly through withoutSelectionField. Any
	 * other value must not be blank.
	 */
	private static String validateAndGetSelectionField(String value) {
		if(LevelInfoBuilder.LEVEL_WITHOUT_UNDERLYING_FIELD.equals(value)) {
			return null;
		}
		if(value == null) {
			// Null is checked after the sentinel because the sentinel is the only accepted way to
			// end up with a null field.
			throw new NullPointerException("Use LevelInfoBuilder#withoutSelectionField to create a level without underlying field");
		}
		return QfsStrings.requireNotBlank(value, "level selection field");
	}

	/** Creates a converter used to get a discriminator corresponding to the provided member name. */
	protected static Function<String, Object> createNameToDiscriminatorConverter(IHierarchyInfo hierarchyInfo, String levelName, IFieldType dataType) {
		// Chooses the parser from the content type. OBJECT levels get no converter at all, so
		// callers of getNameToDiscriminatorConverter must handle null. Content types outside the
		// listed cases make construction fail with the level and hierarchy names in the message.
		switch (dataType.getContentType()) {
			case OBJECT:
				return null;

			case BOOLEAN:
				return booleanConverter();

			case STRING:
				// String members use the name itself as the discriminator.
				return input -> input;

			case INTEGER:
				return intConverter();

			case LONG:
				return longConverter();

			case DOUBLE:
				return doubleConverter();

			case FLOAT:
				return floatConverter();

			default:
				throw new IllegalArgumentException(
						"The level " + levelName +
						" on hierarchy " + hierarchyInfo.getName() +
						" contains member of unsupported type : " + dataType +
						". The supported types are Object, String, boolean, int, long, double, float."
				);
		}
	}

	/**
	 * Parses with Float.valueOf; "1.5" gives 1.5f, and text that is not a number gives null rather
	 * than an exception.
	 */
	protected static Function<String, Object> floatConverter() {
		return input -> {
			try {
				return Float.valueOf(input);
			} catch (NumberFormatException e) {
				// It is not a float
				return null;
			}
		};
	}

	/**
	 * Same pattern as the float parser but yields a Double, so "2" becomes 2.0.
	 */
	protected static Function<String, Object> doubleConverter() {
		return input -> {
			try {
				return Double.valueOf(input);
			} catch (NumberFormatException e) {
				// It is not a double
				return null;
			}
		};
	}

	/**
	 * Parses with Long.valueOf; "42" gives 42L, while "4.2" or text past the long range throws
	 * NumberFormatException inside, which becomes null.
	 */
	protected static Function<String, Object> longConverter() {
		return input -> {
			try {
				return Long.valueOf(input);
			} catch (NumberFormatException e) {
				// It is not a long
				return null;
			}
		};
	}

	/**
	 * Parses with Integer.valueOf; "7" gives 7, while "3000000000" overflows int, throws
	 * NumberFormatException inside, and so yields null.
	 */
	protected static Function<String, Object> intConverter() {
		return input -> {
			try {
				return Integer.valueOf(input);
			} catch (NumberFormatException e) {
				// It is not an integer
				return null;
			}
		};
	}

	/**
	 * Matches case-insensitively, so "TRUE" and "False" both parse. Every other input, null
	 * included, yields null because equalsIgnoreCase returns false.
	 */
	protected static Function<String, Object> booleanConverter() {
		return input -> {
			if ("true".equalsIgnoreCase(input)) {
				return Boolean.TRUE;
			} else if ("false".equalsIgnoreCase(input)) {
				return Boolean.FALSE;
			}
			// It is not a boolean
			return null;
		};
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public int getOrdinal() {
		return this.ordinal;
	}

	@SuppressWarnings("unchecked")
	@Override
	public IComparator<Object> getComparator() {
		return this.comparator;
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultFormatter() {
		return this.formatter;
	}

	@Override
	public ClassificationType getClassificationType() {
		return classificationType;
	}

	@Override
	public LevelType getLevelType(){
		return this.levelType;
	}

	/**
	 * Default member properties configuration.
	 */
	@Override
	public Map<String, IProperty> getMemberProperties() {
		return this.memberProperties;
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return this.hierarchyInfo;
	}

	@Override
	public Object getUnknownMemberDiscriminator() {
		// Unknown members take the data type's default value as their discriminator.
		return dataType.getDefaultValue();
	}

	/** {@inheritDoc} */
	@Override
	public Function<String, Object> getNameToDiscriminatorConverter() {
		return this.nameToDiscriminatorConverter;
	}

	@Override
	public LevelIdentifier getIdentifier() {
		// Needs a non-null hierarchy whose dimension info is set; the identifier is the triple of
		// dimension name, hierarchy name and level name.
		return new LevelIdentifier(getHierarchyInfo().getDimensionInfo().getName(), getHierarchyInfo().getName(), getName());
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Like getIdentifier, this dereferences hierarchyInfo and its dimension, so it fails on a
		// level built without a hierarchy.
		return QfsToStringBuilder.describe(this)
				.append("id", LevelIdentifier.toDescription(
						this.hierarchyInfo.getDimensionInfo().getName(),
						this.hierarchyInfo.getName(),
						this.name))
				.append("ordinal", this.ordinal)
				.toString();
	}

	/**
	 * Inner, non-static class: it orders axis members by their discriminators through the
	 * enclosing level's comparator.
	 */
	protected class MemberComparator implements IComparator<IAxisMember> {

		private static final long serialVersionUID = 8655349848855315096L;

		@Override
		public String getType() {
			return "MEMBER";
		}

		@Override
		public int compare(IAxisMember m1, IAxisMember m2) {
			return comparator.compare(m1.getDiscriminator(), m2.getDiscriminator());
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj) {
				return true;
			}
			else if(obj == null) {
				return false;
			}
			// Equality is by class alone, so two instances count as equal even when they belong to
			// different levels with different comparators.
			return getClass() == obj.getClass();
		}

		@Override
		public int hashCode() {
			return getClass().hashCode();
		}
	}

	/**
	 * Decorator for a comparator which wraps the underlying comparator using a DataMember-aware
	 * decorator that always puts the data member discriminator value
	 * before all other values, regardless of the specified comparator.
	 */
	public static class DiscriminatorComparator implements IComparator<Object> {

		private static final long serialVersionUID = 5278718609153482244L;

		/** The type of the underlying comparator */
		public static final String type = "DiscriminatorComparator";

		/** The underlying comparator */
		protected final IComparator<Object> underlyingComparator;

		/**
		 * Constructor.
		 * Note: this constructor is safe to use even if the underlying comparator is already a DiscriminatorComparator.
		 *
		 * @param underlyingComparator The underlying comparator
		 */
		public DiscriminatorComparator(IComparator<?> underlyingComparator) {
			// unwrap the comparator if it is already a Discriminator comparator
			this.underlyingComparator = (IComparator<Object>) unwrap(underlyingComparator);
		}

		/**
		 * Unwraps recursively so nested wrappers collapse: wrapping a wrapper around comparator c
		 * still stores c directly. The check is on the exact class, so subclasses of
		 * DiscriminatorComparator are kept as they are.
		 */
		protected static IComparator<?> unwrap(IComparator<?> comparator) {
			if(comparator.getClass() == DiscriminatorComparator.class) {
				return unwrap(((DiscriminatorComparator) comparator).underlyingComparator);
			}
			return comparator;
		}

		public IComparator<Object> getUnderlyingComparator() {
			return underlyingComparator;
		}

		@Override
		public String getType() {
			return type;
		}

		/**
		 * Worked cases: ("_DATAMEMBER_", 5) gives -1, (5, "_DATAMEMBER_") gives 1, and two data
		 * member values give 0. The underlying comparator only ever sees pairs that contain no
		 * data member value.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			if("_DATAMEMBER_".equals(o1)) {
				if("_DATAMEMBER_".equals(o2)) {
					return 0;
				} else {
					// Data member comes before other members.
					return -1;
				}
			}
			else if("_DATAMEMBER_".equals(o2)) {
				return 1;
			}
			else {
				return underlyingComparator.compare(o1, o2);
			}
		}

		/**
		 * Depends only on the underlying comparator, giving 31 + its hash, which stays consistent
		 * with equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + underlyingComparator.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Exact class match, so a subclass instance is never equal to a plain
			// DiscriminatorComparator even when both wrap the same comparator.
			if (getClass() != obj.getClass())
				return false;
			DiscriminatorComparator other = (DiscriminatorComparator) obj;
			if (!underlyingComparator.equals(other.underlyingComparator))
				return false;
			return true;
		}

	}

	@Override
	public String getSelectionField() {
		return selectionField;
	}

	/**
	 * @return the data type of the members of this level
	 */
	@Override
	public IFieldType getDataType() {
		return this.dataType;
	}

	/**
	 * Entry point for building levels, since the builder's constructor is package-private. Name,
	 * ordinal and hierarchy are set here; the caller must still set a selection field or call
	 * withoutSelectionField before build.
	 */
	public static LevelInfoBuilder builder(String name, int ordinal, IHierarchyInfo hierarchyInfo) {
		return new LevelInfoBuilder()
				.name(name)
				.ordinal(ordinal)
				.hierarchyInfo(hierarchyInfo);
	}

	/**
	 * A null selection field is mapped back to the sentinel so that the rebuilt level passes
	 * validateAndGetSelectionField. The copied comparator may already be a
	 * DiscriminatorComparator; the constructor wraps it again, but unwrap collapses the nesting.
	 */
	public static LevelInfoBuilder from(ILevelInfo levelInfo) {
		return LevelInfo.builder(levelInfo.getName(), levelInfo.getOrdinal(), levelInfo.getHierarchyInfo())
				.selectionField(Objects.requireNonNullElse(levelInfo.getSelectionField(), LevelInfoBuilder.LEVEL_WITHOUT_UNDERLYING_FIELD))
				.properties(levelInfo.getProperties())
				.dataType(levelInfo.getDataType())
				.comparator(levelInfo.getComparator())
				.formatter(levelInfo.getDefaultFormatter())
				.classificationType(levelInfo.getClassificationType())
				.levelType(levelInfo.getLevelType())
				.memberProperties(levelInfo.getMemberProperties());
	}

	/**
	 * Collects constructor arguments and performs no validation itself; every check happens when
	 * build calls the LevelInfo constructor.
	 */
	public static class LevelInfoBuilder {
		private String name;
		private String selectionField;
		private Properties properties;
		private int ordinal;
		private IComparator<?> comparator;
		private String formatter;
		private LevelType levelType;
		private Map<String, IProperty> memberProperties;
		private IHierarchyInfo hierarchyInfo;

		/**
		 * Defaults apply when the setter is not called: STANDARD classification, OBJECT data type
		 * and ordinal 0. The other fields stay null, and the constructor handles a null
		 * comparator, level type or member property map.
		 */
		private ClassificationType classificationType = ClassificationType.STANDARD;
		private IFieldType dataType = StandardTypes.OBJECT;

		/** Used by {@link LevelInfo#from(ILevelInfo)} to preserve the absence of selection field */
		private static final String LEVEL_WITHOUT_UNDERLYING_FIELD = "this is not the field alias you are looking for /?\\";

		public LevelInfoBuilder withoutSelectionField() {
			return this.selectionField(LEVEL_WITHOUT_UNDERLYING_FIELD);
		}

		LevelInfoBuilder() {}

		public LevelInfoBuilder name(String name) {
			this.name = name;
			return this;
		}

		public LevelInfoBuilder selectionField(String selectionField) {
			this.selectionField = selectionField;
			return this;
		}

		public LevelInfoBuilder properties(Properties properties) {
			this.properties = properties;
			return this;
		}

		public LevelInfoBuilder ordinal(int ordinal) {
			this.ordinal = ordinal;
			return this;
		}

		public LevelInfoBuilder dataType(IFieldType dataType) {
			this.dataType = dataType;
			return this;
		}

		public LevelInfoBuilder comparator(IComparator<?> comparator) {
			this.comparator = comparator;
			return this;
		}

		public LevelInfoBuilder formatter(String formatter) {
			this.formatter = formatter;
			return this;
		}

		public LevelInfoBuilder classificationType(ClassificationType classificationType) {
			this.classificationType = classificationType;
			return this;
		}

		public LevelInfoBuilder levelType(LevelType levelType) {
			this.levelType = levelType;
			return this;
		}

		public LevelInfoBuilder memberProperties(Map<String, IProperty> memberProperties) {
			this.memberProperties = memberProperties;
			return this;
		}

		public LevelInfoBuilder hierarchyInfo(IHierarchyInfo hierarchyInfo) {
			this.hierarchyInfo = hierarchyInfo;
			return this;
		}

		/**
		 * Any validation failure from the constructor, such as a blank name, negative ordinal,
		 * nullable data type or unset selection field, surfaces here.
		 */
		public LevelInfo build() {
			return new LevelInfo(
					name,
					selectionField,
					properties,
					ordinal,
					dataType,
					comparator,
					formatter,
					classificationType,
					levelType,
					memberProperties,
					hierarchyInfo
			);
		}

		public String toString() {
			return "LevelInfo.LevelInfoBuilder(name=" + this.name + ", selectionField=" + this.selectionField + ", properties=" + this.properties + ", ordinal=" + this.ordinal + ", dataType=" + this.dataType + ", comparator=" + this.comparator + ", formatter=" + this.formatter + ", classificationType=" + this.classificationType + ", levelType=" + this.levelType + ", memberProperties=" + this.memberProperties + ", hierarchyInfo=" + this.hierarchyInfo + ")";
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		// Uses instanceof together with canEqual, so a subclass that overrides canEqual can refuse
		// equality with a plain LevelInfo and keep equals symmetric.
		if (!(o instanceof LevelInfo)) return false;
		final LevelInfo other = (LevelInfo) o;
		if (!other.canEqual((Object) this)) return false;
		if (this.getOrdinal() != other.getOrdinal()) return false;
		final Object this$name = this.getName();
		final Object other$name = other.getName();
		if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
		final Object this$selectionField = this.getSelectionField();
		final Object other$selectionField = other.getSelectionField();
		if (this$selectionField == null ? other$selectionField != null : !this$selectionField.equals(other$selectionField)) return false;
		final Object this$properties = this.getProperties();
		final Object other$properties = other.getProperties();
		if (this$properties == null ? other$properties != null : !this$properties.equals(other$properties)) return false;
		final Object this$comparator = this.getComparator();
		final Object other$comparator = other.getComparator();
		if (this$comparator == null ? other$comparator != null : !this$comparator.equals(other$comparator)) return false;
		final Object this$formatter = this.formatter;
		final Object other$formatter = other.formatter;
		if (this$formatter == null ? other$formatter != null : !this$formatter.equals(other$formatter)) return false;
		final Object this$memberComparator = this.memberComparator;
		final Object other$memberComparator = other.memberComparator;
		// Reads the memberComparator field directly because it has no getter; it is one of the
		// compared fields.
		if (this$memberComparator == null ? other$memberComparator != null : !this$memberComparator.equals(other$memberComparator)) return false;
		final Object this$classificationType = this.getClassificationType();
		final Object other$classificationType = other.getClassificationType();
		if (this$classificationType == null ? other$classificationType != null : !this$classificationType.equals(other$classificationType)) return false;
		final Object this$levelType = this.getLevelType();
		final Object other$levelType = other.getLevelType();
		if (this$levelType == null ? other$levelType != null : !this$levelType.equals(other$levelType)) return false;
		final Object this$dataType = this.getDataType();
		final Object other$dataType = other.getDataType();
		if (this$dataType == null ? other$dataType != null : !this$dataType.equals(other$dataType)) return false;
		final Object this$memberProperties = this.getMemberProperties();
		final Object other$memberProperties = other.getMemberProperties();
		if (this$memberProperties == null ? other$memberProperties != null : !this$memberProperties.equals(other$memberProperties)) return false;
		final Object this$hierarchyInfo = this.getHierarchyInfo();
		final Object other$hierarchyInfo = other.getHierarchyInfo();
		if (this$hierarchyInfo == null ? other$hierarchyInfo != null : !this$hierarchyInfo.equals(other$hierarchyInfo)) return false;
		final Object this$nameToDiscriminatorConverter = this.getNameToDiscriminatorConverter();
		final Object other$nameToDiscriminatorConverter = other.getNameToDiscriminatorConverter();
		// The converter is compared with its own equals, so both levels must hold converters that
		// report themselves equal.
		if (this$nameToDiscriminatorConverter == null ? other$nameToDiscriminatorConverter != null : !this$nameToDiscriminatorConverter.equals(other$nameToDiscriminatorConverter))
			return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof LevelInfo;
	}

	@Override
	public int hashCode() {
		// Folds the same fields that equals compares, in the same order, each step as result * 59
		// + field hash, with 43 standing in for null.
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + this.getOrdinal();
		final Object $name = this.getName();
		result = result * PRIME + ($name == null ? 43 : $name.hashCode());
		final Object $selectionField = this.getSelectionField();
		result = result * PRIME + ($selectionField == null ? 43 : $selectionField.hashCode());
		final Object $properties = this.getProperties();
		result = result * PRIME + ($properties == null ? 43 : $properties.hashCode());
		final Object $comparator = this.getComparator();
		result = result * PRIME + ($comparator == null ? 43 : $comparator.hashCode());
		final Object $formatter = this.formatter;
		result = result * PRIME + ($formatter == null ? 43 : $formatter.hashCode());
		final Object $memberComparator = this.memberComparator;
		result = result * PRIME + ($memberComparator == null ? 43 : $memberComparator.hashCode());
		final Object $classificationType = this.getClassificationType();
		result = result * PRIME + ($classificationType == null ? 43 : $classificationType.hashCode());
		final Object $levelType = this.getLevelType();
		result = result * PRIME + ($levelType == null ? 43 : $levelType.hashCode());
		final Object $dataType = this.getDataType();
		result = result * PRIME + ($dataType == null ? 43 : $dataType.hashCode());
		final Object $memberProperties = this.getMemberProperties();
		result = result * PRIME + ($memberProperties == null ? 43 : $memberProperties.hashCode());
		final Object $hierarchyInfo = this.getHierarchyInfo();
		result = result * PRIME + ($hierarchyInfo == null ? 43 : $hierarchyInfo.hashCode());
		final Object $nameToDiscriminatorConverter = this.getNameToDiscriminatorConverter();
		result = result * PRIME + ($nameToDiscriminatorConverter == null ? 43 : $nameToDiscriminatorConverter.hashCode());
		return result;
	}

	/**
	 * Replaces this level by a serialized view of the level when serializing.
	 */
	@SuppressWarnings({"unused", "RedundantSuppression", "SameReturnValue"})
	private Object writeReplace() throws ObjectStreamException {
		// Serializes a flat proxy instead of this object. The field type is split into its type
		// code, data class and default value, and an absent selection field is stored as the
		// sentinel so that readResolve passes validation.
		return new SerializedLevelInfo(
				this.name,
				Objects.requireNonNullElse(selectionField, LevelInfoBuilder.LEVEL_WITHOUT_UNDERLYING_FIELD),
				this.properties,
				this.ordinal,
				this.comparator,
				this.formatter,
				this.memberComparator,
				this.classificationType,
				this.levelType,
				this.dataType.getDataType(),
				this.dataType.getDataClass(),
				this.dataType.getDefaultValue(),
				this.memberProperties,
				this.hierarchyInfo
		);
	}

	/**
	 * Provides a default comparator for the level content.
	 *
	 * @param fieldType the field type of the level
	 * @return the comparator matching the content type, the natural order comparator by default
	 */
	@SuppressWarnings("unchecked")
	protected static IComparator<Object> getDefaultComparator(IFieldType fieldType) {
		// For OBJECT content, the data class decides: a Comparable class such as String gets
		// ComparableComparator, and other classes get the natural-order fallback. Content types
		// without a case, BOOLEAN among them, also fall back to natural order.
		switch (fieldType.getContentType()) {

			case OBJECT:
				// Use `ComparableComparator` if data implements `Comparable`
				if (Comparable.class.isAssignableFrom(fieldType.getDataClass())) {
					return new ComparableComparator();
				} else {
					return defaultComparator;
				}

			case STRING:
				// The raw cast lets the String-typed comparator be returned as a comparator of
				// Object.
				return (IComparator) new StringComparator();

			case INTEGER:
				return new IntComparator();

			case LONG:
				return new LongComparator();

			case DOUBLE:
				return new DoubleComparator();

			case FLOAT:
				return new FloatComparator();

			default:
				return defaultComparator;
		}
	}

	/**
	 * Serialized view of the Level, resolved back into a {@link LevelInfo} on deserialization.
	 */
	@SuppressWarnings({"WeakerAccess", "unused", "RedundantSuppression"})
	@Data
	@AllArgsConstructor
	@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
	private static final class SerializedLevelInfo implements Serializable {

		// Only this proxy's fields are written to the stream, and LevelInfo is rebuilt from them
		// on read.
		private static final long serialVersionUID = 60000L;

		String name;
		String selectionField;
		Properties properties;
		int ordinal;
		IComparator<Object> comparator;
		String formatter;
		IComparator<IAxisMember> memberComparator;
		ClassificationType classificationType;
		LevelType levelType;
		int dataType;
		Class<?> dataClass;
		Object defaultValue;
		Map<String, IProperty> memberProperties;
		IHierarchyInfo hierarchyInfo;

		@SuppressWarnings("RedundantSuppression")
		private Object readResolve() throws ObjectStreamException {
			// Rebuilds the level through the public constructor, so every validation and
			// derivation runs again on deserialization, including a new name converter and
			// comparator choice.
			return new LevelInfo(
					name,
					selectionField,
					properties,
					ordinal,
					defaultValue == null
							? FieldType.nullable(dataType, dataClass)
							//noinspection unchecked
							: (IFieldType) FieldType.unsafeType(dataType, dataClass, defaultValue),
					comparator,
					formatter,
					classificationType,
					levelType,
					memberProperties,
					hierarchyInfo
			);
		}
	}
}
