/*
 * Keeps the marker_on_task_related_map link table in the main database in step with the forms a
 * task reaches. insertOrReplace and delete write single link rows. refreshRelatedMarkersFromTask
 * walks the task's form tree, reading the root form from the task table in the main database and
 * child forms through owner_form_id in the temporary database. It then deletes marker_on_map rows
 * linked to the task through forms outside that tree and prunes link rows whose marker row no
 * longer exists. Each method opens a transaction through the helper's beginTransaction, then ends
 * it and releases the database reference in finally.
 */
package com.zenlavan.db.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlavan.GNATDbHelper;
import com.zenlavan.GNATTempDbHelper;

import java.util.ArrayList;

public class MarkerOnTaskRelatedMapManager {
	
	private GNATDbHelper gnatHelper;
	private GNATTempDbHelper gnatTempDbHelper;
	
	/**
	 * A failure in either helper is only printed and leaves that field null; the main helper backs
	 * every write and the temp helper only getFormIdsFromTempForm.
	 */
	public MarkerOnTaskRelatedMapManager(Context context) {
		try {
			gnatHelper = GNATDbHelper.getInstance();
		} catch (GNATDbHelper.GNATDbHelperException e) {
			e.printStackTrace();
		}
		
		try {
			gnatTempDbHelper = GNATTempDbHelper.getInstance();
		} catch (GNATTempDbHelper.GNATTempDbHelperException e) {
			e.printStackTrace();
		}
	}
	
	public long insertOrReplace(MarkerOnTaskRelatedMap markerOnTaskRelatedMap) {
		long result = 0;
		SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "insertOrReplace");
		try {
			ContentValues contentValues = new ContentValues();
		    contentValues.put("business_id_form_field_id", markerOnTaskRelatedMap.getBusinessIdFormFieldId());
		    contentValues.put("coordinates_form_field_id", markerOnTaskRelatedMap.getCoordinatesFormFieldId());
		    contentValues.put("form_id", markerOnTaskRelatedMap.getFormId());
		    contentValues.put("task_id", markerOnTaskRelatedMap.getTaskId());
		    contentValues.put("marker_on_map_id", markerOnTaskRelatedMap.getMarkerOnMapId());
		    
		    // Returns the row id written, or -1 if SQLite rejects it; replace removes conflicting
		    // rows first.
		    result = database.replace("marker_on_task_related_map", null, contentValues);
		    database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			database.releaseReference();
		}
		
		return result;
	}
	
	public int delete(MarkerOnTaskRelatedMap markerOnTaskRelatedMap) {
		int affected = 0;
		if (markerOnTaskRelatedMap != null) {
			SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "delete");
			try {
				// All four ids must match; marker_on_map_id plays no part in choosing rows.
				affected = database.delete(
						"marker_on_task_related_map", 
						"business_id_form_field_id = ? AND coordinates_form_field_id = ? AND form_id = ? AND task_id = ?", 
						new String[] { ""+markerOnTaskRelatedMap.getBusinessIdFormFieldId(), 
									""+markerOnTaskRelatedMap.getCoordinatesFormFieldId(), 
									""+markerOnTaskRelatedMap.getFormId(), 
									""+markerOnTaskRelatedMap.getTaskId() });
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
				database.releaseReference();
			}
		}
		return affected;
	}
	
	/* CLEANING */
	public boolean refreshRelatedMarkersFromTask(long taskId) {
		SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(), "refreshRelatedMarkersFromTask");
		try {

            // This first pass removes link rows whose marker is already gone, so the query below
            // sees only markers that still exist.
            deleteMarkersOnTaskRelatedMapWithoutRelation();

            // Selects markers linked to this task through a form outside its current tree; for a
            // tree {10, 11, 13} the id list reads 10,11,13. When the task row is missing the list
            // is empty, and SQLite treats NOT IN () as true, so every marker of the task is
            // chosen.
            Cursor c = database.rawQuery("" +
					"SELECT marker_on_map_id " +
					"FROM marker_on_task_related_map " +
					"WHERE task_id = ? AND form_id NOT IN (" + 
								convertListArrayToString(getFormIdsFromTask(taskId)) + ")",
					new String[] { "" + taskId });
			if (c.moveToFirst()) {
				do {
                    // Only the marker rows are deleted here; their link rows become orphans, and
                    // the second pruning pass removes them.
                    database.delete("marker_on_map", "rowid = ?", new String[] { "" + c.getLong(0) });
				} while(c.moveToNext());
			}
			c.close();

            deleteMarkersOnTaskRelatedMapWithoutRelation();
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			database.releaseReference();
		}
		
		// Every path that returns gives true.
		return true;
	}
	
	/**
	 * Joins the ids with commas and no spaces: [4, 7, 9] gives "4,7,9" and an empty list gives an
	 * empty string. Only Long values are appended, so the text spliced into the query holds
	 * numbers only.
	 */
	private String convertListArrayToString(ArrayList<Long> list) {
		StringBuilder commaSepValueBuilder = new StringBuilder();
		String separator = "";
	     //Looping through the list
	     for (Long s : list) {
	        //append the value into the builder
	        commaSepValueBuilder.append(separator);
	        commaSepValueBuilder.append(s);
	        
	        //After the first iteration, we have to append the separator
	        if (separator.equals("")) separator = ","; 
	     }
	     return commaSepValueBuilder.toString();
	}

    /**
     * Deletes link rows whose marker_on_map_id matches no rowid in marker_on_map.
     */
    private void deleteMarkersOnTaskRelatedMapWithoutRelation() {
        SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getWritableDatabase(),
                "deleteMarkersOnTaskRelatedMapWithoutRelation");
        try {
            database.delete(
                    "marker_on_task_related_map",
                    "marker_on_map_id NOT IN (SELECT rowid FROM marker_on_map)",
                    null
            );
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.releaseReference();
        }
    }
	
	/*
	 * Get ALL the form ids from task, repeatedly following the nested forms until no new one is found
	 */
	private ArrayList<Long> getFormIdsFromTask(long taskId) {
		// Ids are appended in discovery order, root first; formIdsAddedIntoRecursive holds those
		// whose children were already looked up.
		ArrayList<Long> formIds = new ArrayList<Long>();
		ArrayList<Long> formIdsAddedIntoRecursive = new ArrayList<Long>();
		SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getFormIdsFromTask");
		try {
			// Get the first one directly from task
			Cursor c = database.rawQuery("SELECT form_id FROM task WHERE id = ?", new String[] { "" + taskId });
			if (c.moveToFirst()) {
				formIds.add(c.getLong(0));
			}
			c.close();
			
			boolean finished = false;
			
			do {
				int notNewForms = 0;
				// Iterates a copy because new ids are appended to formIds inside the loop, which
				// would break iteration over the live list.
				for(Long formId : (ArrayList<Long>) formIds.clone()) {
					if (!formIdsAddedIntoRecursive.contains(formId)) {
						formIdsAddedIntoRecursive.add(formId);
						
						
						// Children come from the temporary database, and the contains checks keep
						// each id once, so a cycle in owner_form_id cannot make the loop run
						// forever.
						for(Long formIdFromForm : getFormIdsFromTempForm(formId)) {
							if (!formIds.contains(formIdFromForm)) {
								formIds.add(formIdFromForm);
							}
						}
					} else {
						notNewForms++;
					}
				}
				
				// A pass ends the walk when every id in the list had already been expanded.
				// Example: root 10 with children 11 and 12 and grandchild 13 takes four passes,
				// with notNewForms 0, 1, 3 and finally 4, equal to the size 4; a missing task
				// gives size 0 and stops after one pass.
				if (formIds.size() == notNewForms) {
					finished = true;
				}
			} while(!finished);
			
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			database.releaseReference();
		}
		
		return formIds;
	}
	
	/**
	 * Returns the distinct direct children of formId, found by owner_form_id in the main database.
	 */
	private ArrayList<Long> getFormIdsFromForm(long formId) {
		ArrayList<Long> formIds = new ArrayList<Long>();
		SQLiteDatabase database = GNATDbHelper.beginTransaction(gnatHelper.getReadableDatabase(), "getFormIdsFromForm");
		try {
			Cursor c = database.rawQuery("SELECT id FROM form WHERE owner_form_id = ?", new String[] { "" + formId });
			if (c.moveToFirst()) {
				do {
					Long _formId = c.getLong(0);
					if (!formIds.contains(_formId)) {
						formIds.add(_formId);
					}
				} while(c.moveToNext());
			}
			c.close();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			database.releaseReference();
		}
		
		return formIds;
	}
	
	/**
	 * Same query as getFormIdsFromForm but against the temporary database through
	 * GNATTempDbHelper; this is the source getFormIdsFromTask walks.
	 */
	private ArrayList<Long> getFormIdsFromTempForm(long formId) {
		ArrayList<Long> formIds = new ArrayList<Long>();
		SQLiteDatabase database = GNATTempDbHelper.beginTransaction(gnatTempDbHelper.getReadableDatabase(), "getFormIdsFromTempForm");
		try {
			Cursor c = database.rawQuery("SELECT id FROM form WHERE owner_form_id = ?", new String[] { "" + formId });
			if (c.moveToFirst()) {
				do {
					Long _formId = c.getLong(0);
					if (!formIds.contains(_formId)) {
						formIds.add(_formId);
					}
				} while(c.moveToNext());
			}
			c.close();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
			database.releaseReference();
		}
		
		return formIds;
	}

}
