package message;

/**
 * A message that waits in a client's or a shared subscription's queue: a PUBLISH or a PUBREL.
 */
public interface Message2 {
}
