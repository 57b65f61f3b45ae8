/*
 * Pairs an injection value with a parent id so the two act together as one key; equals and
 * hashCode both use parentId and value, and two null values count as equal.
 */
package com.lanmero.api.view;

public class ViewInjectInfo {
	public Object value;
	public int parentId;

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		// The do-while(false) runs once so each check can break out with the result set so far.
		do {
			if (this == o) {
				result = true;
				break;
			}
			if (!(o instanceof ViewInjectInfo)) {
				break;
			}
			ViewInjectInfo that = (ViewInjectInfo) o;

			if (parentId != that.parentId) {
				break;
			}
			if (value == null) {
				result = (that.value == null);
				break;
			}
			result = value.equals(that.value);
		} while (false);
		return result;
	}

	@Override
	public int hashCode() {
		// A null value hashes as 0, as equals lets two null values match.
		int result = value == null ? 0 : value.hashCode();
		result = result * 31 + parentId;
		return result;
	}
}
