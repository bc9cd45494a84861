/*
 * Alert levels, each with a display label returned by toString and a numeric severity used to
 * order events.
 */
package dashboard.metrics;

public enum EventLevel {
	INFO("Info", 0),
	WARN("Warn", 1),
	ERROR("Error", 2);

	private final String label;
	private final int severity;

	private EventLevel(String label, int severity) {
		this.label = label;
		this.severity = severity;
	}

	@Override
	public String toString() {
		return label;
	}

	public int getSeverity() {
		return severity;
	}

	/**
	 * Any severity other than 0 or 1, including negative values, maps to ERROR.
	 */
	public static EventLevel fromSeverity(int severity) {
		switch (severity) {
		case 0:
			return INFO;
		case 1:
			return WARN;
		default:
			return ERROR;
		}
	}
}
