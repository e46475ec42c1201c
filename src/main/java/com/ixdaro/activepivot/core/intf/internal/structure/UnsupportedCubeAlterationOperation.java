package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Internal exception that is thrown when trying to perform operations that alter the cube in ways that are
 * not supported;
 *
 */
public class UnsupportedCubeAlterationOperation extends IxdaRoRuntimeException {

	/**
	 * Serial ID.
	 */
	private static final long serialVersionUID = 60006L;

	/**
	 * Constructor.
	 */
	public UnsupportedCubeAlterationOperation() {
		// Unchecked, like its IxdaRoRuntimeException parent, so callers do not have to declare
		// it.
		super();
	}
	
	/**
	 * Constructor.
	 * 
	 * @param message the detail message (which is saved for later retrieval
	 *        by the {@link #getMessage()} method).
	 * @param cause   the cause (which is saved for later retrieval by the
	 *        {@link #getCause()} method).  (A <tt>null</tt> value is
	 *        permitted, and indicates that the cause is nonexistent or
	 *        unknown.)
	 */
	public UnsupportedCubeAlterationOperation(final String message, final Throwable cause) {
		// The cause may be null; message and cause are passed unchanged to the parent.
		super(message, cause);
	}
	
	/**
	 * Constructor.
	 * 
	 * @param message the detail message (which is saved for later retrieval
	 *        by the {@link #getMessage()} method).
	 */
	public UnsupportedCubeAlterationOperation(final String message) {
		super(message);
	}

}
