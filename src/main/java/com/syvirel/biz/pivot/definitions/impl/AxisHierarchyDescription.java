package com.syvirel.biz.pivot.definitions.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.definitions.DescriptionException;
import com.syvirel.biz.pivot.definitions.IAxisHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Description of an axis hierarchy.
 * <p>
 * The description of a simple hierarchy requires three things:
 * <ul>
 * <li>A name.</li>
 * <li>A list {@link IAxisLevelDescription levels} that defines the structure of this hierarchy.</li>
 * <li>A boolean that defines if an "all" member can be set on this hierarchy</li>
 * </ul>
 */
public class AxisHierarchyDescription extends AHierarchyDescription implements IAxisHierarchyDescription {
	/**
	 * The flags below take part in equals and hashCode, so changing them after the description is
	 * put in a hash-based collection breaks lookups.
	 */
	private static final long serialVersionUID = 60000L;

	/**
	 * A virtual hierarchy only passes validate when AllMembers is enabled.
	 */
	protected boolean virtual = false;

	/** Whether the hierarchy is factless. */
	protected Boolean factless = null;

	/**
	 * Constructs an hierarchy to be initialized later
	 */
	public AxisHierarchyDescription() {
		this(null);
	}

	/**
	 * Constructs an hierarchy with the given name
	 *
	 * @param name         the hierarchy name to be set.
	 */
	public AxisHierarchyDescription(String name) {
		this(name, null, null);
	}

	/**
	 * Constructs an hierarchy with the given name, and whether all members are enabled.
	 *
	 * @param name               the hierarchy name to be set.
	 * @param allMembersEnabled  whether the hierarchy is an all members or not. If {@code null}, the default value is used.
	 */
	public AxisHierarchyDescription(String name, Boolean allMembersEnabled) {
		this(name, null, allMembersEnabled);
	}

	/**
	 * Constructs an hierarchy with the given name, the given folder and whether all members are enabled.
	 *
	 * @param name               the hierarchy name to be set.
	 * @param folder             the folder which will contain this hierarchy in the multidimensional view.
	 * @param allMembersEnabled  whether the hierarchy is an all members or not. If {@code null}, the default value is used.
	 */
	public AxisHierarchyDescription(String name, String folder, Boolean allMembersEnabled) {
		super(name, folder, allMembersEnabled);
	}

	/**
	 * A null factless value is kept distinct from false, both in equals and in clones.
	 */
	@Override
	public Boolean isFactless() {
		return factless;
	}

	@Override
	public void setFactless(Boolean factless) {
		this.factless = factless;
	}

	@Override
	public boolean isVirtual() {
		return virtual;
	}

	/**
	 * Sets if the hierarchy is virtual. A virtual hierarchy must have AllMembers enabled.
	 *
	 * @param virtual whether the hierarchy is virtual
	 */
	@Override
	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}

	@Override
	public boolean isAnalysisHierarchyDescription() {
		// An axis hierarchy always reports false here.
		return false;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return QfsToStringBuilder.describe(this)
				.append("name", this.name)
				.toString();
	}

	/**
	 * If {@code obj} is an {@link AxisHierarchyDescription}, a call to {@link #equals} is forwarded to
	 * {@link AHierarchyDescription#equals(Object)} and to the following other fields: {@link #factless}, {@link #virtual}. The other
	 * {@link AxisHierarchyDescription} fields are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof AxisHierarchyDescription)) {
			return false;
		}

		if (!super.equals(obj)) {
			return false;
		}

		final AxisHierarchyDescription other = (AxisHierarchyDescription) obj;
		// Objects.equals is used because factless may be null, and null only equals null.
		return this.virtual == other.virtual
				&& Objects.equals(this.factless, other.factless);
	}

	/**
	 * Uses {@link Objects#hash(Object...)} with:
	 * <ul>
	 * <li>The execution of super's {@link #hashCode()}.</li>
	 * <li>{@link #virtual}</li>
	 * <li>{@link #factless}</li>
	 * </ul>
	 * The other fields are ignored.
	 *
	 * @see #equals(Object)
	 */
	@Override
	public int hashCode() {
		// This uses the same fields as equals, so equal descriptions hash alike.
		return Objects.hash(
				super.hashCode(),
				this.virtual,
				this.factless);
	}

	/**
	 * SneakyThrows lets any checked exception from cloning a level propagate without being
	 * declared.
	 */
	@SneakyThrows
	@Override
	public AxisHierarchyDescription clone() {
		// The copy is built through the constructor, not super.clone, so each mutable member below
		// is copied or cloned explicitly.
		final AxisHierarchyDescription hd = new AxisHierarchyDescription(this.name, this.folder, this.isAllMembersEnabled);

		// Each level is cloned, so the copy and the original never share level objects.
		final List<IAxisLevelDescription> levelClones = new ArrayList<>();
		for (IAxisLevelDescription level : this.levels) {
			levelClones.add(level.clone());
		}
		hd.setLevels(levelClones);
		hd.setVirtual(this.virtual);
		hd.setFactless(this.factless);
		hd.setProperties(this.properties != null ? (Properties) this.properties.clone() : null);
		hd.setDefaultHierarchy(this.isDefaultHierarchy);
		hd.setVisible(this.visible);
		hd.setDefaultMembers(Arrays.copyOf(this.defaultMembers, this.defaultMembers.length));

		return hd;
	}

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		super.validate(parameters);

		// This runs after the base checks, so base errors are reported first.
		if (this.virtual && !this.isAllMembersEnabled()) {
			throw new DescriptionException("A virtual hierarchy should have AllMembers enabled.");
		}

		// The index is used only in error messages and counts the levels that have already passed.
		int idx = 0;
		if (this.levels != null && !this.levels.isEmpty()) {
			Set<String> levelNames = new HashSet<>();
			for (IAxisLevelDescription axisLevelDescription : this.levels) {

				if (axisLevelDescription == null) {
					throw new DescriptionException("Invalid hierarchy description with name " + this.name + ": The level of index #" + idx + " must not be null.");
				}
				if (axisLevelDescription.getSelectionField() == null) {
					throw new DescriptionException("Invalid level description in hierarchy with name " + this.name + ": The level " + axisLevelDescription.getLevelName() + " has no selection field defined.");
				}

				// A second null level name is also reported as a duplicate, since a HashSet holds
				// null once.
				if (!levelNames.add(axisLevelDescription.getLevelName())) {
					throw new DescriptionException("Invalid hierarchy description with name " + this.name + ": The level name " + axisLevelDescription.getLevelName() + " was used more than once.");
				}

				// Runtime failures from a level are wrapped with the level index. A
				// DescriptionException from the level propagates as it is.
				try {
					// the first parameter and the hierarchy name are passed to the validate method of the underlying level
					if (parameters.length == 0) {
						axisLevelDescription.validate();
					} else {
						axisLevelDescription.validate(parameters[0], getName());
					}
				} catch (IxdaRoRuntimeException e) {
					throw new DescriptionException("Invalid hierarchy description with name " + this.name + ": The level of index #" + idx + " is not valid.", e);
				}
				idx++;
			}
		} else {
			// A null or empty level list is rejected.
			throw new DescriptionException("Invalid hierarchy description with name " + this.name + ": The levels list must contain at least one valid level.");
		}
	}
}
