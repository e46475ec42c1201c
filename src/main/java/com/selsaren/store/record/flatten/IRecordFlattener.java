package com.selsaren.store.record.flatten;

import com.selsaren.store.record.IWritableRecordBlock;

/**
 * Manages record flattening operations.
 */
public interface IRecordFlattener {

	/**
	 * Mask to get the instruction type bits of an instruction.
	 */
	int MASK_INSTRUCTION_TYPE                = 		0xf0000000;

	/**
	 * For a copy fields instruction, this mask allows to get the first argument value (offset of the field in the original store)
	 */
	int MASK_FIRST_OF_TWO_ARGS	=						0x0fffc000;

	/**
	 * For a copy fields instruction, this mask allows to get the second argument value (offset of the field in the target store)
	 */
	int MASK_SECOND_OF_TWO_ARGS	= 						0x00003fff;

	/**
	 * Mask to get the values of the other types of instructions.
	 */
	int MASK_ONLY_ONE_ARG =								0x00003fff;

	/**
	 * Maximal value accepted by an argument for any type of instruction.
	 */
	int MAXIMAL_ARGS_VALUE =							0x00003fff;

	/**
	 * Bit shift offset for the INSTRUCTION_TYPE field.
	 * For one-arg instructions, the argument value is at offset {@link #INSTRUCTION_LAST_ARG_OFFSET}.
	 * For the copy fields data instruction,
	 * the first argument (offset of the field in the original store) is at {@link #INSTRUCTION_FIRST_ARG_OFFSET},
	 * and the second argument (offset of the field in the target store) is at {@link #INSTRUCTION_LAST_ARG_OFFSET}.
	 */
	int INSTRUCTION_TYPE_OFFSET =						  28;

	/**
	 * Bit shift offset for the LAST_ARG value.
	 */
	int INSTRUCTION_LAST_ARG_OFFSET =						  0;

	/**
	 * Bit shift offset for the first argument's value of the fields copy instruction.
	 */
	int INSTRUCTION_FIRST_ARG_OFFSET =							 14;



	/*
	 * Instructions are stored as integers.
	 * <p>
	 * The instruction type is 4 bits long (bits 31, 30, 29, 28).
	 * <p>
	 * The last argument of the instruction is 14 bits long (bits 13 -> 0).
	 * In the fields copy case, it is the offset of the field in the target store.
	 * In the other cases, it is the only argument.
	 * <p>
	 * The first argument of a fields copy instruction is 14 bits long (bits 27 -> 14).
	 */

	/////////////////////////
	// Instruction List
	/////////////////////////
	/**
	 * Transfer a given number of fields (the argument) from the current partition into the flat record.
	 * It is followed by as many {@link #INSTRUCTION_COPY_DATA} instructions.
	 */
	int INSTRUCTION_COPY =								0;

	/**
	 * Data of a fields copy: the first argument is the offset of the field in the original store,
	 * the last argument is the offset of the field in the target record.
	 */
	int INSTRUCTION_COPY_DATA =						12;

	/**
	 * Used to refer to a line in a store partition (from a line in another one with a reference),
	 * and then call to the next copy instruction to transfer the values of this other partition/store
	 */
	int INSTRUCTION_USE_REFERENCE =						4;

	/**
	 * After visiting a partition, tell the program to go back up in the hierarchy
	 * by the given amount.
	 */
	int INSTRUCTION_MOVE_BACK =						8;

	/**
	 * Move the pointer of the current record forward.
	 */
	int INSTRUCTION_MOVE_FORWARD =						2;

	/**
	 * Flatten a record into a geometric block
	 *
	 * @param writeToBlock		geometric block where entity will be stored in flat format
	 */
	public void flatten(int[] rows, int length, IWritableRecordBlock<?> writeToBlock);
	
	/**
	 * Instructions read by both flatten methods use the bit layout above. For example, copying
	 * original field 3 to target field 5 encodes as 0xC000C005: type 12 in bits 31-28, 3 in bits
	 * 27-14 and 5 in bits 13-0. Types 8 and 12 set bit 31, so those instructions are negative
	 * ints. A signed shift right by 28 gives -8 and -4 for them, while an unsigned shift gives 8
	 * and 12. The one-argument, last-argument and maximal-value masks are all 0x3fff, so every
	 * argument lies in 0..16383.
	 */
	public int[][] flatten(int[] rows, int length, IWritableRecordBlock<?> writeToBlock, final int[][] branchFactorsRef);
	
}
