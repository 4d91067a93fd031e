/*
 * Sends error and warning messages to the application's event receivers as terminal events,
 * casting the application context to OsmandApplication on every call. The Exception overloads
 * first turn the exception into text. That text is its toString, then one indented "at" line per
 * stack frame, then, if there is a cause, a "Caused by:" header and that cause's frames in the
 * same form. Only the direct cause is printed, and a cause of that cause is never followed.
 */
package com.zenlavan;

import android.content.Context;

import net.norlalix.plus.OsmandApplication;

public class RemoteLog {

    /**
     * The context's application object must be an OsmandApplication, or the cast throws
     * ClassCastException.
     */
    public static void error(Context context, String message){
        ((OsmandApplication) context.getApplicationContext()).getEventsReceivers().insertTerminalEvent(EventsReceivers.EVENT_ERROR, message);
    }

    public static void error(Context context, Exception exception){
        ((OsmandApplication) context.getApplicationContext()).getEventsReceivers().insertTerminalEvent(EventsReceivers.EVENT_ERROR, getFormattedException(exception));
    }

    public static void warning(Context context, String message){
        ((OsmandApplication) context.getApplicationContext()).getEventsReceivers().insertTerminalEvent(EventsReceivers.EVENT_WARNING, message);
    }

    public static void warning(Context context, Exception exception){
        ((OsmandApplication) context.getApplicationContext()).getEventsReceivers().insertTerminalEvent(EventsReceivers.EVENT_WARNING, getFormattedException(exception));
    }

    private static String getFormattedException(Exception e) {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(e.toString());
        stringBuilder.append('\n');
        stringBuilder.append(getFormattedStackTraceArray(e.getStackTrace()));

        if(e.getCause() != null){
            Throwable cause = e.getCause();
            stringBuilder.append("Caused by: ");
            stringBuilder.append(e.getCause());
            stringBuilder.append('\n');
            stringBuilder.append(getFormattedStackTraceArray(cause.getStackTrace()));
        }

        return stringBuilder.toString();
    }

    private static String getFormattedStackTraceArray(StackTraceElement[] stackTraceElements){

        StringBuilder stringBuilder = new StringBuilder();

        for(StackTraceElement element : stackTraceElements){

            stringBuilder.append("        at ");
            stringBuilder.append(element.getClassName());
            stringBuilder.append(".");
            stringBuilder.append(element.getMethodName());
            stringBuilder.append("(");

            // Native frames carry no file or line, so the text "Native Method" is written in their
            // place, as in the standard Java trace layout.
            if(element.isNativeMethod()){
                stringBuilder.append("Native Method");
            }else{
                // If the frame has no file name, getFileName returns null and StringBuilder
                // appends the text "null".
                stringBuilder.append(element.getFileName());
                stringBuilder.append(":");
                stringBuilder.append(element.getLineNumber());
            }

            stringBuilder.append(")");
            stringBuilder.append('\n');
        }
        return stringBuilder.toString();
    }

}
