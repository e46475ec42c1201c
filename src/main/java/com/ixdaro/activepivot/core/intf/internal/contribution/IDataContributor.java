/*
 * Lets a caller start and stop feeding data for a schema, with an optional snapshot at start.
 */
package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.syvirel.biz.pivot.IActivePivotSchema;

import java.util.concurrent.CompletionStage;

public interface IDataContributor {

	CompletionStage<Void> start(boolean withSnapshot);

	void stop();

	void setSchema(IActivePivotSchema schema);

	interface IDataContributorAware {

		void setDataContributor(IDataContributor contribution);

		/**
		 * Binds only when the object implements IDataContributorAware; any other object, including
		 * null, is left untouched.
		 */
		static void bindIfNeeded(Object object, IDataContributor provider) {
			if (object instanceof IDataContributorAware) {
				((IDataContributorAware) object).setDataContributor(provider);
			}
		}
	}
}
