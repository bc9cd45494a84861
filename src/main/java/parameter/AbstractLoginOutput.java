package parameter;

public abstract class AbstractLoginOutput {}
