package app.base;

import tasks.InputOutputTask;

/**
 * One extension's login HTTP callback, run as a task with an input and an output.
 */
public interface LoginCallbackFunction extends InputOutputTask {
}
