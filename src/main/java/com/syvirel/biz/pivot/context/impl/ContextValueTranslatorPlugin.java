/*
 * Groups seven default context value translators into one plugin registered for
 * IContextValueTranslator.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IContextValueTranslator;
import com.syvirel.biz.pivot.query.impl.QueryMonitoringTranslator;
import com.syvirel.fwk.QuartetPlugin;
import com.syvirel.fwk.types.impl.Plugin;

/**
 * list of default translators
 * 
 */
@QuartetPlugin(intf = IContextValueTranslator.class, description = "Core translator for context values")
public class ContextValueTranslatorPlugin extends Plugin<IContextValueTranslator<?>> {

	/**
	 * ContextValueAdapter throws if two translators share a context interface or a key contains
	 * '.', so a translator added here must avoid both.
	 */
	public ContextValueTranslatorPlugin() {
		add(new QueriesTimeLimitTranslator());
		add(DrillthroughPropertiesTranslator.INSTANCE);
		add(new AsOfEpochTranslator());
		add(new QueryMonitoringTranslator());
		add(new SubCubePropertiesTranslator());
		add(new UserAuthenticationTranslator());
		add(new QueriesResultLimitTranslator());
	}
}
