/*
 * Holds off idle system sleep. On macOS it runs caffeinate tied to this JVM's pid, and on Windows
 * it sets the thread execution state through kernel32 via JNA. acquire picks the route from
 * os.name and returns a guard whose release callback undoes the hold. On other systems, or on
 * failure, the callback is null and the guard is inactive. close runs the callback, so the guard
 * fits try-with-resources.
 */
package com.drametro.system;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/** Keeps the system from idle sleep while the guard is held. */
@Slf4j
public final class IdleSleepGuard implements AutoCloseable {
    /**
     * Win32 flags; ES_CONTINUOUS keeps the requested state until the next call changes it.
     */
    static final int ES_CONTINUOUS = 0x80000000;
    static final int ES_SYSTEM_REQUIRED = 0x00000001;

    /**
     * Null marks an inactive guard, which close skips.
     */
    private final Runnable release;

    interface Kernel32 extends StdCallLibrary {
        /**
         * A load failure surfaces as a LinkageError on first use, which acquire catches.
         */
        Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

        int SetThreadExecutionState(int state);
    }

    private IdleSleepGuard(Runnable release) {
        this.release = release;
    }

    /** Acquires the guard where supported; returns an inactive guard if the host denies it. */
    public static IdleSleepGuard acquire() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        try {
            if (os.contains("mac")) {
                return acquireMac();
            }
            if (os.contains("win")) {
                return acquireWindows();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag and falls through to an inactive guard.
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException | LinkageError exception) {
            log.warn("无法启用投递期间的系统防休眠：{}", exception.getMessage());
        }
        return new IdleSleepGuard(null);
    }

    public boolean active() {
        return release != null;
    }

    @Override
    public void close() {
        if (active()) {
            release.run();
        }
    }

    private static IdleSleepGuard acquireMac() throws IOException, InterruptedException {
        Process process = new ProcessBuilder(
                "/usr/bin/caffeinate", "-i", "-w", Long.toString(ProcessHandle.current().pid()))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            // A caffeinate that exits within 150 ms is not holding anything, so it counts as
            // failure.
            if (process.waitFor(150, TimeUnit.MILLISECONDS)) {
                throw new IOException("caffeinate 已退出，退出码 " + process.exitValue());
            }
        } catch (InterruptedException exception) {
            // Stops the child so it does not outlive an aborted acquire.
            process.destroy();
            throw exception;
        }
        return new IdleSleepGuard(process::destroy);
    }

    private static IdleSleepGuard acquireWindows() {
        Kernel32 kernel = Kernel32.INSTANCE;
        // Returns the prior state, and zero signals refusal.
        int previous = kernel.SetThreadExecutionState(
                ES_CONTINUOUS | ES_SYSTEM_REQUIRED);
        if (previous == 0) {
            throw new IllegalStateException("系统拒绝空闲防休眠请求");
        }
        return new IdleSleepGuard(() -> {
            // Restores the prior flags. Win32 tracks this state per thread, so close needs to run
            // on the thread that acquired the guard.
            if (kernel.SetThreadExecutionState(ES_CONTINUOUS | previous) == 0) {
                log.warn("无法释放投递期间的系统防休眠");
            }
        });
    }
}
