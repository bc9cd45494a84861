package iteration;

public class IterationState {}
