package com.syvirel.biz.pivot.context.subcube.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.syvirel.biz.pivot.context.subcube.ISubCubeTree;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.RandomAccess;
import java.util.Set;

/**
 * An intersection of sub-cube nodes: a location is accessible only if every node grants it. Every
 * loop below iterates by index, which is why the list must support random access.
 */
public class SubCubeTree implements ISubCubeTree {

    private static final long serialVersionUID = 3413457885726286059L;

    /** List of intersected nodes: a location must be granted by each of them. */
    protected final List<SubCubeNode> intersectedNodes;

    /** Basic constructor for initializing restrictions. */
    public SubCubeTree() {
        // Initialize the root node
        this.intersectedNodes = Collections.singletonList(new SubCubeNode());
    }

    /**
     * Builds a SubCubeTree from the given list of nodes
     * @param nodes of the SubCubeTree
     */
    protected SubCubeTree(List<SubCubeNode> nodes) {
        // Lists without RandomAccess are rejected because the loops call get(i), which would make
        // each call linear on a linked list.
        if(!(nodes instanceof RandomAccess)) {
            throw new IllegalArgumentException("Expected random access nodes list: " + nodes.getClass());
        }
        // The view blocks changes through this tree, but changes to the caller's list still show
        // through.
        this.intersectedNodes = Collections.unmodifiableList(nodes);
    }

    public void addConditions(List<?> memberPath) {
        // Conditions go to the first node only. With the default constructor, that is the single
        // root node.
        intersectedNodes.get(0).addConditions(0, memberPath);
    }

    public List<SubCubeNode> getNodes() {
        return this.intersectedNodes;
    }

    @Override
    public int getRestrictionDepth() {
        // Takes the maximum of the nodes' first-level depths. An empty node list gives 0.
        int restrictionMaximumDepth = 0;
        final int numNodes = intersectedNodes.size();
        for(int i = 0; i < numNodes; ++i) {
            final SubCubeNode node = intersectedNodes.get(i);
            if(restrictionMaximumDepth < node.restrictionMaximumDepth[0]) {
                restrictionMaximumDepth = node.restrictionMaximumDepth[0];
            }
        }
        return restrictionMaximumDepth;
    }

    @Override
    public Set<IAxisMember> retrieveAxisMembers(Object[] objectPath, IAxisHierarchy hierarchy) {
        final IAxisMember rootMember = retrieveRootMember(hierarchy);
        // Each node's members are intersected with the running set. Example: nodes yielding
        // {a,b,c} and {b,c,d} give {b,c}. With no nodes the result stays null.
        Set<IAxisMember> foundMembers = null;

        final int numNodes = intersectedNodes.size();
        for(int i = 0; i < numNodes; ++i) {
            final SubCubeNode node = intersectedNodes.get(i);
            // The first node fills the result set directly, so the intersection needs no universal
            // starting set.
            if(foundMembers == null) {
                foundMembers = new HashSet<IAxisMember>();
                node.retrieveAxisMembers(hierarchy, objectPath, rootMember, foundMembers);
            } else {
                final Set<IAxisMember> membersToIntersect = new HashSet<IAxisMember>();
                node.retrieveAxisMembers(hierarchy, objectPath, rootMember, membersToIntersect);
                foundMembers.retainAll(membersToIntersect);
            }
        }
        return foundMembers;
    }

    @Override
    public Set<IAxisMember> retrieveAxisMembers(String[] memberPath, IAxisHierarchy hierarchy) {
        // Same intersection as the object-path overload, keyed by member names.
        final IAxisMember rootMember = retrieveRootMember(hierarchy);
        Set<IAxisMember> foundMembers = null;

        final int numNodes = intersectedNodes.size();
        for(int i = 0; i < numNodes; ++i) {
            final SubCubeNode node = intersectedNodes.get(i);
            if(foundMembers == null) {
                foundMembers = new HashSet<IAxisMember>();
                node.retrieveAxisMembers(hierarchy, memberPath, rootMember, foundMembers);
            } else {
                final Set<IAxisMember> membersToIntersect = new HashSet<IAxisMember>();
                node.retrieveAxisMembers(hierarchy, memberPath, rootMember, membersToIntersect);
                foundMembers.retainAll(membersToIntersect);
            }
        }
        return foundMembers;
    }

    @Override
    public Set<IAxisMember> retrieveAxisMembers(int maxDepth, final IAxisHierarchy hierarchy) {
        final IAxisMember rootMember = retrieveRootMember(hierarchy);
        // The depth-limited lookup is delegated to a single intersection object over all nodes,
        // not done node by node.
        final SubCubeNode.SubCubeNodeIntersection intersection = new SubCubeNode.SubCubeNodeIntersection(hierarchy, maxDepth, intersectedNodes, rootMember);
        return intersection.getLeaves();
    }

    /** Computes access information for an axis location, i.e. a list
     * of axis members in the DataCube coordinate space (across all hierarchies).
     *
     * @param memberPath The list of axis members "under test".
     * @return true iff every intersected node grants access to the specified location, false otherwise.
     */
    @Override
    public boolean canAccessMember(List<IAxisMember> memberPath) {
        // Starts false, so an empty node list denies access. The loop stops at the first node that
        // refuses.
        boolean result = false;
        final int numNodes = intersectedNodes.size();
        for(int i = 0; i < numNodes; ++i) {
            final SubCubeNode node = intersectedNodes.get(i);
            result = node.canAccessMember(0, memberPath);
            if(!result) {
                break;
            }
        }
        return result;
    }

    /** Computes access information for an axis location, i.e. a list
     * of objects in the axis coordinate space.
     *
     * @param memberPath The list of objects "under test".
     * @return the most restrictive {@link SubCubeProperties.LocationState} among the intersected nodes.
     */
    public SubCubeProperties.LocationState canAccessLocation(List<Object> memberPath) {
        // Starts at FULL_ACCESS and keeps the state with the highest value, so an empty node list
        // grants full access.
        SubCubeProperties.LocationState result = SubCubeProperties.LocationState.FULL_ACCESS;
        final int numNodes = intersectedNodes.size();
        for(int i = 0; i < numNodes; ++i) {
            final SubCubeNode node = intersectedNodes.get(i);
            final SubCubeProperties.LocationState cur = node.canAccessLocation(0, memberPath);
            if(cur.value > result.value) {
                result = cur;
            }
        }
        return result;
    }

    @Override
    public boolean canAccessMemberPath(List<Object> memberPath) {
        // Only NO_ACCESS refuses. Any partial state still passes, and an empty node list returns
        // true.
        final int numNodes = intersectedNodes.size();
        for(int i = 0; i < numNodes; ++i) {
            final SubCubeNode node = intersectedNodes.get(i);
            final SubCubeProperties.LocationState cur = node.canAccessLocation(0, memberPath);
            if(cur == SubCubeProperties.LocationState.NO_ACCESS) {
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieves the root member for a given hierarchy.
     *
     * @param hierarchy The hierarchy which the root member is needed
     * @return The root member for the hierarchy
     */
    protected IAxisMember retrieveRootMember(IAxisHierarchy hierarchy) {
        if(hierarchy == null) {
            throw new NullPointerException("The hierarchy is null");
        }
        // A new root member is built on every call. It only carries the hierarchy info.
        return new RootMember(hierarchy.getHierarchyInfo());
    }


    /** Used to retrieve the list of hierarchy members */
    protected static class RootMember implements IAxisMember {
        private static final long serialVersionUID = -4608115393947309445L;

        /** Hierarchy info */
        @DeprecatedApi(forRemoval = "6.1.0", rationale = "Use a compliant name")
        protected final IHierarchyInfo hInfo;

        @Override
        public int getDepth() {
            // The root sits above the first level, hence depth -1. It has no parent and an empty
            // object path.
            return -1;
        }

        @Override
        public IHierarchyInfo getHierarchyInfo() {
            return hInfo;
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
        public IAxisMember getParent() {
            return null;
        }

        @Override
        public Object[] getObjectPath() {
            return new Object[0];
        }

        @Override
        public IAxisMember clone() {
            throw new UnsupportedOperationException();
        }


        /** Constructor.
         * @param hInfo The hierarchy info */
        protected RootMember(IHierarchyInfo hInfo) {
            this.hInfo = hInfo;
        }
    }


    @Override
    public String toString() {
        return "SubCubeTree [intersectedNodes=" + intersectedNodes + "]";
    }

}
