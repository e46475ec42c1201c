package com.syvirel.biz.pivot.context.subcube.visitor;

/**
 * A visitor over a {@link com.syvirel.biz.pivot.context.subcube.ICubeFilter}.
 *
 * @param <T> the result type of the visitor
 */
public interface IFilterVisitor<T> extends ISubCubeVisitor<T> {
}
