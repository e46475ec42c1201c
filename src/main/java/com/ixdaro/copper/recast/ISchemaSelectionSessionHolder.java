package com.ixdaro.copper.recast;

import com.selsaren.store.ISchemaSelectionSession;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;

/**
 * Simply holds an open session: a schema selection session, an ISelection Description as well as a
 * way to close the session after usage.
 *
 */
public interface ISchemaSelectionSessionHolder extends AutoCloseable {

	/**
	 * Getter for an ISelection description (reflects the selection session asked for)
	 *
	 * @return The ISelectionDescription used to create this session.
	 */
	ISelectionDescription getDescription();

	/**
	 * Getter for an opened ISchemaSelectionSession.
	 *
	 * @return The schema selection session to be queried.
	 */
	ISchemaSelectionSession getSchemaSelectionSession();

	/**
	 *	Closes the underlying schema selection session
	 */
	@Override
	void close();

}
