package com.syvirel.fwk.format.impl;

import java.io.Serializable;
import java.util.Locale;

/**
 * Base of the objects that depend on a {@link Locale}.
 */
public abstract class ALocalizable implements Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = -2640347862542802932L;

	/** The locale */
	protected final Locale locale;

	/**
	 * @param locale The locale, the default locale if <code>null</code>
	 */
	protected ALocalizable(Locale locale) {
		this.locale = locale == null ? Locale.getDefault() : locale;
	}

	/**
	 * @return The locale
	 */
	public Locale getLocale() {
		return locale;
	}

}
