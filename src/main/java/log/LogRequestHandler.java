/*
 * Writes a line sent by another node into this node's log, at the level named in the request and
 * through this class's logger. The message is the text from getLogName. An empty reply follows
 * every call that gets past the switch.
 */
package log;

import handler.RequestHandler;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import request.LogRequest;

import responses.ResponseCallback;

public class LogRequestHandler implements RequestHandler<LogRequest> {
    private static final Logger log = LoggerFactory.getLogger(LogRequestHandler.class);


    @Override
    public void handle(@NotNull final LogRequest request, @NotNull final ResponseCallback response, @NotNull final String sender) {

        log.trace("Received log request from node {}", sender);

        // A level not listed here logs nothing but still gets the reply. A null level makes the
        // switch throw a NullPointerException, so no reply is sent.
        switch (request.getLogProvider()) {
            case TRACE:
                // The text is passed to the logger as a message pattern with no arguments.
                log.trace(request.getLogName());
                break;
            case DEBUG:
                log.debug(request.getLogName());
                break;
            case INFO:
                log.info(request.getLogName());
                break;
            case WARN:
                log.warn(request.getLogName());
                break;
            case ERROR:
                log.error(request.getLogName());
                break;
        }
        response.reply();
    }
}
