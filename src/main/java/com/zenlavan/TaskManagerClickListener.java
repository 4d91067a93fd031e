/*
 * Dialog click listener that holds a TaskManager; its onClick does nothing.
 */
package com.zenlavan;

import android.content.DialogInterface;

class TaskManagerClickListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(final DialogInterface dialog, final  int id){
    
  }

	TaskManagerClickListener(TaskManager taskManager) 
	{
		owner = taskManager;
	}
	
	final TaskManager owner;
}
