package com.selsaren.store.record.flatten.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IRecordFlattener;
import com.selsaren.store.ref.IConcreteReference;

import java.util.Arrays;

/**
 * Implementation of {@link IRecordFlattener} based on an array of {@link FlattenInstructionCreator
 * flattening instructions} and an array of associated store stack.
 *
 */
public class RecordFlattener implements IRecordFlattener {

	/** Format of the target store of this flattener. */
	protected final IRecordFormat format;

	/** The array of flattening instructions. */
	protected final int[] instructions;
	/** per stack position, the array of field ids read in the source partition */
	protected final int[][] srcFields;
	/** per stack position, the array of field ids written in the output records */
	protected final int[][] dstFields;
	/**
	 * for each move back instruction, point to its previous position in the stack
	 */
	protected final int[] prevPosition;

	/**
	 * The stack of partitions to be used during the execution of the {@link #instructions},
	 * indexed by stack position.
	 */
	protected final IStorePartitionView[] partitionStack;

	/**
	 * Keeps the arrays as given. The four per-position arrays must share the stack positions that
	 * forPartition sizes with computeRequiredStackSize.
	 */
	protected RecordFlattener(IRecordFormat format,
			int[] instructions,
			int[][] srcFields,
			int[][] dstFields,
			int[] prevPosition,
			IStorePartitionView[] partitionStack) {
		this.format = format;
		this.instructions = instructions;
		this.srcFields = srcFields;
		this.dstFields = dstFields;
		this.prevPosition = prevPosition;
		this.partitionStack = partitionStack;
	}

	/**
	 * Create a new {@link RecordFlattener}.
	 * <p>
	 * The stack will start from the partition with the given id in the given store.
	 * <p>
	 * The returned flattener flattens records of a store including data from from its descendants in
	 * the reference tree of the associated datastore schema.
	 *
	 * @param datastoreView
	 *            View on the store to flatten.
	 * @param storeName
	 *            Store to flatten
	 * @param partitionId
	 * @param instructions
	 *            Flattening instructions for the store (already generated)
	 * @param format
	 *            format for out put records
	 * @return the new {@link RecordFlattener}
	 */
	@SuppressWarnings("javadoc")
	public static RecordFlattener forPartition(IDatastoreView datastoreView,
			String storeName,
			int partitionId,
			int[] instructions,
			IRecordFormat format) {

		// Create the arrays used during the flatten loop
		// Sized with the maximal stack size
		final int requiredStackSize = computeRequiredStackSize(instructions);

		// Every per-position array has the stack size as its length. flatten rejects a rows stack
		// of any other length.
		final int[][] srcFields = new int[requiredStackSize][];
		final int[][] dstFields = new int[requiredStackSize][];
		final int[] previousPublicStackPosition = new int[requiredStackSize];
		final IStorePartitionView[] partitionStack = new IStorePartitionView[requiredStackSize];

		// parse the instructions (already computed)
		parseInstructions(datastoreView, storeName, partitionId, instructions, srcFields, dstFields,
				previousPublicStackPosition, partitionStack);

		// Return a new instance.
		return new RecordFlattener(format, instructions, srcFields, dstFields,
				previousPublicStackPosition, partitionStack);
	}

	/**
	 * Find the maximal number of positions in the stack of partitions
	 *
	 * @param instructions
	 *            set of instructions to be executed
	 * @return size of the stack
	 */
	protected static int computeRequiredStackSize(final int[] instructions) {
		// Position 0 is the root partition. Each use reference (types 2 and 4) and each move back
		// adds one position, and copies add none. Example: [use ref, copy 1, data, move back 1,
		// use ref] needs 1 + 3 = 4 positions.
		int count = 1;
		for (final int instruction : instructions) {
			switch (getType(instruction)) {
				case INSTRUCTION_USE_REFERENCE:// use reference, fall in
				case INSTRUCTION_MOVE_FORWARD:// use useless reference
					count += 1;
					break;
				case INSTRUCTION_COPY_DATA:// copy instruction data, fall in
				case INSTRUCTION_COPY:// copy
					break;
				case INSTRUCTION_MOVE_BACK:// move back
					count += 1;
					break;
				default:
					onUnrecognizedInstruction(instruction);
			}
		}
		return count;
	}

	/**
	 * Walks the instructions once to resolve, for each stack position, the partition it reads and
	 * the fields it copies. Positions are handed out one per type 2, 4 and 8, the same order in
	 * which flatten advances currentPosition, so both loops agree on indexes. pstack maps a depth
	 * to the latest position at that depth, and its zero default maps depth 0 to root position 0.
	 */
	protected static void parseInstructions(IDatastoreView datastoreView,
			String storeName,
			int partitionId,
			int[] instructions,
			int[][] srcFields,
			int[][] dstFields,
			int[] previousPublicStackPosition,
			IStorePartitionView[] partitionStack) {

		// public stack position, to deal with MoveBack instructions
		final int[] pstack = new int[partitionStack.length];

		// current position in the stack
		int nextPosition = 0;

		// index in pstack table head
		int previousNextPosition = 0;

		// use partition to access all its childs later
		partitionStack[0] = datastoreView.getPartition(storeName, partitionId);

		for (int i = 0; i < instructions.length; i++) {
			final int c = instructions[i];

			switch (getType(c)) {

				// A copy header is followed by exactly nb copy-data words, consumed here by
				// advancing i. A truncated array fails with an index error. A later copy at the
				// same position replaces the fields of an earlier one.
				case INSTRUCTION_COPY: {// copy
					final int nb = getUniqueArg(c);
					final int[] from = new int[nb];
					final int[] to = new int[nb];

					// the copy instruction is followed by nb copy data instructions
					for (int j = 0; j < nb; j++) {
						i++;
						final int data = instructions[i];
						from[j] = getFirstArg(data);
						to[j] = getSecondArg(data);
					}
					srcFields[nextPosition] = from;
					dstFields[nextPosition] = to;
					break;
				}

				case INSTRUCTION_MOVE_FORWARD:// use useless reference, fall in
				case INSTRUCTION_USE_REFERENCE: {// use reference
					// Get the reference
					final int referenceId = getUniqueArg(c);
					// recover partition view to get its referenced partition
					final IStorePartitionView currentPartition = partitionStack[nextPosition];

					// A missing partition yields a null child, so every position below it is also
					// null and flatten writes only defaults there.
					final IStorePartitionView child;
					if (currentPartition == null) {// no partition, hence no referenced partition
						child = null;
					} else {
						final IConcreteReference ref =
								currentPartition.getConcreteReference(referenceId);
						child = datastoreView.getPartition(
								ref.getMetadata().getTargetStoreName(),
								ref.getTargetPartitionId());
					}
					// note: nextPosition < partitionStack.length ==
					// 1 + number of use reference and move back instructions

					// refer to the current position
					previousNextPosition++;// UseReference suppose +1
					// refer to its child's position
					nextPosition++;
					pstack[previousNextPosition] = nextPosition;// associate the parent new index
					// associate the current load position to its child
					partitionStack[nextPosition] = child;

					break;
				}

				// Move back by n returns to the depth n levels up and opens a new position that
				// shares that depth's partition. Example: use ref (position 1, depth 1), then move
				// back 1 (depth 0; position 2 shares partition 0; prevPosition[2] = 0; pstack[0] =
				// 2), then use ref (position 3, child of position 2).
				case INSTRUCTION_MOVE_BACK: {// move back
					// move back in the stack
					// whereas nextPosition : what to do now

					// where we actually are, last concrete position
					previousNextPosition -= getUniqueArg(c);// MoveBack -1 -> -=1

					// MoveBack also takes a new position on the stack
					nextPosition++;

					// set the new one to the same partition
					// as previous from upper with 1 more depth
					partitionStack[nextPosition] = partitionStack[pstack[previousNextPosition]];
					// remember the position moved back to
					previousPublicStackPosition[nextPosition] = pstack[previousNextPosition];
					// pstack must be associated with the new position
					pstack[previousNextPosition] = nextPosition;
					break;
				}

				default:
					onUnrecognizedInstruction(c);
			}

		}
	}

	@Override
	public void flatten(int[] rows, int rowsLength, IWritableRecordBlock<?> output) {
		// No rows stack is passed, so a fresh one is allocated on every call.
		flatten(rows, rowsLength, output, null);
	}

	/**
	 * Returns the rows stack so that callers can pass it back and skip the allocation. A reused
	 * stack needs one slot per stack position, each holding at least rowsLength rows. In the
	 * returned stack, slot 0 is the caller's rows array, and move-back slots alias the arrays of
	 * earlier positions.
	 */
	@Override
	public int[][] flatten(int[] rows,
			int rowsLength,
			IWritableRecordBlock<?> output,
			int[][] rowsPerStackPosition) {
		// Check
		if (rowsLength == 0) {
			// With no rows, nothing is written and the given stack is returned unchanged, even
			// when it is null.
			return rowsPerStackPosition;
		}
		// Allocate the rows stack
		if (rowsPerStackPosition == null) {
			final int length = this.partitionStack.length;
			rowsPerStackPosition = new int[length][];
			// index 0 is mapped to `rows`, so we don't need an array here
			for (int i = 1; i < length; i++) {
				rowsPerStackPosition[i] = new int[rowsLength];
			}
		}

		if (this.partitionStack.length != rowsPerStackPosition.length) {
			throw new IllegalArgumentException("Invalid rows stack length, expected "
					+ this.partitionStack.length + " but was " + rowsPerStackPosition.length);
		}

		// Only checked when assertions are enabled.
		assert rows.length >= rowsLength;

		final int[] instructions = this.instructions;

		// output memory and offset control
		output.ensureCapacity(rowsLength);

		// current position in the stack
		int currentPosition = 0;
		// cache rows at head position
		rowsPerStackPosition[0] = rows;

		// EXEC
		for (int index = 0; index < instructions.length; index++) {
			final int c = instructions[index];

			switch (getType(c)) {

				case INSTRUCTION_COPY: {// copy
					// get current rows
					final int[] currentRows = rowsPerStackPosition[currentPosition];
					final int[] destination = dstFields[currentPosition];
					// :: navigate in c to next instruction ::
					final int nb = destination.length;
					// Skips the copy-data words. The field ids come from srcFields and dstFields,
					// resolved at parse time.
					index += nb;
					boolean flushFlag = false;
					// write default values in the destination fields
					for (final int d : destination) {
						final int valuesLoaded = this.format.writeDefault(output, d, currentRows, rowsLength);
						// Uses |= rather than a short-circuit so that every destination field gets
						// its default written. Source rows are transferred only if at least one
						// writeDefault call reports loaded values.
						flushFlag |= (0 < valuesLoaded);
					}
					if (flushFlag) {
						transfer(currentPosition, currentRows, output, rowsLength);
					}

					break;
				}
				// Advances the position without filling its rows, which keeps positions aligned
				// with parseInstructions.
				case INSTRUCTION_MOVE_FORWARD:// use useless reference
					// note :: useless information
					currentPosition++;
					break;
				case INSTRUCTION_USE_REFERENCE: {// use reference
					// get current rows and gather different offsets
					final int[] currentRows = rowsPerStackPosition[currentPosition];
					final int referenceId = getUniqueArg(c);// get the reference
															// associated
															// index
					final IStorePartitionView currentPartition = partitionStack[currentPosition];
					final IStorePartitionView referencedPartition =
							partitionStack[currentPosition + 1];
					// flush `rows` in the next position
					currentPosition++;
					final int[] rowsReferenced = rowsPerStackPosition[currentPosition];

					// Without both partitions there is nothing to follow. The whole array is set
					// to NO_REFERENCE, not just rowsLength entries.
					if (currentPartition == null || referencedPartition == null) {
						// wipe out referenced rows
						Arrays.fill(rowsReferenced, IConcreteReference.NO_REFERENCE);
					} else {
						final IConcreteReference ref =
								currentPartition.getConcreteReference(referenceId);
						// copy all referenced in concrete reference
						flushReferenceRows(
								currentPosition - 1,
								ref,
								referencedPartition,
								currentRows,
								rowsReferenced,
								rowsLength);
					}
					break;
				}

				case INSTRUCTION_MOVE_BACK:// move back
					// reuse the rows of the position moved back to
					currentPosition++;
					// Shares the array without copying it, so this position reads the same rows as
					// the one it moved back to.
					rowsPerStackPosition[currentPosition] =
							rowsPerStackPosition[prevPosition[currentPosition]];
					break;

				default:
					onUnrecognizedInstruction(c);
			}

		}
		return rowsPerStackPosition;
	}

	/**
	 * Transfer a set of rows from one of the tables to the target record.
	 *
	 * @param stackPos
	 *            the position of the rows in the {@link RecordFlattener#partitionStack stack}.
	 * @param rows
	 *            the rows to transfer.
	 * @param target
	 *            the output of the transfer.
	 * @param rowsLength
	 */
	protected void transfer(int stackPos,
			int[] rows,
			IWritableRecordBlock<?> target,
			int rowsLength) {
		final IStorePartitionView currentPartition = this.partitionStack[stackPos];
		// A null partition copies nothing, and the destination fields keep the defaults written
		// before.
		if (currentPartition != null) {
			// copy all fields for rows
			currentPartition.getRecords()
					.transfer(rows, this.srcFields[stackPos], target, this.dstFields[stackPos], rowsLength);
		}
	}

	/**
	 * Flush the rows referenced by the references of currentRows, into referencedRows, in the given
	 * columnar table for the referenced partition.
	 *
	 * @param stackPos
	 *            stack position (from and to are in the same partition)
	 * @param ref
	 *            the reference
	 * @param referenced
	 *            the partition referenced partition
	 * @param cRows
	 *            current rows instances
	 * @param rRows
	 *            referenced rows instances
	 * @param rowsLength
	 */
	protected void flushReferenceRows(int stackPos,
			IConcreteReference ref,
			IStorePartitionView referenced,
			int[] cRows,
			int[] rRows,
			int rowsLength) {
		ref.transferReferencedRows(referenced, cRows, rRows, rowsLength);
	}

	/**
	 * @param instruction
	 *            The instruction with non-supported / bad format.
	 */
	protected static void onUnrecognizedInstruction(int instruction) {
		// Always throws, so the default branches of the switches never fall through to later code.
		throw new IllegalArgumentException("Unrecognized instruction type for instruction "
				+ instruction + " with type " + getType(instruction));
	}

	/**
	 * @param instruction
	 *            An instruction.
	 *
	 * @return The type of the instruction.
	 */
	public static final int getType(int instruction) {
		// The type is the top 4 bits. The unsigned shift is needed because types 8 and 12 set the
		// sign bit, and a signed shift would give -8 and -4.
		return (instruction & MASK_INSTRUCTION_TYPE) >>> INSTRUCTION_TYPE_OFFSET;
	}

	/**
	 * @param instruction
	 *            An instruction.
	 *
	 * @return The unique argument of the instruction. It is only meaningful for {@link
	 *         #getType(int) instruction type} having one or zero argument.
	 */
	public static final int getUniqueArg(int instruction) {
		// Takes the low 14 bits, so reference ids, field counts and move-back counts range from 0
		// to 16383. Higher bits are ignored.
		return (instruction & MASK_ONLY_ONE_ARG) >> INSTRUCTION_LAST_ARG_OFFSET;
	}

	/**
	 * @param instruction
	 *            An instruction.
	 *
	 * @return The first argument of the instruction. It is only meaningful for {@link
	 *         #getType(int) instruction type} having two arguments.
	 */
	public static final int getFirstArg(int instruction) {
		// Takes bits 14 to 27. Example: 0xC0014007 is type 12, with first arg 5 and second arg 7.
		return (instruction & MASK_FIRST_OF_TWO_ARGS) >> INSTRUCTION_FIRST_ARG_OFFSET;
	}

	/**
	 * @param instruction
	 *            An instruction.
	 *
	 * @return The second argument of the instruction. It is only meaningful for {@link
	 *         #getType(int) instruction type} having two arguments.
	 */
	public static final int getSecondArg(int instruction) {
		// The second argument shares the low 14 bits with getUniqueArg.
		return (instruction & MASK_SECOND_OF_TWO_ARGS) >> INSTRUCTION_LAST_ARG_OFFSET;
	}

	/** Prints a simple representation of the given instructions. For debugging only. */
	public static void printInstructions(int[] instructions) {
		// Writes to standard output. An unknown type throws before anything is printed.
		final String NL = System.lineSeparator();
		StringBuilder sb = new StringBuilder();
		sb.append("Flattening instructions").append(NL);
		for (final int instruction : instructions) {
			switch (getType(instruction)) {
				case INSTRUCTION_COPY:// copy
					sb.append("Copy ").append(getUniqueArg(instruction))
							.append(" field(s)")
							.append('.');
					break;
				case INSTRUCTION_MOVE_FORWARD:// use useless reference
					sb.append("Use useless reference ").append(getUniqueArg(instruction))
							.append('.');
					break;
				case INSTRUCTION_USE_REFERENCE:// use reference
					sb.append("Use reference ").append(getUniqueArg(instruction))
							.append('.');
					break;
				case INSTRUCTION_MOVE_BACK:// move back
					sb.append("Move back ").append(getUniqueArg(instruction)).append(" times.");
					break;
				case INSTRUCTION_COPY_DATA:// copy instruction data
					sb.append("Copy field ").append(getFirstArg(instruction))
							.append(" into field ")
							.append(getSecondArg(instruction))
							.append('.');
					break;
				default:
					onUnrecognizedInstruction(instruction);
					break;
			}
			sb.append(NL);
		}
		System.out.println(sb.toString());
	}
}
