package com.syvirel.biz.pivot.cube.hierarchy.axis;

import com.syvirel.biz.pivot.cube.hierarchy.IMember;

/**
 * An {@link IMember} that can be retrieved on an {@link IAxisHierarchy axis hierarchy}.
 * <p/>
 * <p>
 * When {@link #getDiscriminator() discriminator} is equal to {@link #DATA_MEMBER_DISCRIMINATOR},
 * the member is a <em>datamember</em> of the axis hierarchy of a member of type <em>member</em>.
 * Data members are not real {@link IMember members} in the sense they are not part of a level, they only exist to provide
 * end-user facing details such as pivot entities and their attachments for of specific point of the axis hierarchy.
 * </p>
 *
 * @see IAxisHierarchy
 */
public interface IAxisMember extends IMember {

  /**
   * Value of a member discriminator when the member defines a <em>datamember</em>.
   */
  String DATA_MEMBER_DISCRIMINATOR = "_DATAMEMBER_";

  /**
   * Returns the discriminator associated to the member.
   * <p/>
   * <p>
   * It is a unique identifier to associate with a member in a hierarchy.
   * </p>
   *
   * @return The discriminator associated to the member.
   */
  Object getDiscriminator();

  /**
   * Returns the parent of this member,
   * i.e. the first class member ancestor,
   * up to and including the virtual root.
   *
   * @return the parent of the member.
   */
  IAxisMember getParent();

  /**
   * Returns the path to the root of the pivot, beginning with the pivot, and ending with <code>this</code> member
   * included.
   *
   * @return Path of member discriminators leading to this member within the hierarchy.
   */
  Object[] getObjectPath();

  /**
   * @return the depth of a member (i.e. 0 for all and the request level otherwise)
   */
  int getDepth();

  /**
   * Covariant clone: the copy is typed as an IAxisMember. Callers can therefore read its
   * discriminator, parent, object path and depth without casting.
   */
  @Override
  IAxisMember clone();
}
