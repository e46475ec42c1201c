package com.selsaren.store.part;

import com.selsaren.store.part.impl.AdaptivePartitioning;
import com.selsaren.store.part.impl.CartesianProductPartitioning;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.selsaren.store.part.impl.HierarchicalPartitioning;
import com.selsaren.store.part.impl.MultipleFieldsModuloPartitioning;
import com.selsaren.store.part.impl.SinglePartitioning;

/**
 * Design pattern to apply actions on {@link IPartitioning} without <code>instanceof</code> usage.
 *
 *
 */
public interface IPartitioningVisitor<T> {

	/**
	 * There is one overload per known implementation, and accept calls the matching one. Adding an
	 * IPartitioning implementation means adding an overload here, which every visitor must then
	 * implement. Any other implementation is routed to visitOthers.
	 */
	T visit(ConstantPartitioning partitioning);

	T visit(SinglePartitioning partitioning);

	T visit(CartesianProductPartitioning partitioning);

	T visit(HierarchicalPartitioning partitioning);

	T visit(MultipleFieldsModuloPartitioning partitioning);


	T visit(AdaptivePartitioning partitioning);

	/**
	 * Called when the partitioning implementation does not match with the other known implementation.
	 * <p>
	 * Visitor implementations just have to implement methods between visit(N1) and visit(Nn) if
	 * given partitioning class implementations are in the same package and build discriminants methods
	 * (e.g. "boolean isCartesian()").<br>
	 * Use visitOthers(Tree) in order to implement <code>visit()</code> method for each conditional case
	 * if there aren't in the same package.<br>
	 * {@link IPartitioning} implementations MUST be in the same package.
	 * <pre>
	 * <code>
	 * visit(Partitioning p){
	 * 	return p.accept(new IVisitor<ReturnType>(){...});
	 * }
	 * </code>
	 * </pre>
	 *
	 * Be careful, if you use default implementation to switch internal implemented method, you are in the case of overriding
	 * and you couldn't speak to classes of the subpackage.<br>
	 * Be sure you have implemented every classes' method.
	 *
	 * @param partitioning
	 * @return result casted as T
	 * @see {@link IPartitioning#accept(IPartitioningVisitor)}
	 */
	T visitOthers(IPartitioning partitioning);

}
