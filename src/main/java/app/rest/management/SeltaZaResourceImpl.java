/*
 * Serves asynchronous REST calls that list, create, stop and delete trace recordings held by a
 * SeltaZaManager, and streams prepared recording files for download. Each handler ends by resuming
 * its AsyncResponse, either at once with an error or listing, or later from a future callback.
 * Create, stop and delete first change the manager's in-memory state, then wait on a
 * ReplicationService future; its callback runs on the injected worker executor and sends the
 * result. toRestModel and toRestState turn manager recordings into the REST model, converting
 * LocalDateTime values to UTC epoch milliseconds and recording states to REST states.
 */
package app.rest.management;

import com.google.common.base.Optional;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import app.trace2.MqttMessageType;
import app.trace2.TraceFilter;
import app.trace2.SeltaZa;
import app.trace2.SeltaZaBuilder;
import app.trace2.SeltaZaList;
import app.trace2.SeltaZaRequest;
import app.trace2.SeltaZaState;
import app.tracing.RecordingState;
import app.tracing.SeltaZaManager;
import app.replication.sync.ReplicationService;
import app.filter.PacketFilter;
import app.trace.help.SeltaZaHelp;
import app.runtime.ThrowableHelper;
import responses.ResponseFactory;
import responses.SuccessResponses;
import backup.BackupCancelledException;
import di.WorkerExecutorBinding;
import tracing.SeltaZaFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles REST requests for managing trace recordings.
 */
@LazySingleton
public class SeltaZaResourceImpl implements SeltaZaResource2 {

  @NotNull
  private static final Logger logger = LoggerFactory.getLogger(SeltaZaResourceImpl.class);
  /**
   * Has a single %s placeholder, which is filled with the recording id each time a download fails.
   */
  public static final String DOWNLOAD_ERROR_MESSAGE =
      "Not able to prepare download for trace recording file " + "with id '%s'";

  @NotNull private final SeltaZaManager seltaZaService;
  /**
   * Its futures decide when create, stop and delete respond: success sends the result and failure
   * sends a 500.
   */
  @NotNull private final ReplicationService persistenceService;
  @NotNull private final SeltaZaFactory seltaZaFactory;
  /**
   * Runs every FutureCallback registered in this class, so responses are resumed on a worker
   * thread rather than the thread that completed the future.
   */
  @NotNull private final ListeningExecutorService executorService;

  @Inject
  public SeltaZaResourceImpl(@NotNull final SeltaZaManager seltaZaService,
                                    @NotNull final ReplicationService persistenceService,
                                    @NotNull final SeltaZaFactory seltaZaFactory,
                                    @WorkerExecutorBinding @NotNull final ListeningExecutorService executorService) {

    this.seltaZaService = seltaZaService;
    this.persistenceService = persistenceService;
    this.seltaZaFactory = seltaZaFactory;
    this.executorService = executorService;
  }

  @Override
  public void listTraceRecordings(@NotNull final AsyncResponse response) {
    // Reads straight from the manager and responds synchronously; no replication sync is involved.
    final List<SeltaZa> collectedTraceRecordings = seltaZaService
        .getAllRecordings()
        .stream()
        .map(this::toRestModel)
        .collect(Collectors.toList());
    response.resume(SuccessResponses.ok(new SeltaZaList(collectedTraceRecordings)));
  }

  @Override
  public void createSeltaZa(@Nullable final SeltaZaRequest request,
                                   @NotNull final AsyncResponse response) {
    // A missing body and a body without the nested entity give the same missing-entity error.
    if (request == null || request.getSeltaZa() == null) {
      response.resume(ResponseFactory.missingEntity("seltaZa"));
      return;
    } else {
      final SeltaZa seltaZa = request.getSeltaZa();
      final String name = seltaZa.getName();
      // Name, events and both times are required; topic and client id filters are optional here
      // but validateFilters requires at least one of them.
      if (seltaZa.getEvents() == null || name == null || seltaZa.getStartAt() == null || seltaZa.getEndAt() == null) {
        response.resume(ResponseFactory.badRequest("The fields 'name', 'events', 'startAt', 'endAt' must be specified at creation"));
        return;
      } else {
        // The * quantifier also matches an empty name, which the length check below then rejects.
        final String namePattern = "^[a-zA-Z0-9\\-_]*$";
        if (!name.matches(namePattern)) {
          response.resume(ResponseFactory.badRequest("A name may only contain letters, numbers, dashes and underscores"));
          return;
        } else if (name.length() < 3) {
          response.resume(ResponseFactory.badRequest("Name to short: A name needs at least 3 characters"));
          return;
        } else if (seltaZa.getEndAt() <= seltaZa.getStartAt()) {
          response.resume(ResponseFactory.badRequest("Start date must be before end date"));
          return;
        }

        // Each event becomes its message class; an empty events list gives size 0 and is rejected
        // next.
        final List packetTypes = seltaZa.getEvents()
                .stream()
                .map(MqttMessageType::getMessageClass)
                .collect(Collectors.toList());
        if (packetTypes.size() == 0) {
          response.resume(ResponseFactory.badRequest("Trace recording must contain at least 1 packet type to trace"));
          return;
        }

        // validateFilters has already resumed the response with the specific error when it returns
        // false.
        if (!validateFilters(response, seltaZa)) {
          return;
        }

        // Names are compared with each existing recording's config id, which is the field the name
        // is stored in below.
        if (this.seltaZaService.getAllRecordings()
                .stream()
                .anyMatch(existing -> name.equals(existing.getConfig().getId()))) {
          response.resume(ResponseFactory.badRequest("Trace recording with name '" + name + "' already exists"));
          return;
        }

        // Either filter list may be null and is then skipped; regexes are passed on as strings
        // after validateFilters compiled them.
        final PacketFilter.Builder traceFilterBuilder = new PacketFilter.Builder();
        if (seltaZa.getTopicFilters() != null) {
          traceFilterBuilder.addAllTopics(seltaZa.getTopicFilters()
                  .stream()
                  .map(TraceFilter::getRegex)
                  .collect(Collectors.toList()));

        }
        if (seltaZa.getClientIdFilters() != null) {
          traceFilterBuilder.addAllClientIds(seltaZa.getClientIdFilters()
                  .stream()
                  .map(TraceFilter::getRegex)
                  .collect(Collectors.toList()));
        }
        // Both epoch-millisecond times are read as UTC, matching the conversion back in
        // toRestModel.
        final tracing.SeltaZa recording = seltaZaFactory.createRecording(
                traceFilterBuilder
                        .setId(name)
                        .addAllPacketTypes(packetTypes)
                        .setStartTime(toLocalDateTime(seltaZa.getStartAt()))
                        .setExpiryTime(toLocalDateTime(seltaZa.getEndAt()))
                        .build());
        // The recording is registered with the manager before the sync starts, and the client gets
        // no response until that sync completes.
        this.seltaZaService.update(recording);
        Futures.addCallback(persistenceService.sync(), new FutureCallback<Void>() {
          @Override
          public void onSuccess(@Nullable Void result) {
            // The 201 body echoes the request entity with only the state filled in from the new
            // recording.
            final SeltaZaBuilder builder = seltaZa.toBuilder();
            builder.withState(toRestState(recording));
            response.resume(SuccessResponses.withStatus(201, new SeltaZaRequest(builder.build())));
          }

          @Override
          public void onFailure(@NotNull final Throwable t) {
            logger.debug("Not able to create trace recording via REST API", t);
            response.resume(ResponseFactory.serverError("Not able to add trace recording"));
            // The client receives its 500 before rethrowIfError is called.
            ThrowableHelper.rethrowIfError(t);
          }
        }, executorService);
      }
    }
  }

  /**
   * Inverse of the atOffset(UTC).toEpochMilli() conversion in toRestModel, so a millisecond value
   * survives a round trip unchanged.
   */
  private @NotNull LocalDateTime toLocalDateTime(long time) {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.from(ZoneOffset.UTC));
  }

  @Override
  public void deleteSeltaZa(@Nullable final String seltaZaId, @NotNull final AsyncResponse response) {
    // The id is checked for null before looking it up, and an unknown id gives a 404 before
    // anything is deleted.
    if (seltaZaId == null) {
      response.resume(ResponseFactory.missingParameter("seltaZaId"));
      return;
    } else if (!seltaZaService.getRecording(seltaZaId).isPresent()) {
      response.resume(ResponseFactory.notFound("Trace recording", seltaZaId));
      return;
    } else {
      this.seltaZaService.delete(seltaZaId);

      // Only the deleted id is passed to syncTopic, unlike create and stop, which use the full
      // sync().
      Futures.addCallback(persistenceService.syncTopic(seltaZaId), new FutureCallback<Void>() {
        @Override
        public void onSuccess(@Nullable Void result) {
          // A successful delete returns 204 with no body.
          response.resume(Response.noContent().build());
        }

        @Override
        public void onFailure(@NotNull final Throwable t) {
          logger.debug("Not able to delete trace recording via REST API", t);
          response.resume(ResponseFactory.serverError("Not able to delete trace recording"));
          ThrowableHelper.rethrowIfError(t);
        }
      }, executorService);
    }
  }

  @Override
  public void stopSeltaZa(@Nullable SeltaZaRequest request, @Nullable String seltaZaId, @NotNull AsyncResponse response) {
    // The path id is checked before the body, so a request missing both reports the missing
    // parameter.
    if (seltaZaId == null) {
      response.resume(ResponseFactory.missingParameter("seltaZaId"));
      return;
    } else if (request == null || request.getSeltaZa() == null) {
      response.resume(ResponseFactory.missingEntity("seltaZa"));
      return;
    } else {
      final SeltaZa seltaZa = request.getSeltaZa();
      if (seltaZa.getState() == null) {
        response.resume(ResponseFactory.badRequest("State must be specified when patching the resource"));
        return;
      } else if (seltaZa.getState() != SeltaZaState.STOPPED) {
        response.resume(ResponseFactory.customError(400, "Invalid state change", "Other state changes than STOPPED are not supported"));
        return;
      }
      final Optional<tracing.SeltaZa> recordingOptional = seltaZaService.getRecording(seltaZaId);
      if (!recordingOptional.isPresent()) {
        response.resume(ResponseFactory.notFound("Trace recording", seltaZaId));
        return;
      }
      final tracing.SeltaZa recording = recordingOptional.get();
      final RecordingState recordingState = SeltaZaHelp.getRecordingState(recording);
      // A recording that is neither running nor waiting, such as one already stopped or aborted,
      // is returned as it is with 200 and no sync, so repeating a stop request succeeds.
      if ((!RecordingState.RUNNING.equals(recordingState) && !RecordingState.WAITING.equals(recordingState)) || !SeltaZaState.STOPPED.equals(seltaZa.getState())) {
        response.resume(SuccessResponses.ok(new SeltaZaRequest(toRestModel(recording))));
      } else {
        // The stop is applied before the sync; the response is built after the sync, so
        // toRestState reads the recording's state at that later point.
        seltaZaService.stop(seltaZaId);
        Futures.addCallback(persistenceService.sync(), new FutureCallback<Void>() {
          @Override
          public void onSuccess(@Nullable Void result) {
            response.resume(SuccessResponses.ok(new SeltaZaRequest(toRestModel(recording))));
          }

          @Override
          public void onFailure(@NotNull final Throwable t) {
            logger.debug("Not able to stop trace recording via REST API", t);
            response.resume(ResponseFactory.serverError("Not able to stop trace recording"));
            ThrowableHelper.rethrowIfError(t);
          }
        }, executorService);
      }
    }
  }

  /**
   * Returns true only when at least one filter list is non-empty and every non-null regex in both
   * lists is non-blank and compiles; null regex entries are skipped. Client filters are checked
   * before topic filters and the first failure resumes the response. For example, empty client
   * filters with a topic regex "a(" fail compilation and give "Invalid topic filter regex 'a('".
   */
  private boolean validateFilters(@NotNull final AsyncResponse response, @NotNull final SeltaZa seltaZa) {
    if ((seltaZa.getClientIdFilters() == null || seltaZa.getClientIdFilters().size() == 0)
            && (seltaZa.getTopicFilters() == null || seltaZa.getTopicFilters().size() == 0)) {
        response.resume(ResponseFactory.badRequest("Trace recording must contain at least one topic or client filter"));
        return false;
    } else {
      if (seltaZa.getClientIdFilters() != null) {
        for (TraceFilter filter : seltaZa.getClientIdFilters()) {
          final String regex = filter.getRegex();
          if (regex != null) {
            if (regex.isBlank()) {
              response.resume(ResponseFactory.badRequest("Client filter regex cannot be blank"));
              return false;
            }
            try {
              Pattern.compile(regex);
            } catch (PatternSyntaxException pse) {
              response.resume(ResponseFactory.badRequest("Invalid client filter regex '" + regex + "'"));
              return false;
            }
          }
        }
      }
      if (seltaZa.getTopicFilters() != null) {
        for (TraceFilter filter : seltaZa.getTopicFilters()) {
          final String regex = filter.getRegex();
          if (regex != null) {
            if (regex.isBlank()) {
              response.resume(ResponseFactory.badRequest("Topic filter regex cannot be blank"));
              return false;
            }
            try {
              Pattern.compile(regex);
            } catch (PatternSyntaxException pse) {
              response.resume(ResponseFactory.badRequest("Invalid topic filter regex '" + regex + "'"));
              return false;
            }
          }
        }
      }
    }
    return true;

  }

  /**
   * Filters and events are gathered into sets, so duplicates collapse and list order is lost;
   * start and end become UTC epoch milliseconds.
   */
  private @NotNull SeltaZa toRestModel(@NotNull final tracing.SeltaZa recording) {
    return new SeltaZaBuilder()
            .withName(recording.getConfig().getId())
            .withStartAt(recording.getConfig().getStartTime().atOffset(ZoneOffset.UTC).toInstant().toEpochMilli())
            .withEndAt(recording.getConfig().getExpiryTime().atOffset(ZoneOffset.UTC).toInstant().toEpochMilli())
            .withClientIdFilters(recording.getConfig().getClientIds().stream().map(TraceFilter::new).collect(Collectors.toSet()))
            .withTopicFilters(recording.getConfig().getTopics().stream().map(TraceFilter::new).collect(Collectors.toSet()))
            .withEvents(recording.getConfig().getPacketTypes().stream().map(packetType -> {
              // Packet types with no matching MqttMessageType come back as null; they are logged
              // and removed by the nonNull filter below.
              final MqttMessageType messageType = MqttMessageType.fromMessageClass(packetType);
              if (messageType == null) {
                logger.debug("Failed to parse packet type to trace {} for REST API", packetType);
              }
              return messageType;
            }).filter(Objects::nonNull).collect(Collectors.toSet()))
            .withState(toRestState(recording))
            .build();
  }

  /**
   * Maps WAITING to SCHEDULED and RUNNING to IN_PROGRESS; STOPPED and ABORTED keep their names.
   */
  private @Nullable SeltaZaState toRestState(@NotNull final tracing.SeltaZa recording) {
    final RecordingState recordingState = SeltaZaHelp.getRecordingState(recording);

    return switch (recordingState) {
      case WAITING -> SeltaZaState.SCHEDULED;
      case RUNNING -> SeltaZaState.IN_PROGRESS;
      case STOPPED -> SeltaZaState.STOPPED;
      case ABORTED -> SeltaZaState.ABORTED;
      // Any other recording state has no REST equivalent and yields null, which is then stored as
      // the state.
      default -> null;
    };
  }

  /**
   * Streams a prepared trace recording file to the client and deletes it afterwards.
   */
  private static class SeltaZaDownloadCallback implements FutureCallback<String> {

    /**
     * Resumed exactly once, by resumeWithFile or onFailure.
     */
    @NotNull
    private final AsyncResponse response;

    /**
     * Used only to fill the error message placeholder.
     */
    @NotNull
    private final String recordingId;

    public SeltaZaDownloadCallback(@NotNull final AsyncResponse response, @NotNull final String recordingId) {
      this.response = response;
      this.recordingId = recordingId;
    }

    /**
     * A null path, or a file that is missing or unreadable, gives a 500 right away. Otherwise the
     * response carries a StreamingOutput that reads the file only when the entity is written, so
     * the file must stay in place until then.
     */
    public void resumeWithFile(@Nullable final String path) {
      if (path == null) {
        response.resume(ResponseFactory.serverError(String.format(DOWNLOAD_ERROR_MESSAGE, recordingId)));
      } else {
        final File file = new File(path);
        if (!file.exists() || !file.canRead()) {
          response.resume(ResponseFactory.serverError(String.format(DOWNLOAD_ERROR_MESSAGE, recordingId)));
        } else {
          final StreamingOutput streamingOutput = (os) -> {
            // A FileNotFoundException here means the file vanished between the exists check and
            // the write; it is wrapped in an IOException carrying the recording id.
            try (final FileInputStream fis = new FileInputStream(file)) {
              ByteStreams.copy(fis, os);
              os.flush();
            } catch (final FileNotFoundException e) {
              throw new IOException(String.format(DOWNLOAD_ERROR_MESSAGE, recordingId), e);
            } catch (final Throwable t) {
              // Errors are rethrown as they are; any other failure is wrapped in an IOException
              // carrying the download message.
              ThrowableHelper.rethrowIfError(t);
              throw new IOException(String.format(DOWNLOAD_ERROR_MESSAGE, recordingId), t);
            } finally {
              // The file is deleted whether or not the copy succeeded, so each prepared file can
              // be served only once.
              Files.delete(Path.of(path));
            }
          };
          // The download name comes from the file on disk, not from the recording id.
          response.resume(Response.ok(streamingOutput, MediaType.APPLICATION_OCTET_STREAM_TYPE).header("Content-Disposition", "attachment; filename=" + file.getName()).build());
        }
      }
    }

    @Override
    public void onSuccess(@Nullable final String path) {
      resumeWithFile(path);
    }

    @Override
    public void onFailure(@NotNull final Throwable throwable) {
      // A cancelled preparation gets the cancelled response and is not logged; every other failure
      // is logged and answered with a 500.
      if (throwable instanceof BackupCancelledException) {
        response.resume(ResponseFactory.cancelled());
        return;
      }
      logger.debug("Error when serving backup download via REST API", throwable);
      response.resume(ResponseFactory.serverError(String.format(DOWNLOAD_ERROR_MESSAGE, recordingId)));
      ThrowableHelper.rethrowIfError(throwable);
    }
  }
}
