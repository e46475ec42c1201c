package com.selsaren.store.impl;

import com.selsaren.store.IStoreFormat;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.KeyRecordFormat;
import com.selsaren.store.record.impl.RecordFormat;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

/**
 * Persistent implementation of {@link IStoreFormat}.
 */
public class StoreFormat implements IStoreFormat {

	/** Name of the store */
	protected String name;

	/**
	 * Key column indexes.
	 */
	protected int[] keyFields;

	/**
	 * The format of records.
	 */
	protected IRecordFormat recordFormat;

	/**
	 * The format of the keys.
	 */
	protected transient KeyRecordFormat keyRecordFormat;

	/** Default constructor */
	public StoreFormat() {
	}

	/**
	 * Constructs store format descriptor using store {@code name}, key {@code keyFields} and {@code recordFormat} as
	 * values to be serialized and return by default getters.
	 *
	 * @param name         name of the store.
	 * @param keyFields    key column indexes. Can be empty or null.
	 * @param recordFormat format of records.
	 */
	public StoreFormat(final String name, final int[] keyFields, final IRecordFormat recordFormat) {
		this.name = name;
		this.keyFields = keyFields;
		this.recordFormat = recordFormat;
		// keyFields is stored as given. keyRecordFormat is derived from it and is null when there
		// is no key.
		this.keyRecordFormat = setupKeyFormat(recordFormat, keyFields);
	}

	/**
	 * Initialize the value of the {@link StoreFormat#keyRecordFormat} field. It will be computed to be the given
	 * {@code recordFormat} sub-format (see {@link KeyRecordFormat}) based on the given field indexes {@code keyFields}.
	 * <p>
	 * This value should be null if no key is used (keyFields is {@code null} or of length 0).
	 *
	 * @param recordFormat The record format.
	 * @param keyFields    key column indexes. Can be empty or null.
	 *
	 * @return The associated key format or {@code null} if no key is used (keyFields is {@code null} or of length 0).
	 */
	protected static KeyRecordFormat setupKeyFormat(final IRecordFormat recordFormat,
	                                                final int[] keyFields) {
		// Null and empty keyFields both mean no key. They still differ in equals and hashCode, and
		// writeExternal preserves that difference.
		if (keyFields != null && keyFields.length != 0) {
			// Informs that keys are used
			return new KeyRecordFormat(recordFormat, keyFields);
		} else {
			// Informs that keys are not used
			return null;
		}
	}

	@Override
	public String getStoreName() {
		return this.name;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.recordFormat;
	}

	@Override
	public KeyRecordFormat getKeyRecordFormat() {
		return this.keyRecordFormat;
	}

	@Override
	public int[] getKeyFields() {
		return this.keyFields;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// keyRecordFormat is left out because it is derived from the other two fields.
		result = prime * result + Arrays.hashCode(this.keyFields);
		result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
		result = prime * result + ((this.recordFormat == null) ? 0 : this.recordFormat.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final StoreFormat other = (StoreFormat) obj;
		if (!Arrays.equals(this.keyFields, other.keyFields)) {
			return false;
		}
		if (this.name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!this.name.equals(other.name)) {
			return false;
		}
		if (this.recordFormat == null) {
			if (other.recordFormat != null) {
				return false;
			}
		} else if (!this.recordFormat.equals(other.recordFormat)) {
			return false;
		}
		return true;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// Layout: name, key presence flag, key count and indexes, then the record format.
		// readExternal must read them in this order. writeUTF rejects a null name.
		out.writeUTF(this.name);

		// The presence flag lets null and empty keyFields round-trip as distinct values.
		if (this.keyFields != null) {
			out.writeBoolean(true);
			out.writeInt(this.keyFields.length);
			for (int k = 0; k < this.keyFields.length; k++) {
				out.writeInt(this.keyFields[k]);
			}
		} else {
			out.writeBoolean(false);
		}

		this.recordFormat.writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.name = in.readUTF();

		if (in.readBoolean()) {
			final int keyCount = in.readInt();
			this.keyFields = new int[keyCount];
			for (int k = 0; k < keyCount; k++) {
				this.keyFields[k] = in.readInt();
			}
		}

		// The record format is always rebuilt as a RecordFormat, whatever IRecordFormat
		// implementation was written.
		this.recordFormat = new RecordFormat();
		this.recordFormat.readExternal(in);
		// keyRecordFormat is transient, so it is recomputed here once both of its inputs have been
		// read.
		this.keyRecordFormat = setupKeyFormat(this.recordFormat, this.keyFields);
	}

	@Override
	public String toString() {
		return "StoreFormat [name=" + this.name + ", keyColumns=" + Arrays.toString(this.keyFields) + ", recordFormat=" + this.recordFormat + "]";
	}

}
