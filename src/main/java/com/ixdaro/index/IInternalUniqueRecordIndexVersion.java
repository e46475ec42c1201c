package com.ixdaro.index;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.index.IRecordIndexBase;
import com.selsaren.index.IUniqueRecordIndexVersion;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;
import com.selsaren.multiversion.squash.ISquashableVersion;

/**
 * The unique-index counterpart of the secondary variant. Squashing works on versions of this
 * unique type, and squashAllAfter still never squashes fork versions. The mapping is exposed as a
 * versioned integer array alongside the index base.
 */
public interface IInternalUniqueRecordIndexVersion
    extends
      IUniqueRecordIndexVersion,
      ISquashableVersion<IInternalUniqueRecordIndexVersion>,
      IDiscardableVersion,
      IDatabaseVersionTreeRewriting {

  /**
   * Returns the index base.
   *
   * @return the index base
   */
  public IRecordIndexBase getBase();

  /**
   * Typed as a squashable integer array version rather than a plain array, so the mapping carries
   * its own version.
   */
  public ISquashableIntegerArrayVersion getMapping();

  /**
   * Everything that is left on the branch will be squashed.
   * <p>
   * Fork versions are never squashed as it could change the final result. Example:
   *
   * <pre>
   * Context: The master branch has points 5,6,7 and 8
   *          The secondary branch has points 8,9 and -10
   *
   * If the master branch starts squashing after version 6, the result looks like:
   *   7,8 * {11,12} ⊕ 9 ⊖ 10
   *
   * If the secondary branch then starts to squash after version 9, the result is different:
   *   7,8 * 9 ⊖ 10
   * Note: At this point, when masterBranch reaches the version depicted by * and
   * expected to read all version after, including the
   * {11,12} ⊕ 9 ⊖ 10 part, it will read only
   * 7,8 * 9 ⊖ 10
   * </pre>
   */
  public void squashAllAfter();
}
