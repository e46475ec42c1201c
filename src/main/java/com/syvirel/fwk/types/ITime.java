package com.syvirel.fwk.types;

import java.io.Serializable;

/**
 * Time contributor interface
 * 
 */
public interface ITime extends Serializable {

	/**
	 * @return Time value
	 */
	public long getTime();
}
