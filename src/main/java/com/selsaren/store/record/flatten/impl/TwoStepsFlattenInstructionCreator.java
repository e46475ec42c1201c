package com.selsaren.store.record.flatten.impl;

import com.selsaren.store.query.ISelectedStore;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.TIntSet;

/**
 * {@link FlattenInstructionCreator} that splits the instructions in two steps: the first one
 * copies only the fields to flatten first, the second one copies all the other fields.
 *
 */
public class TwoStepsFlattenInstructionCreator extends FlattenInstructionCreator {

	/** The instructions of the second step */
	protected final TIntList secondInstructions = new TIntArrayList();

	/** The target fields to copy during the first step */
	protected final TIntSet fieldsToFlattenFirst;

	/**
	 * Constructor.
	 *
	 * @param tree
	 *            the selection tree
	 * @param fieldsToFlattenFirst
	 *            the target fields to copy during the first step
	 */
	public TwoStepsFlattenInstructionCreator(ISelectionTree tree,
			TIntSet fieldsToFlattenFirst) {
		super(tree);
		this.fieldsToFlattenFirst = fieldsToFlattenFirst;
	}

	/**
	 * The first element is the first step and the second element is the second step. Both lists
	 * grow together as the tree is walked.
	 */
	public IPair<int[], int[]> getInstructionPair() {
		return new Pair<>(this.instructions.toArray(), this.secondInstructions.toArray());
	}

	@Override
	public int[] getInstructions() {
		// A single array would lose the split between the two steps, so callers must use
		// getInstructionPair.
		throw new UnsupportedOperationException("Use getInstructionPair method ");
	}

	@Override
	protected void createUseReferenceInstructions(final ITreeStoreNode refrenceTargetNode,
			final int referenceIdentifier) {
		// The reference is followed in whichever step needs data below it. The other step gets a
		// move-forward for the same reference, so each list receives one entry per reference,
		// matching the move backs later appended to both lists.
		if (shouldFlushReference(refrenceTargetNode)) {
			instructions.add(InstructionCreator.createUseReferenceInstruction(referenceIdentifier));
			secondInstructions.add(
					InstructionCreator.createMoveForwardInstruction(referenceIdentifier));
		} else {
			secondInstructions.add(
					InstructionCreator.createUseReferenceInstruction(referenceIdentifier));
			instructions.add(
					InstructionCreator.createMoveForwardInstruction(referenceIdentifier));
		}
	}

	/**
	 * Check whether the reference to the given node must be followed in the first step, that is if
	 * the node contains in its targets fields one of the {@link #fieldsToFlattenFirst}. This method
	 * is recursive on children of the given store (through the references).
	 *
	 * @param refrenceTargetNode
	 *            the node targeted by the reference
	 * @return whether the reference must be followed in the first step
	 */
	protected boolean shouldFlushReference(final ITreeStoreNode refrenceTargetNode) {
		// The first step needs this reference when the target store or any of its descendants maps
		// a target field in fieldsToFlattenFirst. The recursion searches the subtree until it
		// finds a match.
		final ISelectedStore store = tree.get(refrenceTargetNode);
		final int[] targetFields = store.getTargetFields();
		for (final int f : targetFields) {
			if (this.fieldsToFlattenFirst.contains(f)) {
				return true;
			}
		}

		for (final ITreeStoreNode node : tree.getChildren(refrenceTargetNode)) {
			if (shouldFlushReference(node)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void createCopyInstructions(final ITreeStoreNode key, final ISelectedStore value) {
		final TIntList first = new TIntArrayList();
		final TIntList second = new TIntArrayList();

		final int[] targetFields = value.getTargetFields();
		final int[] storeFields = value.getStoreFields();
		// targetFields and storeFields are parallel arrays: index i copies store field
		// storeFields[i] into target field targetFields[i]. Each list keeps the original field order.
		for (int i = 0; i < targetFields.length; i++) {
			if (this.fieldsToFlattenFirst.contains(targetFields[i])) {
				// Put this field in the first instruction list
				first.add(
						InstructionCreator.createCopyInstructionData(storeFields[i], targetFields[i]));
			} else {
				// Put this field in the second instruction list
				second.add(
						InstructionCreator.createCopyInstructionData(storeFields[i], targetFields[i]));
			}
		}
		// First
		if (!first.isEmpty()) {
			instructions.add(InstructionCreator.createCopyInstruction(first.size()));
			instructions.addAll(first);
		}
		// Second
		if (!second.isEmpty()) {
			secondInstructions.add(InstructionCreator.createCopyInstruction(second.size()));
			secondInstructions.addAll(second);
		}
	}

	@Override
	protected void createMoveBackInstruction(int nbrRef) {
		// Mirrors the move back into the second list so that both steps climb the same number of
		// levels.
		super.createMoveBackInstruction(nbrRef);
		secondInstructions.add(
				InstructionCreator.createMoveBackInstruction(nbrRef));
	}
}
