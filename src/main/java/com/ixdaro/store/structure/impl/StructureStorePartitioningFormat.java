package com.ixdaro.store.structure.impl;

import com.selsaren.store.IStoreFormat;
import com.selsaren.store.Types;
import com.selsaren.store.part.IPartitioningFormat;
import com.selsaren.store.part.impl.AStorePartitioningFormat;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * {@link IPartitioningFormat.IStorePartitioningFormat} implementation for {@link IInternalDatastoreStructure}.
 */
public class StructureStorePartitioningFormat extends AStorePartitioningFormat implements IPartitioningFormat.IStorePartitioningFormat {

    /**
     * The {@link IStoreFormat}.
     */
    final protected IStoreFormat sf;

    /**
     * Constructor.
     *
     * @param sf The {@link IStoreFormat}.
     */
    public StructureStorePartitioningFormat(final IStoreFormat sf) {
        // Key fields arrive as indices in the store format, so they are turned into names through
        // the record format before being passed up.
        super(
            sf.getStoreName(),
            sf.getFieldNames(),
            Arrays.stream(sf.getKeyFields()).mapToObj(fid -> sf.getRecordFormat().getFieldName(fid)).collect(Collectors.toList())
        );
        this.sf = sf;
    }

    @Override
    protected boolean isDictionarizedField(final int fieldIndex) {
        // The raw type carries the dictionary flag, so the flag is read from it here.
        return Types.isDictionary(getRawType(fieldIndex));
    }

    @Override
    protected int getFieldType(final int fieldIndex) {
        // The dictionary flag is stripped so the reported type is the underlying value type.
        return Types.undictionarize(getRawType(fieldIndex));
    }

    /**
     * Returns the raw type of the field at its index.
     *
     * @param fieldIndex The field index
     *
     * @return The raw type of the field
     */
    protected int getRawType(final int fieldIndex) {
        return this.sf.getRecordFormat().getType(fieldIndex);
    }
}
