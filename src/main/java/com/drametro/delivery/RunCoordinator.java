/*
 * Keeps the set of running task names under one lock. Callers acquire a name before a task and
 * release it after, and activePlatforms lists the held names that are not exclusive tasks.
 */
package com.drametro.delivery;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Which tasks run now. 软件更新, 简历管理 and 简历分析 exclude every other task; platform runs, held
 * by their platform key, may run beside each other.
 */
@Component
public class RunCoordinator {

    private static final Set<String> EXCLUSIVE = Set.of("软件更新", "简历管理", "简历分析");

    private final Set<String> running = new LinkedHashSet<>();

    /** @return null when acquired, else the name of the task in the way. */
    public synchronized String acquire(String purpose) {
        // The same name twice is refused with that name, so one platform cannot have two runs at
        // once.
        if (running.contains(purpose)) {
            return purpose;
        }
        for (String task : running) {
            // Example: with nowcoder running, yingjiesheng is added, but 简历分析 gets nowcoder back;
            // with 简历分析 running, every request gets 简历分析 back.
            if (EXCLUSIVE.contains(purpose) || EXCLUSIVE.contains(task)) {
                return task;
            }
        }
        running.add(purpose);
        return null;
    }

    public synchronized void release(String purpose) {
        running.remove(purpose);
    }

    public synchronized List<String> activePlatforms() {
        return running.stream().filter(task -> !EXCLUSIVE.contains(task)).toList();
    }
}
