/*
 * Defines the command names that executeActionExpression compares with the text before '[' in each
 * command[attribute](parameters) part; a name not in this list is only logged there.
 */
package com.zenlavan.actionExpressions;

@SuppressWarnings({"UnusedDeclaration", "unused"})
public class JsCommander {
 // Takes parameters only, as do set_marker, set_marker_on_task, set_marker_on_gps, print,
 // show_alert, execute and the two task setters.
 public static final String COMMAND_SET_HEADER = "set_header";
 public static final String COMMAND_CREATE_VARIABLE = "create_variable";
 public static final String COMMAND_SET_VARIABLE = "set_variable";
 public static final String COMMAND_SET_GLOBAL_VARIABLE = "set_global_variable";
 public static final String COMMAND_SET_MARKER = "set_marker";
 public static final String COMMAND_SET_MARKER_ON_TASK = "set_marker_on_task";
 public static final String COMMAND_SET_MARKER_ON_GPS = "set_marker_on_gps";
 public static final String COMMAND_PRINT = "print";
 // Uses neither attribute nor parameters, like refresh_related_markers and set_disabled_all, so
 // save_form[]() is enough.
 public static final String COMMAND_SAVE_FORM = "save_form";
 public static final String COMMAND_SET_SEQUENCE_ON_LV = "set_sequence_on_lv";
 public static final String COMMAND_REFRESH_RELATED_MARKERS = "refresh_related_markers";
 public static final String COMMAND_SHOW_ALERT = "show_alert";
 public static final String COMMAND_EXECUTE = "execute";
 public static final String COMMAND_SET_DISABLED_ALL = "set_disabled_all";
 public static final String COMMAND_SET_ENABLED = "set_enabled";
 public static final String COMMAND_SET_LOCATION = "set_location";
 public static final String COMMAND_SET_VALUE = "set_value";
 public static final String COMMAND_SET_TASK_TEXT_TO_SEARCH = "set_task_text_to_search";
 public static final String COMMAND_SET_TASK_ADDRESS = "set_task_address";
 public static final String COMMAND_SET_REGEX_VALIDATOR = "set_regex_validator";
 // The only command that reads the attribute alone.
 public static final String COMMAND_CLEAR_VALUE = "clear_value";
 public static final String COMMAND_SET_VISIBLE = "set_visible";
 public static final String COMMAND_PUSH_BACK = "push_back";
 public static final String COMMAND_ALLOW_ADDITION = "allow_addition";
 public static final String COMMAND_ALLOW_REMOVAL = "allow_removal";
 public static final String COMMAND_SUM_COLUMN_AND_SET_VARIABLE = "sum_column_and_set_variable";
 public static final String COMMAND_SET_MARKER_FROM_CONTROL = "set_marker_from_control";
}
