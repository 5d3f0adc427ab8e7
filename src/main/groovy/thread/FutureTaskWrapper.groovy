package thread

import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

/**
 * A future that knows the id and type of the job it runs, and has a hook that the executor calls
 * after the job has run.
 */
abstract class FutureTaskWrapper<T> extends FutureTask<T> {

    FutureTaskWrapper(Callable<T> callable) {
        super(callable)
    }

    abstract String getTaskId()

    abstract String getTaskType()

    abstract void afterExecuteMethod()
}
