package parameter;

public abstract class AbstractUnsubackOutput {}
