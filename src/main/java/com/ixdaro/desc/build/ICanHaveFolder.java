package com.ixdaro.desc.build;

/**
 * Builder placing the described component within a folder.
 *
 * @param <BuilderT> type of the builder after setting the folder
 */
public interface ICanHaveFolder<BuilderT> {

	/**
	 * @param folder Folder containing the level for the interface
	 */
	BuilderT withinFolder(String folder);
}
