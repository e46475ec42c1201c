package com.ixdaro.directquery.internal;

import com.ixdaro.directquery.api.IMultiColumnsVectorTableValidator;
import com.ixdaro.directquery.api.ITableValidatorErrorReportWithRowInfo;

/**
 * A multi-columns vector table validator that does not perform any validation.
 *
 */
public class NoOpMultiColumnsVectorTableValidator implements IMultiColumnsVectorTableValidator {

	/**
	 * {@inheritDoc}
	 * @return {@link ErrorReportWithRowInfo#noError() no error report} since no validation is performed.
	 */
	@Override
	public ITableValidatorErrorReportWithRowInfo checkNullValuesInVectorsOfPrimitives() throws InterruptedException {
		// Always reports no error whatever the data, and never actually throws
		// InterruptedException.
		return ErrorReportWithRowInfo.noError();
	}
}
