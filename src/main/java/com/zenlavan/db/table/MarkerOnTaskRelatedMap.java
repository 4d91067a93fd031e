/*
 * Mutable holder of five long ids tying together a task, a form, two form fields and a marker row,
 * with a getter and setter for each field and a string form.
 */
package com.zenlavan.db.table;

public class MarkerOnTaskRelatedMap {

	private long businessIdFormFieldId;
	private long coordinatesFormFieldId;
	private long formId;
	private long taskId;
	private long markerOnMapId;
	
	public MarkerOnTaskRelatedMap(long businessIdFormFieldId,
			long coordinatesFormFieldId, long formId, long taskId, long markerOnMapId) {
		super();
		this.businessIdFormFieldId = businessIdFormFieldId;
		this.coordinatesFormFieldId = coordinatesFormFieldId;
		this.formId = formId;
		this.taskId = taskId;
		this.markerOnMapId = markerOnMapId;
	}
	
	public long getBusinessIdFormFieldId() {
		return businessIdFormFieldId;
	}
	
	/**
	 * Writes businessIdFormFieldId, the value getBusinessIdFormFieldId returns.
	 */
	public void setBusinessIdFormDataId(long businessIdFormFieldId) {
		this.businessIdFormFieldId = businessIdFormFieldId;
	}
	
	public long getCoordinatesFormFieldId() {
		return coordinatesFormFieldId;
	}
	
	/**
	 * Writes coordinatesFormFieldId, which getCoordinatesFormFieldId reads back.
	 */
	public void setCoordinatesFormDataId(long coordinatesFormFieldId) {
		this.coordinatesFormFieldId = coordinatesFormFieldId;
	}
	
	public long getFormId() {
		return formId;
	}
	
	public void setFormId(long formId) {
		this.formId = formId;
	}
	
	public long getTaskId() {
		return taskId;
	}
	
	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}
	
	public long getMarkerOnMapId() {
		return markerOnMapId;
	}
	
	public void setMarkerOnMapId(long markerOnMapId) {
		this.markerOnMapId = markerOnMapId;
	}

	@Override
	public String toString() {
		// The text lists four of the five ids; formId is not included.
		return "MarkerOnTaskRelatedMap [businessIdFormFieldId="
				+ businessIdFormFieldId + ", coordinatesFormFieldId="
				+ coordinatesFormFieldId + ", taskId=" + taskId
				+ ", markerOnMapId=" + markerOnMapId + "]";
	}
	
	
}
