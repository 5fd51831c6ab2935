package ar.com.pelbefen.app;

import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Cola serial de tamaño fijo: un único drenaje en ejecución y un único bloque posterior pendiente.
 * Un llamado repetido antes de que el drenaje tome ese bloque reemplaza su contenido en sitio, de
 * modo que la cola nunca crece mientras una tarea anterior sigue ocupada.
 */
final class CoalescingSerialTaskQueue {
  private final Executor executor;
  private final Consumer<RuntimeException> failureHandler;
  /**
   * Only the latest task submitted is kept. Earlier tasks that have not started are dropped.
   */
  private Runnable pending;
  private boolean scheduled;

  CoalescingSerialTaskQueue(Executor executor, Consumer<RuntimeException> failureHandler) {
    this.executor = executor;
    this.failureHandler = failureHandler;
  }

  void submit(Runnable task) {
    synchronized (this) {
      pending = task;
      // A drain is already running or queued, and it will pick up the replaced task.
      if (scheduled) return;
      scheduled = true;
    }
    try {
      executor.execute(this::drain);
    } catch (RuntimeException error) {
      synchronized (this) {
        // If the executor rejects the drain, any pending task is dropped too, including one
        // submitted meanwhile.
        pending = null;
        scheduled = false;
      }
      report(error);
    }
  }

  private void drain() {
    while (true) {
      final Runnable task;
      synchronized (this) {
        task = pending;
        // Clearing pending under the lock means a submit made while the task runs is queued for
        // the next round.
        pending = null;
        if (task == null) {
          scheduled = false;
          return;
        }
      }
      try {
        // The task runs outside the lock, so submit() never waits on it. A thrown exception is
        // reported, and the loop goes on.
        task.run();
      } catch (RuntimeException error) {
        report(error);
      }
    }
  }

  private void report(RuntimeException error) {
    try {
      // Exceptions from the handler are swallowed so they cannot stop the drain loop.
      failureHandler.accept(error);
    } catch (RuntimeException ignored) {
    }
  }
}
