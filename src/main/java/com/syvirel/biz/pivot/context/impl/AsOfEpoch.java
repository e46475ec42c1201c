package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.context.IContextValue;
import java.util.Objects;

/**
 * Default {@link IAsOfEpoch}: the epoch a query reads.
 */
public class AsOfEpoch extends AContextValue implements IAsOfEpoch {

	private static final long serialVersionUID = 1L;

	/** The epoch id. */
	protected final Long epoch;
	/** Whether exactly this epoch must be read. */
	protected final boolean strict;

	/**
	 * @param epoch the epoch id
	 * @param strict whether exactly this epoch must be read
	 */
	public AsOfEpoch(Long epoch, boolean strict) {
		this.epoch = epoch;
		this.strict = strict;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return IAsOfEpoch.class;
	}

	@Override
	public Long getEpoch() {
		return epoch;
	}

	@Override
	public boolean isStrict() {
		return strict;
	}

	@Override
	public int hashCode() {
		return 31 * Objects.hashCode(epoch) + (strict ? 1 : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AsOfEpoch)) {
			return false;
		}
		final AsOfEpoch other = (AsOfEpoch) obj;
		return strict == other.strict && Objects.equals(epoch, other.epoch);
	}

	@Override
	public String toString() {
		return "AsOfEpoch [epoch=" + epoch + ", strict=" + strict + "]";
	}

}
