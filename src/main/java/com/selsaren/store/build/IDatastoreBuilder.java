package com.selsaren.store.build;

import com.selsaren.desc.IDatastoreSchemaDescription;
import com.selsaren.desc.IDatastoreSchemaDescriptionBuilder;
import com.selsaren.store.IDatastore;
import com.selsaren.store.selection.IListenersExceptionsHandler;
import com.syvirel.fwk.IClone;

/**
 * Builder used to create an {@link IDatastore} instance from a {@link IDatastoreSchemaDescription}.
 * <p>
 * Each builder instance can be used to built one datastore instance.
 */
public interface IDatastoreBuilder extends IDatastoreBuilderLoop<IDatastoreBuilder> {
	/**
	 * Set the {@link IDatastoreSchemaDescription} that the datastore will be built from
	 * and create a terminal builder.
	 *
	 * @param datastoreSchemaDescription the {@link IDatastoreSchemaDescription}
	 * @return the terminal builder
	 */
	IBuildableDatastore setSchemaDescription(
			IDatastoreSchemaDescription datastoreSchemaDescription
	);

	/**
	 * Set the {@link IDatastoreSchemaDescription} (provided by {@link IDatastoreSchemaDescriptionBuilder} building methods)
	 * that the datastore will be built from and create a terminal builder.
	 *
	 * @param datastoreSchemaDescriptionBuilder the IBuildableDatastoreSchemaDescription containing all the informations to build {@link IDatastoreSchemaDescription}
	 * @return the terminal builder
	 */
	default IBuildableDatastore setSchemaDescription(
			final IDatastoreSchemaDescriptionBuilder.IBuildableDatastoreSchemaDescription datastoreSchemaDescriptionBuilder) {
		// The description builder is built here, once, so later changes to that builder do not
		// reach this datastore. Any exception thrown by build() surfaces from this call, before a
		// terminal builder is returned. The single-argument overload taking a finished description
		// decides everything that follows.
		return this.setSchemaDescription(datastoreSchemaDescriptionBuilder.build());
	}

	/**
	 * Terminal builder for {@link IDatastoreBuilder}, whose final action is to build
	 * the {@link IDatastore}.
	 */
	interface IBuildableDatastore extends IDatastoreBuilderLoop<IBuildableDatastore>, IClone<IBuildableDatastore> {
		/**
		 * Build and return a new activePivot datastore.
		 *
		 * @return a new datastore
		 */
		IDatastore build();

		/**
		 * Set the handler used when live listeners fail.
		 * If not invoked, a default implementation will be used, see
		 * {@link com.selsaren.store.selection.impl.LoggingListenersExceptionsHandler#DEFAULT}.
		 *
		 * @param listenersExceptionsHandler
		 * 			the {@link IListenersExceptionsHandler}
		 * @return the terminal builder
		 */
		IBuildableDatastore setListenersExceptionsHandler(
				IListenersExceptionsHandler listenersExceptionsHandler
		);
	}
}
