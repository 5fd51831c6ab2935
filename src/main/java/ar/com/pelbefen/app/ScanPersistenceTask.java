/*
 * Runs one unit of work on a given executor and exposes its outcome through a future: a completion
 * check, a readiness callback, a blocking wait with a timeout, and value retrieval. Rejection by
 * the executor is recorded as the task's failure, so callers see the same failed state as when the
 * work itself throws.
 */
package ar.com.pelbefen.app;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class ScanPersistenceTask<T> {
    private final CompletableFuture<T> result=new CompletableFuture<>();

    ScanPersistenceTask(Executor executor,Work<T> work){
        try{
            executor.execute(() -> {
                try{ result.complete(work.run()); }
                catch(Throwable throwable){ result.completeExceptionally(throwable); }
            });
        }catch(RuntimeException rejected){
            result.completeExceptionally(rejected);
        }
    }

    interface Work<T>{ T run() throws Exception; }

    boolean isDone(){ return result.isDone(); }

    void onReady(Executor executor,Runnable callback){
        // The callback runs on the given executor once the work finishes, whether it succeeded or
        // failed.
        result.whenComplete((value,throwable) -> executor.execute(callback));
    }

    /**
     * Valid only after completion; a checked failure is rethrown as is and a non-Exception
     * Throwable is wrapped.
     */
    T value() throws Exception{
        if(!isDone()) throw new IllegalStateException("scan_persistence_not_finished");
        try{ return result.get(); }
        catch(ExecutionException failure){
            Throwable cause=failure.getCause();
            if(cause instanceof Exception) throw (Exception)cause;
            throw new IllegalStateException("scan_persistence_failed",cause);
        }
    }

    /**
     * Waits up to timeoutMs and returns true once the task finishes, including by failure. An
     * interrupt during the wait is remembered and restored at the end instead of cutting the wait
     * short.
     */
    boolean await(long timeoutMs){
        boolean interrupted=Thread.interrupted();
        long deadline=System.nanoTime()+TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        try{
            while(!isDone()){
                long remaining=deadline-System.nanoTime();
                if(remaining<=0) return isDone();
                try{ result.get(remaining,TimeUnit.NANOSECONDS); }
                catch(InterruptedException retry){ interrupted=true; }
                catch(ExecutionException captured){ return true; }
                catch(TimeoutException exhausted){ return isDone(); }
            }
            return true;
        }finally{
            if(interrupted) Thread.currentThread().interrupt();
        }
    }
}
