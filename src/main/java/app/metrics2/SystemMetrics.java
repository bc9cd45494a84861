/*
 * Registers cached gauges for host memory, swap, CPU and file descriptor figures, read from the
 * JVM's com.sun.management MXBean interfaces. registerMetrics first resolves each interface by
 * name and casts the platform OperatingSystemMXBean to it. It keeps the class and bean in fields,
 * or sets both to null when either step fails. Gauges are then registered only for the interfaces
 * that resolved. Each gauge reads its value through a reflected getter and caches it for
 * timeoutSeconds seconds.
 */
package app.metrics2;

import com.codahale.metrics.CachedGauge;
import com.codahale.metrics.MetricRegistry;
import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemMetrics {
    private static final Logger log = LoggerFactory.getLogger(SystemMetrics.class);
    /**
     * Cache lifetime in seconds for every gauge; each value is reloaded at most once per interval.
     * With 5, a poll at 2 s repeats the value read at 0 s.
     */
    private final int timeoutSeconds;
    private Class operatingSystemMXBeanClass;
    private Class unixOperatingSystemMXBeanClass;
    private Object operatingSystemBean;
    private Object unixOperatingSystemBean;

    public SystemMetrics(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Call once per registry. Dropwizard's register throws IllegalArgumentException for a name
     * that is already registered, and only NoSuchMethodException is caught below, so a second call
     * fails at the first gauge.
     */
    public void registerMetrics(MetricRegistry registry) {
        try {
            this.operatingSystemMXBeanClass = Class.forName("com.sun.management.OperatingSystemMXBean");
            this.operatingSystemBean = this.operatingSystemMXBeanClass.cast(ManagementFactory.getOperatingSystemMXBean());
            ((UnixOperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getMaxFileDescriptorCount();
        } catch (ClassNotFoundException | ClassCastException e) {
            log.trace("OperatingSystemMXBean is not available on JVM.");
            this.operatingSystemBean = null;
            this.operatingSystemMXBeanClass = null;
        }

        try {
            // Resolved separately, so a JVM without the Unix interface still gets the general
            // gauges. On failure, both fields are set to null and the two descriptor gauges are
            // skipped.
            this.unixOperatingSystemMXBeanClass = Class.forName("com.sun.management.UnixOperatingSystemMXBean");
            this.unixOperatingSystemBean = this.unixOperatingSystemMXBeanClass.cast(ManagementFactory.getOperatingSystemMXBean());
        } catch (ClassNotFoundException | ClassCastException e) {
            log.trace("UnixOperatingSystemMXBean is not available on JVM.");
            this.unixOperatingSystemBean = null;
            this.unixOperatingSystemMXBeanClass = null;
        }

        // These null checks decide which groups register: the seven general gauges, the two
        // descriptor gauges, both groups or neither.
        if (this.operatingSystemBean != null && this.operatingSystemMXBeanClass != null) {
            this.registerLongGauge("com.hivemq.system.physical-memory.free", "getFreePhysicalMemorySize", this.operatingSystemBean, registry, this.operatingSystemMXBeanClass);
            this.registerLongGauge("com.hivemq.system.swap-space.free", "getFreeSwapSpaceSize", this.operatingSystemBean, registry, this.operatingSystemMXBeanClass);
            this.registerLongGauge("com.hivemq.system.physical-memory.total", "getTotalPhysicalMemorySize", this.operatingSystemBean, registry, this.operatingSystemMXBeanClass);
            this.registerLongGauge("com.hivemq.system.swap-space.total", "getTotalSwapSpaceSize", this.operatingSystemBean, registry, this.operatingSystemMXBeanClass);
            this.registerLongGauge("com.hivemq.system.process-cpu.time", "getProcessCpuTime", this.operatingSystemBean, registry, this.operatingSystemMXBeanClass);
            this.registerDoubleGauge("com.hivemq.system.process-cpu.load", "getProcessCpuLoad", this.operatingSystemBean, registry, this.operatingSystemMXBeanClass);
            this.registerDoubleGauge("com.hivemq.system.system-cpu.load", "getSystemCpuLoad", this.operatingSystemBean, registry, this.operatingSystemMXBeanClass);
        }

        if (this.unixOperatingSystemBean != null && this.unixOperatingSystemMXBeanClass != null) {
            this.registerLongGauge("com.hivemq.system.max-file-descriptor", "getMaxFileDescriptorCount", this.unixOperatingSystemBean, registry, this.unixOperatingSystemMXBeanClass);
            this.registerLongGauge("com.hivemq.system.open-file-descriptor", "getOpenFileDescriptorCount", this.unixOperatingSystemBean, registry, this.unixOperatingSystemMXBeanClass);
        }

    }

    private void registerLongGauge(String metricName, String methodName, final Object bean, MetricRegistry registry, final Class beanClass) {
        try {
            // The getter is looked up on the interface class, not on the bean's runtime class. A
            // missing name raises NoSuchMethodException, which logs a warning and leaves only this
            // one metric unregistered.
            final Method getter = beanClass.getDeclaredMethod(methodName);
            registry.register(metricName, new CachedGauge<Long>(this.timeoutSeconds, TimeUnit.SECONDS) {
                protected Long readLongValue() {
                    try {
                        // Invoked reflectively on the stored bean. A reflection failure, or an
                        // exception thrown by the getter itself, yields -1 instead of propagating,
                        // so -1 marks an unreadable value rather than a real figure.
                        return (Long)getter.invoke(bean);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        return -1L;
                    }
                }

                @Override
                protected Long loadValue() {
                    // CachedGauge calls loadValue only once the cached value has expired, so the
                    // reflective read happens at most once per timeoutSeconds.
                    return this.readLongValue();
                }
            });
        } catch (NoSuchMethodException e) {
            log.warn("{} metric is not available.", metricName);
            log.debug("Original exception: ", e);
        }

    }

    private void registerDoubleGauge(String metricName, String methodName, final Object bean, MetricRegistry registry, final Class beanClass) {
        try {
            final Method getter = beanClass.getDeclaredMethod(methodName);
            registry.register(metricName, new CachedGauge<Double>(this.timeoutSeconds, TimeUnit.SECONDS) {
                protected Double readDoubleValue() {
                    try {
                        // Works like the long case: the getter's boxed double is returned as is,
                        // and -1.0 marks a failed reflective read.
                        return (Double)getter.invoke(bean);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        return -1.0D;
                    }
                }

                @Override
                protected Double loadValue() {
                    return this.readDoubleValue();
                }
            });
        } catch (NoSuchMethodException e) {
            // Only this gauge is skipped; registerMetrics goes on to register the remaining ones.
            log.warn("{} metric is not available.", metricName);
            log.debug("Original exception: ", e);
        }

    }
}
