// Stand-in for the maker's hosted utilities library, which no registry serves.
package com.elverel.hostedutils;

/**
 * Process utilities.
 */
public final class ProcessHelper {

    /**
     * Kills the process with the given id and all of its descendants.
     * @throws IllegalArgumentException when no such process runs
     */
    public static void killProcessTree(int processId) {
        ProcessHandle process = ProcessHandle.of(processId).orElseThrow(
            () -> new IllegalArgumentException("No process with id: " + processId));
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    private ProcessHelper() {
    }
}
