package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import java.util.Objects;

/**
 * Default {@link INativeMeasureDescription}: the description of a measure the cube computes by
 * itself (contributors count, update timestamp), with the alias it may be exposed under.
 */
public class NativeMeasureDescription extends MeasureMemberDescription implements INativeMeasureDescription {

	private static final long serialVersionUID = 1L;

	/** The alias of the measure, may be {@code null}. */
	protected String alias;

	/**
	 * Creates a description without name.
	 */
	public NativeMeasureDescription() {
		super();
	}

	/**
	 * @param name the name of the native measure
	 */
	public NativeMeasureDescription(String name) {
		super(name);
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && Objects.equals(alias, ((NativeMeasureDescription) o).alias);
	}

	@Override
	protected boolean canEqual(Object other) {
		return other instanceof NativeMeasureDescription;
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 59 + Objects.hashCode(alias);
	}

	@Override
	public String toString() {
		return super.toString() + (alias == null ? "" : " alias=" + alias);
	}

}
