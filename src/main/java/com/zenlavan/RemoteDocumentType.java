/*
 * Holds a document type's name and display name and, for remote tasks, a RemoteTaskTypeDef. The
 * constructor chosen sets isRemoteTask, which is true only with the one that takes a definition.
 */
package com.zenlavan;

import com.zenlavan.db.table.RemoteTaskTypeDef;

public class RemoteDocumentType {

    private String name;
    private String displayName;
    private boolean isRemoteTask;
    private RemoteTaskTypeDef definition;

    public RemoteDocumentType(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
        this.isRemoteTask = false;
        this.definition = null;
    }

    public RemoteDocumentType(String name, String displayName, RemoteTaskTypeDef definition) {
        this.name = name;
        this.displayName = displayName;
        this.isRemoteTask = true;
        this.definition = definition;
    }

    public String getName() {
        return this.name;
    }

    // Does nothing; the name is only set by the constructors.
    public void setName(String name) {
    }

    public String getDisplayName() {
        return this.displayName;
    }

    // Does nothing; the display name is only set by the constructors.
    public void setDisplayName(String displayName) {
    }

    public boolean isRemoteTask() {
        return this.isRemoteTask;
    }

    /**
     * The flag and the definition can each be changed after construction, and nothing here keeps
     * them consistent with each other.
     */
    public void setIsRemoteTask(boolean isRemoteTask) {
        this.isRemoteTask = isRemoteTask;
    }

    public RemoteTaskTypeDef getDefinition() {
        return this.definition;
    }

    public void setDefinition(RemoteTaskTypeDef definition) {
        this.definition = definition;
    }

    @Override
    public String toString() {
        // Shows the display name followed by the task flag; for example, a display name of
        // Invoices built without a definition gives Invoices(task: false).
        return this.displayName + "(task: " + this.isRemoteTask + ")";
    }
}
