/*
 * A Callable that also reports an id and a job type, can be cancelled, and yields RunnableFuture
 * tasks.
 */
package thread;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

public interface IdentifiableCallable<T> extends Callable<T> {
    public String getId();
    public String getJobType();
    public void cancelTask();
    public RunnableFuture<T> newTask();
}
