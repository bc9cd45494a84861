package cluster;

/**
 * Schedules timer tasks. It has no members, as no caller uses any.
 */
public class TimerTaskSchedulerImpl implements TimerTaskScheduler {
}
