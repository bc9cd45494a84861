/*
 * Fixed-capacity queue that forwards to an ArrayBlockingQueue but checks the size before each
 * insert. When the queue is full it throws the shared QueueFullException instead of blocking,
 * waiting or returning false.
 */
package queue;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ForwardingBlockingQueue;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Simply a bounded ArrayBlockingQueue without fair access
 *
 * @param <E> The type of the elements in this queue
 */
public class BoundedArrayQueue<E> extends ForwardingBlockingQueue<E> implements BoundedQueue<E> {

    private final int capacity;
    private final ArrayBlockingQueue<E> queue;

    public BoundedArrayQueue(final int capacity) {
        // A capacity of zero or less fails with IllegalArgumentException.
        Preconditions.checkArgument(capacity > 0);
        this.capacity = capacity;
        // The backing array matches capacity, so the limit holds even when the size checks below
        // race. Capacity 3 gives an array of 3.
        this.queue = new ArrayBlockingQueue<>(capacity, false);
    }

    @Override
    public int capacity() {
        return capacity;
    }

    @Override
    protected BlockingQueue<E> delegate() {
        return queue;
    }

    @Override
    public void put(final E e) throws InterruptedException {
        if (size() >= capacity) {
            // A full queue throws here instead of blocking the producer.
            throw QueueFullException.INSTANCE;
        }
        super.put(e);
    }

    @Override
    public boolean offer(final E e) {
        if (size() >= capacity) {
            throw QueueFullException.INSTANCE;
        }
        return super.offer(e);
    }

    @Override
    public boolean add(final E e) {
        if (size() >= capacity) {
            throw QueueFullException.INSTANCE;
        }
        return super.add(e);
    }

    @Override
    public boolean addAll(final Collection<? extends E> c) {
        // All-or-nothing: with size 2 and capacity 3, adding two elements gives 4 > 3, so it
        // throws before anything is added.
        if (size() + c.size() > capacity) {
            throw QueueFullException.INSTANCE;
        }
        return super.addAll(c);
    }

    @Override
    public boolean offer(final E e, final long timeout, final TimeUnit unit) throws InterruptedException {
        // A full queue throws at once rather than waiting out the timeout.
        if (size() >= capacity) {
            throw QueueFullException.INSTANCE;
        }
        return super.offer(e, timeout, unit);
    }
}
