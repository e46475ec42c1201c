package com.syvirel.biz.pivot.postprocessing;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Runtime exception thrown if an unknown Olap element (measure, level, hierarchy or dimension)
 * is passed as constructor argument to a post-processor
 *
 */
public class UnknownOlapElementRuntimeException extends IxdaRoRuntimeException implements IUnknownOlapElementException {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** Name of the unknown Olap element */
	protected String name;

	/** Type of the unknow Olap element (measure, level, hierarchy or dimension */
	protected IUnknownOlapElementException.OlapElementType type;

	/**
	 * Constructor
	 */
	public UnknownOlapElementRuntimeException() {
		// Type and element name stay null, so both getters return null for this instance.
		super();
	}

	/**
	 * Constructor
	 *
	 * @param type Type of the Olap element unknown in the active pivot
	 * @param olapElementName Name of the Olap element unknown in the active pivot
	 * @param message Exception detailed message
	 *
	 */
	public UnknownOlapElementRuntimeException(IUnknownOlapElementException.OlapElementType type, String olapElementName, String message) {
		// Only the message reaches the parent. Type and name are kept in this class's own fields.
		super(message);
		this.type = type;
		this.name = olapElementName;
	}

	/*
  * (non-Javadoc)
  * @see com.syvirel.biz.pivot.postprocessing.IUnknownOlapElementException#getOlapElementName
  */
	@Override
	public String getOlapElementName() {
		// The field is protected and not final, so a subclass may change what this returns.
		return this.name;
	}

	/*
   * (non-Javadoc)
   * @see com.syvirel.biz.pivot.postprocessing.IUnknownOlapElementException#getType()
   */
	@Override
	public IUnknownOlapElementException.OlapElementType getType() {
		return this.type;
	}
}
