/*
 * Keeps the in-memory tree of axis members for one hierarchy. A single root member owns the
 * first-level members in a map keyed by discriminator, and deeper members are made through
 * createMember against the level list, whose index equals member depth. Contributions (member
 * paths, member lists, merges from another AxisHierarchy) enter through the root, which finds or
 * creates the first-level member and passes the rest of the work down. Lookups go the other way:
 * depth and path queries build an iterator that starts at the root and walks child maps by
 * discriminator or by name, and the parent/child helpers first resolve a member by its object path
 * in this tree. Levels and root are set once in the constructor; with no level info the root stays
 * null, and a virtual hierarchy gets a root that holds no children and ignores contributions.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.syvirel.biz.pivot.ContributionException;
import com.syvirel.biz.pivot.MergeException;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IParentAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.ITransactionalAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.AHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 *
 * Transactional {@link IHierarchy}.
 *
 * @see AAxisHierarchy
 */
public class AxisHierarchy extends AHierarchy implements IAxisHierarchyCollector {

    /**
     * Serial UID
     */
    private static final long serialVersionUID = 4277703312645889849L;

    /**
     * Hierarchy levels
     */
    protected List<? extends ILevel> levels;

    /**
     * Root member
     */
    protected ITransactionalAxisMember rootMember;

    /**
     * Constructor.
     *
     * @param hierarchyInfo hierarchy metadata
     * @param levelInfos    level metadata
     */
    public AxisHierarchy(IHierarchyInfo hierarchyInfo, List<? extends ILevelInfo> levelInfos) {
        super(hierarchyInfo);
        // Relies on hierarchyInfo being set by the superclass constructor, because
        // createRootMember reads isVirtual from it.
        initializeLevels(levelInfos);
    }

    @Override
    public List<? extends ILevel> getLevels() {
        return levels;
    }

    /**
     * Initialize levels.
     *
     * @param levelInfos
     *            Info on levels construct the hierarchy
     */
    protected void initializeLevels(List<? extends ILevelInfo> levelInfos) {
        // With no level info, levels becomes an immutable empty list and rootMember stays null, so
        // the methods that go through the root need a non-empty level list.
        if (levelInfos == null || levelInfos.isEmpty()) {
            this.levels = Collections.emptyList();
        } else {
            // The root is the shared entry point for contributions, merges and the member
            // iterators.
            this.rootMember = createRootMember();
            this.levels = createLevels(levelInfos);
        }
    }

    /**
     * Creates levels.
     */
    private List<ILevel> createLevels(List<? extends ILevelInfo> levelInfos) {
        // Levels come from the registry's ILevel plugin factory registered under "Axis"; each
        // ILevelInfo becomes one level in the same order, so list index equals member depth, and
        // the resulting list is unmodifiable.
        final IFactoryValue<ILevel> levelFactory = Registry.getExtendedPluginValue(ILevel.class,
                "Axis");
        return levelInfos.stream().map(levelFactory::create).collect(Collectors.toUnmodifiableList());
    }

    /**
     * Creates the root member.
     *
     * @return the root axis member.
     */
    protected ITransactionalAxisMember createRootMember() {
        // A virtual hierarchy gets a root that keeps no members and ignores contributions;
        // otherwise the root keeps the first-level members in a map.
        return hierarchyInfo.isVirtual() ? new ChildFreeRootAxisMember() : new RootAxisMember();
    }

    @Override
    public List<? extends ITransactionalAxisMember> retrieveMembers(int depth) {
        final List<ITransactionalAxisMember> result = new ArrayList<>();
        membersIterator(depth).forEachRemaining(result::add);
        return result;
    }

    @Override
    public List<? extends ITransactionalAxisMember> retrieveMembers(Object[] objectPath) {
        final List<ITransactionalAxisMember> result = new ArrayList<>();
        membersIterator(objectPath).forEachRemaining(result::add);
        return result;
    }

    @Override
    public List<? extends ITransactionalAxisMember> retrieveMembers(String[] stringPath) {
        final List<ITransactionalAxisMember> result = new ArrayList<>();
        membersIterator(stringPath).forEachRemaining(result::add);
        return result;
    }

    @Override
    public Iterator<? extends ITransactionalAxisMember> membersIterator(int depth) {
        // -1 means the root itself and anything smaller is rejected; unlike the path overloads,
        // the depth is not checked against the level count here.
        if (depth < -1) {
            throw new IllegalArgumentException(
                    "[h=Hierarchy " + getName() + "]:Cannot retrieve member at depth = " + depth);
        }
        if (depth == -1) {
            return Collections.singletonList(rootMember).iterator();
        }
        // The search path has depth + 1 entries, all null, the same null padding getChildren uses
        // to ask for every member below a known prefix. Example: depth 1 gives [null, null], the
        // members of the second level.
        return new MembersFromObjectPathIterator(new Object[depth + 1]);
    }

    @Override
    public Iterator<? extends ITransactionalAxisMember> membersIterator(Object[] objectPath) {
        // A path is accepted from one entry up to one entry per level; anything else yields no
        // members rather than an error. Example: with 3 levels, a path of length 4 returns an
        // empty iterator.
        if (objectPath.length == 0 || objectPath.length > getLevels().size()) {
            return Collections.emptyIterator();
        }
        return new MembersFromObjectPathIterator(objectPath);
    }

    @Override
    public Iterator<? extends ITransactionalAxisMember> membersIterator(String[] stringPath) {
        if (stringPath.length == 0 || stringPath.length > getLevels().size()) {
            return Collections.emptyIterator();
        }
        return new MembersFromStringPathIterator(stringPath);
    }

    @Override
    public Iterator<? extends ITransactionalAxisMember> reverseMembersIterator(Object[] objectPath) {
        throw new UnsupportedOperationException(
                "Transactional Hierarchies should not need to iterate over transaction members in reverse order.");
    }

    @Override
    public ITransactionalAxisMember getDefaultMember() {
        // The default member is the first depth-0 member the iterator returns, or null when the
        // first level has no members.
        final Iterator<? extends ITransactionalAxisMember> it = membersIterator(0);
        return it.hasNext() ? it.next() : null;
    }

    /**
     * Adapts the shared path iterator to this tree: it starts at this hierarchy's root, lists
     * children from each member's child map and matches path entries against the map keys, that is
     * by discriminator.
     */
    class MembersFromObjectPathIterator extends
            AAxisHierarchyIterator.AMembersFromObjectPathIterator<ITransactionalAxisMember, ITransactionalAxisMember> {

        public MembersFromObjectPathIterator(Object[] objectPath) {
            super(objectPath);
            init();
        }

        @Override
        protected ITransactionalAxisMember[] createCurrentValuesArray(int length) {
            return new ITransactionalAxisMember[length];
        }

        @Override
        protected ITransactionalAxisMember getRootMember() {
            return AxisHierarchy.this.rootMember;
        }

        @Override
        protected ITransactionalAxisMember getMember(ITransactionalAxisMember value) {
            return value;
        }

        @Override
        protected Iterator<? extends ITransactionalAxisMember> getChildren(ITransactionalAxisMember parent) {
            return parent.getChildren().values().iterator();
        }

        @Override
        protected ITransactionalAxisMember getChild(ITransactionalAxisMember parent, Object discriminator) {
            return parent.getChildren().get(discriminator);
        }

    }

    /**
     * Same walk as the object-path iterator, but path entries are member names, matched through
     * retrieveChild instead of a map lookup.
     */
    class MembersFromStringPathIterator
            extends AAxisHierarchyIterator.AMembersFromStringPathIterator<ITransactionalAxisMember, ITransactionalAxisMember> {

        public MembersFromStringPathIterator(String[] stringPath) {
            super(stringPath);
            init();
        }

        @Override
        protected ITransactionalAxisMember[] createCurrentValuesArray(int length) {
            return new ITransactionalAxisMember[length];
        }

        @Override
        protected ITransactionalAxisMember getRootMember() {
            return AxisHierarchy.this.rootMember;
        }

        @Override
        protected ITransactionalAxisMember getMember(ITransactionalAxisMember value) {
            return value;
        }

        @Override
        protected Iterator<? extends ITransactionalAxisMember> getChildren(ITransactionalAxisMember parent) {
            return parent.getChildren().values().iterator();
        }

        @Override
        protected ITransactionalAxisMember getChild(ITransactionalAxisMember parent, String name) {
            return parent.retrieveChild(name);
        }

    }

    @Override
    public ITransactionalAxisMember getChild(IAxisMember parent, Object discriminator) {
        // The parent is looked up again in this tree by its object path instead of being used
        // directly; only the first match is used, and a parent not present here gives null.
        final List<? extends ITransactionalAxisMember> members = retrieveMembers(parent.getObjectPath());
        if (members.isEmpty()) {
            return null;
        }
        return members.get(0).getChildren().get(discriminator);
    }

    @Override
    public ITransactionalAxisMember retrieveChild(IAxisMember parent, String name) {
        final List<? extends ITransactionalAxisMember> members = retrieveMembers(parent.getObjectPath());
        if (members.isEmpty()) {
            return null;
        }
        return members.get(0).retrieveChild(name);
    }

    @Override
    public List<? extends ITransactionalAxisMember> getChildren(IAxisMember parent) {
        // Pads the parent's path with one null entry and queries that path. Example: a parent at
        // depth 1 with path [a, b] gives [a, b, null], the members under a/b at depth 2; the root
        // (depth -1, empty path) gives [null], the first level. For a parent at the deepest level
        // the padded path is longer than the level list, so the result is empty.
        final Object[] path = Arrays.copyOf(parent.getObjectPath(), parent.getDepth() + 2);
        return retrieveMembers(path);
    }

    @Override
    public Iterator<? extends ITransactionalAxisMember> getChildrenIterator(IAxisMember parent) {
        return getChildren(parent).iterator();
    }

    @Override
    public int estimateLevelCardinality(int levelOrdinal) {
        // Level 0 is counted directly; any other level is the sum of the child-map sizes of the
        // members one level up. Example: two depth-0 members with 3 and 4 children give 7 for
        // level 1.
        if (0 == levelOrdinal) {
            final List<? extends ITransactionalAxisMember> members = retrieveMembers(0);
            return members.size();
        }
        final List<? extends ITransactionalAxisMember> members = retrieveMembers(levelOrdinal - 1);
        int count = 0;
        for (ITransactionalAxisMember member : members) {
            count += member.getChildren().size();
        }
        return count;
    }

    @Override
    public int estimateChildren(IAxisMember parent) {
        // Resolves the parent in this tree by its path and returns its child-map size, or 0 when
        // it is absent.
        final List<? extends IParentAxisMember> members = retrieveMembers(parent.getObjectPath());
        if (members.isEmpty()) {
            return 0;
        }
        return members.get(0).getChildren().size();
    }

    /**
     * @return whether the hierarchy is slicing/navigational
     */
    protected boolean isSlicing() {
        // Only the first level's classification is read, so a non-empty level list is required.
        // When it is ALL, RootAxisMember.contributeMember files every contribution under one
        // first-level member instead of routing by path.
        return !ILevelInfo.ClassificationType.ALL.equals(levels.get(0).getLevelInfo().getClassificationType());
    }

    @Override
    public void contributeMember(Object[] memberPath, long contributionCount) throws ContributionException {
        // The full member path goes to the root, which picks or creates the first-level member and
        // hands the path down.
        rootMember.contributeMember(this, memberPath, contributionCount);
    }

    public void merge(IHierarchy hierarchyToMerge, boolean toRemoved, List<IMember> impactedMembers,
                      List<IMember> oldMembers) throws MergeException {
        // The argument must be an AxisHierarchy because its root member is read directly;
        // impactedMembers collects additions on an add merge and oldMembers collects removals on a
        // remove merge, as RootAxisMember.merge routes them.
        AxisHierarchy axisHierarchyToMerge = (AxisHierarchy) hierarchyToMerge;
        rootMember.merge(this, axisHierarchyToMerge, axisHierarchyToMerge.rootMember, toRemoved, impactedMembers,
                oldMembers);
    }

    @Override
    public void merge(IHierarchy hierarchyToMerge) throws MergeException {
        // Only add merges come through here, with no lists to collect changed members; a null
        // argument is ignored and any other hierarchy type is rejected.
        if (hierarchyToMerge instanceof AxisHierarchy) {
            merge(hierarchyToMerge, false, null, null);
        } else if (hierarchyToMerge != null) {
            throw new UnsupportedOperationException("Cannot merge " + hierarchyToMerge + " into an AxisHierarchy");
        }
    }

    /**
     * Release resources in memory.
     */
    public void clear() {
        // Empties the member tree from the root down; the level list is kept.
        rootMember.clear();
    }

    @Override
    public Properties getProperties() {
        return hierarchyInfo.getProperties();
    }

    /**
     * SneakyThrows lets any checked exception from level.clone() propagate without a throws
     * clause; the result is a new mutable list of cloned levels in the same order.
     */
    @SneakyThrows
    protected List<ILevel> cloneLevels() {
        final List<ILevel> clonedLevels = new ArrayList<>();
        for (ILevel level : this.levels) {
            clonedLevels.add(level.clone());
        }
        return clonedLevels;
    }

    /**
     * @return a map suitable for storing the children of axis members.
     */
    protected Map<Object, ITransactionalAxisMember> createMap() {
        // RootAxisMember builds its child map through this method, so overriding it changes the
        // map type used for the first level.
        return new HashMap<>();
    }

    /**
     * Create a member of this hierarchy.
     *
     * @param discriminator member discriminator
     * @param name member name
     * @param parent member's parent
     * @return the new member
     */
    public ITransactionalAxisMember createMember(Object discriminator, String name, ITransactionalAxisMember parent) {
        // Depth follows from the parent: null means a first-level member at depth 0, otherwise one
        // below the parent. Example: with 3 levels a parent at depth 1 gives depth 2, while a
        // parent at depth 2 would give depth 3 and is rejected.
        final int depth = parent == null ? 0 : parent.getDepth() + 1;
        if (depth >= levels.size()) {
            throw new IllegalArgumentException(" Depth is " + depth + ", but maximum depth is " + getLevels().size());
        }
        // The new member gets the level info of its own depth and the index of the deepest level,
        // levels.size() - 1.
        return new TransactionalAxisMember(
                discriminator,
                name,
                levels.get(depth).getLevelInfo(),
                parent,
                levels.size() - 1);
    }

    @Override
    public AxisHierarchy cloneWithMembers(List<? extends IMember> members) {
        // The raw cast lets the general IMember list reach the IAxisMember overload, so its
        // elements must be axis members; contributor counts are incremented.
        return cloneWithMembers((List) members, true);
    }

    protected AxisHierarchy cloneWithMembers(List<? extends IAxisMember> members, boolean incrementCount) {
        // A null or empty member list gives null rather than an empty hierarchy, so callers must
        // check for null.
        final int numMembers = members != null ? members.size() : 0;
        if (numMembers == 0) {
            return null;
        }

        // The clone is a new hierarchy with the same hierarchy info and this hierarchy's level
        // infos, so it starts with its own empty tree and then receives the given members.
        final AxisHierarchy clone = new AxisHierarchy(getHierarchyInfo(), HierarchiesUtil.getLevelInfo(this));
        // Add the new members
        clone.contributeMembers(incrementCount, members);
        return clone;
    }

    public void contributeMembers(List<? extends IParentAxisMember> members, final boolean contributeCount) {
        final List<? extends ILevel> levels = getLevels();
        final int numLevels = levels.size();
        // One array holds the path of each member in turn, so it is rewritten for every member.
        final Object[] path = new Object[numLevels];

        for (IParentAxisMember member : members) {
            // Walks from the member up through its parents, writing each discriminator at that
            // ancestor's depth. Example: member c at depth 2 under b under a fills [a, b, c].
            for (IParentAxisMember current = member; current != null; current = current.getParent()) {
                path[current.getDepth()] = current.getDiscriminator();
            }
            // The slots below the member still hold the previous member's entries and must be
            // cleared. Example: after [a, b, c], a depth-0 member x must become [x, null, null],
            // not [x, b, c].
            for (int l = member.getDepth() + 1; l < numLevels; l++) {
                path[l] = null;
            }
            // Unlike contributeMember, the root routes this call by path[0] even when the first
            // level is classified ALL.
            rootMember.contribute(this, member, path, contributeCount);
        }
    }

    @Override
    public void contributeMembers(boolean incrementCount, List<? extends IAxisMember> members) {
        // Here the root routes each member by the discriminator of its top ancestor instead of by
        // a path.
        for (IAxisMember member : members) {
            rootMember.contribute(this, member, incrementCount);
        }
    }

    @Override
    public boolean isEmpty() {
        // An empty root answers at once; otherwise the tree is checked from the first level down.
        if (rootMember.isEmpty()) {
            return true;
        }
        return isEmpty(this);
    }

    /**
     * Traverse the hierarchy and return whether it contains no leaf member.
     *
     * @return Whether no member of the first level has a leaf member under it.
     */
    protected static boolean isEmpty(IAxisHierarchy hierarchy) {
        // No first-level members means empty; otherwise the answer is false as soon as one
        // first-level member has a member without children at or below it.
        final Collection<? extends IAxisMember> members = hierarchy.retrieveMembers(0);
        if (null == members || members.isEmpty()) {
            return true;
        }
        for (IAxisMember member : members) {
            if (hasLeafChild(hierarchy, member)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Traverse the hierarchy under a given member and return whether this member has a leaf child
     * under it, including itself.
     *
     * @param member Member that will be traversed
     * @return Whether the member has a leaf child
     */
    protected static boolean hasLeafChild(IAxisHierarchy hierarchy, IAxisMember member) {
        // A member whose child query is empty counts as a leaf, which includes every member at the
        // deepest level because its padded path is longer than the level list. The search is
        // depth-first and returns true on the first branch that reaches such a member.
        final Collection<? extends IAxisMember> children = hierarchy.getChildren(member);
        if (children.isEmpty()) {
            return true;
        }
        for (IAxisMember child : children) {
            if (hasLeafChild(hierarchy, child)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsMeasureGroups(Set<String> measureGroupsToMerge) {
        // True when every given name is among the dimension's groups; an empty set gives true.
        return hierarchyInfo.getDimensionInfo().getGroups().containsAll(measureGroupsToMerge);
    }

    /**
     * Clones this with a specified subset of its members.
     *
     * @param initialMembers the members to add.
     * @return the resulting hierarchy.
     */
    public AxisHierarchy cloneWithInitialMembers(List<? extends IAxisMember> initialMembers) {
        // Like cloneWithMembers but with incrementCount false, and it likewise returns null for a
        // null or empty list.
        return cloneWithMembers(initialMembers, false);
    }

    @Override
    public boolean hasMdxLeafMember(int lvlOrdinal) {
        throw new UnsupportedOperationException();
    }

    /**
     * Root member implementation. Contains sub members as well as contributions.
     */
    protected class RootAxisMember implements ITransactionalAxisMember {
        /**
         * Serial UID
         */
        private static final long serialVersionUID = 2181981329587444197L;

        /**
         * Sub-members
         */
        protected Map<Object, ITransactionalAxisMember> childMembers = createMap();

        @Override
        public Map<Object, ? extends ITransactionalAxisMember> getChildren() {
            return childMembers;
        }

        /**
         * Clone.
         */
        @Override
        public RootAxisMember clone() {
            // Deep copy: createClone supplies an empty root with a new map, then each child is
            // cloned into it under the same key object; the copy belongs to the same enclosing
            // hierarchy.
            final RootAxisMember clone = createClone();
            final Map<Object, ITransactionalAxisMember> cloneChildMembers = clone.childMembers;
            for (Map.Entry<Object, ITransactionalAxisMember> childEntry : childMembers.entrySet()) {
                cloneChildMembers.put(childEntry.getKey(), childEntry.getValue().clone());
            }
            return clone;
        }

        /**
         * Overriding this changes the root type that clone returns, while the copying of children
         * stays in clone.
         */
        protected RootAxisMember createClone() {
            return new RootAxisMember();
        }

        @Override
        public void contributeMember(IHierarchy hierarchy, Object[] memberPath, long contributionCount)
                throws ContributionException {
            ITransactionalAxisMember selectedChild = null;

            // Find relevant sub member
            final Object discriminator;
            // When the first level is classified ALL, every contribution goes under one
            // first-level member with discriminator "AllMember", whatever memberPath[0] holds;
            // otherwise memberPath[0] picks the first-level member.
            if (!isSlicing()) {
                discriminator = "AllMember";
            } else {
                discriminator = memberPath[0];
            }

            selectedChild = childMembers.get(discriminator);

            // If no sub member is found, create one
            if (selectedChild == null) {
                // A missing first-level member is created at depth 0, named after the
                // discriminator's string form, and stored under the discriminator it reports,
                // which is the key later lookups use.
                selectedChild = createMember(discriminator, discriminator.toString(), null);
                childMembers.put(selectedChild.getDiscriminator(), selectedChild);
            }

            // The contribution is then delegated to the sub member
            selectedChild.contributeMember(hierarchy, memberPath, contributionCount);
        }

        @Override
        public void contribute(IHierarchy hierarchy,
                IParentAxisMember member,
                Object[] path,
                boolean contributeCount) {
            final Object discriminator;
            // Always routed by path[0]; contributeMembers fills the path with the member's
            // ancestors starting at depth 0.
            discriminator = path[0];
            ITransactionalAxisMember selectedChild = childMembers.get(discriminator);

            // If no sub member is found, create one
            if (selectedChild == null) {
                selectedChild = createMember(discriminator, discriminator.toString(), null);
                childMembers.put(selectedChild.getDiscriminator(), selectedChild);
            }
            // The contribution is then delegated to the sub member
            selectedChild.contribute(hierarchy, member, path, contributeCount);
        }

        @Override
        public void contribute(IHierarchy hierarchy, IAxisMember member, boolean incrementCount) {
            // The top ancestor from AxisMember.getHighestAncestor picks the first-level member, so
            // a member at any depth is filed under its matching first-level branch.
            final Object discriminator = AxisMember.getHighestAncestor(member).getDiscriminator();
            ITransactionalAxisMember selectedChild = childMembers.get(discriminator);

            // If no sub member is found, create one
            if (selectedChild == null) {
                selectedChild = createMember(discriminator, discriminator.toString(), null);
                childMembers.put(selectedChild.getDiscriminator(), selectedChild);
            }
            // The contribution is then delegated to the sub member
            selectedChild.contribute(hierarchy, member, incrementCount);
        }

        @Override
        public void merge(IHierarchy hierarchyBase,
                          IHierarchy hierarchyToMerge,
                          IParentAxisMember memberToMerge,
                          boolean toRemove,
                          List<IMember> addedMembers,
                          List<IMember> removedMembers) throws MergeException {

            // toRemove selects removal or addition; removals are collected in removedMembers,
            // additions in addedMembers, and the add path needs the base to be an AxisHierarchy.
            try {
                if (toRemove) {
                    MergeUtils.removeMerge(hierarchyBase, hierarchyToMerge, this, memberToMerge, removedMembers);
                } else {
                    MergeUtils.addMerge((AxisHierarchy) hierarchyBase, hierarchyToMerge, this, memberToMerge, addedMembers);
                }
            } catch (Exception e) {
                // Any failure, checked or unchecked, is wrapped in a MergeException naming this
                // hierarchy, with the cause kept.
                throw new MergeException("Error merging " + AxisHierarchy.this.getName() + " hierarchy", e);
            }
        }

        @Override
        public ITransactionalAxisMember retrieveChild(String name) {
            // Names are not map keys, so this scans every first-level member and returns the first
            // whose name equals the given one, or null if none does.
            for (IParentAxisMember member : childMembers.values()) {
                if (member.getName().equals(name)) {
                    return (ITransactionalAxisMember) member;
                }
            }
            return null;
        }

        @Override
        public void clear() {
            for (IParentAxisMember child : childMembers.values()) {
                child.clear();
            }
            // Each child is cleared first so its own subtree is emptied, then the map itself is
            // emptied.
            childMembers.clear();
        }

        @Override
        public boolean isEmpty() {
            // True when there are no children or every child reports itself empty.
            for (IParentAxisMember child : childMembers.values()) {
                if (!child.isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public long getContributorsCount() {
            // The root keeps no count of its own; its total is the sum over its first-level
            // members.
            long count = 0;
            for (IParentAxisMember child : childMembers.values()) {
                count += ((ITransactionalAxisMember) child).getContributorsCount();
            }
            return count;
        }

        @Override
        public int getDepth() {
            // Depth -1 puts the root above the first level, matching membersIterator(-1) and the
            // empty object path that getChildren pads to [null].
            return -1;
        }

        @Override
        public int getDeepestLevel() {
            // The deepest depth a member can have; 3 levels give 2.
            return levels.size() - 1;
        }

        @Override
        public ITransactionalAxisMember getParent() {
            return null;
        }

        @Override
        public Object[] getObjectPath() {
            return new Object[] {};
        }

        @Override
        public void mergeMemberValues(IHierarchy baseHierarchy,
                IHierarchy toMergeHierarchy,
                IParentAxisMember toMergeMember,
                boolean toRemove) {
        	/* Ignore, as we don't have any member values at the root level */ }

        @Override
        public void mergeLeafMemberValues(IHierarchy baseHierarchy,
                IHierarchy toMergeHierarchy,
                IParentAxisMember member,
                boolean toRemove) {
        	/* Ignore, as we don't have any member values at the root level */ }

        @Override
        public boolean isLeaf() {
            return false;
        }

        @Override
        public IHierarchyInfo getHierarchyInfo() {
            return AxisHierarchy.this.getHierarchyInfo();
        }

        @Override
        public String getName() {
            // The root has no name, discriminator, properties or level info, so these accessors
            // throw instead of returning a value.
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getDiscriminator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Properties getProperties() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ILevelInfo getLevelInfo() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * Root member implementation used by virtual hierarchies.
     */
    protected class ChildFreeRootAxisMember implements ITransactionalAxisMember {

        private static final long serialVersionUID = 51100L;

        @Override
        public IHierarchyInfo getHierarchyInfo() {
            return AxisHierarchy.this.getHierarchyInfo();
        }

        @Override
        public ILevelInfo getLevelInfo() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getName() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Properties getProperties() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object getDiscriminator() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Map<Object, ? extends ITransactionalAxisMember> getChildren() {
            // A virtual root exposes no child map, so both getChildren and retrieveChild throw.
            throw new UnsupportedOperationException();
        }

        @Override
        public ITransactionalAxisMember retrieveChild(String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Object[] getObjectPath() {
            return new Object[0];
        }

        @Override
        public int getDepth() {
            return -1;
        }

        @Override
        public IParentAxisMember getParent() {
            return null;
        }

        @Override
        public void clear() {
            // Do nothing
        }

        @Override
        public boolean isEmpty() {
            // Always non-empty, so AxisHierarchy.isEmpty never stops at the root for a virtual
            // hierarchy and goes on to check the first level.
            return false;
        }

        @Override
        public boolean isLeaf() {
            return false;
        }

        /**
         * Contributions and merges are accepted and ignored, so a virtual hierarchy never gains
         * members through them.
         */
        @Override
        public void contributeMember(IHierarchy hierarchy, Object[] memberPath, long contributionCount) throws ContributionException {
            // Do nothing
        }

        @Override
        public void contribute(IHierarchy hierarchy,
                IParentAxisMember member,
                Object[] path,
                boolean contributeCount) {
            // Do nothing
        }

        @Override
        public void contribute(IHierarchy hierarchy,
                IAxisMember member,
                boolean incrementCount) {
            /* Do nothing */
        }

        @Override
        public void merge(IHierarchy baseHierarchy,
                IHierarchy hierarchyToMerge,
                IParentAxisMember memberToMerge,
                boolean toRemove,
                List<IMember> addedMembers,
                List<IMember> removedMembers) throws MergeException {
            // Do nothing
        }

        @Override
        public void mergeMemberValues(IHierarchy baseHierarchy,
                IHierarchy hierarchyToMerge,
                IParentAxisMember toMergeMember,
                boolean toRemove) {
        	/* Do nothing */ }

        @Override
        public void mergeLeafMemberValues(IHierarchy baseHierarchy,
                IHierarchy hierarchyToMerge,
                IParentAxisMember toMergeMember,
                boolean toRemove) {
        	/* Do nothing */ }

        @Override
        public long getContributorsCount() {
            return 1; // Always return 1 no matter what.
        }

        @Override
        public ITransactionalAxisMember clone() {
            // It has no fields of its own, so the same instance serves as its clone.
            return this;
        }

        @Override
        public int getDeepestLevel() {
        	return levels.size() - 1;
        }
    }

}
