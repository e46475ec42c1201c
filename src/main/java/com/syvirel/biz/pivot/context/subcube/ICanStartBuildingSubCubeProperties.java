/*
 * Staged fluent builder for sub-cube properties, where each call returns an interface that offers
 * only the calls allowed next. From withSubCubeProperties a caller either calls accessDenied,
 * which leaves only build or end, or grants measures and member paths. A member grant must pass
 * through onDimension, onHierarchy and memberPath before build becomes reachable again.
 * ISubCubePropertiesBuilder extends the empty, denied and granted stages, so one implementation
 * can serve them. end returns the parent builder type, so the chain can carry on in an enclosing
 * builder.
 */
package com.syvirel.biz.pivot.context.subcube;

import com.syvirel.biz.pivot.context.IContextValueBuilder;

public interface ICanStartBuildingSubCubeProperties<ParentBuilderT> {

    IEmptyBuilder<ParentBuilderT> withSubCubeProperties();

    interface ICanBuild<ParentBuilderT> extends IContextValueBuilder.ICanBuild  {

        ParentBuilderT end();
        /**
         * Narrows the return type of the inherited build so callers get ISubCubeProperties without
         * a cast.
         */
        @Override
        ISubCubeProperties build();

    }

    interface ISubCubePropertiesBuilder<ParentBuilderT> extends
            IEmptyBuilder<ParentBuilderT>,
            IAccessDeniedSubCubePropertiesBuilder<ParentBuilderT>,
            IGrantedAccessSubCubePropertiesBuilder<ParentBuilderT> {
    }

    interface IEmptyBuilder<ParentBuilderT> extends
            ICanGrantMeasure<ParentBuilderT>,
            ICanGrantMembers<ParentBuilderT> {

        /**
         * accessDenied exists only on the empty stage, so it cannot follow any grant of a measure
         * or member.
         */
        IAccessDeniedSubCubePropertiesBuilder<ParentBuilderT> accessDenied();

    }

    interface IAccessDeniedSubCubePropertiesBuilder<ParentBuilderT> extends
            ICanBuild<ParentBuilderT> {
    }

    interface IGrantedAccessSubCubePropertiesBuilder<ParentBuilderT> extends
            ICanGrantMeasure<ParentBuilderT>,
            ICanGrantMembers<ParentBuilderT>,
            ICanBuild<ParentBuilderT> {
    }

    interface ICanGrantMeasure<ParentBuilderT> {

        IGrantedAccessSubCubePropertiesBuilder<ParentBuilderT> grantMeasure(String measure);

    }

    interface ICanGrantMembers<ParentBuilderT> {

        IGrantingMembers<ParentBuilderT> grantMembers();

    }

    interface IGrantingMembers<ParentBuilderT> {

        IGrantingMembersOnDimension<ParentBuilderT> onDimension(String dimension);

        default IGrantingMembersOnHierarchy<ParentBuilderT> onHierarchy(String dimension, String hierarchy){
            // Shortcut that chains onDimension and then onHierarchy, so implementers need only
            // supply the two-step form.
            return onDimension(dimension).onHierarchy(hierarchy);
        };
    }

    interface IGrantingMembersOnDimension<ParentBuilderT> {

        IGrantingMembersOnHierarchy<ParentBuilderT> onHierarchy(String hierarchy);

    }

    interface IGrantingMembersOnHierarchy<ParentBuilderT> {

        IGrantingMembersOnPath<ParentBuilderT> memberPath(Object memberPath);

    }

    interface IGrantingMembersOnPath<ParentBuilderT>
            extends ICanGrantMeasure<ParentBuilderT>,
                    ICanGrantMembers<ParentBuilderT>,
                    ICanBuild<ParentBuilderT> {

        /**
         * Returns the same stage, so several member paths can be granted on one hierarchy before
         * granting a measure, another hierarchy or building.
         */
        IGrantingMembersOnPath<ParentBuilderT> memberPath(Object memberPath);

    }

}
