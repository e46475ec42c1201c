/*
 * Walks an axis hierarchy depth by depth as a Cartesian-product multi-iterator, keeping one child
 * iterator per depth. The iterator for depth 0 starts from the root member, and each deeper one is
 * built from the value currently held at the depth above it. next() returns the member at the
 * deepest position, so only full-depth paths are produced. The two nested path-driven variants
 * pick the children at each depth from one path entry per depth: a null entry keeps every child,
 * and any other entry selects only the matching child or children.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.annotations.InternalApi;
import com.selsaren.pivot.util.impl.ACartesianProductMultiIterator;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

/**
 * Iterator over the members of an axis hierarchy, walking down the levels.
 *
 * @param <T> the type of the elements returned by this iterator
 * @param <U> the type of the member used internally
 */
@InternalApi(since = "6.0.5")
abstract class AAxisHierarchyIterator<T extends IAxisMember, U> extends ACartesianProductMultiIterator<T, U> {
  protected AAxisHierarchyIterator(int depth) {
    super(depth);
  }

  @Override
  public T next() {
    // Read the deepest slot before advancing, because moveToNext() rewrites currentValues and
    // would otherwise hand back the following element.
    final U nextElem = currentValues[currentValues.length - 1];
    // hasNext is recomputed eagerly, so it already reflects whether a further path exists once
    // this element is returned.
    hasNext = moveToNext();
    return getMember(nextElem);
  }

  @Override
  protected Iterator<? extends U> createIterator(int idx) {
    assert idx >= 0 && idx < numIterators;
    if (idx == 0) {
      // Depth 0 has no parent slot, so its children come from the root member.
      return createIterator(getRootMember(), 0);
    } else {
      // Deeper iterators depend on the value currently selected one depth up, which is why they
      // must be rebuilt whenever that value changes.
      return createIterator(currentValues[idx - 1], idx);
    }
  }

  protected abstract Iterator<? extends U> createIterator(U parent, int ordinal);

  protected abstract T getMember(U member);

  protected abstract U getRootMember();

  protected abstract Iterator<? extends U> getChildren(U parent);

  /**
   * Hook applied to child iterators built from a path; the default returns the iterator unchanged.
   */
  protected Iterator<? extends U> wrapIterator(Iterator<? extends U> it) {
    return it;
  }

  /**
   * Path of arbitrary discriminators, one per depth; the path length fixes the iteration depth.
   */
  abstract static class AMembersFromObjectPathIterator<T extends IAxisMember, U>
      extends AAxisHierarchyIterator<T, U> {

    protected final Object[] objectPath;

    protected AMembersFromObjectPathIterator(Object[] objectPath) {
      super(objectPath.length);
      this.objectPath = objectPath;
    }

    protected abstract U getChild(U parent, Object discriminator);

    @Override
    @SuppressWarnings("unchecked")
    protected Iterator<? extends U> createIterator(U parent, int ordinal) {
      final Object discriminator = objectPath[ordinal];
      if (discriminator == null) {
        return wrapIterator(getChildren(parent));
      } else {
        // A Collection entry selects several children; discriminators with no matching child (null
        // from getChild) are filtered out rather than failing.
        if (discriminator instanceof Collection) {
          final Collection<?> targetDiscriminators = (Collection<?>) discriminator;
          return wrapIterator(targetDiscriminators.stream()
              .map(disc -> this.getChild(parent, disc))
              .filter(Objects::nonNull).iterator());
        } else {
          final U child = getChild(parent, discriminator);
          // An unknown single discriminator yields an empty iterator, so that branch of the walk
          // produces nothing.
          return child != null
              ? wrapIterator(Collections.singleton(child).iterator())
              : Collections.emptyIterator();
        }
      }
    }
  }

  /**
   * Same walk driven by member names, one per depth; a null name keeps every child at that depth.
   */
  abstract static class AMembersFromStringPathIterator<T extends IAxisMember, U>
      extends AAxisHierarchyIterator<T, U> {

    protected final String[] stringPath;

    protected AMembersFromStringPathIterator(String[] stringPath) {
      super(stringPath.length);
      this.stringPath = stringPath;
    }

    protected abstract U getChild(U parent, String name);

    @Override
    protected Iterator<? extends U> createIterator(U parent, int ordinal) {
      final String name = stringPath[ordinal];
      if (name == null) {
        return wrapIterator(getChildren(parent));
      } else {
        final U child = getChild(parent, name);
        return child == null
            ? Collections.emptyIterator()
            : wrapIterator(Collections.singleton(child).iterator());
      }
    }
  }
}
