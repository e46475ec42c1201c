package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

/**
 * {@link IMeasureMemberDescription} is the common interface of objects describing measures.
 *
 */
public interface IMeasureMemberDescription extends IDescription, IClone<IMeasureMemberDescription> {

	/** @return Name of the measure. */
	public String getName();

	/** @return Fluent setter giving access to the name. */
	public IMeasureMemberDescription setName(String name);

	/** @return Whether the measure is visible. */
	public Boolean isVisible();

	/** @return Fluent setter giving access to the visibility. */
	public IMeasureMemberDescription setVisible(Boolean visible);

	/** @return Fluent setter allowing to specify the folder. */
	public IMeasureMemberDescription setFolder(String folder);

	/** @return Path of the folder (used to sort measures in clients). */
	public String getFolder();

	/** @return MeasureGroup. */
	public String getGroup();

	/** @return Fluent setter allowing to specify the measure group name. */
	public IMeasureMemberDescription setGroup(String group);

	/** @return Path of the formatter used to display the value. */
	public String getFormatter();

	/** @return Fluent setter allowing to specify the formatter. */
	public IMeasureMemberDescription setFormatter(final String formatter);

}
