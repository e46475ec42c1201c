package com.selsaren.concurrent.cancellable.impl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Utility methods related to {@link CountedCompleter} tasks.
 * 
 */
public class CompleterUtil {

	private CompleterUtil() {
		// Hidden
	}

	/**
	 * Collect the given tasks and all the tasks linked to them: children and parents of
	 * {@link MultiCancellableCountedCompleter}, completers of the other tasks.
	 *
	 * @param tasks Tasks.
	 * @return All the tasks.
	 */
	public static List<CountedCompleter<?>> collectTasks(final Iterable<? extends CountedCompleter<?>> tasks) {
		// The set removes duplicates and ends recursion on parent/child cycles. The order of the
		// returned list is not defined.
		final Set<CountedCompleter<?>> collectedTasks = new HashSet<>();
		collectTasks(tasks, collectedTasks);
		return new ArrayList<>(collectedTasks);
	}

	/**
	 * Collect the given tasks and all the tasks linked to them: children and parents of
	 * {@link MultiCancellableCountedCompleter}, completers of the other tasks.
	 *
	 * @param tasks Tasks.
	 * @param collectedTasks The collection where all the collected tasks will be stored.
	 */
	public static void collectTasks(final Iterable<? extends CountedCompleter<?>> tasks,
			final Collection<CountedCompleter<?>> collectedTasks) {
		for (final CountedCompleter<?> task : tasks) {
			// add returns false for a task already collected, which stops revisiting it.
			if (collectedTasks.add(task)) {
				if (task instanceof MultiCancellableCountedCompleter) {
					final MultiCancellableCountedCompleter<?> multiTask = (MultiCancellableCountedCompleter<?>) task;
					// The children list is synchronized: it is copied under its lock, not iterated.
					collectTasks(new ArrayList<>(multiTask.getChildren()), collectedTasks);
					collectTasks(multiTask.getParents(), collectedTasks);
				} else if (task.getCompleter() != null) {
					// if not a MultiCancellableCountedCompleter, the only
					// parent we can find is the
					// one from the inheritance hierarchy.
					// If a task has already been added, it will just be skipped
					// thanks to the collection check.
					collectTasks(Collections.singletonList(task.getCompleter()), collectedTasks);
				}
			}
		}
	}

	/**
	 * Describe tasks in a String.
	 *
	 * @param tasks Tasks.
	 * @return Tasks description, one task per line.
	 */
	public static String getSummary(final Collection<? extends CountedCompleter<?>> tasks) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		getSummary(tasks, out);
		try {
			return out.toString(StandardCharsets.UTF_8.name());
		} catch (final UnsupportedEncodingException e) {
			// Should not happen
			return out.toString();
		}
	}

	/**
	 * Describe tasks in an {@link OutputStream}.
	 *
	 * @param tasks Tasks.
	 * @param outStream Output stream.
	 */
	public static void getSummary(final Collection<? extends CountedCompleter<?>> tasks, final OutputStream outStream) {
		int idx = 0;
		PrintStream out;
		try {
			out = new PrintStream(outStream, true, StandardCharsets.UTF_8.name());
		} catch (final UnsupportedEncodingException e) {
			// Should not happen
			out = new PrintStream(outStream, true);
		}

		final List<CountedCompleter<?>> parents = new ArrayList<>();
		// A List is used as given, so indexes match the caller's order. Other collections are
		// copied in iteration order.
		final List<CountedCompleter<?>> taskIndex =
				(tasks instanceof List) ? (List<CountedCompleter<?>>) tasks : new ArrayList<>(tasks);

		for (final CountedCompleter<?> task : taskIndex) {
			// indexOf gives the first position, so a repeated task is described only there.
			// Example: for a, b, a the output is "Task #2 is task 0".
			final int otherTaskIdx = taskIndex.indexOf(task);
			if (otherTaskIdx == idx) {
				out.append("Task #").print(idx);
				// Get tasks this task has to wait for before terminating
				if (task instanceof MultiCancellableCountedCompleter) {
					final MultiCancellableCountedCompleter<?> multiTask = (MultiCancellableCountedCompleter<?>) task;
					parents.addAll(multiTask.getParents());
				} else if (task.getCompleter() != null) {
					// if not a MultiCancellableCountedCompleter, the only
					// parent we can find is the
					// one from the inheritance hierarchy.
					parents.add(task.getCompleter());
				}
				// Print the parents, by index if known
				if (!parents.isEmpty()) {
					out.print(": execute before { ");
					for (final CountedCompleter<?> parent : parents) {
						// Parents outside the list are printed as class, pending count and
						// identity hash, so the same unknown parent can be matched across lines.
						final int parentIdx = taskIndex.indexOf(parent);
						if (parentIdx == -1) {
							// Print information about unknown task
							out.print(parent.getClass().getSimpleName());
							out.print("-");
							out.print(parent.getPendingCount());
							out.print("-");
							out.print(System.identityHashCode(parent));
							out.print(" ");
						} else {
							out.append("#").print(parentIdx);
							out.print(" ");
						}
					}
					out.print(" }");
				}
				// Print information about the task: its pending count and its string representation.
				out.print(" : ");
				out.print("pendingCount ");
				out.print(task.getPendingCount());
				out.print(" ");
				out.println(task);
			} else {
				// This is another known task
				out.print("Task #");
				out.print(idx);
				out.print(" is task ");
				out.println(otherTaskIdx);
			}
			idx++;
			// The list is reused for every task and must be emptied before the next one.
			parents.clear();
		}
	}

}
