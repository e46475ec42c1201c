package com.syvirel.biz.pivot.cube.hierarchy;

import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.type.IFieldType;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.ordering.IComparator;

import java.io.Serializable;
import java.util.Map;
import java.util.function.Function;

/**
 * Meta-data exposed about an {@link com.syvirel.biz.pivot.cube.hierarchy.ILevel level}.
 *
 */
public interface ILevelInfo extends IOlapElement, Serializable {

  /**
   * Supported classification types.
   */
  enum ClassificationType {

    /**
     *
     * A classification which can receive data from all source types.<p></p>
     * Example: a country from France.
     */
    STANDARD(true, true, false),

    /**
     * Is only computed from other classification points, for this {@link IAxisHierarchy} :
     * All, Time.Years, Time.Months.<p></p>
     * Example: Entire France country, 2016 of a year classification.
     */
    ALL(false, false, false),

    /**
     * Classification which cannot receive data from any fact source type.
     * <p>
     *     This classification type shall only be used for sub-classification of {@link ILevelInfo} of {@link ILevelInfo.LevelType#TIME} member {@link ITimeHierarchyConstants#YEARS},{@link ITimeHierarchyConstants#HALF_YEARS},{@link ITimeHierarchyConstants#QUARTERS},
     *     {@link ITimeHierarchyConstants#MONTHS},{@link ITimeHierarchyConstants#WEEKS},{@link ITimeHierarchyConstants#DAYS},{@link ITimeHierarchyConstants#HOURS},{@link ITimeHierarchyConstants#MINUTES},{@link ITimeHierarchyConstants#SECONDS} member type.
     * </p>
     * Example: Month `3` or Year `2006`.
     */
    NO_CLASSIFICATION(false, false, true),

    /**
     * A classification type which is valid from any source.
     * <p>
     *   Used for {@link ILevel#EPOCH_LEVEL_NAME} and {@link ITimeHierarchyConstants#TIME} level which are valid from all sources.
     * </p>
     */
    FACTLESS_ON_ISOLATED_STORE(true, false, true);

    /**
     * Each constant fixes three flags in the order (contributionAware, inProvider, expand).
     * STANDARD is (true, true, false) and ALL is (false, false, false). NO_CLASSIFICATION is
     * (false, false, true) and FACTLESS_ON_ISOLATED_STORE is (true, false, true). So only STANDARD
     * can be in the provider tree.
     */
    private final boolean contributionAware;
    private final boolean inProvider;
    /**
     * The expand flag is what isAnalysis() returns; the field name and the getter name differ.
     */
    private final boolean expand;

    /**
     * The parameter order must match the constant arguments above. Swapping two booleans compiles
     * silently and changes every constant's behaviour.
     */
    ClassificationType(boolean contributionAware, boolean inProvider, boolean expand) {
      this.contributionAware = contributionAware;
      this.inProvider = inProvider;
      this.expand = expand;
    }


    /**
     * If the classification should be contributed to for the {@link IAxisHierarchy}
     * that have the store associated with this {@link ClassificationType} as their fact table store.
     *
     * @return If the classification type is valid for contribution or not.
     * @see #isAnalysis()
     * @see #canBeInProvider()
     */
    public boolean shouldBeContributedTo() {
      // True for STANDARD and FACTLESS_ON_ISOLATED_STORE only.
      return this.contributionAware;
    }

    /**
     * If the hierarchy can have this {@link ClassificationType} and be in the provider tree.
     *
     * @return If the classification should be contributed to or not.
     */
    public boolean canBeInProvider() {
      // True for STANDARD only.
      return this.inProvider;
    }

    /**
     * If the hierarchy does not belongs to the flat structure and is analysis.
     *
     * @return If classification type is analysis.
     */
    public boolean isAnalysis() {
      // True for NO_CLASSIFICATION and FACTLESS_ON_ISOLATED_STORE only.
      return this.expand;
    }
  }

  /**
   * Supported level types.
   */
  enum LevelType {

    /** No specific type. */
    REGULAR(0),

    /** All level. */
    ALL(1), /* 1 */

    /** The root of any Simulation branching hierarchy. */
    TIME(4), /* 2^2 */

    /** Time.Years member type , a definite number of YEARS Member. */
    TIME_YEARS(20),

    /** Time.HalfYears member type, a definite number of HalfYears Member. */
    TIME_HALF_YEAR(36),

    /** Time.Quarters member type, a definite number of QUARTER Member. */
    TIME_QUARTERS(68),

    /** Time.Months member type, a definite number of MONTH Member. */
    TIME_MONTHS(132),

    /** Time.Weeks member type, a definite number of WEEKS Member. */
    TIME_WEEKS(260),

    /** Time.Days member type, a definite number of DAYS Member. */
    TIME_DAYS(516),

    /** Time.Hours member type, a definite number of HOURS Member. */
    TIME_HOURS(772),

    /** Time.Minutes member type, a definite number of MINUTES Member. */
    TIME_MINUTES(1028),

    /** Time.Seconds member type, a definite number of SECONDS Member. */
    TIME_SECONDS(2052),

    /** An undefined number of subdivisions. */
    TIME_UNDEFINED(4100),

    /** This level represents all the values for the concept of GEOGRAPHY. */
    GEO_CONTINENT(8193), /* 2^13 + 1 */

    /** This level represents all the values for the concept of GEOGRAPHY. */
    GEO_REGION(8194), /* 2^13 + 2 */

    /** This level represents all the values for the concept of GEOGRAPHY. */
    GEO_COUNTRY(8195),

    /** This level represents all the values for the concept of GEOGRAPHY. */
    GEO_STATE_OR_PROVINCE(8196),

    /** This level represents all the values for the concept of GEOGRAPHY. */
    GEO_COUNTY(8197),

    /** This level represents all the values for the concept of GEOGRAPHY. */
    GEO_CITY(8198),

    /** This level represents all the values for the concept of GEOGRAPHY. */
    GEO_POSTALCODE(8199),

    /** This level represents all the values for the concept of GEOGRAPHY. */
    GEO_POINT(8200),

    /** The organization unit member. */
    ORG_UNIT(4113), /* 2^12 + 2^0 + 2^4 */

    /** The human resource concept. */
    BOM_RESOURCE(4114), /* 2^12 + 2^1 + 2^4 */

    /** Represents all the metrics for the concept QUANTITATIVE. */
    QUANTITATIVE(4115), /* 2^12 + 2^0 + 2^1 + 2^4 */

    /** Represents all the metrics for the concept ACCOUNT. */
    ACCOUNT(4116), /* 2^12 + 2^2 + 2^4 */

    /** This level represents the concept CUSTOMER. */
    CUSTOMER(4129),

    /** This level represents the concept CUSTOMER GROUP. */
    CUSTOMER_GROUP(4130),

    /** This level represents the concept CUSTOMER HOUSEHOLD. */
    CUSTOMER_HOUSEHOLD(4131),

    /** This level represents the concept PRODUCT. */
    PRODUCT(4145),

    /** This level represents the concept PRODUCT GROUP. */
    PRODUCT_GROUP(4146),

    /** This level represents the concept SCENARIO. */
    SCENARIO(4117), /* 2^12 + 2^0 + 2^2 + 2^4 */

    /** This level represents the concept UTILITY. */
    UTILITY(4118), /* 2^12 + 2^1 + 2^2 + 2^4 */

    /** This level represents the concept Person in an HR context. */
    PERSON(4161),

    /** This level represents the concept Company in an HR context. */
    COMPANY(4162),

    /** This level represents the concept CURRENCY. */
    CURRENCY_SOURCE(4177), /* 2^12 + 2^0 + 2^6 + 2^4 */

    /** This level represents the concept CURRENCY. */
    CURRENCY_DESTINATION(4178), /* 2^12 + 2^1 + 2^6 + 2^4 */

    /** Represents all the hierarchies for the concept CHANNEL. */
    CHANNEL(4193),

    /** Represents all the hierarchies for the concept REPRESENTATIVE. */
    REPRESENTATIVE(4194),

    /** Represents all the hierarchies for the concept PROMOTION. */
    PROMOTION(4209);

    /** Code. */
    protected final int code;

    /**
     * Constructor
     *
     * @param code code
     */
    LevelType(int code) {
      // Codes are fixed numbers, independent of declaration order, and each constant's code is
      // distinct. All time codes include 4 (2^2): TIME_YEARS 20 = 16 + 4, TIME_MONTHS 132 = 128 +
      // 4, TIME_HOURS 772 = 512 + 256 + 4. Geography codes are 8192 + n, with n from 1 to 8.
      // ORG_UNIT is 4113 = 4096 + 16 + 1.
      this.code = code;
    }

    /**
     * Returns code.
     *
     * @return code
     */
    public int getCode() {
      // This is the fixed code, not ordinal(). For example, TIME has ordinal 2 but code 4, so
      // reordering constants leaves codes unchanged.
      return code;
    }
  }

  /**
   * @return the ordinal of the level in the {@link IHierarchyInfo hierarchy} it belongs to (0 if
   * the root level)
   */
  int getOrdinal();

  /**
   * @return the comparator to use when sorting the levels members
   */
  IComparator<Object> getComparator();

  /**
   * @return the ClassificationType describing the role of the level in branch comparison and
   * analysis.
   */
  ClassificationType getClassificationType();

  /**
   * @return the LevelType describing the role of the level in time navigation.
   */
  LevelType getLevelType();

  /**
   * @return a map of the properties associated to the column ( as the key) and their values (at the
   * index of the key)
   */
  Map<String, IProperty> getMemberProperties();

  /**
   * @return the IHierarchyInfo to which the level belongs to.
   */
  IHierarchyInfo getHierarchyInfo();

  /**
   * get the level information. We recommend using {@link #getIdentifier()},
   * rather than the methods defined above to retrieve information about a level and its owner
   * hierarchy.
   * An identifier is a "lite" version of the level info, containing only the information
   * required to uniquely identify its owner hierarchy and itself.
   * @return the level info.
   */
  LevelIdentifier getIdentifier();

  /**
   * The unknown member discriminator applying to this level. If this level is the All level, its
   * discriminator is considered as null.
   *
   * @return unknown member name
   */
  Object getUnknownMemberDiscriminator();

  /**
   * @return the selection field of the level.
   */
  String getSelectionField();

  /**
   * @return the type of the selection field associated to this level.
   */
  IFieldType getDataType();

  /**
   * Default implementations depends on {@link #getDataType()}.
   *
   * @return A conversion function from string value to the object type of the selection field of this level.
   */
  Function<String, Object> getNameToDiscriminatorConverter();

  /**
   * @return the default formatter for displaying data of this level.
   */
  String getDefaultFormatter();

  /**
   * @return details about this level
   */
  default String getDetails() {
    // Example output: `Month`[2] in hierarchy `Time/Calendar`[0]. The hierarchy info and its
    // dimension info must be non-null, or this throws NullPointerException.
    return String.format("`%s`[%d] in hierarchy `%s/%s`[%d]", this.getName(), this.getOrdinal(),
        this.getHierarchyInfo().getDimensionInfo().getName(), this.getHierarchyInfo().getName(), this.getHierarchyInfo().getOrdinal());
  }
}
