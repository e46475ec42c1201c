package com.selsaren.trove.impl;

import gnu.trove.list.linked.TIntLinkedList;

/**
 * A {@link TIntLinkedList} with an explicit no-entry value.
 */
public class QIntLinkedList extends TIntLinkedList {

	/**
	 * Creates an empty list.
	 *
	 * @param noEntryValue the value returned for absent elements
	 */
	public QIntLinkedList(final int noEntryValue) {
		super(noEntryValue);
	}

}
