package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import java.util.Properties;

/**
 * Base of the levels of a hierarchy: a level is described by its {@link ILevelInfo level info}.
 */
public abstract class ALevel implements ILevel {

	private static final long serialVersionUID = 1L;

	/** The level info. */
	protected final ILevelInfo levelInfo;

	/** The properties, created on first use. */
	protected Properties properties;

	/**
	 * @param levelInfo the level info
	 */
	protected ALevel(ILevelInfo levelInfo) {
		this.levelInfo = levelInfo;
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return levelInfo;
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return levelInfo.getHierarchyInfo();
	}

	@Override
	public int getOrdinal() {
		return levelInfo.getOrdinal();
	}

	@Override
	public String getName() {
		return levelInfo.getName();
	}

	@Override
	public Properties getProperties() {
		if (properties == null) {
			properties = new Properties();
		}
		return properties;
	}

	@Override
	public abstract ILevel clone();

	/**
	 * Describes the values of a record, to report a value a level could not classify.
	 *
	 * @param recordReader the record
	 * @return its fields and values, as {@code {field=value, ...}}
	 */
	public static String getValueAsString(IRecordReader recordReader) {
		if (recordReader == null) {
			return "null";
		}
		final IRecordFormat format = recordReader.getFormat();
		final StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < format.getFieldCount(); i++) {
			sb.append(i == 0 ? "" : ", ").append(format.getFieldName(i)).append('=').append(recordReader.read(i));
		}
		return sb.append('}').toString();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + levelInfo + "]";
	}

}
