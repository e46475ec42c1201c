/*
 * Stores a user authentication as just its name under the key "user-authentication", and rebuilds
 * a UserAuthentication from that name.
 */
package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IUserAuthentication;

public class UserAuthenticationTranslator extends StringContextValueTranslator<IUserAuthentication> {
	public static final String KEY = "user-authentication";

	@Override
	public String key() {
		return KEY;
	}

	@Override
	public Class<IUserAuthentication> getContextInterface() {
		return IUserAuthentication.class;
	}

	@Override
	protected String getContent(IUserAuthentication instance) {
		// A null name makes the inherited encode remove the key rather than store it.
		return instance.getName();
	}

	@Override
	protected IUserAuthentication createInstance(String content) {
		return new UserAuthentication(content);
	}
}
