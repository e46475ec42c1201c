package com.syvirel.biz.pivot.query.aggregates;

import com.selsaren.concurrent.cancellable.impl.CancellationUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;

/**
 * Visitor for DAG-like structures with shared-sub-trees.
 *
 * @param <N> type of the nodes
 * @param <C> type of the visited contexts
 * @param <V> type of the visitor
 */
public interface IGraphVisitor<
		N extends IGraphVisitor.IVisitableNode<N, V>, // NOSONAR
		C extends IGraphVisitor.IVisitorContext<N>, // NOSONAR
		V extends IGraphVisitor<N, IGraphVisitor.IVisitorContext<N>, V>> { // NOSONAR

	/**
	 * Create a context to visit a graph from the provide roots
	 *
	 * @param roots the root nodes
	 * @return the new context
	 */
	C createContext(Object... roots);

	/**
	 * Visits the sub-tree whose root is {@code root}.
	 *
	 * This method is not thread-safe and should be called from a single thread.
	 *
	 * @param ctx   the visiting context, provided by {@link #createContext(Object...)}, must not be reused
	 *              between multiple calls to the method to ensure thread-safety
	 * @param root  the root node
	 */
	@SuppressWarnings("unchecked")
	default void visitDepthFirst(C ctx, N root) {
		// The root must pass beforeVisitingNode here, since only children go through it in
		// visitNext. If the root is refused, nothing is visited and the context is left untouched.
		if (!beforeVisitingNode(root)) {
			return;
		}
		V visitor = (V)this;
		// Snapshot before the loop and restore in finally, so the caller's arguments come back
		// even if a visit throws, for example on cancellation.
		Object snapshot = ctx.snapshotState();
		try {
			N next = root;
			do {
				next.acceptVisitor(visitor, ctx);
				// Nodes registered through visitNext by acceptVisitor sit at the front of the
				// deque. A node's subtree is therefore drained before its remaining siblings,
				// which gives depth-first order. A null from pollNext ends the walk.
				next = ctx.pollNext();
			} while (next != null);
		} finally {
			ctx.restoreState(snapshot);
		}
	}

	/**
	 * The visitor should not visit the node if this method returns {@code false}.
	 *
	 * @param node the node to (potentially) visit
	 * @return {@code true} if the graph visitor should visit this node, {@code false} otherwise
	 */
	default boolean beforeVisitingNode(N node){
		// Runs once per visited node, so an interrupted query stops mid-traversal. An override
		// that skips this call loses that check.
		CancellationUtils.checkCurrentInterruption();
		return true;
	}

	/** Visitable node */
	@SuppressWarnings({"unchecked", "rawtypes"})
	interface IVisitableNode<N extends IVisitableNode<N, V>, V extends IGraphVisitor<N, IVisitorContext<N>, V>> { // NOSONAR
		/**
		 * Accept a visitor
		 *
		 * @param visitor the visitor
		 * @param context the context
		 */
		void acceptVisitor(V visitor, IVisitorContext<N> context);
	}

	/** Visitor context of a {@link IGraphVisitor} */
	interface IVisitorContext<N> {
		/**
		 * @return {@code true} if the context is empty, {@code false otherwise}
		 */
		boolean isEmpty();

		/**
		 * @return the succeeding node whose subtree should be visited next, or {@code null} if none. Provided nodes are registered
		 * by calling {@link #visitNext(Collection)}.
		 */
		N pollNext();

		/**
		 * Registers nodes that will be visited in the next pass of the visitor.
		 *
		 * @param next the succeeding nodes whose subtrees should be visited next.
		 */
		void visitNext(Collection<? extends N> next);

		/**
		 * Save the current state
		 *
		 * @return an opaquer snapshot of the current state to later call {@link #restoreState(Object)} with it
		 */
		Object snapshotState();

		/**
		 * Restore a state
		 *
		 * @param state a state returned by the method {@link #snapshotState}. May be null.
		 */
		void restoreState(Object state);
	}

	/**
	 * Implementation of an {@link IVisitorContext} maintaining a simple deque of nodes
	 */
	class NoArgsVisitorContext<N extends IVisitableNode<N, ?>> // NOSONAR
			implements
				IVisitorContext<N> {
		/** Visited visitor */
		protected final IGraphVisitor<N, ?, ?> visitor; // NOSONAR
		/** The deque of nodes to visit */
		protected final Deque<N> deque = new ArrayDeque<>(); // NOSONAR

		/**
		 * Build with a visitor
		 * @param visitor the visitor
		 */
		public NoArgsVisitorContext(IGraphVisitor<N, ?, ?> visitor) {
			this.visitor = visitor;
		}

		@Override
		public void visitNext(Collection<? extends N> next) {
			if (next == null) {
				return; // shortcut if no parent
			}

			for (N n : next) {
				if (visitor.beforeVisitingNode(n)) { // call to visitor.beforeVisitingNode() is guarded
					// addFirst in iteration order means the last node of next is polled first.
					// Siblings are therefore visited in reverse collection order.
					deque.addFirst(n);
				}
			}
		}

		@Override
		public N pollNext() {
			return deque.pollFirst();
		}

		@Override
		public boolean isEmpty() {
			return deque.isEmpty();
		}

		/**
		 * This context carries no arguments, so there is nothing to save or restore.
		 */
		@Override
		public Object snapshotState() {
			// No state
			return null;
		}

		@Override
		public void restoreState(Object state) {
			// No state
			// we can not assert
		}
	}

	/**
	 * Abstract context of visitor maintaining an array of arguments.
	 *
	 * Each node in the visited tree is associated with a given set of arguments.
	 */
	abstract class AVisitorContextWithArgs<N extends IVisitableNode<N, ?>> // NOSONAR
			implements
				IVisitorContext<N> {
		/** Dummy null guard for nullable arguments */
		protected static final Object NULL_GUARD = new Object(); // NOSONAR
		/** Visited visitor */
		protected final IGraphVisitor<N, ?, ?> visitor; // NOSONAR
		/** Number of arguments */
		protected final int numArgs; // NOSONAR
		/** The current arguments */
		protected final Object[] args; // NOSONAR
		/** The deque of nodes and arguments to visit */
		protected final Deque<Object> deque = new ArrayDeque<>(); // NOSONAR

		/** Build with a visitor, and arguments */
		protected AVisitorContextWithArgs(
				IGraphVisitor<N, ?, ?> visitor, // NOSONAR
				int numArgs, // NOSONAR
				Object[] defaultArgs // NOSONAR
		) {
			this.visitor = visitor;
			this.numArgs = numArgs;

			if (defaultArgs == null) {
				this.args = new Object[numArgs];
			} else {
				assert defaultArgs.length == numArgs;
				// Cloned so that pollNext writing into args never alters the caller's array.
				this.args = defaultArgs.clone();
			}
		}

		@Override
		public void visitNext(Collection<? extends N> next) {
			if (next == null) {
				return; // shortcut if no parent
			}
			for (N n : next) {
				if (visitor.beforeVisitingNode(n)) { // call to visitor.beforeVisitingNode() is guarded
					// The arguments are pushed in reverse and then the node on top, so the front
					// reads node, args[0], args[1]. With numArgs = 2, pollNext takes three
					// entries. Each node carries the args that were current when it was
					// registered.
					for (int i = numArgs - 1; i >= 0; i--) {
						// ArrayDeque rejects null elements, so null arguments are stored as
						// NULL_GUARD.
						deque.addFirst(addNullGuard(args[i]));
					}
					deque.addFirst(n);
				}
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public N pollNext() {
			N next = (N)deque.pollFirst();
			// On an empty deque no arguments are read, and args keep their last values.
			if (next != null) {
				for (int i = 0; i < numArgs; i++) {
					args[i] = removeNullGuard(deque.pollFirst());
				}
			}
			return next;
		}

		@Override
		public boolean isEmpty() {
			return deque.isEmpty();
		}

		protected Object addNullGuard(Object o) {
			// NULL_GUARD is private to this class and compared by identity, so a real argument can
			// never be mistaken for it.
			return o != null ? o : NULL_GUARD;
		}

		protected Object removeNullGuard(Object o) {
			return o != NULL_GUARD ? o : null;
		}

		@Override
		public Object snapshotState() {
			// Expects no pending nodes. Pending entries would hold arguments that this snapshot
			// does not cover.
			assert isEmpty();
			return args != null ? args.clone() : null;
		}

		@Override
		public void restoreState(Object state) {
			if (args != null) {
				assert state != null;
				assert state instanceof Object[];
				assert ((Object[])state).length == numArgs;
				// Copied in place because args is final and shared with the subclass.
				System.arraycopy(state, 0, args, 0, numArgs);
			} else if (state == null) {
				// NO OP.
			} else {
				if (state instanceof Object[]) {
					throw new IllegalArgumentException("Expected a null state but was "
							+ Arrays.deepToString((Object[])state));
				} else {
					throw new IllegalArgumentException("Expected a null state but was " + state);
				}
			}
		}
	}

}
