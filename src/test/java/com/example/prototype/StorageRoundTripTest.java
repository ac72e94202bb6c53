/*
 * Checks that State written to storage by one instance is read back field by field by a new
 * instance, and that empty storage gives null credentials, no authorization and no uids. The save
 * finishes on a separate thread and the load reports through the callback given to State's
 * constructor. load and awaitSaved turn both into blocking steps with ten-second limits. The save
 * must end before the second load starts, so the read sees the new storage.
 */
package com.example.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.prototype.Service.AppsProtectionOptions.AppProtectionOptions;
import com.example.prototype.Service.AppsProtectionOptions.AppsProtectionOptions;
import com.example.prototype.Service.JsonRPC.JsonRPCCredentials;
import com.example.prototype.Service.State.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Job 15: the state saved in storage is what a new service's State reads back. */
@RunWith(RobolectricTestRunner.class)
public class StorageRoundTripTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedStateIsReadBackAndEmptyStorageGivesNullCredentials() throws Exception {
        State empty = load();
        assertNull(empty.getCredentials().username);
        assertNull(empty.getCredentials().password);
        assertFalse(empty.getAutorized());
        assertTrue(empty.getUids().isEmpty());

        // The saving instance gets a callback that does nothing, since it is never loaded.
        State saved = new State(context, state -> { });
        saved.setCredentials(new JsonRPCCredentials("round@example.com", "secret"));
        saved.setUids(new HashMap<>(Map.of("round@example.com", "uid-7", "old@example.com", "uid-2")));
        saved.setToken(-9);
        saved.setProfileId(42);
        saved.setCabinetName("Kid's phone");
        saved.setPin("2580");
        // One package comes from the blacklist and one is set by hand with false, so the read-back
        // must keep two entries with opposite block_execution values.
        AppsProtectionOptions apps = AppsProtectionOptions.fromBlackList(java.util.List.of("com.game"));
        apps.setProtectionOptions("com.mail", new AppProtectionOptions("com.mail", false));
        saved.setAppsProtectionOptions(apps);
        saved.setAppCategories(new HashMap<>(Map.of("com.game", "Games")));
        saved.setProfiles(new HashMap<>(Map.of(42, "Kids", 7, "Default")));
        saved.setAutorized(true);
        saved.setConfigured(true);
        saved.saveToStorage();
        // The load below must not start until the writer thread has ended.
        awaitSaved();

        State read = load();
        assertEquals("round@example.com", read.getCredentials().username);
        assertEquals("secret", read.getCredentials().password);
        assertEquals("uid-7", read.getActiveUid());
        assertEquals(saved.getUids(), read.getUids());
        assertEquals(-9, read.getToken());
        assertEquals(42, read.getProfileId());
        assertEquals("Kid's phone", read.getCabinetName());
        assertEquals("2580", read.getPin());
        assertTrue(read.getAppsProtectionOptions().get().get("com.game").block_execution);
        assertFalse(read.getAppsProtectionOptions().get().get("com.mail").block_execution);
        assertEquals(2, read.getAppsProtectionOptions().get().size());
        assertEquals(Map.of("com.game", "Games"), read.getAppCategories());
        assertEquals(Map.of(42, "Kids", 7, "Default"), read.getProfiles());
        assertTrue(read.getAutorized());
        assertTrue(read.getConfigured());
    }

    /** A new State loads from storage, as CoreService's Cabinet does, and hands itself to the callback. */
    private State load() throws InterruptedException {
        CountDownLatch loaded = new CountDownLatch(1);
        // The callback counts the latch down; if it never runs, await gives false after ten
        // seconds and the assertion fails.
        State state = new State(context, s -> loaded.countDown());
        state.loadFromStorage();
        assertTrue("no callback after the load", loaded.await(10, TimeUnit.SECONDS));
        return state;
    }

    /** The save runs on a thread of its own; it is done when that thread ends. */
    private static void awaitSaved() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getClass().getName().endsWith("StorageFacade$SetStateThread"))) {
            assertTrue("save still running", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
