package queue;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A Blocking Queue with a Capacity, similar to an ArrayBlockingQueue,
 * There is a need for the Queue that is not blocking when consumers are not waiting,
 * But that instead throws an exception if new elements try to use up a more capacity then available.
 *
 * @param <E> The type of the elements in the queue
 * @see BlockingQueue
 * @see java.util.concurrent.ArrayBlockingQueue
 */
public interface BoundedQueue<E> extends BlockingQueue<E> {

    /**
     * @return The maximum number of elements in this queue.
     */
    int capacity();

    /**
     * When the queue is full, will thrown an QueueFullException instead of blocking.
     *
     * @param e The element to add
     * @throws InterruptedException if interrupted while waiting
     */
    @Override
    void put(E e) throws InterruptedException;

    /**
     * In BoundedArrayQueue this throws QueueFullException when full instead of returning false.
     */
    @Override
    boolean offer(E e);

    @Override
    boolean add(E e);

    @Override
    boolean addAll(Collection<? extends E> c);

    @Override
    boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException;

    /**
     * A runtime exception that is thrown when elements are added to a queue that is full
     *
     */
    class QueueFullException extends RuntimeException {

        /**
         * Shared instance without a stack trace
         */
        public static final QueueFullException INSTANCE = new QueueFullException();

        static {
            // The shared instance is thrown from many places, so its stack trace is emptied once
            // here rather than keeping the one captured at class load.
            INSTANCE.setStackTrace(new StackTraceElement[0]);
        }

        /**
         * Private, so INSTANCE is the only instance. Catch it by type and expect no stack trace.
         */
        private QueueFullException() {
        }
    }
}
