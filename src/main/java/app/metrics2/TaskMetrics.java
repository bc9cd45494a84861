package app.metrics2;

public class TaskMetrics {}
