package com.syvirel.biz.pivot.postprocessing;

/**
 * Exception thrown if an unknown Olap element (measure, level, hierarchy or dimension)
 * is passed as constructor argument to a post-processor
 *
 */
public class UnknownOlapElementException extends PostProcessorInitializationException
     implements IUnknownOlapElementException {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** Name of the unknown Olap element */
	protected String dependencyName;

    /** Type of the unknow Olap element (measure, level, hierarchy or dimension */
    protected IUnknownOlapElementException.OlapElementType type;

    /**
     * Constructor
     */
    public UnknownOlapElementException() {
		// Type and element name stay null, so both getters return null for this instance.
		super();
	}

	/**
	 * Constructor
     *
     * @param type Type of the Olap element unknown in the active pivot
	 * @param olapElementName Name of the Olap element unknown in the active pivot
	 * @param message Exception detailed message
	 */
	public UnknownOlapElementException(IUnknownOlapElementException.OlapElementType type, String olapElementName, String message) {
		// Only the message reaches the parent. Type and name are kept in this class's own fields.
		super(message);
		this.type = type;
		this.dependencyName = olapElementName;
	}

	/*
	 * (non-Javadoc)
	 * @see com.syvirel.biz.pivot.postprocessing.IUnknownOlapElementException#getOlapElementName()
	 */
    @Override
    public String getOlapElementName() {
        // The field is protected and not final, so a subclass may change what this returns.
        return this.dependencyName;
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
