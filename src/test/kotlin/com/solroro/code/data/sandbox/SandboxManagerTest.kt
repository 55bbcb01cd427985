/*
 * Checks SandboxManager's install state under Robolectric in two cases. One is a failed install
 * because the network cannot be reached. The other is an install recognised from files the test
 * lays out itself in rootfsDir. Status and status message are read as state values. A second
 * manager on the same directory starts READY, so its state comes from what is on disk when it is
 * built.
 */
package com.solroro.code.data.sandbox

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SandboxManagerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The rootfs URL is a fixed internet address, unreachable here, so install ends in its error path. */
    @Test
    fun installWithoutNetworkEndsInError() = runBlocking {
        val manager = SandboxManager(app)
        assertEquals(SandboxStatus.NOT_INSTALLED, manager.status.value)
        assertEquals("Sandbox not installed", manager.statusMessage.value)
        // installSandbox reports the network failure through its Result rather than by throwing.
        val result = manager.installSandbox()
        assertTrue(result.isFailure)
        assertEquals(SandboxStatus.ERROR, manager.status.value)
        assertTrue(manager.statusMessage.value, manager.statusMessage.value.startsWith("Installation error: "))
        assertFalse(manager.isInstalled())
        // A failed install leaves no rootfs directory behind.
        assertFalse(manager.rootfsDir.exists())
    }

    @Test
    fun installedRootfsLaidOutByTest() {
        val manager = SandboxManager(app)
        manager.rootfsDir.mkdirs()
        assertFalse(manager.isInstalled()) // an empty rootfs is not an install
        File(manager.rootfsDir, "etc/apk").mkdirs()
        File(manager.rootfsDir, "etc/alpine-release").writeText("3.21.3\n")
        // The world file lists one package per line; the "python3>=3.12" line is enough for
        // "Python 3 & pip", and no line names nodejs.
        File(manager.rootfsDir, "etc/apk/world").writeText("alpine-base\npython3>=3.12\n")
        assertTrue(manager.isInstalled())
        assertTrue(manager.isToolInstalled("Python 3 & pip"))
        assertFalse(manager.isToolInstalled("nodejs"))

        // A second manager on the same app finds the laid-out rootfs and starts out READY.
        val reopened = SandboxManager(app)
        assertEquals(SandboxStatus.READY, reopened.status.value)
        assertEquals("Alpine Linux sandbox ready", reopened.statusMessage.value)
        // resetSandbox returns true and removes the install, which sends the status back to
        // NOT_INSTALLED.
        assertTrue(reopened.resetSandbox())
        assertFalse(reopened.isInstalled())
        assertEquals(SandboxStatus.NOT_INSTALLED, reopened.status.value)
    }
}
