package com.ixdaro.desc.build;

/**
 * Builder giving a caption to the described component.
 *
 * @param <BuilderT> type of the builder after adding the caption
 */
public interface ICanHaveCaption<BuilderT> {

	/**
	 * @param caption Caption of the level
	 */
	BuilderT withCaption(String caption);
}
