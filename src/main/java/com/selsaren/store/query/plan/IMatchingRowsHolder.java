package com.selsaren.store.query.plan;

import com.selsaren.bitmap.IBitmap;

/**
 * Class allowing to store the constraint between the rows in a query.
 */
public interface IMatchingRowsHolder {

	/**
	 * Set current matching rows for the child.
	 *
	 * @param node target tree store node
	 * @param ordinal tree ordinal
	 * @param rows matching rows
	 */
	void setMatchingRows(ITreeStoreNode node, int ordinal, IBitmap rows);

	/**
	 * Get the current matching rows for the child.
	 *
	 * @param node target tree store node
	 * @param ordinal tree ordinal
	 *
	 * @return matching rows
	 */
	IBitmap getMatchingRows(ITreeStoreNode node, int ordinal);

	/**
	 *
	 * @param node tree store node
	 * @param ordinal tree ordinal
	 * @return true if all rows match for the node/tree
	 */
	boolean allRowsMatch(ITreeStoreNode node, int ordinal);

	/**
	 * Returns all the matching rows that were obtained on the root.
	 *
	 * @param ordinal the tree ordinal
	 * @return All the matching rows
	 */
	IBitmap getRootRows(int ordinal);

	/**
	 * Set current matching rows for the root. Calling this method will invalidate the matching rows for all the other nodes,
	 * thus any previously {@link #setMatchingRows(ITreeStoreNode, int, IBitmap) set} matching rows.
	 *
	 * @param ordinal tree ordinal
	 * @param rows matching rows to set
	 */
	void setMatchingRowsForRoot(int ordinal, IBitmap rows);

	/**
	 * @return tree root.
	 */
	ITreeStoreNode getRoot();
}
