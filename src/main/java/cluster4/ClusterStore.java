/*
 * Declares the contract for a store of per-node cluster data: node states, versions, last-seen
 * timestamps, and both synchronous and future-based version comparisons. Many default methods are
 * aliases that forward their arguments unchanged to one abstract member: compareVersionsAsync,
 * compareVersionsOn, requestVersion, collectComparisons, compareVersions or normalizeVersion. An
 * implementation therefore only supplies the abstract members. The nested NodeSets carries the two
 * node-name sets that collectComparisons yields. The nested Version parses a dotted version string
 * into four ints and orders versions field by field.
 */
package cluster4;

import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.NotNull;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import java.util.Set;
import java.util.concurrent.Executor;

public interface ClusterStore {

	void removeNode(@NotNull String nodeIdentifier);

	void markNodeRunning(@NotNull String nodeIdentifier);

	void setVersion(@NotNull String nodeIdentifier, @NotNull String nodeAddress);

	void setLastSeen(@NotNull String nodeIdentifier, @NotNull Long timestamp);

	/**
	 * This overload returns a future String. The two-argument overload of the same name further
	 * down yields an Integer comparison instead.
	 */
	@NotNull
	ListenableFuture<String> fetchNodeState(@NotNull final String nodeIdentifier);

	@NotNull
	ListenableFuture<String> requestVersion(@NotNull final String nodeIdentifier, @NotNull final Executor executor);

	/**
	 * The result may be null, so callers must handle a node with no recorded timestamp.
	 */
	@Nullable
	Long getNodeTimestamp(@NotNull String nodeIdentifier);

	@Nullable
	Long getNodeVersion(@NotNull String nodeIdentifier);

	@NotNull
	ImmutableMap<String, String> getVersions();

	@NotNull
	ImmutableMap<String, Long> getLastSeenTimes();

	boolean isNodeJoined(@NotNull String node);

	boolean isNodeMerging(@NotNull String nodeIdentifier);

	int compareVersions(@NotNull String node1, @NotNull String node2);

	@NotNull
	ListenableFuture<Integer> compareVersionsAsync(@NotNull String node1, @NotNull String node2);

	@NotNull
	ListenableFuture<Integer> compareVersionsOn(@NotNull String node1, @NotNull String node2, @NotNull final Executor executor);

	@NotNull
	ListenableFuture<NodeSets> collectComparisons(@NotNull final Set<String> nodeIdentifiers, @NotNull final String nodeIdentifier, @NotNull final Executor executor);

	@NotNull
	ListenableFuture<Boolean> checkNodeRunning(@NotNull String nodeIdentifier);

	@NotNull
	ListenableFuture<Boolean> checkNodeShutdown(@NotNull String nodeIdentifier);

	boolean isOlderThan(@NotNull String version1, @NotNull String version2);

	@NotNull
	String normalizeVersion(@NotNull String version);

	/**
	 * Compares the node's version with the given one: negative when the node runs an older version.
	 */
	@NotNull
	default ListenableFuture<Integer> compareNodeVersion(@NotNull final String nodeIdentifier, @NotNull final String version) {
		return compareVersionsAsync(nodeIdentifier, version);
	}

	@NotNull
	default ListenableFuture<Integer> checkNodeVersion(@NotNull final String nodeIdentifier, @NotNull final String version) {
		return compareVersionsAsync(nodeIdentifier, version);
	}

	/**
	 * Although it shares its name with the one-argument fetchNodeState, this overload forwards to
	 * compareVersionsAsync. Its future therefore carries an Integer comparison, not a String.
	 */
	@NotNull
	default ListenableFuture<Integer> fetchNodeState(@NotNull final String nodeIdentifier, @NotNull final String version) {
		return compareVersionsAsync(nodeIdentifier, version);
	}

	/**
	 * Compares the node's version with the given one on the executor: negative when the node runs
	 * an older version.
	 */
	@NotNull
	default ListenableFuture<Integer> compareNodeVersionAsync(@NotNull final String nodeIdentifier, @NotNull final String version, @NotNull final Executor executor) {
		return compareVersionsOn(nodeIdentifier, version, executor);
	}

	@NotNull
	default ListenableFuture<Integer> compareVersion(@NotNull final String nodeIdentifier, @NotNull final String version, @NotNull final Executor executor) {
		return compareVersionsOn(nodeIdentifier, version, executor);
	}

	@NotNull
	default ListenableFuture<Integer> checkVersion(@NotNull final String nodeIdentifier, @NotNull final String version, @NotNull final Executor executor) {
		return compareVersionsOn(nodeIdentifier, version, executor);
	}

	@NotNull
	default ListenableFuture<Integer> checkClientVersion(@NotNull final String nodeIdentifier, @NotNull final String version, @NotNull final Executor executor) {
		return compareVersionsOn(nodeIdentifier, version, executor);
	}

	/**
	 * The checkVersion overloads are told apart only by their parameters. The two-String form
	 * forwards to compareVersionsAsync, the form with an executor forwards to compareVersionsOn,
	 * and the Set form forwards to collectComparisons.
	 */
	@NotNull
	default ListenableFuture<Integer> checkVersion(@NotNull final String nodeIdentifier, @NotNull final String version) {
		return compareVersionsAsync(nodeIdentifier, version);
	}

	/**
	 * Splits the nodes by their version: runningNodes holds those older than the version.
	 */
	@NotNull
	default ListenableFuture<NodeSets> checkVersion(@NotNull final Set<String> nodeIdentifiers, @NotNull final String version, @NotNull final Executor executor) {
		return collectComparisons(nodeIdentifiers, version, executor);
	}

	/**
	 * Compares two version strings.
	 */
	default int compareVersion(@NotNull final String version1, @NotNull final String version2) {
		// This two-String compareVersion returns a plain int synchronously, while the
		// three-argument compareVersion above returns a future.
		return compareVersions(version1, version2);
	}

	/**
	 * A second synchronous alias of compareVersions, with no logic of its own.
	 */
	default int compare(@NotNull final String version1, @NotNull final String version2) {
		return compareVersions(version1, version2);
	}

	/**
	 * The version string reduced to its numbers, as {@link Version#parse} reads it.
	 */
	@NotNull
	default String getFullVersion(@NotNull final String version) {
		return normalizeVersion(version);
	}

	@NotNull
	default ListenableFuture<String> getNodeVersionAsync(@NotNull final String nodeIdentifier, @NotNull final Executor executor) {
		return requestVersion(nodeIdentifier, executor);
	}

	@NotNull
	default ListenableFuture<String> getVersion(@NotNull final String nodeIdentifier, @NotNull final Executor executor) {
		return requestVersion(nodeIdentifier, executor);
	}

	@NotNull
	default ListenableFuture<String> fetchNodeStateAsync(@NotNull final String nodeIdentifier, @NotNull final Executor executor) {
		return requestVersion(nodeIdentifier, executor);
	}

	/**
	 * Whether any member of the cluster runs a version older than the given one.
	 */
	@NotNull
	ListenableFuture<Boolean> isAnyNodeOlderThan(@NotNull String version);

	/**
	 * A mutable holder with public, non-final fields. The constructor stores the given sets by
	 * reference, so the caller and the holder share them.
	 */
	class NodeSets {

		@NotNull
		public Set<String> runningNodes;

		@NotNull
		public Set<String> shuttingDownNodes;

		public NodeSets(@NotNull final Set<String> runningNodes,
		                @NotNull final Set<String> shuttingDownNodes) {
			this.runningNodes = runningNodes;
			this.shuttingDownNodes = shuttingDownNodes;
		}
	}


	/**
	 * Implements the raw Comparable type, so compareTo accepts Object and casts it. Any argument
	 * that is not a Version throws ClassCastException.
	 */
	class Version implements Comparable {
		public final int major;
		public final int minor;
		public final int patch;
		public final int build;

		public Version(final int major, final int minor, final int patch, final int build) {
			this.major = major;
			this.minor = minor;
			this.patch = patch;
			this.build = build;
		}

		/**
		 * Returns null instead of throwing when the string has fewer than two dots or any segment
		 * is not an int. For example, "4.2" and "4.x.1" both give null.
		 */
		@Nullable
		public static Version parse(@NotNull final String v) {
			try {
				final int sep1 = v.indexOf(".");
				if (sep1 < 0) {
					return null;
				}
				final int major = Integer.parseInt(v.substring(0, sep1));

				final int sep2 = v.indexOf(".", sep1 + 1);
				if (sep2 < 0) {
					return null;
				}
				final int minor = Integer.parseInt(v.substring(sep1 + 1, sep2));

				// The patch segment ends at a third dot, otherwise at a comma, otherwise at the
				// end of the string. For example, in "4.2.1,7" patch ends at the comma, and in
				// "4.2.1" it ends at length 5.
				int sep3 = v.indexOf(".", sep2 + 1);
				if (sep3 < 0) {
					sep3 = v.indexOf(",", sep2 + 1);
				}
				if (sep3 < 0) {
					sep3 = v.length();
				}
				final int patch = Integer.parseInt(v.substring(sep2 + 1, sep3));

				// Build stays 0 when nothing follows patch. A trailing separator, as in "4.2.1.",
				// leaves an empty build segment, which fails to parse and makes the whole result
				// null.
				int build = 0;
				if (sep3 < v.length()) {
					// pre-release builds are shifted below all regular builds
					if (v.regionMatches(sep3 + 1, "pre-", 0, 4)) {
						// For example, "4.2.1,pre-3" reads 3 after the four-character prefix and
						// gives build 3 + Integer.MIN_VALUE = -2147483645, which sorts below build
						// 0 of the same 4.2.1.
						build = Integer.parseInt(v.substring(sep3 + 1 + 4)) + Integer.MIN_VALUE;
					} else {
						build = Integer.parseInt(v.substring(sep3 + 1));
					}
				}

				return new Version(major, minor, patch, build);
			} catch (final NumberFormatException e) {
				return null;
			}
		}

		/**
		 * Compares from major down to build and returns at the first differing field; a positive
		 * result means this version is newer. For example, 4.3.0 against 4.2.9 returns 3 - 2 = 1
		 * at the minor step.
		 */
		public int compareVersion(@NotNull final Version other) {
			if (major != other.major) {
				return major - other.major;
			} else if (minor != other.minor) {
				return minor - other.minor;
			} else if (patch != other.patch) {
				return patch - other.patch;
			} else if (build != other.build) {
				// Uses Integer.compare because shifted pre-release builds lie near
				// Integer.MIN_VALUE, where build - other.build could overflow an int.
				return Integer.compare(build, other.build);
			}
			return 0;
		}

		@Override
		public int compareTo(@NotNull Object o) {
			return compareVersion((Version) o);
		}
	}
}
