/*
 * Each static method returns the class of one screen, and callers build their Intents from it, as
 * MapActivityActions does with getMapActivity. The class holds no state and starts nothing itself.
 * A screen that other screens open can therefore be replaced by changing one return here, without
 * touching its callers.
 */
package net.norlalix.plus.activities;

import android.app.Activity;

import com.zenlavan.activities.CentralityMessageListActivity;
import com.zenlavan.activities.ChangeUserPasswordActivity;
import com.zenlavan.activities.CrewDialogActivity;
import com.zenlavan.activities.FormDataActivity;
import com.zenlavan.activities.GlobalVariablesActivity;
import com.zenlavan.activities.LoginActivity;
import com.zenlavan.activities.NoticeAndServiceActivity;
import com.zenlavan.activities.UserActivityLogListActivity;

import net.norlalix.plus.activities.search.SearchActivity;

/**
 * The screens other screens open, in one place.
 */
public class OsmandIntents {

	public static Class<? extends Activity> getMapActivity() {
		return MapActivity.class;
	}

	public static Class<? extends Activity> getSearchActivity() {
		return SearchActivity.class;
	}

	public static Class<? extends Activity> getFormDataActivity() {
		return FormDataActivity.class;
	}

	public static Class<? extends Activity> getLoginActivity() {
		return LoginActivity.class;
	}

	public static Class<? extends Activity> getSettingsActivity() {
		return SettingsActivity.class;
	}

	public static Class<? extends Activity> getGlobalVariables() {
		return GlobalVariablesActivity.class;
	}

	public static Class<? extends Activity> getCrewConfigurationActivity() {
		return CrewDialogActivity.class;
	}

	public static Class<? extends Activity> getChangeUserPasswordActivity() {
		return ChangeUserPasswordActivity.class;
	}

	public static Class<? extends Activity> getUserActivityLogActivity() {
		return UserActivityLogListActivity.class;
	}

	public static Class<? extends Activity> getCentralityMessageListActivity() {
		return CentralityMessageListActivity.class;
	}

	/**
	 * Unlike the others, this returns the exact class type rather than a wildcard, so a caller can
	 * store it in a Class<NoticeAndServiceActivity> variable.
	 */
	public static Class<NoticeAndServiceActivity> getNoticeAndServiceActivity() {
		return NoticeAndServiceActivity.class;
	}
}
