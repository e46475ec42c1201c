package com.syvirel.biz.pivot.context;

/**
 * Interface of builders creating context values.
 * 
 *
 */
public interface IContextValueBuilder {

	public interface ICanBuild {

		/**
		 * @return The built context value
		 */
		IContextValue build();

	}

}
