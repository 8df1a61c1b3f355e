package com.brivora.shoto.adapters.lists.data;

/**
 * A feed row that is not a notification: a section header (type and date only) or a section's
 * view-more row, which also carries its id ("VIEW_MORE_" + section key) and the count of hidden
 * cards.
 */
public class NotificationExtendedData extends NotificationData {
	private String id;
	private int totalCount;

	public NotificationExtendedData(int type, String date) {
		super(type, date);
	}

	public NotificationExtendedData(int type, String date, String id, int totalCount) {
		super(type, date);
		this.id = id;
		this.totalCount = totalCount;
	}

	public String getId() {
		return id;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}
}
