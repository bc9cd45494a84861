package cluster;

/**
 * Schedules timer tasks, bound to {@link TimerTaskSchedulerImpl}. It has no members, as no caller uses any.
 */
public interface TimerTaskScheduler {
}
