package message;

import retaineddata.ZalsaFen;

/**
 * A message kept as the retained message of a topic (see retained2.TelmeLin), with its stored
 * data.
 */
public interface RetainedMessage extends ZalsaFen {
}
