package com.syvirel.biz.pivot.cube.formatter.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.impl.ALocalizable;

import java.util.Locale;

/**
 *
 * Abstract default implementation of {@link ICubeFormatter}
 * which provides basic utility methods.
 *
 *
 */
public abstract class ACubeFormatter extends ALocalizable implements ICubeFormatter {
	private static final long serialVersionUID = 56L;

	/**
	 * Formatters type.
	 */
	public enum Type {
		/**
		 * Each string is the key of one caption dictionary. It is the key, not the constant name,
		 * that the dictionaries and factories look up.
		 */
		GENERAL("_GENERAL_"),
		MEASURES("_MEASURES_"),
		DIMENSIONS("_DIMENSIONS_"),
		HIERARCHIES("_HIERARCHIES_"),
		LEVELS("_LEVELS_"),
		GROUPS("_GROUPS_"),
		/**
		 * The singular constant FOLDER maps to the plural key "_FOLDERS_".
		 */
		FOLDER("_FOLDERS_"),
		CUBES("_CUBES_"),
		DRILLTHOUGH("_DRILLTHOUGH_"),
		KPI("_KPIS_"),
		/**
		 * Holds formatter descriptions keyed by unique name. ACubeFormatterFactory reads it to
		 * build formatters; it is not used for captions.
		 */
		FORMATTERS("_FORMATTERS_"),
		CALCULATED_MEMBER("_MEMBERS_"),
		SET("_SETS_"),
		DESCRIPTION("_DESCRIPTIONS_");

		private final String type;

		Type(final String t) {
			this.type = t;
		}

		public String getType() {
			return type;
		}
	}

	/** Name of the cube linked to this formatter **/
	protected final String cubeName;

	/**
	 * Constructor.
	 */
	protected ACubeFormatter(final Locale locale, final String cubeName) {
		super(locale);
		this.cubeName = cubeName;
	}

	@Override
	public String getDimensionCaption(final String dimentionName) {
		return getCaption(Type.DIMENSIONS, dimentionName);
	}

	@Override
	public String getHierarchyCaption(final String dimensionName, final String hierarchyName) {
		// Only the hierarchy name is the key, so equal hierarchy names in different dimensions
		// share one caption.
		return getCaption(Type.HIERARCHIES, hierarchyName);
	}

	@Override
	public String getLevelCaption(final String dimentionName,
			final String hierarchyName,
			final String levelName) {
		// Only the level name is the key; dimension and hierarchy names are ignored.
		return getCaption(Type.LEVELS, levelName);
	}

	@Override
	public String getMeasureGroupCaption(final String groupName) {
		return getCaption(Type.GROUPS, groupName);
	}

	@Override
	public String getCubeCaption() {
		return getCaption(Type.CUBES, cubeName);
	}

	@Override
	public String getDrillthoughCaption(final String fieldName) {
		return getCaption(Type.DRILLTHOUGH, fieldName);
	}

	@Override
	public String getFolderCaption(final String folderName) {
		return getCaption(Type.FOLDER, folderName);
	}

	@Override
	public String getKpiCaption(final String kpiCaption) {
		return getCaption(Type.KPI, kpiCaption);
	}

	@Override
	public String getCalculatedMemberCaption(final String dimensionName,
			final String hierarchyName,
			final String levelName,
			final String memberName) {
		// Only the member name is the key; its dimension, hierarchy and level are ignored.
		return getCaption(Type.CALCULATED_MEMBER, memberName);
	}

	@Override
	public String getDescription(final String description) {
		return getCaption(Type.DESCRIPTION, description);
	}

	@Override
	public String getSetCaption(final String setName) {
		return getCaption(Type.SET, setName);
	}

	/**
	 * Generic method to provide formatted String inputs from a {@link Type} enum value identifying
	 * a {@link ACubeFormatter}'s internal {@link Map}, and String key for the requested output.
	 *
	 * @param type
	 *            {@link Type} enum value identifying a {@link ACubeFormatter}'s internal {@link Map}
	 * @param key
	 *            String input provided to the internal {@link Map}
	 * @return The formatted String input
	 */
	protected abstract String getCaption(Type type, String key);

	@Override
	public IFormatter getLevelFormatter(final String dimensionName,
			final String hierarchyName,
			final String levelName) {
		// Level formatters are looked up under the quoted dimension, hierarchy and level names, so
		// formatter maps must use that same unique-name form.
		return getFormatter(MdxNamingUtil.quote(dimensionName, hierarchyName, levelName));
	}

	@Override
	public IFormatter getMeasureFormatter(final String measureName) {
		// Measure formatters are keyed by the measure unique name, not by the bare measure name.
		return getFormatter(MdxNamingUtil.measureUniqueName(measureName));
	}

}
