/*
 * Computes the next JGroups member list, either from a single view change or from several
 * partitions merging back into one view. Both paths fill a Membership object, which appends
 * addresses it does not already hold, and return its member list as the new view.
 */
package cluster5;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.jgroups.Address;
import org.jgroups.Membership;
import org.jgroups.stack.MembershipChangePolicy;

public class ClusterMembershipPolicy implements MembershipChangePolicy {


    public ClusterMembershipPolicy() {

    }

    @Override
    public List<Address> getNewMembership(Collection<Address> current_members, Collection<Address> new_members, Collection<Address> suspected_members, Collection<Address> left_members) {
        Membership m = new Membership(current_members);
        // Removals come before additions, so an address that is both suspected and newly joined
        // stays in the result and is appended at the end.
        m.remove(suspected_members);
        m.remove(left_members);
        m.add(new_members);
        return m.getMembers();
    }

    @Override
    public List<Address> getNewMembership(Collection<Collection<Address>> subgroups) {
        Membership new_membership = new Membership();
        new_membership.add(mergePartitions(subgroups));
        return new_membership.getMembers();
    }

    /**
     * Members present in every subgroup come first, followed by the remaining
     * members of the subgroups in order of descending subgroup size.
     */
    @NotNull
    private LinkedHashSet<Address> mergePartitions(@NotNull Collection<Collection<Address>> subgroups) {
        ArrayList<Collection<Address>> sorted = new ArrayList<>(subgroups);
        // Negating the comparison sorts the largest subgroup first; List.sort is stable, so
        // subgroups of equal size keep their input order.
        sorted.sort((x, y) -> Integer.compare(x.size(), y.size()) * -1);
        // Throws IndexOutOfBoundsException when subgroups is empty.
        LinkedHashSet<Address> resultingPartition = new LinkedHashSet<>(sorted.get(0));

        // Example: {A,B,C} and {B,D} narrow to {B}, then A, C and D are appended, giving [B, A, C,
        // D].
        for (Collection<Address> sortedSubGroup : sorted) {
            resultingPartition.retainAll(sortedSubGroup);
        }

        for (Collection<Address> sortedSubGroup : sorted) {
            resultingPartition.addAll(sortedSubGroup);
        }

        return resultingPartition;
    }
}
