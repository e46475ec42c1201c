/*
 * Describes a hierarchy whose members come from a plugin identified by a key, adding that key to
 * the hierarchy fields inherited from the parent class. Equality, hashing and text output all
 * include the key. Clone builds an independent copy field by field. Validate runs the parent's
 * checks, then adds level checks and delegates each level's own validation.
 */
package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IAnalysisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Description for an analysis hierarchy.
 *
 */
public class AnalysisHierarchyDescription extends AHierarchyDescription implements IAnalysisHierarchyDescription {

	private static final long serialVersionUID = 60000L;

	/** Plugin key */
	protected String pluginKey;

	/**
	 * Constructor.
	 *
	 * @param pluginKey plugin key
	 * @param name hierarchy name
	 * @param isAllMembersEnabled If the analysis hierarchy has an "All" member
	 */
	public AnalysisHierarchyDescription(
			final String pluginKey,
			final String name,
			final boolean isAllMembersEnabled) {
		// The second parent argument is always null for hierarchies built here, while the "All"
		// flag is forwarded as given.
		super(name, null, isAllMembersEnabled);
		this.pluginKey = pluginKey;
	}

	/**
	 * Creates an analysis hierarchy description with the "All" member enabled.
	 *
	 * @param pluginKey plugin key
	 * @param hierarchyName hierarchy name
	 */
	public AnalysisHierarchyDescription(String pluginKey, String hierarchyName) {
		// Delegates with true, so a hierarchy created this way has its "All" member.
		this(pluginKey, hierarchyName, true);
	}

	@Override
	public boolean isAnalysisHierarchyDescription() {
		return true;
	}

	@Override
	public String toString() {
		return QfsToStringBuilder.describe(this)
				.append("name", name)
				.append("key", pluginKey)
				.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		// Uses instanceof rather than a class comparison, so a subclass instance passes this test
		// and is then judged on the parent's fields and the key.
		if (!(o instanceof AnalysisHierarchyDescription)) {
			return false;
		}

		if (!super.equals(o)) {
			return false;
		}

		AnalysisHierarchyDescription that = (AnalysisHierarchyDescription) o;

		return Objects.equals(pluginKey, that.pluginKey);
	}

	@Override
	public int hashCode() {
		// Mixes the key into the parent's hash; equals requires both parent equality and equal
		// keys, so equal descriptions get equal hashes.
		return Objects.hash(super.hashCode(), pluginKey);
	}

	@Override
	@SneakyThrows
	public AnalysisHierarchyDescription clone() {
		// The copy is rebuilt through the constructor, so each remaining field must be copied
		// explicitly below; the Boolean flag is unboxed here.
		final AnalysisHierarchyDescription hierarchy = new AnalysisHierarchyDescription(
				pluginKey,
				name,
				isAllMembersEnabled.booleanValue());

		// Cloning the levels
		final List<IAxisLevelDescription> levelsClone = new ArrayList<>();
		// Each level is cloned separately, so changes to the copy's levels do not reach the
		// original.
		for (final IAxisLevelDescription level : this.levels) {
			levelsClone.add(level.clone());
		}
		hierarchy.setLevels(levelsClone);

		// Properties.clone copies the table but shares its keys and values.
		hierarchy.setProperties(
				this.properties != null
						? (Properties) this.properties.clone()
						: null
		);

		hierarchy.setDefaultHierarchy(this.isDefaultHierarchy);

		hierarchy.setFolder(this.folder);

		hierarchy.setVisible(this.visible);

		// The array is copied, so replacing entries in the copy leaves the original intact; the
		// member objects themselves are shared.
		hierarchy.setDefaultMembers(
				Arrays.copyOf(
						this.defaultMembers,
						this.defaultMembers.length
				)
		);

		return hierarchy;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// The parent's checks run first, so their failures surface before any level check.
		super.validate(parameters);

		if (levels != null && !levels.isEmpty()) {
			final Set<String> levelNames = new HashSet<>();

			int idx = 0;
			for (IAxisLevelDescription axisLevelDescription : levels) {

				if (axisLevelDescription == null) {
					throw new DescriptionException("Invalid hierarchy description with name " + name +
							": The level of index #" + idx + " must not be null.");
				}

				// Set.add returns false on a repeat, so for levels Year, Month, Year the third one
				// fails here.
				if (!levelNames.add(axisLevelDescription.getLevelName())) {
					throw new DescriptionException("Invalid hierarchy description with name " + name +
							": The level name" + axisLevelDescription.getLevelName() + " was used more than once.");
				}

				try {
					// With no parameters each level validates with none; otherwise only the first
					// parameter is passed on, together with this hierarchy's name.
					if (parameters.length == 0) {
						axisLevelDescription.validate();
					} else {
						axisLevelDescription.validate(parameters[0], getName());
					}
				} catch (IxdaRoRuntimeException e) {
					throw new DescriptionException("Invalid hierarchy description with name " + name +
							": The level of index #" + idx + " is not valid.", e);
				}
				++idx;
			}
		} else {
			// A null or an empty level list both end up here.
			throw new DescriptionException("Invalid hierarchy description with name " +
					name + " -->The levels list must contain at least one valid level.");
		}
	}

	@Override
	public String getPluginKey() {
		return pluginKey;
	}

	public void setPluginKey(String pluginKey) {
		this.pluginKey = pluginKey;
	}
}
