package core;

/**
 * Bound as an eager singleton by CoreModule; no caller uses any member of it.
 */
public class ClientChannelBootstrap {
}
