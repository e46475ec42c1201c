package com.selsaren.store.record.flatten.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.store.record.flatten.IRecordFlattener;

/**
 * Creator of {@link IRecordFlattener} instructions.
 *
 */
public class InstructionCreator {

	/**
	 * Create a {@link IRecordFlattener#INSTRUCTION_COPY} instruction.
	 *
	 */
	public static int createCopyInstruction(final int numFields) {
		return createOneArgInstruction(IRecordFlattener.INSTRUCTION_COPY, numFields);
	}

	/**
	 * Create a copy instruction data instruction
	 *
	 */
	public static int createCopyInstructionData(final int from, final int to) {
		final int i;

		// Both offsets must be at most 16383 to fit in their 14 bits.
		if(from > IRecordFlattener.MAXIMAL_ARGS_VALUE) {
			throw new IxdaRoRuntimeException("Could not pack first arg of copy instruction, it is too large.");
		}
		if(to > IRecordFlattener.MAXIMAL_ARGS_VALUE) {
			throw new IxdaRoRuntimeException("Could not pack first arg of copy instruction, it is too large.");
		}

		// For example, from 3 and to 5 give 3 << 14 | 5 = 0xC005, which becomes 0xC000C005 once
		// the type bits are added.
		i = (to & 0b00_0000_0000_0000_0011_1111_1111_1111) << IRecordFlattener.INSTRUCTION_LAST_ARG_OFFSET |
				(from & 0b00_0000_0000_0000_0011_1111_1111_1111) << IRecordFlattener.INSTRUCTION_FIRST_ARG_OFFSET;

		// Sets type 12 (INSTRUCTION_COPY_DATA) in bits 31-28, which makes the result a negative
		// int.
		return i | 0b1100_0000_0000_0000_0000_0000_0000_0000;
	}

	/**
	 * Create an {@link IRecordFlattener#INSTRUCTION_USE_REFERENCE} instruction.
	 */
	public static int createUseReferenceInstruction(final int referenceId) {
		return createOneArgInstruction(IRecordFlattener.INSTRUCTION_USE_REFERENCE, referenceId);
	}

	/**
	 * Create an {@link IRecordFlattener#INSTRUCTION_MOVE_FORWARD} instruction.
	 */
	public static int createMoveForwardInstruction(final int referenceId){
		return createOneArgInstruction(IRecordFlattener.INSTRUCTION_MOVE_FORWARD, referenceId);
	}

	/**
	 * Create an {@link IRecordFlattener#INSTRUCTION_MOVE_BACK} instruction.
	 */
	public static int createMoveBackInstruction(final int amount){
		return createOneArgInstruction(IRecordFlattener.INSTRUCTION_MOVE_BACK, amount);
	}

	/**
	 * Create an instruction with only one argument.
	 * This method does not cover the {@link IRecordFlattener#INSTRUCTION_COPY_DATA} instruction
	 * since it has two arguments.
	 *
	 */
	static int createOneArgInstruction(final int instructionCode, final int arg) {
		int i = instructionCode << IRecordFlattener.INSTRUCTION_TYPE_OFFSET;
		// Only the low 14 bits of arg are kept. Type bits and argument bits never overlap, so +=
		// acts as OR; for example, a move back by 2 gives 0x80000002.
		i += (arg & 0b0_0000_0000_0000_0011_1111_1111_1111) << IRecordFlattener.INSTRUCTION_LAST_ARG_OFFSET;
		return i;
	}

}
