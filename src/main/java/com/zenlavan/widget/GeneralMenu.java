/*
 * Wraps an activity's options menu. The constructor inflates general_options into the given menu,
 * and preparing the menu and handling item clicks are both passed to a GeneralMenuActions bound to
 * the same activity. Constructing it twice on one menu inflates the items twice.
 */
package com.zenlavan.widget;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.zenlavan.gnatmobile5.R;

public class GeneralMenu {

    private Activity activity;
    private Menu menu;

    private GeneralMenuActions actions;

    public GeneralMenu(Activity activity, Menu menu) {
        this.activity = activity;
        this.menu = menu;

        this.actions = new GeneralMenuActions(activity);

        this.init();
    }

    private void init() {
        this.activity.getMenuInflater().inflate(R.menu.general_options, this.menu);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        this.actions.prepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns whatever GeneralMenuActions reports, so only items it handles count as consumed.
        return this.actions.onItemClick(item);
    }

    public Menu getMenu() {
        return menu;
    }
}
