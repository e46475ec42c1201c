package com.syvirel.biz.pivot.cube.hierarchy;

import com.syvirel.biz.pivot.cube.dimension.IDimension;

import java.util.Iterator;
import java.util.List;

/**
 * Hierarchy in a {@link IDimension dimension}.
 * <p>
 * Members of the hierarchy can be retrieved by level or by path, either as a list through
 * retrieveMembers or through an iterator with membersIterator.
 * </p>
 * <p>
 * May contain more than one {@link ILevel level}.
 * </p>
 *
 */
public interface IHierarchy extends IOlapElement {

  // The 2 special measure dimensions
  /** Axis dimension */
  String AXIS = "Axis";

  /** Measures dimension */
  String MEASURES = "Measures";

  /**
   * The default name used in case we cannot know explicitly which hierarchy is the epoch
   * Hierarchy
   */
  String EPOCH_HIERARCHY_NAME = IDimension.EPOCH_DIMENSION_NAME;

  /**
   * Gets the index of this hierarchy.For regular dimensions, the ordinal is the index of the level
   * it appears in the owner dimension. For the Measure dimension it is the index of the level above
   * its {@link IHierarchyInfo}.
   *
   * @return the index of this hierarchy.
   */
  int getOrdinal();

  /**
   * Return the list of {@link ILevel levels} internal to the hierarchy.
   *
   * @return the list of {@link ILevel levels} internal to the hierarchy.
   */
  List<? extends ILevel> getLevels();

  /**
   * Clones the current hierarchy with a specific list of members.
   *
   * @param members the list of members
   * @return the new hierarchy
   */
  IHierarchy cloneWithMembers(List<? extends IMember> members);

  /**
   * Returns whether the hierarchy has not been populated with any children.
   *
   * @return true if the hierarchy is empty, false otherwise.
   */
  boolean isEmpty();

  /**
   * @param level The index of the level in the {@link IHierarchy hierarchy} considered.
   * @return an unchangeable collection of members on the specified level of the hierarchy.
   */
  List<? extends IMember> retrieveMembers(int level);

  /**
   * Returns all members just after the given member.
   *
   * @param path the path from one element of the level 0, to the element we got.
   * @return the last members of the path.
   */
  List<? extends IMember> retrieveMembers(String[] path);

  /**
   * retrieve the members defined by the given path
   *
   * @param path the path of discriminators
   * @return an unchangeable collection of all members defined by the given path.
   */
  List<? extends IMember> retrieveMembers(Object[] path);

  /**
   * Returns all members at a given level.
   * <p/>
   * <p>
   * Note: the implementation may return a view that is not a snapshot. No modification is allowed on
   * the content.
   * </p>
   *
   * @param level The index of the level in the {@link IHierarchy hierarchy} considered.
   * @return iterator.
   */
  Iterator<? extends IMember> membersIterator(int level);

  /**
   * @param path array of discriminator describing the root of the searched paths.
   * @return iterator on the members of paths sharing the same root.
   */
  Iterator<? extends IMember> membersIterator(Object[] path);

  /**
   * @param path array of discriminator describing the root of the searched paths.
   * @return iterator on the list of members of paths sharing the same root.
   */
  Iterator<? extends IMember> membersIterator(String[] path);

  /**
   * @param path array of discriminator describing the root of the searched paths.
   * @return iterator on the list of members of paths sharing the same root in reverse order lexical
   * order)
   */
  Iterator<? extends IMember> reverseMembersIterator(Object[] path);

  /**
   * @return the default member
   */
  IMember getDefaultMember();

  /**
   * Returns the metadata of this hierarchy, as opposed to the member content read through
   * retrieveMembers and the iterators. The info carries the dimension, folder, visibility and
   * identifier. This interface and the info both expose getOrdinal. Their documents describe the
   * Measure dimension differently, so do not assume the two values match there. When a hierarchy
   * only needs to be identified rather than read, prefer the info's getIdentifier. It holds just
   * what is needed to tell this hierarchy and its owner dimension apart.
   */
  IHierarchyInfo getHierarchyInfo();
}
