/*
 * Mode argument for ExecutorFactory.createExecutor; the default factory ignores it.
 */
package util.concurrent;

public enum ExecutorMode {
    LOW_POWER,

    HIGH_SPEED,
}
