package com.ixdaro.mvcc.internal.structure;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersion;

import java.util.function.Consumer;

/**
 * Trees of {@link IVersion Versions} are used to implement the {@link IMultiVersionRecordFormat MVRecordFormat}.
 * <p>Some need of later rewrite the tree arise on rare occasion like:
 * 		<ul>
 * 		<li>Concatenation of two trees, e.g. for a branch merging</li>
 * 		<li>Rewriting the original one tree if the underlying memory representation changes, e.g. <br>
 * 		 - from ArrayUnmodifiable to IColumns  <br>
				- in the future: as in a column switching from string <br></li>
 * 		</ul>
 * 
 *
 * @param <C> The specific type of the {@link IVersionRewriteContext context} used to spawn inside the rewriting tree of {@link IVersion entities}
 */
public interface IVersionTreeRewriting<C extends IVersionTreeRewriting.IVersionRewriteContext<?>> extends IVersion {
	
	/**
	 * Register all the base objects (e.g. {@link com.selsaren.store.IDataStore data stores}, {@link com.selsaren.store.record.format.IRecordFormat record formats}...) 
	 * to the given consumer. 
	 * Those base objects will be used to have a mapping of the original objects and their rewritten counterpart. The 
	 * mapping will be used to rewrite the underlying {@link IVersion entities} (e.g. {@link ITransitionEntity}, {@link IPartitionTransitionVersion}) for each epochs.
	 * The {@link IVersionRewriteContext context} does NOT track if the {@link IVersion entities} were rewritten or not. So if a base is 
	 * added to the consumer but not used in the versions, there will be no error but the rewritten step will be executed. And therefore the performance 
	 * could be worse than it should be.
	 * 
	 * @param baseConsumer The consumer to register the base objects use for the rewriting of the {@link IVersion entities}.
	 * @see {@link IVersionRewriteContext#getRewrittenBase(Object)}
	 */
	public void registerUnderlyingBases(Consumer<Object> baseConsumer);
	
	/**
	 * Rewrite the {@link IVersion} and recursively rewrite its parent(s). 
	 * The other dependencies need to be rewritten in a previous step. The different pieces to rewrite will be given by the {@link IVersionRewriteContext context}.
	 * 
	 * @param newEpoch The epoch of the rewritten version.
	 * @param context The context contextualizing the rewriting.
	 * @return The rewritten version.
	 */
	<V extends IVersionTreeRewriting<?>> V rewrite(final IEpoch newEpoch, final C context);
	
	/**
	 * Class providing the necessary mapping and methods to rewrite a {@link IVersion} tree and its parent(s). 
	 * The {@link IVersion} and its parent(s) will be rewritten thanks to a call to {@link IVersionTreeRewriting#rewrite(IEpoch, IVersionRewriteContext) rewrite}. 
	 *
	 */
	public interface IVersionRewriteContext<R extends IVersionTreeRewriting<?>> {
		
		/**
		 * Return the rewritten version of the specified version. The mapping is of type (version - rewritten version).
		 *
		 * @param currentVersion The version for which the rewrite is necessary.
		 * @return The rewritten version.
		 */
		<V extends R> V getRewrittenVersion(V currentVersion);
		
		/**
		 * Return the rewritten base object of the specified base. The mapping is of type (base - rewritten base).
		 *
		 * <p>If the require the base was not registered in the remapping, the function will fail and in particular return null.
		 * 
		 * @param currentBase The base for which the rewrite is necessary.
		 * @return The rewritten base (with the same type).
		 * 
		 * @see {@link IVersionTreeRewriting#registerUnderlyingBases(Consumer)} 
		 */
		<B> B getRewrittenBase(B currentBase);
		
		/**
		 * Return the rewritten {@link IEpoch} corresponding to the given one.
		 * 
		 * @param currentEpoch The epoch before rewriting.
		 * @return The rewritten epoch.
		 */
		IEpoch getRewrittenEpoch(IEpoch currentEpoch);

		/**
		 * Record a rewritten sub version using its new parent and its key in the parent.
		 * 
		 * <p>It is necessary to record the sub entity rewriting the following ways because of the mechanics implemented for some {@link IMultiVersionTree trees} (e.g. {@link TransitionTree}).
		 *
		 * @param newSubVersion The sub version after rewriting.
		 * @param parentVersion The parent version (before rewriting).
		 * @param subEntityKey The key associated to the sub version.
		 */
		void recordSubVersion(IVersion newSubVersion, IVersion parentVersion, IDatabaseVersionTreeRewriting.ISubVersionKey subEntityKey);
		
		/**
		 * Return the rewritten sub version at the given key.
		 * 
		 * <p>If the sub version was not found in the rewritten sub versions, the method will fail.
		 *
		 * @param parentVersion The parent version (before rewriting).
		 * @param subEntityKey The key associated to the sub version.
		 * @return The rewritten sub version.
		 */
		<V extends IVersion & IDatabaseVersionTreeRewriting> V getSubVersion(IVersion parentVersion, IDatabaseVersionTreeRewriting.ISubVersionKey subEntityKey);
		
		/**
		 * Returns whether the parent version has a sub version at the given key.
		 *
		 * @param parentVersion The parent version (before rewriting).
		 * @param subEntityKey The key of the eventual new sub entity to look for.
		 * @return Whether the new sub entity was previously recorded in this context.
		 */
		boolean hasSubVersion(IVersion parentVersion, IDatabaseVersionTreeRewriting.ISubVersionKey subEntityKey);
	}
	
}
