/*
 * Holds the dashboard state that its subclass's loader fills: per-node metrics in node-id order,
 * plus two synchronized alarm lists. The constructor registers the instance on the event bus. The
 * getters return immutable copies taken at the time of the call.
 */
package dashboard2;

import app.persistence.AbstractEntityCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config2.ConfigReader;
import controlcenter.model.CountingEventBus;
import dashboard.metrics.DashboardEvent;
import dashboard.metrics.MetricsHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@LazySingleton
public abstract class AbstractDashboardData extends AbstractEntityCollection implements DashboardDataProvider {


    final List<DashboardEvent> alarms;

    /**
     * getAlarms copies this list. DashboardDataService hands it to its loader as the merged alarm
     * list, and hands over alarms as the per-round cache.
     */
    List<DashboardEvent> alarmList;

    final Map<String,MetricsHistory> nodeInfos;

    AbstractDashboardData(ListeningScheduledExecutorService executor, ConfigReader configReader, CountingEventBus eventBus) {
        super(executor, configReader);

        this.nodeInfos = new TreeMap<>();
        this.alarms = Collections.synchronizedList(new ArrayList<>());
        this.alarmList = Collections.synchronizedList(new ArrayList<>());

        eventBus.register(this);

    }

    @Override
    public ImmutableMap<String, MetricsHistory> getNodeInfos() {
        return ImmutableMap.copyOf(nodeInfos);
    }


    @Override
    public ImmutableList<DashboardEvent> getAlarms() {
        return ImmutableList.copyOf(alarmList);
    }



}
