package com.selsaren.source.impl;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.lic.impl.LicenseRuntimeException;
import com.ixdaro.store.structure.IInternalDatastoreSchemaUpdater;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.DatastoreSchemaDescription;
import com.selsaren.store.IDatastore;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.build.impl.DatastoreBuilder;
import com.selsaren.store.build.impl.DatastoreBuilder.IInternalBuildableDatastore;
import com.selsaren.store.transaction.ITransactionManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The datastore that the loading tests feed, behind the licence check: the metadata of its store is built from
 * its description as the datastore builder builds it, up to the licence refusal of the schema; its transaction
 * manager, which needs that schema, records what the loading tells it.
 */
public class RecordedDatastore {

	/** What the transaction manager was told, in order: the transactions, and each tuple added as "store [values]" */
	public final List<String> calls = new CopyOnWriteArrayList<>();

	/** The datastore handed to the channel factories */
	public final IDatastore datastore = proxy(IDatastore.class);

	/** The metadata of the store */
	private final IDatastoreSchemaMetadata metadata;

	/** @param store the description of the store */
	public RecordedDatastore(final IStoreDescription store) {
		final IInternalBuildableDatastore buildable = (IInternalBuildableDatastore) new DatastoreBuilder()
				.setSchemaDescription(DatastoreSchemaDescription.builder().withStore(store).build());
		final IInternalDatastoreSchemaUpdater structure = (IInternalDatastoreSchemaUpdater) buildable.preBuild();
		assertThrows(LicenseRuntimeException.class, buildable::build);
		this.metadata = structure.freeze().createSchemaMetadata();
	}

	private <T> T proxy(final Class<T> type) {
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> answer(method, args)));
	}

	@SuppressWarnings("unchecked")
	private Object answer(final Method method, final Object[] args) {
		final String name = method.getName();
		switch (name) {
		case "getMetadata":
			return this.metadata;
		case "getQueryMetadata":
			return proxy(IDatastoreSchemaQueryMetadata.class);
		case "getTransactionManager":
		case "asTransactionManager":
			return proxy(ITransactionManager.class);
		case "addAll":
			((Collection<Object[]>) args[1]).forEach(tuple -> this.calls.add(args[0] + " " + Arrays.toString(tuple)));
			return null;
		case "startTransaction":
		case "startTransactionFromBranch":
		case "commitTransaction":
		case "rollbackTransaction":
			this.calls.add(name);
			return method.getReturnType() == long.class ? 0L : null;
		default:
			throw new UnsupportedOperationException(name);
		}
	}

}
