package com.ixdaro.index;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.index.IRecordIndexBase;
import com.selsaren.index.ISecondaryRecordIndexVersion;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.multiversion.squash.ISquashableVersion;

/**
 * A secondary record index version that can also be squashed with later versions of its own type,
 * discarded, and rewritten within the database version tree. squashAllAfter leaves fork versions
 * unsquashed so other branches still read what they expect.
 */
public interface IInternalSecondaryRecordIndexVersion
    extends
      ISecondaryRecordIndexVersion,
      ISquashableVersion<IInternalSecondaryRecordIndexVersion>,
      IDiscardableVersion,
      IDatabaseVersionTreeRewriting {

  /**
   * Returns the index base.
   *
   * @return the index base
   */
  public IRecordIndexBase getBase();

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
