package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IAsOfEpoch;

/**
 * Translator of the {@link IAsOfEpoch} context value: the epoch id as a long integer.
 */
public class AsOfEpochTranslator extends LongContextValueTranslator<IAsOfEpoch> {

	/** The translation key. */
	public static final String KEY = "asOfEpoch";

	@Override
	public String key() {
		return KEY;
	}

	@Override
	public Class<IAsOfEpoch> getContextInterface() {
		return IAsOfEpoch.class;
	}

	@Override
	protected Long getContent(IAsOfEpoch instance) {
		return instance.getEpoch();
	}

	@Override
	protected IAsOfEpoch createInstance(Long content) {
		return new AsOfEpoch(content, false);
	}

}
