/*
 * An exception that stands for several throwables at once, and the constructor requires more than
 * one. It records no stack trace of its own, because fillInStackTrace returns without capturing.
 * The printing, stack trace and toString methods instead walk each held throwable in the
 * collection's iteration order.
 */
package app.futures;

import com.google.common.base.Preconditions;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collection;

public class CombinedException extends Exception {

    /**
     * Stored as given, with no copy, so later changes to the caller's collection show through here
     * and through getThrowables.
     */
    final Collection<Throwable> throwables;

    public CombinedException(final Collection<Throwable> throwables) {
        // Zero or one throwable is rejected with IllegalArgumentException; a null collection fails
        // earlier, with NullPointerException from size().
        Preconditions.checkArgument(throwables.size() > 1, "throwables.size() must be greater than 1");
        this.throwables = throwables;
    }

    public Collection<Throwable> getThrowables() {
        return throwables;
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }

    @Override
    public void printStackTrace() {
        for (final Throwable throwable : throwables) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void printStackTrace(final PrintStream s) {
        for (final Throwable throwable : throwables) {
            throwable.printStackTrace(s);
        }
    }

    @Override
    public void printStackTrace(final PrintWriter s) {
        for (final Throwable throwable : throwables) {
            throwable.printStackTrace(s);
        }
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        // Two passes: the first sums the lengths to size the array, the second copies the frames
        // in order. For example, traces of 3 and 5 frames give 8 elements, and the first 3 come
        // from the first throwable.
        int size = 0;
        for (final Throwable throwable : throwables) {
            size += throwable.getStackTrace().length;
        }

        final StackTraceElement[] result = new StackTraceElement[size];
        int index = 0;

        for(final Throwable throwable : throwables) {
            for(final StackTraceElement element : throwable.getStackTrace()) {
                result[index] = element;
                index++;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();
        // No message is ever passed to Exception, so this part is just the class name; each held
        // throwable then follows after a comma.
        stringBuilder.append(super.toString());

        for(final Throwable throwable : throwables) {
            stringBuilder.append(", ").append(throwable);
        }
        return stringBuilder.toString();
    }
}
