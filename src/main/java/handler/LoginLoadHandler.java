package handler;

import tasks.InputOutputTask;

/**
 * One extension's handling of a login page load, run as a task with an input and an output.
 */
public interface LoginLoadHandler extends InputOutputTask {
}
