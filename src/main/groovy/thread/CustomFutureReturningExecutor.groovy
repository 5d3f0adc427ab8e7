package thread

import java.util.concurrent.BlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RunnableFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Runs an IdentifiableCallable as the future its newTask returns, and keeps the futures that are
 * running in RUNNING_TASKS so that they can be found and cancelled by job id.
 */
class CustomFutureReturningExecutor extends ThreadPoolExecutor {
    public final Set<Runnable> RUNNING_TASKS = ConcurrentHashMap.newKeySet()

    CustomFutureReturningExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                  BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue)
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        if (callable instanceof IdentifiableCallable) {
            return callable.newTask()
        }
        return super.newTaskFor(callable)
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r)
        RUNNING_TASKS.add(r)
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t)
        RUNNING_TASKS.remove(r)
        if (r instanceof FutureTaskWrapper) {
            r.afterExecuteMethod()
        }
    }
}
