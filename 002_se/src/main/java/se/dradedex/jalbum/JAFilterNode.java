package se.dradedex.jalbum;

/**
 * A filter registered at a processing stage. Equal when filter and stage are.
 */
class JAFilterNode {
	JAFilter filter;
	int stage;

	JAFilterNode(JAFilter filter, int stage) {
		this.filter = filter;
		this.stage = stage;
	}

	public boolean equals(Object o) {
		return o instanceof JAFilterNode && filter.equals(((JAFilterNode) o).filter)
				&& ((JAFilterNode) o).stage == stage;
	}

	public int hashCode() {
		// Matches equals, so a filter registered at the same stage twice gives equal nodes with
		// equal hashes. filter must not be null.
		return filter.hashCode() * 31 + stage;
	}
}
