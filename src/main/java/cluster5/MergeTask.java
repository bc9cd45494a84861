/*
 * Applies a JGroups membership change to ClusterManager2. For a MergeView, run picks one partition
 * as primary using a strategy chosen by the lowest address version in the merged view, marks
 * members that dropped out with state true, and hands the remaining minority to setMembers. For an
 * ordinary view it calls removeMember on newcomers and marks departed members with state false.
 * The strategies share the coordinator (first merged member), a pairwise overlap test and the
 * intersection of all subgroups, and differ in how they settle the primary group.
 */
package cluster5;

import com.google.common.base.Preconditions;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import cluster4.ClusterManager2;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgroups.Address;
import org.jgroups.MergeView;
import org.jgroups.View;
import org.jgroups.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergeTask implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(MergeTask.class);
    /**
     * Null when there is no previous view; each branch of run checks it before use.
     */
    @Nullable private final View oldView;
    @NotNull private final View newView;
    @NotNull private final ClusterManager2 clusterStateService;

    public MergeTask(@Nullable View oldView,
                     @NotNull View newView,
                     @NotNull ClusterManager2 clusterStateService) {
        // Checked eagerly so a bad task fails at construction rather than later when an executor
        // runs it.
        Preconditions.checkNotNull(newView, "newView must not be null");
        Preconditions.checkNotNull(clusterStateService, "clusterStateService must not be null");

        this.oldView = oldView;
        this.newView = newView;
        this.clusterStateService = clusterStateService;
    }

    @Override
    public void run() {
        if(newView instanceof MergeView) {
            MergeView mergeView = (MergeView) newView;
            Set<Address> minorityMembers;
            minorityMembers = computeMinorityMembers(mergeView);
            // Drops any minority address absent from newView, so setMembers only receives current
            // members.
            minorityMembers.removeIf(address -> !newView.containsMember(address));

            // Tracks addresses already marked so one that is both in oldView and in a subgroup
            // gets setMemberState only once.
            Set<Address> markedMembers = new HashSet<>();

            if (oldView != null) {
                for (Address address : oldView) {
                    if (!newView.containsMember(address)) {
                        clusterStateService.setMemberState(address, true);
                        markedMembers.add(address);
                    }
                }
            }
            for (View subgroupView : mergeView.getSubgroups()) {
                for (Address address : subgroupView.getMembers()) {
                    if (!newView.containsMember(address) && !markedMembers.contains(address)) {
                        clusterStateService.setMemberState(address, true);
                        markedMembers.add(address);
                    }
                }
            }

            clusterStateService.setMembers(minorityMembers);
        } else {
            // Every address new since oldView, or all of them when oldView is null, goes to
            // removeMember.
            for (Address address : newView.getMembers()) {
                if ((oldView == null) || !oldView.containsMember(address)) {
                    clusterStateService.removeMember(address);
                }
            }
            if (oldView != null) {
                for (Address address : oldView) {
                    if (!newView.containsMember(address)) {
                        // Departed members get state false here, whereas members dropped in a
                        // merge get true.
                        clusterStateService.setMemberState(address, false);
                    }
                }
            }
        }
    }

    @NotNull
    private Set<Address> computeMinorityMembers(MergeView mergeView) {
        Set<Address> minorityMembers;
        // Example: member versions 2, 1 and 2 give 1, so common-member resolution is chosen.
        byte lowestVersion = lowestVersion(mergeView.getMembers());
        logger.debug("Merging Groups (v{}): {}.", lowestVersion, mergeView.getSubgroups());

        // the lowest address version in the view selects the partitioning strategy
        switch (lowestVersion) {
            case 1:
                minorityMembers = minorityByCommonMembers(mergeView);
                break;
            case 0:
                minorityMembers = minorityByFirstMember(mergeView);
                break;
            // Any other value, including Byte.MAX_VALUE from an empty member list, uses overlap
            // resolution; with no members its get(0) throws IndexOutOfBoundsException.
            default:
                minorityMembers = minorityByOverlapResolution(mergeView);
                break;
        }
        return minorityMembers;
    }

    private byte lowestVersion(@NotNull List<Address> members) {
        byte lowestVersion = Byte.MAX_VALUE;

        for (Address member : members) {
            // Every member must be a UUID address or the cast throws ClassCastException.
            byte memberVersion = ClusterIdAddressGenerator.getVersion((UUID) member);
            if (memberVersion < lowestVersion) {
                lowestVersion = memberVersion;
            }
        }
        return lowestVersion;
    }

    @NotNull
    private Set<Address> minorityByFirstMember(@NotNull MergeView mergeView) {
        final Address coordinator = mergeView.getMembers().get(0);
        final Set<Address> minorityMembers = new HashSet<>();
        // With fewer than two subgroups or with overlapping ones, the coordinator alone is primary
        // and every other subgroup member is minority; example: subgroups {A,B} and {B,C} with
        // coordinator A give minority {B,C}.
        if (canUseFirstMember(mergeView)) {
            logger.info("Determining merge partitions by first member.");
            for (View view : mergeView.getSubgroups()) {
                for (Address member : view) {
                    if (!member.equals(coordinator)) {
                        minorityMembers.add(member);
                    }
                }
            }
            logger.info("Primary merge group: {}.", List.of(coordinator));
            logger.info("Minority merge group: {}.", minorityMembers);
            return minorityMembers;
        }
        // Disjoint subgroups: each subgroup lacking the coordinator is minority, e.g. {A,B} and
        // {C,D} with coordinator A give {C,D}; if no subgroup holds the coordinator, every
        // subgroup member is minority.
        for (final View view : mergeView.getSubgroups()) {
            if (!view.containsMember(coordinator)) {
                minorityMembers.addAll(view.getMembers());
            } else {
                logger.info("Primary merge group: {}.", view.getMembers());
            }
        }
        logger.info("Minority merge group: {}.", minorityMembers);
        return minorityMembers;
    }

    @NotNull
    private Set<Address> minorityByCommonMembers(@NotNull MergeView mergeView) {
        final Address coordinator = mergeView.getMembers().get(0);
        final Set<Address> minorityMembers = new HashSet<>();
        if (hasOverlappingSubgroups(mergeView)) {
            // Example: members [A,B,C] with subgroups {A,B} and {B,C} give common {B}, so A and C
            // become minority even though A is the coordinator.
            Set<Address> common = commonMembers(mergeView);
            if (common.isEmpty()) {
                logger.info("Determining merge partitions based on first member.");
                // No address is in every subgroup, so the coordinator alone stands as primary.
                common.add(coordinator);
            } else {
                logger.info("Determining merge partitions based on common members.");
            }

            for (Address member : mergeView.getMembers()) {
                if (!common.contains(member)) {
                    minorityMembers.add(member);
                }
            }
            logger.info("Primary merge group: {}.", common);
            logger.info("Minority merge group: {}.", minorityMembers);
            return minorityMembers;
        } else {
            logger.info("Determining merge partitions based on subgroups.");
            // Primary is the first subgroup containing the coordinator, or just the coordinator if
            // none does; every other merged member is minority.
            List<Address> primaryGroup = mergeView.getSubgroups()
                    .stream()
                    .filter(view -> view.containsMember(coordinator))
                    .findFirst()
                    .map(View::getMembers)
                    .orElse(List.of(coordinator));
            for (Address member : mergeView.getMembers()) {
                if (!primaryGroup.contains(member)) {
                    minorityMembers.add(member);
                }
            }
            logger.info("Primary merge group: {}.", primaryGroup);
            logger.info("Minority merge group: {}.", minorityMembers);

            return minorityMembers;
        }
    }

    @NotNull
    private Set<Address> minorityByOverlapResolution(@NotNull MergeView mergeView) {
        final Address coordinator = mergeView.getMembers().get(0);
        final Set<Address> minorityMembers = new HashSet<>();
        if (hasOverlappingSubgroups(mergeView)) {
            Set<Address> common = commonMembers(mergeView);
            if (common.isEmpty()) {
                logger.info("Determining merge partitions based on first member.");
                common.add(coordinator);
            } else if (mergeView.getSubgroups().size() == 2
                    && mergeView.getSubgroups().stream().anyMatch(view -> view.size() == 1)
                    && common.size() == 1
                    && !common.contains(coordinator)) {
                // two subgroups, one of them a single node, sharing only a node other than the coordinator
                Address node = common.iterator().next();
                logger.info("Determining merge partitions based on singleton node '{}'.", node);
                // Primary becomes every merged member except the shared node, then only those
                // found in some subgroup; example: members [A,B,C], subgroups {A,B} and {B},
                // coordinator A give common {B}, primary {A} and minority {B,C}.
                common.addAll(mergeView.getMembers());
                common.remove(node);
                Set<Address> viewNodes = mergeView.getSubgroups()
                        .stream()
                        .flatMap(view -> view.getMembers().stream())
                        .collect(Collectors.toSet());
                common.removeIf(address -> !viewNodes.contains(address));
            } else if (!common.contains(coordinator)) {
                // The common set misses the coordinator, so it is replaced by the coordinator
                // alone, unlike minorityByCommonMembers, which keeps such a set.
                logger.info("Determining merge partitions based on first member.");
                common.clear();
                common.add(coordinator);
            } else {
                logger.info("Determining merge partitions based on common members.");
            }

            // Minority is every merged member outside the chosen primary set.
            for (Address member : mergeView.getMembers()) {
                if (!common.contains(member)) {
                    minorityMembers.add(member);
                }
            }
            logger.info("Primary merge group: {}.", common);
            logger.info("Minority merge group: {}.", minorityMembers);
            return minorityMembers;
        } else {
            logger.info("Determining merge partitions based on subgroups.");
            List<Address> primaryGroup = mergeView.getSubgroups()
                    .stream()
                    .filter(view -> view.containsMember(coordinator))
                    .findFirst()
                    .map(View::getMembers)
                    .orElse(List.of(coordinator));
            for (Address member : mergeView.getMembers()) {
                if (!primaryGroup.contains(member)) {
                    minorityMembers.add(member);
                }
            }
            logger.info("Primary merge group: {}.", primaryGroup);
            logger.info("Minority merge group: {}.", minorityMembers);

            return minorityMembers;
        }
    }

    private boolean canUseFirstMember(MergeView mergeView) {
        // Zero or one subgroup counts as usable without an overlap check.
        if (mergeView.getSubgroups().size() < 2) {
            return true;
        }
        return hasOverlappingSubgroups(mergeView);
    }

    private boolean hasOverlappingSubgroups(MergeView mergeView) {
        // Walks every ordered pair, so each pair is seen twice; equal pairs, including a view with
        // itself, are skipped, and the first pair sharing an address returns true.
        for (View set1 : mergeView.getSubgroups()) {
            for (View set2 : mergeView.getSubgroups()) {
                if (set1.equals(set2) || Collections.disjoint(set1.getMembers(), set2.getMembers())) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    @NotNull
    private Set<Address> commonMembers(@NotNull MergeView mergeView) {
        // Starts from all merged members and intersects with each subgroup, so with no subgroups
        // every member is returned; the result is a new mutable HashSet that callers add to and
        // clear.
        HashSet<Address> common = new HashSet<>(mergeView.getMembers());
        for (View view : mergeView.getSubgroups()) {
            common.retainAll(view.getMembers());
        }
        return common;
    }
}
