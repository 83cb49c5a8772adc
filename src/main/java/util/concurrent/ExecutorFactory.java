/*
 * Builds an ExecutorService from a ThreadFactory and an ExecutorMode.
 */
package util.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public interface ExecutorFactory {
    ExecutorService createExecutor(ThreadFactory threadFactory, ExecutorMode mode);
}
