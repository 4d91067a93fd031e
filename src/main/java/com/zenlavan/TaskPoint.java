/*
 * Models one field task as a mutable record of identity, type, permissions, work order, location,
 * address, priority, schedule and state, filled through the long constructor or the setters. Most
 * of the class defines orderings over these records: static comparators on business id, address
 * and search text; instance compare methods that chain keys as tie-breakers (priority, distance
 * from a given point, date, work order, type, business id); and two static sorts that reorder a
 * list in place by work-order step and distance. canChangeState checks a move between STATE_*
 * values without touching any instance. Output helpers build a localized state label, multi-line
 * map text and a small JSON object. The label path creates one TranslationManager per task on
 * first use and caches it.
 */
package com.zenlavan;

import android.content.Context;

import com.zenlavan.db.table.TranslationManager;
import com.zenlavan.gnatmobile5.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import use.net.osmand.osm.LatLon;
import use.net.osmand.osm.MapUtils;

public class TaskPoint {

	/**
	 * Values to compare with executionRestriction; the setter accepts any int and this class never
	 * interprets the stored value.
	 */
	public static final int EXEC_RESTRICTION_WITHOUT_RESTRICTION = 0;
	public static final int EXEC_RESTRICTION_TASK_TYPE_RESTRICT = 1;
	public static final int EXEC_RESTRICTION_GLOBAL_RESTRICT = 2;
	
	/**
	 * Literal separator text; the regex form below escapes each pipe because an unescaped | acts
	 * as alternation in a regular expression, such as one passed to String.split.
	 */
	public static final String TAG_SEPARATOR = "-||-"; 
	
	public static final String TAG_SEPARATOR_REGEX = "-\\|\\|-";

	/**
	 * Task states. canChangeState uses all of them except pull and task_update, and
	 * getDisplayState gives an empty label for pull, created and task_update.
	 */
	public static final String STATE_PULL = "pull";
	public static final String STATE_CREATED = "created";
	public static final String STATE_ASSIGNED = "assigned";
	public static final String STATE_ACCEPTED = "accepted";
	public static final String STATE_STARTED = "started";
	public static final String STATE_STOPPED = "stopped";
	public static final String STATE_TASK_UPDATE = "task_update";
	public static final String STATE_PRE_COMPLETED = "pre_completed";
	public static final String STATE_COMPLETED = "completed";
	public static final String STATE_REJECTED = "rejected";
	public static final String STATE_RETURN_TO_SENDER = "return_to_sender";

	public static final String COMMAND_PULL = "pull";
	public static final String COMMAND_PUSH = "push";
	public static final String COMMAND_PURGE = "purge";
	public static final String COMMAND_MODIFIED = "modified";
	
	/**
	 * Priority ranks used by comparePriority, from first to last: high, medium, normal, low.
	 */
	public static final String PRIORITY_HIGH = "high";
	public static final String PRIORITY_MEDIUM = "medium";
	public static final String PRIORITY_NORMAL = "normal";
	public static final String PRIORITY_LOW = "low";

	/**
	 * Null business ids sort after non-null ones; two non-null ids compare as id2.compareTo(id1),
	 * so "B" comes before "A".
	 */
	public static Comparator<TaskPoint> comparatorBusinessIdASC = (t1, t2) -> {
		String id1 = t1.getBusinessId();
		String id2 = t2.getBusinessId();
		
		if(id1 == null && id2 == null) {
			return 0;
		} else if(id1 == null) {
			return 1;
		} else if(id2 == null) {
			return -1;
		} else {
			return id2.compareTo(id1);
		}
	};
	
	/**
	 * Same null handling as the comparator above, but non-null ids use natural order, so "A" comes
	 * before "B".
	 */
	public static Comparator<TaskPoint> comparatorBusinessIdDESC = (t1, t2) -> {
		String id1 = t1.getBusinessId();
		String id2 = t2.getBusinessId();
		
		if(id1 == null && id2 == null) {
			return 0;
		} else if(id1 == null) {
			return 1;
		} else if(id2 == null) {
			return -1;
		} else {
			return id1.compareTo(id2);
		}
	};
	
	/**
	 * Three-level key: street, then house number, then the other address text, with nulls last at
	 * both string levels and every level in reverse order; with the same street, number 12 sorts
	 * before number 5 because Integer.compare(5, 12) is negative.
	 */
	public static Comparator<TaskPoint> comparatorAddressASC = (t1, t2) -> {
			
		String addr1 = t1.getAddressStreet();
		String addr2 = t2.getAddressStreet();
		// The -1 start value is always replaced by one of the branches below.
		int comp = -1;
		
		if(addr1 == null && addr2 == null) {
			comp = 0;
		} else if(addr1 == null) {
			comp = 1;
		} else if(addr2 == null) {
			comp = -1;
		} else {
			comp = addr2.compareTo(addr1);
		}
		
		// Only a tie on street falls through to the number, and only a tie on number falls through
		// to the other text.
		if(comp == 0) {
			int num1 = t1.getAddressNumber();
			int num2 = t2.getAddressNumber();
			comp = Integer.compare(num2, num1);
			
			if(comp == 0) {
				String otr1 = t1.getAddressOthers();
				String otr2 = t2.getAddressOthers();
					
				if(otr1 == null && otr2 == null) {
					comp = 0;
				} else if(otr1 == null) {
					comp = 1;
				} else if(otr2 == null) {
					comp = -1;
				} else {
					comp = otr2.compareTo(otr1);
				}
			}
		}
		return comp;
	};
	
	/**
	 * Mirror of the comparator above in natural order, with nulls still last: with the same
	 * street, number 5 sorts before number 12.
	 */
	public static Comparator<TaskPoint> comparatorAddressDESC = (t1, t2) -> {
			
		String addr1 = t1.getAddressStreet();
		String addr2 = t2.getAddressStreet();
		int comp = -1;
		
		if(addr1 == null && addr2 == null) {
			comp = 0;
		} else if(addr1 == null) {
			comp = 1;
		} else if(addr2 == null) {
			comp = -1;
		} else {
			comp = addr1.compareTo(addr2);
		}
		
		if(comp == 0) {
			int num1 = t1.getAddressNumber();
			int num2 = t2.getAddressNumber();
			comp = Integer.compare(num1, num2);
			
			if(comp == 0) {
				String otr1 = t1.getAddressOthers();
				String otr2 = t2.getAddressOthers();
					
				if(otr1 == null && otr2 == null) {
					comp = 0;
				} else if(otr1 == null) {
					comp = 1;
				} else if(otr2 == null) {
					comp = -1;
				} else {
					comp = otr1.compareTo(otr2);
				}
			}
		}
		return comp;
	};
	
	/**
	 * Orders by textToSearch with nulls last and non-null values in reverse natural order.
	 */
	public static Comparator<TaskPoint> comparatorTTSDisplayColumnNameASC = (t1, t2) -> {
		String text1 = t1.getTextToSearch();
		String text2 = t2.getTextToSearch();
		
		if(text1 == null && text2 == null) {
			return 0;
		} else if(text1 == null) {
			return 1;
		} else if(text2 == null) {
			return -1;
		} else {
			return text2.compareTo(text1);
		}
	};
	
	/**
	 * Orders by textToSearch in natural order with nulls last.
	 */
	public static Comparator<TaskPoint> comparatorTTSDisplayColumnNameDESC = (t1, t2) -> {
		String text1 = t1.getTextToSearch();
		String text2 = t2.getTextToSearch();
		
		if(text1 == null && text2 == null) {
			return 0;
		} else if(text1 == null) {
			return 1;
		} else if(text2 == null) {
			return -1;
		} else {
			return text1.compareTo(text2);
		}
	};
	

	/**
	 * Left null by both constructors; getTranslationManager fills it on first use and reuses it
	 * afterwards.
	 */
	private TranslationManager translationManager;
	
	/**
	 * Neither constructor sets this, so it starts false until setStored changes it.
	 */
	private boolean stored = false;
	
	public TaskPoint() {
	}
	
	/**
	 * Copies each argument into its field as given: taskTypeDName fills taskTypeDisplayName and
	 * preCompletedState fills preCompletedStateAllowed. stored stays false and translationManager
	 * stays null.
	 */
	public TaskPoint(long id, FormRecord record, String businessId, String authCode, String taskType, String taskTypeDName,
			int executionRestriction, boolean rejectionAllowed, boolean stopAllowed, boolean isJoinable,
			boolean published, boolean preCompletedState, boolean requireAuthCode, boolean requireSummary,
			String depends, String workOrder, int workOrderStep, String owner, double latitude, double longitude,
			String address, String addressStreet, int addressNumber, String addressOthers, String priority,
			Calendar scheduledBegin, Calendar dueTime, String summary, String dispatcherComments, String state,
			boolean notify, String htmlInfo, boolean isRemote, String textToSearch, String taskColor, String remoteComments) {
		super();
		this.id = id;
		this.record = record;
		this.businessId = businessId;
		this.authCode = authCode;
		this.taskType = taskType;
		this.taskTypeDisplayName = taskTypeDName;
		this.executionRestriction = executionRestriction;
		this.rejectionAllowed = rejectionAllowed;
		this.stopAllowed = stopAllowed;
		this.isJoinable = isJoinable;
		this.published = published;
		this.preCompletedStateAllowed = preCompletedState;
		this.requireAuthCode = requireAuthCode;
		this.requireSummary = requireSummary;
		this.depends = depends;
		this.workOrder = workOrder;
		this.workOrderStep = workOrderStep;
		this.owner = owner;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.addressStreet = addressStreet;
		this.addressNumber = addressNumber;
		this.addressOthers = addressOthers;
		this.priority = priority;
		this.scheduledBegin = scheduledBegin;
		this.dueTime = dueTime;
		this.summary = summary;
		this.dispatcherComments = dispatcherComments;
		this.state = state;
		this.notify = notify;
		this.htmlInfo = htmlInfo;
		this.isRemote = isRemote;
		this.textToSearch = textToSearch;
		this.taskColor = taskColor;
		this.remoteComments = remoteComments;
	}

	
	private long id;
	
	private FormRecord record;

	private String businessId;
	
	private String authCode;
	
	private String taskType;
	
	private String taskTypeDisplayName;

	private int executionRestriction;

	private boolean rejectionAllowed;
	
	private boolean stopAllowed;
	
	private boolean isJoinable;
	
	private boolean published;

	private boolean preCompletedStateAllowed;
	
	private boolean requireAuthCode;
	
	private boolean requireSummary;
	
	private String depends;
	
	private String workOrder;
	
	/**
	 * Secondary key after workOrder in compareWorkOrder, and primary key in the two static list
	 * sorts.
	 */
	private int workOrderStep;
	
	private String owner;	
	
	/**
	 * Latitude and longitude feed MapUtils.getDistance in the distance comparisons and static
	 * sorts, and are written out by getJSONTaskData.
	 */
	private double latitude;	
	
	private double longitude;

	private String address;
	
	private String addressStreet;
	
	/**
	 * Middle key of the address comparators, compared numerically.
	 */
	private int addressNumber;
	
	private String addressOthers;

	/**
	 * comparePriority calls equals on this value of the receiving task, so a null here throws
	 * NullPointerException during priority ordering.
	 */
	private String priority;
	
	/**
	 * compareDate reads scheduledBegin when it is set and falls back to dueTime.
	 */
	private Calendar scheduledBegin;
	
	private Calendar dueTime;

	private String summary;

	private String dispatcherComments;
	
	/**
	 * getDisplayState calls equals on this value, so it must be non-null when a label is
	 * requested.
	 */
	private String state;
	
	private boolean notify;

	private String htmlInfo;

	private boolean isRemote;
	
	/**
	 * Sort key of the two TTS comparators.
	 */
	private String textToSearch;
	
	private String taskColor;
	
	private String remoteComments;

	
	
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public FormRecord getRecord() {
		return record;
	}

	public void setRecord(FormRecord record) {
		this.record = record;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getTaskType() {
		return taskType;
	}

	public void setTaskType(String taskType) {
		this.taskType = taskType;
	}

	public String getTaskTypeDisplayName() {
		return taskTypeDisplayName;
	}

	public void setTaskTypeDisplayName(String taskTypeDisplayName) {
		this.taskTypeDisplayName = taskTypeDisplayName;
	}

	public int getExecutionRestriction() {
		return executionRestriction;
	}

	public void setExecutionRestriction(int executionRestriction) {
		this.executionRestriction = executionRestriction;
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

	public void setIsJoinable(boolean joinable) {
		isJoinable = joinable;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public boolean isPreCompletedStateAllowed() {
		return preCompletedStateAllowed;
	}

	public void setPreCompletedStateAllowed(boolean preCompletedStateAllowed) {
		this.preCompletedStateAllowed = preCompletedStateAllowed;
	}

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

	public String getDepends() {
		return depends;
	}

	public void setDepends(String depends) {
		this.depends = depends;
	}

	public String getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(String workOrder) {
		this.workOrder = workOrder;
	}

	public int getWorkOrderStep() {
		return workOrderStep;
	}

	public void setWorkOrderStep(int workOrderStep) {
		this.workOrderStep = workOrderStep;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddressStreet() {
		return addressStreet;
	}

	public void setAddressStreet(String addressStreet) {
		this.addressStreet = addressStreet;
	}

	public int getAddressNumber() {
		return addressNumber;
	}

	public void setAddressNumber(int addressNumber) {
		this.addressNumber = addressNumber;
	}

	public String getAddressOthers() {
		return addressOthers;
	}

	public void setAddressOthers(String addressOthers) {
		this.addressOthers = addressOthers;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public Calendar getScheduledBegin() {
		return scheduledBegin;
	}

	public void setScheduledBegin(Calendar scheduledBegin) {
		this.scheduledBegin = scheduledBegin;
	}

	public Calendar getDueTime() {
		return dueTime;
	}

	public void setDueTime(Calendar dueTime) {
		this.dueTime = dueTime;
	}
	
	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDispatcherComments() {
		return dispatcherComments;
	}

	public void setDispatcherComments(String dispatcherComments) {
		this.dispatcherComments = dispatcherComments;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
	
	/**
	 * Tests the state against each labelled value in turn; on a match it calls optTranslation with
	 * the key "state_task::" plus the state and the matching string resource as the second
	 * argument. States without a branch (pull, created, task_update or any other text) give an
	 * empty string.
	 */
	public String getDisplayState(Context ctx) {
		return   state.equals("assigned") ? 
				            getTranslationManager(ctx).optTranslation("state_task::assigned", ctx.getString(R.string.state_assigned)) :
				       state.equals("accepted") ?
				    		   getTranslationManager(ctx).optTranslation("state_task::accepted", ctx.getString(R.string.state_accepted)) :
				       state.equals("started") ?
				    		   getTranslationManager(ctx).optTranslation("state_task::started", ctx.getString(R.string.state_started)) :
				       state.equals("completed") ?
				    		   getTranslationManager(ctx).optTranslation("state_task::completed", ctx.getString(R.string.state_completed)) :
				       state.equals("pre_completed") ?
				    		   getTranslationManager(ctx).optTranslation("state_task::pre_completed", ctx.getString(R.string.state_pre_completed)) :
				       state.equals("stopped") ?
				    		   getTranslationManager(ctx).optTranslation("state_task::stopped", ctx.getString(R.string.state_stopped)) :
				       state.equals("rejected") ?
				    		   getTranslationManager(ctx).optTranslation("state_task::rejected", ctx.getString(R.string.state_rejected)) :
				       state.equals("return_to_sender") ?
				    		   getTranslationManager(ctx).optTranslation("state_task::return_to_sender", ctx.getString(R.string.state_return_to_sender)) :
				    		   "";
	}

	/**
	 * Builds the manager with the first Context passed and keeps it, so later calls reuse that
	 * instance whatever context they pass.
	 */
	private TranslationManager getTranslationManager(Context ctx) {
		if(translationManager== null) {
			translationManager = new TranslationManager(ctx);
		}
		return translationManager;
	}
	
	public boolean getNotify() {
		return notify;
	}

	public void setNotify(boolean notify) {
		this.notify = notify;
	}

	public String getHtmlInfo() {
		return htmlInfo;
	}

	public void setHtmlInfo(String htmlInfo) {
		this.htmlInfo = htmlInfo;
	}
	
	public boolean isRemote() {
		return isRemote;
	}

	public void setIsRemote(boolean isRemote) {
		this.isRemote = isRemote;
	}

	public String getTextToSearch() {
		return textToSearch;
	}
	
	public void setTextToSearch(String textToSearch) {
		this.textToSearch = textToSearch;
	}
	
	public String getTaskColor() {
		return taskColor;
	}
	
	public void setTaskColor(String taskColor) {
		this.taskColor = taskColor;
	}
	
	public boolean isStored() {
		return stored;
	}

	public void setStored(boolean stored) {
		this.stored = stored;
	}
	
	public String getRemoteComments() {
		return remoteComments;
	}
	
	public void setRemoteComments(String remoteComments) {
		this.remoteComments = remoteComments;
	}
	
	/**
	 * Builds map text of at least three lines: display type name, business id, and the localized
	 * priority label with the value from GNATUtils.getPriority. The summary becomes a fourth line
	 * only when it is non-null and neither empty nor the literal text "null". A null name or id is
	 * appended by StringBuilder as the text "null".
	 */
	public String getDescriptionToMap(Context ctx) {
		StringBuilder builder = new StringBuilder();
		
		builder.append(getTaskTypeDisplayName());
		builder.append("\n");
		builder.append(getBusinessId());
		builder.append("\n");
		builder.append(ctx.getResources().getString(R.string.priority));
		builder.append(": ");
		builder.append(GNATUtils.getPriority(ctx, getPriority()));

		if(getSummary() != null && ( ! getSummary().equals("null") && ! getSummary().equals(""))) {
			builder.append("\n");
			builder.append(getSummary());
		}
		
		return builder.toString();
	}

	@Override
	public String toString() {
		return "businessId: " + businessId + ", address: " + address + ", summary:" + summary;
	}
	
	/**
	 * Returns -1 when this task ranks earlier in the order high, medium, normal, low; 1 when it
	 * ranks later; 0 when both strings are equal. On this side, any value other than high, low or
	 * medium is handled like normal: it goes before low and after everything else. Example: this
	 * normal against other high gives 1; this medium against other low gives -1.
	 */
	public int comparePriority(TaskPoint task) {
		if(!this.getPriority().equals(task.getPriority())) {
			String priority = this.getPriority();
			String otherPriority = task.getPriority();
			
			if( priority.equals(PRIORITY_HIGH) ) {
				return -1;
			} else {
				if( priority.equals(PRIORITY_LOW) ) {
					return 1;
				} else {
					if( priority.equals(PRIORITY_MEDIUM) ) {
						if( otherPriority.equals(PRIORITY_HIGH) ) {
							return 1;
						} else  {
							return -1;
						}
					}
					
					if( otherPriority.equals(PRIORITY_LOW) ) {
						// priority normal
						return -1;
					} else {
						return 1;
					}
				}
			}
		} else {
			return 0;
		}
	}

	/**
	 * Equal priorities fall back to natural order of business ids, which must then be non-null on
	 * both tasks.
	 */
	public int comparePriorityBusinessId(TaskPoint task) {
		int comp = this.comparePriority(task);
		
		if(comp == 0) {
			return this.getBusinessId().compareTo(task.getBusinessId());
		} else {
			return comp;
		}
	}

	/**
	 * Distances from lastPoint are truncated to int before comparing, so distances of 10.2 and
	 * 10.9 count as equal. The nearer task returns -1. Without lastPoint every pair is equal.
	 */
	public int compareDistance(TaskPoint task, LatLon lastPoint) {
		if(lastPoint != null) {
			int myDistance =  (int)MapUtils.getDistance(lastPoint, this.getLatitude(), this.getLongitude());
			int otherDistance = (int)MapUtils.getDistance(lastPoint, task.getLatitude(), task.getLongitude());
	
			if(myDistance == otherDistance) {
				return 0;
			} else {
				// si my distance es mayor que otherDistance myDistance deberia ir abajo
				if(myDistance > otherDistance) {
					return 1;
				} else {
					return -1;
				}
			}
		} else {
			return 0;
		}
	}

	/**
	 * When distance ties, including when lastPoint is null, natural order of business ids decides.
	 */
	public int compareDistanceBusinessId(TaskPoint task, LatLon lastPoint) {
		int comp = this.compareDistance(task, lastPoint);
		
		if(comp == 0) {
			return this.getBusinessId().compareTo(task.getBusinessId());
		} else {
			return comp;
		}
	}

	/**
	 * Compares display names first, then business ids. Whichever fields are reached must be
	 * non-null on both tasks, because String.compareTo throws on null.
	 */
	public int compareTaskTypeBusinessId(TaskPoint task) {
		int comp = this.getTaskTypeDisplayName().compareTo(task.getTaskTypeDisplayName());
		
		if(comp == 0) {
			return this.getBusinessId().compareTo(task.getBusinessId());
		} else {
			return comp;
		}
	}

	/**
	 * Same keys as the method above in the opposite order: business id first, then display name.
	 */
	public int compareBusinessIdTaskType(TaskPoint task) {
		int comp = this.getBusinessId().compareTo(task.getBusinessId());
		
		if(comp == 0) {
			return this.getTaskTypeDisplayName().compareTo(task.getTaskTypeDisplayName());
		} else {
			return comp;
		}
	}
	
	/**
	 * A task without a work order goes after one that has it. Two work orders compare in natural
	 * string order, and a tie goes on to compareWorkOrderStep, which adds step, business id and
	 * display name as further keys.
	 */
	public int compareWorkOrder(TaskPoint task) {
		
		if(this.getWorkOrder() == null && task.getWorkOrder() == null) {
			return 0;
		} else {
			if(this.getWorkOrder() == null) {
				return 1;
			} else {
				if(task.getWorkOrder() == null) {
					return -1;
				} else {
					int comp = this.getWorkOrder().compareTo(task.getWorkOrder());
					if(comp == 0) {
						return this.compareWorkOrderStep(task);
					} else {
						return comp;
					}
				}
			}
		}
	}
	
	/**
	 * Numeric step order, so step 2 comes before step 5; equal steps go on to
	 * compareBusinessIdTaskType.
	 */
	public int compareWorkOrderStep(TaskPoint task) {
		int comp = Integer.compare(this.getWorkOrderStep(), task.getWorkOrderStep());
		
		if(comp == 0) {
			return this.compareBusinessIdTaskType(task);
		} else {
			return comp;
		}
	}

	/**
	 * Each side uses scheduledBegin if set, else dueTime, and a task with neither goes after one
	 * that has a date. Dates compare by year, then day of the year, then minutes since midnight,
	 * so seconds and milliseconds are ignored. Example: 09:30 (570) sorts before 10:00 (600),
	 * while 09:30:05 and 09:30:50 are equal.
	 */
	public int compareDate(TaskPoint task) {
		Calendar myCal;
		Calendar otherCal;
		
		if(this.getScheduledBegin() != null) {
			myCal = this.getScheduledBegin();
		} else {
			myCal = this.getDueTime();
		}

		if(task.getScheduledBegin() != null) {
			otherCal = task.getScheduledBegin();
		} else {
			otherCal = task.getDueTime();
		}

			if(myCal == null || otherCal == null) {
				if(myCal == null && otherCal != null) {
					return 1;
				} else {
					if(myCal != null && otherCal == null) {
						return -1;
					} else {
						return 0;
					}
				}
			} else {
				int myYear = myCal.get(Calendar.YEAR);
				int otherYear = otherCal.get(Calendar.YEAR);
		
				if(myYear == otherYear) {
					int myDay = myCal.get(Calendar.DAY_OF_YEAR);
					int otherDay = otherCal.get(Calendar.DAY_OF_YEAR);
					
					if(myDay == otherDay) {
						// minutes of the day
						int myMin = myCal.get(Calendar.HOUR_OF_DAY) * 60 + myCal.get(Calendar.MINUTE);
						int otherMin = otherCal.get(Calendar.HOUR_OF_DAY) * 60 + otherCal.get(Calendar.MINUTE);
						
						if(myMin == otherMin) {
							return 0;
						} else {
							if(myMin > otherMin) {
								return 1;
							} else {
								return -1;
							}
						}
					} else {
						if(myDay > otherDay) {
							return 1;
						} else {
							return -1;
						}
					}
				} else {
					if(myYear > otherYear) {
						return 1;
					} else {
						return -1;
					}
				}
			}
		
	}

	/**
	 * Priority first, then distance. Unlike the variants below, it has no business-id tie-break,
	 * so equal priority and equal truncated distance give 0.
	 */
	public int comparePriorityDistance(TaskPoint task, LatLon lastPoint) {
		int comp = this.comparePriority(task);
		
		if(comp == 0) {
			return this.compareDistance(task, lastPoint);
		} else {
			return comp;
		}
	}

	/**
	 * Date first; a date tie goes on to distance and then business id.
	 */
	public int compareDateDistance(TaskPoint task, LatLon lastPoint) {
		int comp = this.compareDate(task);
		
		if(comp == 0) {
			return this.compareDistanceBusinessId(task, lastPoint);
		} else {
			return comp;
		}
	}

	/**
	 * Date, then priority, then distance, then business id; each key is consulted only when all
	 * the ones before it tie.
	 */
	public int compareDatePriorityDistance(TaskPoint task, LatLon lastPoint) {
		int comp = this.compareDate(task);
		
		if(comp == 0) {
			comp = this.comparePriority(task);
			
			if(comp == 0) {
				return this.compareDistanceBusinessId(task, lastPoint);
			} else {
				return comp;
			}
		} else {
			return comp;
		}
	}
	
	/**
	 * Allowed moves: created to assigned; assigned to accepted, rejected or stopped; accepted to
	 * started, rejected or return_to_sender; started to completed, pre_completed, stopped or
	 * return_to_sender; stopped to started or return_to_sender; pre_completed to completed. Every
	 * other pair, including staying in the same state, and any null argument give false.
	 */
	public static boolean canChangeState(String currentState, String newState) {
		if(currentState != null && newState != null) {
			// && binds tighter than ||, so each current-state test pairs only with its own list of
			// targets; the two started clauses together allow completed, pre_completed, stopped
			// and return_to_sender.
			if (currentState.equals(STATE_CREATED) && newState.equals(STATE_ASSIGNED)
				|| currentState.equals(STATE_ASSIGNED)
					&& (newState.equals(STATE_ACCEPTED) || newState.equals(STATE_REJECTED) || newState.equals(STATE_STOPPED))
				|| currentState.equals(STATE_ACCEPTED)
					&& (newState.equals(STATE_STARTED) || newState.equals(STATE_REJECTED) || newState.equals(STATE_RETURN_TO_SENDER))
				|| currentState.equals(STATE_STARTED)
					&& (newState.equals(STATE_COMPLETED) || newState.equals(STATE_STOPPED) || newState.equals(STATE_RETURN_TO_SENDER))
				|| currentState.equals(STATE_STARTED)
					&& (newState.equals(STATE_PRE_COMPLETED) || newState.equals(STATE_STOPPED) || newState.equals(STATE_RETURN_TO_SENDER))
				|| currentState.equals(STATE_STOPPED)
					&& (newState.equals(STATE_STARTED) || newState.equals(STATE_RETURN_TO_SENDER))
				|| currentState.equals(STATE_PRE_COMPLETED) && newState.equals(STATE_COMPLETED)
			) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Each put has its own try, so one failing key does not stop the rest. org.json rejects a NaN
	 * or infinite coordinate with JSONException, and a null string value leaves that key out of
	 * the object.
	 */
	public JSONObject getJSONTaskData() {
		JSONObject task = new JSONObject();
		
		try {
			task.put("latitude", latitude);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		try {
			task.put("longitude", longitude);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		try {
			task.put("summary", summary);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		try {
			task.put("task_type", taskType);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		try {
			task.put("work_order", workOrder);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		
		return task;
	}

	/**
	 * Sorts the given list in place and returns that same list. Higher work-order steps come first
	 * because the lambda returns step2 - step1, so steps 3 and 1 order as 3 then 1. Within equal
	 * steps, when a location is given, the farther task comes first because dist2 - dist1 is
	 * returned. Equal steps without a location give 0, and Collections.sort is stable, so such
	 * tasks keep their input order.
	 */
	public static ArrayList<TaskPoint> sortListByOrderAndDistanceASC(ArrayList<TaskPoint> list,
			LatLon lastLocation) {
		
		Collections.sort(list, (TaskPoint point1, TaskPoint point2) -> {
			
			int wos1;
			int dist1;
			int wos2;
			int dist2;
			
			// wos1 and wos2 hold either distances or steps, swapped so that the subtraction below
			// yields the second value minus the first.
			if(point1.getWorkOrderStep() == point2.getWorkOrderStep()) {
				// comparar distancia
				if(lastLocation != null) {
					dist1 =  (int)MapUtils.getDistance(lastLocation, point1.getLatitude(), point1.getLongitude());
					dist2 = (int)MapUtils.getDistance(lastLocation, point2.getLatitude(), point2.getLongitude());
					wos1 = dist2;
					wos2 = dist1;
				} else {
					wos1 = point2.getWorkOrderStep();
					wos2 = point1.getWorkOrderStep();
				}
			} else {
				wos1 = point2.getWorkOrderStep();
				wos2 = point1.getWorkOrderStep();
			}
			
			return wos1 - wos2;
		});

		return list;
	}

	/**
	 * Sorts in place and returns the same list: lower work-order steps first, then, within a step
	 * and with lastLocation given, nearer tasks first using truncated int distances. Equal steps
	 * without a location compare as 0, and the stable Collections.sort keeps their input order.
	 */
	public static ArrayList<TaskPoint> sortListByOrderAndDistanceDESC(ArrayList<TaskPoint> list,
			LatLon lastLocation) {

		Collections.sort(list, (TaskPoint point1, TaskPoint point2) -> {
			
			if(point1.getWorkOrderStep() == point2.getWorkOrderStep()) {
				// comparar distancia
				if(lastLocation != null) {
					int dist1 =  (int)MapUtils.getDistance(lastLocation, point1.getLatitude(), point1.getLongitude());
					int dist2 = (int)MapUtils.getDistance(lastLocation, point2.getLatitude(), point2.getLongitude());

					return dist1 - dist2;
				} else { // si no hay punto de referencia no se puede comparar por distancia, se compara por step
					return point1.getWorkOrderStep() - point2.getWorkOrderStep();
				}
			} else {
				return point1.getWorkOrderStep() - point2.getWorkOrderStep();
			}
		});
		
		return list;
	
	}

}
