/*
 * Checks how a context layers values set for the current thread over shared ones, and how
 * snapshots move those values around. A value set with set is seen only on its own thread, where
 * it hides the shared value. getAllUser, apply and restore carry the user values and the
 * local-access restriction out and back in, and clear drops the user values so the shared ones
 * show again. A last test intersects two snapshots and keeps the values and restriction of both.
 */
package com.syvirel.biz.pivot.context.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IUserAuthentication;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

/**
 * Tests the user and shared values of a {@link Context} and its snapshots.
 */
public class ContextTest {

	@Test
	public void testUserValuesHideSharedOnesOnTheirThreadOnly() throws Exception {
		final Context context = new Context(null);
		final UserAuthentication shared = new UserAuthentication("shared");
		final UserAuthentication user = new UserAuthentication("user");
		context.setShared(IUserAuthentication.class, shared);
		context.set(IUserAuthentication.class, user);
		assertSame(user, context.get(IUserAuthentication.class));

		final AtomicReference<IUserAuthentication> seenElsewhere = new AtomicReference<>();
		// A fresh thread has no user value, so it sees the shared authentication even while this
		// thread's user value is set.
		final Thread other = new Thread(() -> seenElsewhere.set(context.get(IUserAuthentication.class)));
		other.start();
		other.join();
		assertSame(shared, seenElsewhere.get());

		// Removing the user value shows the shared one again
		context.set(IUserAuthentication.class, null);
		assertSame(shared, context.get(IUserAuthentication.class));
	}

	@Test
	public void testSnapshotsApplyAndRestore() throws Exception {
		final Context context = new Context(null);
		context.setShared(IUserAuthentication.class, new UserAuthentication("shared"));
		context.set(IUserAuthentication.class, new UserAuthentication("before"));
		context.restrictToLocalAccess();

		final IContextSnapshot userOnly = context.getAllUser();
		// The snapshot holds only the user value, not the shared one, and records the restriction
		// set just before.
		assertEquals(new UserAuthentication("before"), userOnly.get(IUserAuthentication.class));
		assertTrue(userOnly.isRestrictedToLocalAccess());

		// Applying replaces the user values and the restriction with those of this unrestricted
		// snapshot and returns the prior state, which restore puts back.
		final IContextSnapshot previous = context.apply(new ContextSnapshot(
				Collections.singletonList(new UserAuthentication("applied"))));
		assertEquals("applied", context.get(IUserAuthentication.class).getName());
		assertFalse(context.isRestrictedToLocalAccess());

		context.restore(previous);
		assertEquals("before", context.get(IUserAuthentication.class).getName());
		assertTrue(context.isRestrictedToLocalAccess());

		context.clear();
		assertEquals("shared", context.get(IUserAuthentication.class).getName());
		assertTrue(context.getAllUser().isEmpty());
	}

	@Test
	public void testIntersectionKeepsTheValuesOfBothAndTheRestriction() {
		final IContextSnapshot left = new ContextSnapshot(
				Collections.singletonMap(IUserAuthentication.class, new UserAuthentication("left")), true);
		final IContextSnapshot right = new ContextSnapshot(Collections.singletonList(new Branch("b")));
		final IContextSnapshot both = left.intersect(right);
		assertEquals("left", both.get(IUserAuthentication.class).getName());
		assertEquals("b", both.get(IBranch.class).getName());
		assertTrue(both.isRestrictedToLocalAccess());
		assertNull(new ContextSnapshot().get(IUserAuthentication.class));
	}

}
