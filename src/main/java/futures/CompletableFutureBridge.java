package futures;

public class CompletableFutureBridge {}
