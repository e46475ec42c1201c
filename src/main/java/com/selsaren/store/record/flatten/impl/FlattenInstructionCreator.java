package com.selsaren.store.record.flatten.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.desc.impl.DatastoreSchemaDescriptionUtil;
import com.selsaren.graph.IDirectedGraphVisitor;
import com.selsaren.graph.ITree;
import com.selsaren.graph.impl.DirectedGraphVisitOrganizer;
import com.selsaren.graph.impl.Tree;
import com.selsaren.graph.impl.VisitException;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.query.ISelectedStore;
import com.selsaren.store.query.impl.SelectedStore;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.query.plan.impl.TreeStoreNode;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.selection.ISelection;
import com.syvirel.fwk.IPair;

import gnu.trove.list.TIntList;
import gnu.trove.list.linked.TIntLinkedList;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Class used to create flatten instructions on a given {@link ISelectionTree}
 */
public class FlattenInstructionCreator
		implements IDirectedGraphVisitor<ITreeStoreNode, ISelectedStore, IReferenceMetadata> {
	/**
	 * Sequence of instructions to execute to construct the target row.
	 */
	protected final TIntList instructions;
	/**
	 * Tree of stores on which we are performing flatten operations.
	 */
	protected final ISelectionTree tree;
	/**
	 * Last {@link ITreeStoreNode} from which we have performed a data copy.
	 */
	protected ITreeStoreNode previousCopiedFrom;

	public FlattenInstructionCreator(ISelectionTree tree) {
		this.tree = tree;
		this.instructions = new TIntLinkedList();
		// Starts at the root, so the first non-root node with fields is reached by use-reference
		// instructions alone, with no move back.
		this.previousCopiedFrom = tree.getRoot();
	}

	/**
	 * At every node traversed in the {@link #tree}, generate the instructions:
	 * - move back and use reference instructions if we have to move in the record hierarchy (as defined by the store's references)
	 * - copy instructions if we have to copy the node' fields into the target record.
	 */
	@Override
	public void visit(ITreeStoreNode key, ISelectedStore value) throws VisitException {
		/*
		 * Go back in store hierarchy when needed
		 */
		if(previousCopiedFrom != key && value.getStoreFields().length > 0) {

			List<ITreeStoreNode> previousParents = createParentsList(tree, previousCopiedFrom);
			List<ITreeStoreNode> thisParents = createParentsList(tree, key);

			int previousParentsCount = previousParents.size();
			int thisParentsCount     = thisParents.size();

			// Parent lists run from the node up to the root, so index count-1-p is the node at
			// depth p below the root. The loop stops at the first depth where the paths differ or
			// one path ends, and at p = min one has ended, so it always breaks. For example, with
			// previous [B, A, root] and key [C, A, root], depth 2 differs: move back 3-2 = 1
			// level, then use the reference from A to C.
			for(int p = 0; p < Math.min(previousParentsCount, thisParentsCount) + 1; p++) {
				if(p == previousParentsCount || p == thisParentsCount ||
						(previousParents.get(previousParentsCount - 1 - p) != thisParents.get(thisParentsCount - 1 - p))) {
					// we just do a backward move to get to the new branch of the tree
					// this part deals with the parts of the paths to the node that are not in common
					if(p != previousParentsCount) {
						// Skipped when the previous node is an ancestor of the key, because the
						// position already lies on the shared path.
						createMoveBackInstruction(previousParentsCount - p);
					}

					//instruction use ref

					for(int q = thisParentsCount - p; q > 0 ; q--) {
						final ITreeStoreNode targetNode = thisParents.get(q - 1);
						final ITreeStoreNode ownerNode = thisParents.get(q);

						final IReferenceMetadata reference = tree.getEdge(ownerNode, targetNode);
						final IStoreMetadata ownerMetadada = tree.get(ownerNode).getStore();
						assert(reference != null);
						// The instruction argument is the position of the reference in the owner
						// store's reference list, not a global id.
						final int referenceId = ownerMetadada.getReferencesMetadata().indexOf(reference);
						assert (referenceId != -1);
						createUseReferenceInstructions(targetNode, referenceId);
					}

					break;
				}
			}
		}

		//copy and separate storeAndTargetFields in two arrays meaning what to copy from store and where to paste it
		createCopyInstructions(key, value);

		// Only a node that wrote target fields becomes the starting point for later moves.
		if(value.getTargetFields().length > 0) {
			previousCopiedFrom = key;
		}
	}

	/**
	 * @see com.selsaren.store.record.flatten.impl.InstructionCreator#createMoveBackInstruction(int)
	 */
	protected void createMoveBackInstruction(int nbrRef) {
		instructions.add(InstructionCreator.createMoveBackInstruction(nbrRef));
	}

	/**
	 * @see com.selsaren.store.record.flatten.impl.InstructionCreator#createUseReferenceInstruction(int)
	 */
	protected void createUseReferenceInstructions(ITreeStoreNode referenceTargetNode, int referenceId) {
		instructions.add(InstructionCreator.createUseReferenceInstruction(referenceId));
	}

	/**
	 * @see com.selsaren.store.record.flatten.impl.InstructionCreator#createCopyInstruction(int)
	 * @see com.selsaren.store.record.flatten.impl.InstructionCreator#createCopyInstructionData(int, int)
	 */
	protected void createCopyInstructions(ITreeStoreNode key, ISelectedStore value) {
		final int[] froms = value.getStoreFields();
		final int[] tos = value.getTargetFields();
		final int numCopies = froms.length;

		if(numCopies > 0) {
			instructions.add(InstructionCreator.createCopyInstruction(numCopies));

			for(int i = 0; i < numCopies; i++) {
				// froms[i] is copied to tos[i], so tos needs at least as many entries as froms.
				// These data instructions directly follow the copy count that announces them.
				instructions.add(InstructionCreator.createCopyInstructionData(froms[i], tos[i]));
			}
		}
	}

	/**
	 * @return the computed list of instructions to execute to flatten a row from a record graph
	 */
	public int[] getInstructions() {
		// Instructions come out in emission order, which is the order they are executed.
		return instructions.toArray();
	}

	/**
	 * Create a list of {@link ITreeStoreNode} containing all the nodes from the given node up to the root node
	 */
	protected List<ITreeStoreNode> createParentsList(ISelectionTree tree, ITreeStoreNode node) {
		final List<ITreeStoreNode> parents = new ArrayList<>();

		ITreeStoreNode parent = node;
		// Ends at the root, whose parent is null. The node itself is first in the list and the
		// root last.
		while(parent != null) {
			parents.add(parent);
			parent = tree.getParent(parent);
		}

		return parents;
	}

	/**
	 * Typedef for the selection tree structure, containing nodes representing {@link IStoreMetadata}s to crawl
	 * and the references connecting them.
	 */
	protected interface ISelectionTree extends
	ITree<ITreeStoreNode, ISelectedStore, IReferenceMetadata> { }

	/**
	 * {@link ISelectionTree} implementation based on {@link Tree}.
	 */
	protected static class SelectionTree
	extends Tree<ITreeStoreNode, ISelectedStore, IReferenceMetadata>
	implements ISelectionTree {
		private static final long serialVersionUID = 50800L;

		public SelectionTree(ITreeStoreNode rootKey, ISelectedStore rootValue) {
			super(rootKey, rootValue);
		}
	}

	/**
	 * Convert a list of aliased fields into a list of the expression of said fields.
	 *
	 * @param aliasedFields the input
	 * @return  the list of said expressions
	 */
	@SuppressWarnings("deprecation")
	public static List<String> toFieldExpressions(List<AliasedField> aliasedFields) {
		return aliasedFields.stream().map(DeprecatedDatabaseApi::getExpression).collect(Collectors.toList());
	}

	/**
	 * Create a definition of recursive instructions to perform joins on store hierarchy
	 * and select fields for a given base store
	 *
	 * @param baseStore the base store metadata
	 * @param selection the selection
	 * @return the generated instructions to define fetched fields on a given {@link IStoreMetadata}.
	 */
	public static int[] createInstructions(final IStoreMetadata baseStore, final ISelection selection) {
		final List<String> fieldExpressions = toFieldExpressions(selection.getFields());
		return createInstructions(baseStore, fieldExpressions);
	}

	/**
	 * Create a definition of recursive instructions to perform joins on store hierarchy
	 * and select fields for a given base store
	 *
	 * @param baseStore the base store metadata
	 * @param selectedFields the selected fields
	 * @return the generated instructions to define fetched fields on a given {@link IStoreMetadata}.
	 */
	public static int[] createInstructions(final IStoreMetadata baseStore, List<String> selectedFields){
		final ISelectionTree tree = createSelectionTree(selectedFields, baseStore);
		final DirectedGraphVisitOrganizer dgvo = new DirectedGraphVisitOrganizer();
		final FlattenInstructionCreator instructionCreator = new FlattenInstructionCreator(tree);
		try {
			// Children are visited by ascending id, and ids follow the order in which nodes were
			// created from the selected fields, so the same selection always yields the same
			// instructions.
			dgvo.acceptDepthFirst(
					tree,
					instructionCreator,
					IDirectedGraphVisitor.VisitDirection.DIRECT,
					Comparator.comparingLong(ITreeStoreNode::id));
		} catch(VisitException e) {
			// With assertions enabled this raises an AssertionError; otherwise the exception is
			// wrapped.
			assert false;
			throw new IxdaRoRuntimeException("No exception should be thrown here", e);
		}
		return instructionCreator.getInstructions();
	}


	////////////////////////
	// TWO STEP INSTRUCTIONS
	////////////////////////

	/**
	 * Create a definition of recursive instructions to perform joins on store hierarchy
	 * and select fields for a given base store
	 * Flatten is done in two steps, the fields from fieldsToFlattenFirst being flattened first.
	 *
	 * @param baseStore the base store metadata
	 * @param selectedFields the selected fields
	 * @param fieldsToFlattenFirst the fields to flatten in the first step
	 * @return the generated pair of instructions to define fetched fields on a given {@link IStoreMetadata}.
	 */
	public static IPair<int[], int[]> createTwoStepsInstructions(final IStoreMetadata baseStore,
			List<String> selectedFields,
			TIntSet fieldsToFlattenFirst){
		final ISelectionTree tree = createSelectionTree(selectedFields, baseStore);
		final TwoStepsFlattenInstructionCreator instructionCreator =
				new TwoStepsFlattenInstructionCreator(tree, fieldsToFlattenFirst);
		DirectedGraphVisitOrganizer dgvo = new DirectedGraphVisitOrganizer();
		try {
			dgvo.acceptDepthFirst(tree, instructionCreator, IDirectedGraphVisitor.VisitDirection.DIRECT,
					new Comparator<ITreeStoreNode>() {
				@Override
				public int compare(ITreeStoreNode o1, ITreeStoreNode o2) {
					return Long.compare(o1.id(), o2.id());
				}
			});
		} catch(VisitException e) {
			throw new IxdaRoRuntimeException("No exception should be thrown here", e);
		}
		return instructionCreator.getInstructionPair();
	}


	/**
	 * Create selection tree
	 *
	 * @param selectedFields the paths of the selected fields, starting from the base store
	 */
	protected static ISelectionTree createSelectionTree(List<String> selectedFields, IStoreMetadata baseStore){
		// The root has id 0, and new nodes get 1, 2, ... in creation order across all fields. The
		// counter is passed through each call and returned.
		int lastCreatedNodeId = 0;

		final ITreeStoreNode root = new TreeStoreNode(0);
		final ISelectionTree tree = new SelectionTree(root, new SelectedStore(baseStore));
		// selectionIndex is the field's position in selectedFields and is recorded with the field
		// on its store node.
		for(int fieldIndex = 0; fieldIndex < selectedFields.size(); fieldIndex++) {
			// we split the string path to the measure in single containers: [ref, ...,fieldOrMeasure], i.e: sales/ref1/ref2/curRateVUSD
			lastCreatedNodeId = addToSelectionTree(
					tree,
					fieldIndex,
					DatastoreSchemaDescriptionUtil.splitPath(selectedFields.get(fieldIndex)),
					root, // first node in path
					0, // current index in path
					lastCreatedNodeId
					);
		}

		return tree;
	}

	/**
	 * Adds the given field path to the selection tree, creating the missing nodes,
	 * and returns the id of the last created node.
	 */
	protected static int addToSelectionTree(ISelectionTree tree, int selectionIndex, String[] path, ITreeStoreNode currentNode, int position,
			int lastCreatedNode) {

		// The last path element is the field name and the earlier ones are reference names, so a
		// one-element path selects a field of the base store.
		if(position == path.length - 1) {
			// last path element, aka the selected field name
			final String fieldName = path[path.length - 1];
			final ISelectedStore queriedStore = tree.get(currentNode);
			queriedStore.addSelectedField(fieldName, selectionIndex);

			return lastCreatedNode;
		} else {
			final String referenceName = path[position];

			final IStoreMetadata currentStore = tree.get(currentNode).getStore();
			int createdNode = lastCreatedNode;

			for(IReferenceMetadata reference: currentStore.getReferencesMetadata()) {
				if(reference.getName().equals(referenceName)) {
					// An existing child for this reference is reused, so paths with a common
					// prefix such as ref1/a and ref1/b share the ref1 node.
					ITreeStoreNode to = tree.getTo(currentNode, reference);

					if(to == null) {
						createdNode++;
						to = new TreeStoreNode(createdNode);

						tree.addChild(currentNode, to, new SelectedStore(reference.getTargetStoreMetadata()), reference);
					}

					return addToSelectionTree(tree, selectionIndex, path, to, position + 1, createdNode);
				}
			}
		}

		// Reached when no reference of the current store has the expected name; paths are expected
		// to be validated beforehand.
		throw new IxdaRoRuntimeException("Incorrect validated path: " + Arrays.toString(path));
	}

}
