package com.ixdaro.pivot.postprocessing;

import com.ixdaro.util.cells.ICellWriter;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.serialization.SerializableBiConsumer;
import com.selsaren.serialization.SerializableConsumer;
import com.selsaren.store.ExtendedContentType;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.postprocessing.PostProcessorInitializationException;

/**
 * Static helpers that build serializable readers and writers for post-processor cells. The value
 * type is resolved once, when the function is built, not on each call.
 */
public class PostProcessorUtils {

  /**
   * Creates a {@link SerializableBiConsumer} that reads a field of an {@link IRecordReader}
   * containing an aggregated measure at index 0 and writes it in an {@link IWritableCell} for
   * computation.
   *
   * @param cellType the column type of the reader at index 0.
   * @return a serializable two-consumer that takes an {@link IRecordReader} and an {@link
   *     IWritableCell} and fills up the cell based on the type of measure. This type is matched
   *     through {@link ExtendedContentType}.
   */
  public static SerializableBiConsumer<IRecordReader, IWritableCell> createReaderToCellAggregateCopier(
      int cellType) {
    // Index 0 is where the aggregated measure sits in the reader, so this is the generic copier
    // with its read index fixed to 0.
    return createPrimitiveTypeBiConsumerAtSpecificIndex(0, cellType);
  }

  /**
   * Creates a {@link SerializableBiConsumer} that reads a field of an {@link IRecordReader} of a
   * given type and writes it in an {@link IWritableCell} for computation.
   *
   * @param readIndex the index of the field to read in the reader.
   * @param cellType the type of the field at {@code readIndex}.
   * @return a serializable two-consumer that takes an {@link IRecordReader} and an {@link
   *     IWritableCell} and fills up the cell based on the type of measure. This type is matched
   *     through {@link ExtendedContentType}.
   */
  public static SerializableBiConsumer<IRecordReader, IWritableCell> createPrimitiveTypeBiConsumerAtSpecificIndex(
      final int readIndex, final int cellType) {
    // The type switch runs once, so each returned lambda only reads one primitive field and writes
    // it.
    switch (ExtendedContentType.fromType(cellType)) {
      case BOOLEAN:
        return (reader, cell) -> {
          // A null field is checked before any primitive read and written as a null cell, so no
          // primitive default value is written in its place.
          if (reader.isNull(readIndex)) {
            cell.writeNull();
          } else {
            cell.writeBoolean(reader.readBoolean(readIndex));
          }
        };
      case DOUBLE:
        return (reader, cell) -> {
          if (reader.isNull(readIndex)) {
            cell.writeNull();
          } else {
            cell.writeDouble(reader.readDouble(readIndex));
          }
        };
      case FLOAT:
        return (reader, cell) -> {
          if (reader.isNull(readIndex)) {
            cell.writeNull();
          } else {
            cell.writeFloat(reader.readFloat(readIndex));
          }
        };
      case INTEGER:
        return (reader, cell) -> {
          if (reader.isNull(readIndex)) {
            cell.writeNull();
          } else {
            cell.writeInt(reader.readInt(readIndex));
          }
        };
      case LONG:
        return (reader, cell) -> {
          if (reader.isNull(readIndex)) {
            cell.writeNull();
          } else {
            cell.writeLong(reader.readLong(readIndex));
          }
        };
      // Other types get no null check: whatever read returns goes straight to write.
      default:
        return (reader, cell) -> cell.write(reader.read(readIndex));
    }
  }

  /**
   * Creates a serializable consumer that writes a constant value to a cell. String values are
   * parsed according to the given column type.
   *
   * @param value the constant measure value to write in cells.
   * @param valueColumnType the column type of the measure in the schema.
   * @return a serializable consumer that writes the constant value to a cell.
   * @throws PostProcessorInitializationException if the value is not compatible with the
   *     {@link ExtendedContentType} inferred from {@code valueColumnType}.
   */
  public static SerializableConsumer<IWritableCell> createConstantValueWriter(
      final Object value, final int valueColumnType) throws PostProcessorInitializationException {
    // A null value writes a null cell for every column type, before any type check.
    if (value == null) {
      return ICellWriter::writeNull;
    }
    switch (ExtendedContentType.fromType(valueColumnType)) {
      case BOOLEAN:
        if (value instanceof Boolean) {
          // The value is unboxed once here, so every call writes the same primitive.
          final boolean booleanValue = (Boolean) value;
          return cell -> cell.writeBoolean(booleanValue);
        } else if (value instanceof String) {
          // parseBoolean never fails: only "true", in any case, gives true. For example "yes"
          // gives false.
          final boolean parsedBooleanValue = Boolean.parseBoolean((String) value);
          return cell -> cell.writeBoolean(parsedBooleanValue);
        }
        throw new PostProcessorInitializationException(
            "Trying to create a boolean constant measure but specified as value: " + value);
      case DOUBLE:
        if (value instanceof Double) {
          final double doubleValue = (Double) value;
          return cell -> cell.writeDouble(doubleValue);
        } else if (value instanceof String) {
          // A malformed string throws NumberFormatException from parsing, not
          // PostProcessorInitializationException. The same holds for the float, int and long
          // branches.
          final double parsedDoubleValue = Double.parseDouble((String) value);
          return cell -> cell.writeDouble(parsedDoubleValue);
        }
        throw new PostProcessorInitializationException(
            "Trying to create a double constant measure but specified as value: " + value);
      case FLOAT:
        if (value instanceof Float) {
          final float floatValue = (Float) value;
          return cell -> cell.writeFloat(floatValue);
        } else if (value instanceof String) {
          final float parsedFloatValue = Float.parseFloat((String) value);
          return cell -> cell.writeFloat(parsedFloatValue);
        }
        throw new PostProcessorInitializationException(
            "Trying to create a float constant measure but specified as value: " + value);
      case INTEGER:
        // Only Integer or String are accepted for INTEGER. A Long 5 is rejected even though its
        // value fits.
        if (value instanceof Integer) {
          final int intValue = (Integer) value;
          return cell -> cell.writeInt(intValue);
        } else if (value instanceof String) {
          final int parseIntegerValue = Integer.parseInt((String) value);
          return cell -> cell.writeInt(parseIntegerValue);
        }
        throw new PostProcessorInitializationException(
            "Trying to create an integer constant measure but specified as value: " + value);
      case LONG:
        if (value instanceof Long) {
          final long longValue = (Long) value;
          return cell -> cell.writeLong(longValue);
        } else if (value instanceof String) {
          final long parsedLongValue = Long.parseLong((String) value);
          return cell -> cell.writeLong(parsedLongValue);
        }
        throw new PostProcessorInitializationException(
            "Trying to create a long constant measure but specified as value: " + value);
      // Other types write the value object unchanged, with no compatibility check.
      default:
        return cell -> cell.write(value);
    }
  }
}
