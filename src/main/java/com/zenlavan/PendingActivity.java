package com.zenlavan;

import java.util.Calendar;

/**
 * Lapsed Activities:
 * ------------------
 * Are the activities created from the server to the client,
 * to be executed from the client device (smartphone or tablet).
 *
 * The major activity is the download of a file from the server to the device.
 */
public class PendingActivity {

    /**
     * Unique identifier for the lapsing activity
     */
    private long id;

    /**
     * Download file name on server in lapsing activity
     */
    private String fileName;

    /**
     * Checksum of file to download.
     */
    private String md5;

    /**
     * Directory where the file will be downloaded.
     */
    private String location;

    /**
     * true to indicate if the downloading file is compressed.
     */
    private boolean compressed;

    /**
     * Command to execute on activity ending.
     */
    private String command;

    /**
     * V5 command to execute on activity ending.
     */
    private String commandV5;

    /**
     * Backup file name.
     */
    private String backupFileName;

    /**
     * Set flag of Reload Maps
     */
    private boolean reloadMaps;

    /**
     * Set flag of Mobile Data Download Allowed
     */
    private boolean mobileDataDownloadAllowed;

    /**
     * Date to download the pending activity
     */
    private Calendar downloadDate;

    /**
     * Set flag of Send Credentials
     */
    private boolean sendCredentials;

    /**
     * The id is kept as given. insertPendingActivity never writes it; the table assigns the row
     * id, so a stored id is only known after loading the activity back by id.
     */
    public PendingActivity(long id, String fileName, String fileMd5, String location, boolean compressed,
                           String command, String commandV5, String backupFileName, boolean reloadMaps,
                           boolean mobileDataDownloadAllowed, Calendar downloadDate, boolean sendCredentials){

        this.id = id;
        this.fileName = fileName;
        this.md5 = fileMd5;
        this.location = location;
        this.compressed = compressed;
        this.command = command;
        this.commandV5 = commandV5;
        this.backupFileName = backupFileName;
        this.reloadMaps = reloadMaps;
        this.mobileDataDownloadAllowed = mobileDataDownloadAllowed;
        this.downloadDate = downloadDate;
        this.sendCredentials = sendCredentials;
    }

    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Returns the path exactly as received. This is the value stored in file_name and matched by
     * existsPendingActivity.
     */
    public String getServerFileName() {
        return fileName;
    }

    /**
     * Keeps only the part after the last '/'. For example, "maps/region/file.zip" gives
     * "file.zip". A name with no '/' is returned whole, because lastIndexOf gives -1 and -1 + 1 is
     * 0. fileName must not be null.
     */
    public String getLocalFileName() {
        return fileName.substring(fileName.lastIndexOf('/')+1);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMd5() {

        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommandV5() {
        return commandV5;
    }

    public void setCommandV5(String commandV5) {
        this.commandV5 = commandV5;
    }

    public String getBackupFileName() {
        return backupFileName;
    }

    public void setBackupFileName(String backupFileName) {
        this.backupFileName = backupFileName;
    }

    public void setReloadMaps(boolean reloadMaps) {
        this.reloadMaps = reloadMaps;
    }

    public boolean needReloadMaps() {
        return this.reloadMaps;
    }

    public void setMobileDataDownloadAllowed(boolean mobileDataDownloadAllowed) {
        this.mobileDataDownloadAllowed = mobileDataDownloadAllowed;
    }

    public boolean getMobileDataDownloadAllowed() {
        return mobileDataDownloadAllowed;
    }

    /**
     * Returns the stored Calendar itself, not a copy, so changing it changes this activity's date.
     */
    public Calendar getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(Calendar downloadDate) {
        this.downloadDate = downloadDate;
    }

    public void setSendCredentials(boolean sendCredentials) {
        this.sendCredentials = sendCredentials;
    }

    public boolean needSendCredentials()
    {
        return this.sendCredentials;
    }

    @Override
    public String toString() {
        return "PendingActivity [id=" + id + ", fileName=" + fileName + ", md5=" + md5 + ", location=" + location + ", compressed=" + compressed + ", command="
                + command + ", commandV5=" + commandV5 + ", backupFileName=" + backupFileName + ", reloadMaps=" + reloadMaps + ", mobileDataDownloadAllowed=" + mobileDataDownloadAllowed + ", downloadDate=" + downloadDate + ", sendCredentials=" + sendCredentials + "]";
    }
}
