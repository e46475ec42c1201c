package com.syvirel.biz.pivot.cube.formatter;

import com.ixdaro.annotations.DeprecatedApi;
import com.syvirel.fwk.format.IFormatter;

import java.util.Locale;
import java.util.Map;

/**
 *
 * A {@link ICubeFormatter} provides methods to produce user friendly formatted outputs
 * from internal cube objects.
 *
 * These formatted outputs can be labels for {@link IMdxLevelVersion}, {@link IMdxHierarchy}
 * and/or {@link IDimension}, or they can be textual representation of measures values.
 *
 * A {@link ICubeFormatter} is completely data type agnostic, and may provide safe default
 * implementations in most cases.
 * Of course, some classes implementing {@link ICubeFormatter} interface may also provide
 * more specialized implementation, based on data type-specific formatting.
 *
 *
 */
public interface ICubeFormatter {

	/**
	 * Format the given Cube dimension name into a user friendly String.
	 *
	 * @param dimentionName the dimension name
	 * @return the user friendly caption for the provided name (default result is {@code dimensionName})
	 */
	String getDimensionCaption(String dimentionName);

	/**
	 * Format the given hierarchy name into a user friendly String.
	 *
	 * @param dimentionName the owner dimension name
	 * @param hierarchyName the hierarchy name
	 * @return the user friendly caption for the provided name (default result is {@code hierarchyName})
	 */
	String getHierarchyCaption(String dimentionName, String hierarchyName);

	/**
	 * Format the given level name into a user friendly String.
	 *
	 * @param dimentionName the owner dimension name
	 * @param hierarchyName the owner hierarchy name
	 * @param levelName the level name
	 * @return the user friendly caption for the provided name (default result is {@code levelName})
	 */
	String getLevelCaption(String dimentionName, String hierarchyName, String levelName);

	/**
	 * Format the given measure group name into a user friendly String.
	 *
	 * @param groupName the group name
	 * @return the user friendly caption for the provided name (default result is {@code groupName})
	 */
	String getMeasureGroupCaption(String groupName);

	/**
	 * Format the given Cube name into a user friendly String.
	 *
	 * @return the user friendly caption for this cube name (default result is {@code cubeName})
	 */
	String getCubeCaption();

	/**
	 * Format the given drillthough field name into a user friendly String.
	 *
	 * @param fieldName the field name
	 * @return the user friendly caption for the provided name (default result is {@code fieldName})
	 */
	String getDrillthoughCaption(String fieldName);

	/**
	 * Format the given array of measures names into user friendly String.
	 *
	 * This array is supposed to be the state returned by {@code IMdxContext.getMeasures()}.
	 *
	 * @return the user friendly captions
	 *
	 * @deprecated use {@link ICubeFormatter#getMeasureCaption(String)} instead
	 */
	@DeprecatedApi(forRemoval = "6.1.0")
	@Deprecated(forRemoval = true)
	Map<String, String> getMeasureCaptions();

	/**
	 * Caption for the given measure.
	 *
	 * @param measure The name of the measure
	 * @return The caption matching this measure
	 */
	default String getMeasureCaption(final String measure) {
		// This default depends on the deprecated getMeasureCaptions(), so an implementation must
		// still provide that map. It returns null, not the measure name, when the measure has no
		// entry.
		return getMeasureCaptions().get(measure);
	}

	/**
	 * Format the given {@link IMdxCalculatedMember} into user friendly String.
	 *
	 * @param dimentionName the owner dimension name
	 * @param hierarchyName the owner hierarchy name
	 * @param levelName the owner level name
	 * @param memberName the member name
	 * @return the user friendly caption for the provided {@link IMdxCalculatedMember} (default result is {@code memberName})
	 */
	String getCalculatedMemberCaption(String dimentionName, String hierarchyName, String levelName, String memberName);

	// Folder captions
	String getFolderCaption(String folderName);

	/**
	 * Format the given {@link IMdxNamedSet} into user friendly String.
	 *
	 * @param setName the set name
	 * @return the user friendly caption for the set (default result is {@code setName})
	 */
	String getSetCaption(String setName);

	/**
	 * Format the given KPI name into user friendly String.
	 *
	 * @param kpiCaption the KPI name
	 * @return the user friendly caption for the KPI (default result is {@code kpiCaption})
	 */
	String getKpiCaption(String kpiCaption);

	/**
	 * Format the given cube item property name into a user friendly String.
	 *
	 * @param description the cube item property name
	 * @return the user friendly caption for the cube item description (default result is {@code description})
	 */
	String getDescription(String description);

	// Formatters

	/**
	 * Returns the formatter registered under the given unique name.
	 *
	 * @param uniqueName the unique name
	 * @return the formatter registered under this unique name
	 * @deprecated since 6.0.0. Use {@link #getLevelFormatter(String, String, String)} or {@link #getMeasureFormatter(String)} instead. <br>
	 * 		The last minor release where this method exists is 6.1.0.
	 */
	@DeprecatedApi(forRemoval = "6.1.0")
	@Deprecated(forRemoval = true, since = "6.0.0")
	IFormatter getFormatter(String uniqueName);

	/**
	 * Returns all the formatters registered, as a Map where keys are formatter identifiers while values are formatters.
	 *
	 * @return The raw formatters of this cube, mapped by their id.
	 */
	Map<String, IFormatter> getFormatters();

	/**
	 * @param dimensionName Name of the dimension owning the hierarchy
	 * @param hierarchyName Name of the hierarchy owning the level
	 * @param levelName Level name
	 * @return The formatter for this level or <code>null</code>.
	 */
	IFormatter getLevelFormatter(String dimensionName, String hierarchyName, String levelName);

	/**
	 * @param measure Name of the measure
	 * @return the formatter for this measure or <code>null</code>.
	 */
	IFormatter getMeasureFormatter(String measure);

	/**
	 * @return The locale on which this {@link ALocalizable} has been initiated.
	 */
	Locale getLocale();

}
