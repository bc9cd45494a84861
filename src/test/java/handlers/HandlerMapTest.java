/*
 * Checks that the request-to-handler map a started single-node program builds is consistent in
 * both directions, and gathers every mismatch into one list that must end up empty. First, for
 * each map entry, the handler's declared request type must accept the key class, and the
 * ClusterMessageHandler must return a handler for that class. Then each ClusterMessage type in the
 * Kryo registrations that a concrete handler class declares must have a map entry. Handler classes
 * are found by scanning class files under the code-source roots of three marker classes. The
 * program is stopped in a finally block.
 */
package handlers;

import app.executors2.KryoProvider;
import app.executors2.ProviderRegistry;
import cluster.ClusterNodeTest;
import cluster5.ClusterMessageHandler;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Registration;
import com.google.common.reflect.TypeToken;
import com.google.inject.Injector;
import handler.RequestHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import app.runtime.Main;
import request.ClusterMessage;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The handler map the program's start registers: each handler takes the request class it is
 * registered for, and each request type the Kryo catalogue sends that some handler takes is registered.
 */
class HandlerMapTest {

    /** The request type a handler declares: the type argument of RequestHandler in its class hierarchy. */
    static Class<?> declaredRequestType(final Class<?> handlerClass) {
        // Guava resolves RequestHandler's first type variable through the whole class hierarchy.
        // For example, a class extending a base that implements RequestHandler<Foo> yields Foo,
        // and getRawType drops any generics on the result.
        return TypeToken.of(handlerClass).resolveType(RequestHandler.class.getTypeParameters()[0]).getRawType();
    }

    /** The program's concrete handler classes, from the folders or jars the program's classes were loaded from. */
    static List<Class<?>> handlerClasses() throws Exception {
        // A set, so a root shared by several marker classes is walked once.
        final Set<Path> roots = new HashSet<>();
        for (final Class<?> type : List.of(ProviderRegistry.class, RequestHandler.class, ClusterMessage.class)) {
            // The code source location is the folder or archive that the class was loaded from.
            roots.add(Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()));
        }
        final List<Class<?>> handlers = new ArrayList<>();
        for (final Path root : roots) {
            try (Stream<Path> files = Files.walk(root)) {
                for (final Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    // The relative path becomes a binary class name, e.g. app/Foo$Bar.class
                    // becomes app.Foo$Bar, which Class.forName accepts for nested classes.
                    final String name = root.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                    try {
                        // initialize=false loads the class without running its static
                        // initializers, so scanning has no side effects.
                        final Class<?> type = Class.forName(name, false, ProviderRegistry.class.getClassLoader());
                        // Only instantiable implementations are kept. Interfaces and abstract
                        // bases would otherwise be reported as handlers needing map entries.
                        if (RequestHandler.class.isAssignableFrom(type) && !type.isInterface()
                                && !Modifier.isAbstract(type.getModifiers())) {
                            handlers.add(type);
                        }
                    } catch (final LinkageError ignored) {
                        // a class whose dependencies are not on the class path handles nothing here
                    }
                }
            }
        }
        return handlers;
    }

    @Test
    void every_registered_handler_takes_its_request_class_and_every_handled_request_is_registered(
            @TempDir final Path home) throws Exception {
        final int port = ClusterNodeTest.freePort();
        // The peer list names only the node itself, so the program runs as a one-node cluster.
        final Injector injector = ClusterNodeTest.startProgram(home, "n1", port, "127.0.0.1:" + port);
        try {
            final Map<Class<? extends ClusterMessage>, RequestHandler<?>> map =
                    injector.getInstance(ProviderRegistry.class).createProviderMap();
            final ClusterMessageHandler messageHandler = injector.getInstance(ClusterMessageHandler.class);
            final List<String> wrong = new ArrayList<>();
            map.forEach((requestClass, handler) -> {
                final Class<?> declared = declaredRequestType(handler.getClass());
                // Assignability, not equality: a handler declared for a supertype such as
                // KeyedRequest accepts any subclass used as a key.
                if (!declared.isAssignableFrom(requestClass)) {
                    wrong.add(requestClass.getName() + " -> " + handler.getClass().getName() + " takes " + declared.getName());
                }
                // A null here means dispatch would find nothing for a class that the map does
                // cover.
                if (messageHandler.getHandler(requestClass) == null) {
                    wrong.add(requestClass.getName() + " not registered with the message handler");
                }
            });

            final List<Class<?>> handlerClasses = handlerClasses();
            final Kryo kryo = injector.getInstance(KryoProvider.class).createKryo();
            // Ids 0 to 19,999 are probed. getRegistration gives null for unused ids, and those ids
            // are skipped with the non-message types.
            for (int id = 0; id < 20_000; id++) {
                final Registration registration = kryo.getRegistration(id);
                if (registration == null || !ClusterMessage.class.isAssignableFrom(registration.getType())) {
                    continue;
                }
                final Class<?> requestClass = registration.getType();
                for (final Class<?> handlerClass : handlerClasses) {
                    final Class<?> declared = declaredRequestType(handlerClass);
                    // Handlers declaring ClusterMessage itself are left out, since they would
                    // claim every request type. One missing request is reported once per matching
                    // handler class.
                    if (declared != ClusterMessage.class && declared.isAssignableFrom(requestClass)
                            && !map.containsKey(requestClass)) {
                        wrong.add(requestClass.getName() + " has no entry; " + handlerClass.getName() + " takes " + declared.getName());
                    }
                }
            }
            // Comparing with an empty list and joining the messages shows every mismatch in one
            // failure.
            assertEquals(List.of(), wrong, String.join("\n", wrong));
        } finally {
            // Stopping in finally frees the port and the node's threads even when an assertion
            // fails.
            Main.stop(injector);
        }
    }
}
