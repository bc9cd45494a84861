package executor;

public interface CallbackExecutor {}
