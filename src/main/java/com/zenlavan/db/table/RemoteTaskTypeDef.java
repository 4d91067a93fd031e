/*
 * Mutable holder for the definition of one task type: the form definition it uses (id and name),
 * its name and display name, an execution restriction kept as free text, and eight boolean flags.
 * It only stores what it is given, and no field is checked or derived from another.
 */
package com.zenlavan.db.table;

public class RemoteTaskTypeDef {
	
	private long formDefId;
	private String formDefName;
	private String name;
	private String displayName;
	/**
	 * Stored exactly as passed; this class never parses or checks it, and null is accepted.
	 */
	private String executionRestriction;
	private boolean autoAccept;
	private boolean rejectionAllowed;
	private boolean stopAllowed;
	/**
	 * Read through isJoinable() and written through setJoinable(boolean).
	 */
	private boolean isJoinable;
	private boolean published;
	private boolean preCompletedStateAllowed;
	private boolean requireAuthCode;
	private boolean requireSummary;

	/**
	 * Eight booleans follow each other in the order autoAccept, rejectionAllowed, stopAllowed,
	 * isJoinable, published, preCompletedStateAllowed, requireAuthCode, requireSummary; swapping
	 * two of them at a call site still compiles, so callers must match this order.
	 */
	public RemoteTaskTypeDef(long formDefId, String formDefName, String name,
			String displayName, String executionRestriction,
			boolean autoAccept, boolean rejectionAllowed, boolean stopAllowed,
			boolean isJoinable, boolean published,
			boolean preCompletedStateAllowed, boolean requireAuthCode,
			boolean requireSummary) {
		super();
		this.formDefId = formDefId;
		this.formDefName = formDefName;
		this.name = name;
		this.displayName = displayName;
		this.executionRestriction = executionRestriction;
		this.autoAccept = autoAccept;
		this.rejectionAllowed = rejectionAllowed;
		this.stopAllowed = stopAllowed;
		this.isJoinable = isJoinable;
		this.published = published;
		this.preCompletedStateAllowed = preCompletedStateAllowed;
		this.requireAuthCode = requireAuthCode;
		this.requireSummary = requireSummary;
	}
	
	public long getFormDefId() {
		return formDefId;
	}
	public void setFormDefId(long formDefId) {
		this.formDefId = formDefId;
	}
	public String getFormDefName() {
		return formDefName;
	}
	public void setFormDefName(String formDefName) {
		this.formDefName = formDefName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getExecutionRestriction() {
		return executionRestriction;
	}
	public void setExecutionRestriction(String executionRestriction) {
		this.executionRestriction = executionRestriction;
	}
	public boolean isAutoAccept() {
		return autoAccept;
	}
	public void setAutoAccept(boolean autoAccept) {
		this.autoAccept = autoAccept;
	}
	public boolean isRejectionAllowed() {
		return rejectionAllowed;
	}
	public void setRejectionAllowed(boolean rejectionAllowed) {
		this.rejectionAllowed = rejectionAllowed;
	}
	public boolean isStopAllowed() {
		return stopAllowed;
	}
	public void setStopAllowed(boolean stopAllowed) {
		this.stopAllowed = stopAllowed;
	}
	public boolean isJoinable() {
		return isJoinable;
	}
	public void setPreCompletedStateAllowed(boolean preCompletedStateAllowed) {
		this.preCompletedStateAllowed = preCompletedStateAllowed;
	}
	public boolean isPreCompletedStateAllowed() {
		return preCompletedStateAllowed;
	}
	public void setJoinable(boolean isJoinable) {
		this.isJoinable = isJoinable;
	}
	public boolean isPublished() {
		return published;
	}
	public void setPublished(boolean published) {
		this.published = published;
	}
	/**
	 * The two require flags are read through requireAuthCode() and requireSummary() rather than
	 * is-prefixed getters, so code looking for isRequireAuthCode or getRequireAuthCode will not
	 * find them.
	 */
	public boolean requireAuthCode() {
		return requireAuthCode;
	}
	public void setRequireAuthCode(boolean requireAuthCode) {
		this.requireAuthCode = requireAuthCode;
	}
	public boolean requireSummary() {
		return requireSummary;
	}
	public void setRequireSummary(boolean requireSummary) {
		this.requireSummary = requireSummary;
	}

}
