package com.selsaren.concurrent.cancellable.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.logging.Logger;

/**
 * A {@link CancellableCountedCompleter} that may have several children.
 * Its pending count is increased as its children are added and lowered as they are completed.
 * 
 */
public abstract class CancellableCountedCompleterWithChildren<T> extends CancellableCountedCompleter<T> {
	/** The serial version UID of the class. */
	private static final long serialVersionUID = 1L;
	/** Logger. */
	private static final Logger LOGGER =
			Logger.getLogger(CancellableCountedCompleterWithChildren.class.getName());

	/** System line separator. */
	public static final String NEWLINE = System.lineSeparator();

	/**
	 * Child tasks. Set by CAS. Lazily initialised.
	 */
	protected transient volatile List<CancellableCountedCompleter<?>> children = null;

	/**
	 * Creates a cancellable completer.
	 * 
	 * @param parent
	 *            The parent task. May be {@code null}. If a
	 *            {@link CancellableCountedCompleter} is found, its interruptor
	 *            is reused.
	 */
	protected CancellableCountedCompleterWithChildren(final CountedCompleter<?> parent) {
		super(parent);
	}

	/**
	 * Creates a cancellable completer.
	 * 
	 * @param parent
	 *            The parent task. May be {@code null}.
	 * @param interruptor
	 *            The used interruptor.
	 */
	protected CancellableCountedCompleterWithChildren(final CountedCompleter<?> parent, final IInterruptor interruptor) {
		super(parent, interruptor);
	}

	/**
	 * Creates a cancellable completer without parent.
	 * 
	 * @param interruptor
	 *            The used interruptor.
	 */
	protected CancellableCountedCompleterWithChildren(final IInterruptor interruptor) {
		super(interruptor);
	}

	/**
	 * @return the list of children, or creates it in a thread-safe way
	 *         if none have been set before.
	 */
	public List<CancellableCountedCompleter<?>> getOrCreateChildrenList() {
		List<CancellableCountedCompleter<?>> children;
		// Several threads may each build a list, but only one CAS succeeds. Losers re-read the
		// field and return the winner's list, so no child is ever added to a discarded list.
		while ((children = this.children) == null) {
			// Attempt to CAS it.
			if (casChildren(this, null, children = doCreateChildrenList()))
				break;
		}
		return children;
	}

	/**
	 * Creates an empty list of children.
	 * 
	 * @return an empty list of children, in which children are bound to be added.
	 */
	protected List<CancellableCountedCompleter<?>> doCreateChildrenList() {
		// Default implementation creates a synchronized list.
		return Collections.synchronizedList(new ArrayList<CancellableCountedCompleter<?>>());
	}

	/**
	 * Adds a child to the completer list. Increments the
	 * {@link #getPendingCount() pending count}.
	 *
	 * @param child
	 *            The child {@link CancellableCountedCompleter} to add. May
	 *            not be {@code null}.
	 */
	public void addChild(final CancellableCountedCompleter<?> child) {
		if (child == null)
			throw new NullPointerException("child");
		if (child == this)
			throw new IllegalStateException("Cannot add self as child: " + this);
		if (children == null) {
			// The CAS in getOrCreateChildrenList decides which list is kept. This write only
			// stores the list that is already installed.
			children = getOrCreateChildrenList();
		}
		children.add(child);
		// The child must be added before it is forked. If it completed first, its tryComplete
		// could find this count at zero and complete this completer early.
		incrementCountAfterAddingChild();
	}

	/**
	 * Detects if {@code parent} is an instance of
	 * {@link CancellableCountedCompleterWithChildren} and {@code child} an
	 * instance of {@link CancellableCountedCompleter}.
	 * If so, add {@code child} as {@code parent}'s children.
	 * If not, increases {@code parent} {@link #getPendingCount() pendingCount}
	 * by one.
	 * <br>
	 * Note that in the former scenario, {@code parent}'s pending count will
	 * be increased when {@code child} is added as parent's child.
	 *
	 * @param parent the parent completer. May not be {@code null}.
	 * @param child the child completer. May not be {@code null}.
	 */
	public static void addChild(final CountedCompleter<?> parent, final CountedCompleter<?> child) {
		// Other combinations only raise the count, so the child is invisible to getChildren and
		// printPendingCompleters.
		if (parent instanceof CancellableCountedCompleterWithChildren
				&& child instanceof CancellableCountedCompleter) {
			((CancellableCountedCompleterWithChildren<?>) parent)
					.addChild((CancellableCountedCompleter<?>) child);
		} else {
			// increase the parent completer pending count variable
			parent.addToPendingCount(1);
		}
	}

	/**
	 * Increments this completer.
	 */
	protected void incrementCountAfterAddingChild() {
		addToPendingCount(1);
	}

	/**
	 * Removes a child from the completers list.
	 * Decrements the {@link #getPendingCount() pending count} if the child,
	 * previously set, could be removed from the children list.
	 *
	 * @param child
	 *            The {@link CountedCompleter} to remove.
	 */
	public void removeChild(final CancellableCountedCompleter<?> child) throws IllegalStateException {
		// The count is lowered only after a successful removal, which keeps the list size and the
		// added count in step.
		if (children == null || !children.remove(child)) {
			throw new IllegalStateException("The given child had never been added: " + child);
		}
		decrementCountAfterRemovingChild();
	}

	/**
	 * Decrements by CAS the {@link #getPendingCount() pending count} of this completer.
	 */
	protected void decrementCountAfterRemovingChild() {
		safeDecrementPendingCountUnlessZero(this);
	}

	/**
	 * Adds this completer as a child of its {@code parent}.
	 * If {@code parent} is a {@link CancellableCountedCompleterWithChildren},
	 * uses {@link CancellableCountedCompleterWithChildren#addChild(CancellableCountedCompleter)}.
	 * If {@code parent} is a regular {@link CountedCompleter}, use
	 * {@link #addToPendingCount(int)} on {@code parent}.
	 *
	 * @param parent {@link CountedCompleter} the future parent of this task.
	 */
	protected void addAsParentChild(final CountedCompleter<?> parent) {
		// Unlike the static addChild, this is only listed as a child when the parent tracks
		// children. Otherwise the parent just gets one more pending count.
		if (parent instanceof CancellableCountedCompleterWithChildren) {
			((CancellableCountedCompleterWithChildren<?>) parent).addChild(this);
		} else {
			// Increase the parent's pending count by 1
			parent.addToPendingCount(1);
		}
	}

	public List<CancellableCountedCompleter<?>> getChildren() {
		return children != null ? children : Collections.emptyList();
	}

	/**
	 * Field offset used by casChildren; the name must match the children field.
	 */
	private static final long CHILDREN =
			UnsafeUtil.getFieldOffset(CancellableCountedCompleterWithChildren.class, "children");


	/**
	 * Atomically updates the children of a completer if they have the expected value.
	 *
	 * @param multiCompleter the completer to update.
	 * @param expected the expected value.
	 * @param updated the new value.
	 * @return whether the update took place.
	 */
	protected static boolean casChildren(final CancellableCountedCompleterWithChildren<?> multiCompleter,
			final List<CancellableCountedCompleter<?>> expected,
			final List<CancellableCountedCompleter<?>> updated) {
		return UnsafeUtil.compareAndSwapObject(multiCompleter, CHILDREN, expected, updated);
	}

	/**
	 * Returns {@code true} if this task is done, normally or because of an exception.
	 *
	 * @return Whether work for this task have finished or not.
	 */
	public boolean hasCompletedWork() {
		return isDone();
	}

	/**
	 * Prints the state of a completion path starting from this completer.
	 * See {@link #visitCompletersRecursively(CompleterVisitor)}.
	 *
	 * @return The printed description.
	 */
	public String printPendingCompleters() {
		final PrinterVisitor visitor = new PrinterVisitor();
		visitCompletersRecursively(visitor);
		visitor.completeVisit();
		return visitor.getOuput();
	}

	/**
	 * Visits, in depth-first order, this completer and the completers returned by the {@code visitor}.
	 * For each completer, the {@code visitor} is called with :
	 * <ul>
	 *     <li>The completer</li>
	 *     <li>An ID that is unique for that completer for this algorithm</li>
	 *     <li>Its depth from the top completer</li>
	 * </ul>
	 * {@link CompleterVisitor#visitNewChild} is called the first time a completer is met,
	 * {@link CompleterVisitor#visitSeenChild} the following times. The completers returned by
	 * these methods are visited next; the others are not visited.
	 *
	 * @param visitor The {@link CompleterVisitor} object that receives the above three parameters.
	 */
	public void visitCompletersRecursively(final CompleterVisitor visitor) {
		// Used as a stack. Children are pushed in front of a depth marker, so the marker pops only
		// after all of them and their subtrees. Example: root returns A, B, the deque becomes B,
		// A, marker, and B is visited first at depth 1.
		final Deque<Object> deque = new ArrayDeque<>();
		deque.add(this);
		// A map to number the completers.
		final Map<CountedCompleter<?>, Integer> visited = new HashMap<>();
		// Value that is added to the deque to mark the end of a level
		final Object depthMarker = new Object();
		int depth = 0;
		Object item;

		while ((item = deque.poll()) != null) {
			if (item == depthMarker) {
				depth--;
			} else {
				// The visitor's return type guarantees every pushed item other than the marker is
				// of this type.
				final CancellableCountedCompleterWithChildren<?> completer = (CancellableCountedCompleterWithChildren<?>) item;
				final int visitedSize = visited.size();
				// IDs follow first-visit order: 0, 1, 2 and so on. A completer met again keeps its
				// first ID, which is how it is recognised as seen. If visitSeenChild returns
				// children on a cyclic graph, the walk never ends.
				final int completerId = visited.computeIfAbsent(completer, val -> visitedSize);
				final Collection<CancellableCountedCompleterWithChildren<?>> children;
				if (completerId == visitedSize) {
					children = visitor.visitNewChild(completer, completerId, depth);
				} else {
					children = visitor.visitSeenChild(completer, completerId, depth);
				}

				if (children != null && !children.isEmpty()) {
					deque.addFirst(depthMarker);
					depth++;
					children.forEach(deque::addFirst);
				}
			}
		}
	}

	/**
	 * Indents a string builder to a certain indentation level.
	 *
	 * @param sb the string builder to add indentation for.
	 * @param indentation the wanted indentation.
	 * @return {@code sb}, indented.
	 */
	public static StringBuilder indent(final StringBuilder sb, final int indentation) {
		// Negative levels give no tabs, since String.repeat rejects negative counts.
		sb.append("\t".repeat(Math.max(0, indentation)));
		return sb;
	}

	/**
	 * Decrements the pending count of {@code completer} using
	 * {@link CountedCompleter#decrementPendingCountUnlessZero()}.
	 *
	 * @param completer the completer whose pending count should be lowered atomically.
	 * @throws IxdaRoRuntimeException if {@code completer}'s pending count has
	 * already reached zero.
	 */
	public static void safeDecrementPendingCountUnlessZero(final CountedCompleter<?> completer) throws IxdaRoRuntimeException {
		// The method returns the count before decrementing. Example: 2 leaves 1 and passes, while
		// 0 means nothing was decremented, so it throws.
		if (completer.decrementPendingCountUnlessZero() == 0) {
			throw new IxdaRoRuntimeException("Could not decrement the pending count of "
					+ completer + " since it is already zero.");
		}
	}

	/**
	 * Fills a string builder with the pending count of the task and, if it has been
	 * interrupted, the message of its exception.
	 *
	 * @param sb The string builder that is filled.
	 * @param indent The number of tabs to add.
	 */
	protected void describe(final StringBuilder sb, final int indent) {
		// Details sit one level deeper than the completer's own line.
		indent(sb, indent + 1).append("Pending count=").append(getPendingCount()).append(NEWLINE);

		final ExceptionInterruptor interruptor = this.interruptor;
		if (interruptor != null && interruptor.isInterrupted()) {
			indent(sb, indent + 1).append("Exception=").append(interruptor.getException().getMessage()).append(NEWLINE);
		}
	}

	/**
	 * A filter on children that keeps only the {@link CancellableCountedCompleterWithChildren}
	 * that have not completed their work.
	 *
	 * @return the list of active children.
	 */
	public Collection<CancellableCountedCompleterWithChildren<?>> getActiveChildren() {
		final Collection<CancellableCountedCompleterWithChildren<?>> children = new ArrayList<>();

		final List<CancellableCountedCompleter<?>> list = this.children;
		if (list != null) {
			synchronized (list) {
				for (CountedCompleter<?> child : list) {
					// Children of other cancellable types are logged and left out of the result.
					if (child instanceof CancellableCountedCompleterWithChildren) {
						final CancellableCountedCompleterWithChildren<?> childCompleter = (CancellableCountedCompleterWithChildren<?>) child;
						if (!childCompleter.hasCompletedWork()) {
							children.add(childCompleter);
						}
					} else {
						LOGGER.warning(this + " has a non-CancellableCountedCompleterWithChildren subtask : " + child);
					}
				}
			}
		} else {
			return Collections.emptyList();
		}

		return children;
	}

}
