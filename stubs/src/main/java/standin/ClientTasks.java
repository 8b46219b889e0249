// Part of the stand-in host: work handed to the client thread, run once each client tick.
package standin;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class ClientTasks {
    private static final ConcurrentLinkedQueue<Runnable> TASKS = new ConcurrentLinkedQueue<>();

    private ClientTasks() {
    }

    public static void execute(Runnable task) {
        TASKS.add(task);
    }

    public static void runAll() {
        Runnable task;
        while ((task = TASKS.poll()) != null) {
            task.run();
        }
    }
}
