/*
 * Runs a VersionHistory from an EpochManager under KeepLastEpochPolicy, with a lifecycle handler
 * that records which epochs are released and which are discarded. The commit helper records a
 * TestVersion and then commits its epoch, and each TestVersion logs every squash it receives as
 * before/forced=n. The tests check that an older version is released when a newer one commits
 * unless it is marked, and that compress squashes released versions into the remaining ones and
 * discards them. They also cover branches, the fork point between them and forced discards.
 */
package com.selsaren.multiversion.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.squash.ISquashableVersion;

import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests the release, marking and squashing of the versions of a {@link VersionHistory} managed by an
 * {@link EpochManager} with the {@link KeepLastEpochPolicy}.
 */
public class VersionHistoryTest {

	/** Version recording the squashes it receives. */
	static class TestVersion implements ISquashableVersion<TestVersion> {
		final IEpoch epoch;
		final List<String> squashes = new ArrayList<>();

		TestVersion(final long id, final String branch) {
			this.epoch = new Epoch(id, branch, false, id);
		}

		@Override
		public IEpoch getEpoch() {
			return this.epoch;
		}

		@Override
		public void squash(final TestVersion versionBefore, final Set<TestVersion> forcefullyDiscardedVersions) {
			// A squash is logged as the id of the version before (or none when there is none)
			// followed by the number of forcefully discarded versions, for example 1/forced=0.
			this.squashes.add((versionBefore == null ? "none" : String.valueOf(versionBefore.getEpochId()))
					+ "/forced=" + forcefullyDiscardedVersions.size());
		}
	}

	/**
	 * Filled by the lifecycle handler; JUnit creates a new instance for each test method, so these
	 * lists start empty every time.
	 */
	final List<Long> released = new ArrayList<>();
	final List<Long> discarded = new ArrayList<>();
	IVersionHistory<TestVersion> history;

	@BeforeEach
	void createHistory() {
		final EpochManager manager = new EpochManager(new KeepLastEpochPolicy());
		this.history = manager.createVersionHistory(true, () -> "test", new IEpochManager.IVersionLifecycleHandler<TestVersion>() {
			@Override
			public void afterRelease(final TestVersion releasedVersion) {
				released.add(releasedVersion.getEpochId());
			}

			@Override
			public void onDiscard(final TestVersion discardedVersion) {
				discarded.add(discardedVersion.getEpochId());
			}
		});
	}

	/**
	 * Records the version and then commits its epoch. The release of older epochs happens during
	 * this call, as the released list checked right after the commits shows.
	 */
	private TestVersion commit(final long id, final String branch) {
		final TestVersion version = new TestVersion(id, branch);
		this.history.record(version);
		this.history.onCommit(version.getEpoch());
		return version;
	}

	@Test
	void keepsOnlyTheHeadAndSquashesTheReleasedVersionsIntoIt() {
		commit(1, IEpoch.MASTER_BRANCH_NAME);
		commit(2, IEpoch.MASTER_BRANCH_NAME);
		final TestVersion head = commit(3, IEpoch.MASTER_BRANCH_NAME);

		// Only the last epoch is kept, so committing 2 releases 1 and committing 3 releases 2,
		// leaving only 3 unreleased.
		assertEquals(List.of(1L, 2L), this.released);
		assertEquals(new TLongHashSet(new long[] {3}), this.history.getNotReleasedEpochs());
		// A released epoch can no longer be fetched: asking master for epoch 2 throws
		// AbandonedEpochException.
		assertThrows(AbandonedEpochException.class, () -> this.history.getVersion(IEpoch.MASTER_BRANCH_NAME, 2));

		this.history.compress();
		// compress squashes into the head with no version before it, since both older versions
		// were released, and then discards 1 and 2 in that order; the head becomes the oldest
		// version.
		assertEquals(List.of("none/forced=0"), head.squashes);
		assertEquals(List.of(1L, 2L), this.discarded);
		assertSame(head, this.history.getOldestVersion());
	}

	@Test
	void keepsAMarkedVersionUntilItIsUnmarked() {
		final TestVersion marked = commit(1, IEpoch.MASTER_BRANCH_NAME);
		// The mark keeps epoch 1 from being released when 2 commits, so compress leaves it in
		// place and squashes nothing into the head.
		this.history.markEpoch(1);
		final TestVersion head = commit(2, IEpoch.MASTER_BRANCH_NAME);

		this.history.compress();
		assertSame(marked, this.history.getExactVersion(1));
		assertTrue(head.squashes.isEmpty());

		// Unmarking releases epoch 1 at once. The next compress squashes it into the head, and
		// marking it again is refused because the epoch is abandoned.
		this.history.unmarkEpoch(1);
		assertEquals(List.of(1L), this.released);
		this.history.compress();
		assertEquals(List.of("none/forced=0"), head.squashes);
		assertThrows(AbandonedEpochException.class, () -> this.history.markEpoch(1));
	}

	@Test
	void forcedDiscardPassesTheMarkedVersionsToTheSquash() {
		commit(1, IEpoch.MASTER_BRANCH_NAME);
		this.history.markEpoch(1);
		final TestVersion head = commit(2, IEpoch.MASTER_BRANCH_NAME);

		// The predicate accepts every node, so the marked epoch 1 is discarded by force. The
		// head's squash counts it as forced=1, and no marks remain afterwards.
		this.history.forceDiscardEpochs(node -> true);
		this.history.compress();

		assertEquals(List.of("none/forced=1"), head.squashes);
		assertTrue(this.history.getMarkedEpochs().isEmpty());
	}

	@Test
	void squashesAReleasedForkPointIntoTheVersionsOfBothBranches() {
		final TestVersion first = commit(1, IEpoch.MASTER_BRANCH_NAME);
		this.history.markEpoch(1);
		commit(2, IEpoch.MASTER_BRANCH_NAME);
		// Epoch 3 starts branch b, and epoch 4 follows on master. With 1 marked, the released
		// epoch 2 is the point where b leaves master.
		final TestVersion branchHead = commit(3, "b");
		final TestVersion masterHead = commit(4, IEpoch.MASTER_BRANCH_NAME);

		this.history.compress();
		// Epoch 2 is the fork point of "b": both branches keep epoch 1 as version before
		assertEquals(List.of("1/forced=0"), branchHead.squashes);
		assertEquals(List.of("1/forced=0"), masterHead.squashes);
		// The marked epoch 1 stays the oldest version, and b keeps master as its parent branch.
		assertSame(first, this.history.getOldestVersion());
		assertEquals(IEpoch.MASTER_BRANCH_NAME, this.history.getParentBranch("b"));
	}

	@Test
	void releasesAWholeBranchButNeverTheMasterOne() {
		commit(1, IEpoch.MASTER_BRANCH_NAME);
		commit(2, "b");

		// Releasing b removes it from the branch names and the heads, leaving only master;
		// releasing master itself is rejected with an IllegalArgumentException.
		this.history.releaseBranch("b");
		assertEquals(Set.of(IEpoch.MASTER_BRANCH_NAME), this.history.getBranchNames());
		assertNull(this.history.getHeads().get("b"));
		assertThrows(IllegalArgumentException.class, () -> this.history.releaseBranch(IEpoch.MASTER_BRANCH_NAME));
	}

}
