/*
 * A Runnable that stores a NewMainMenuActivity and nine ItemMainNavigationDrawer values in final
 * fields when it is built. When it runs, it passes the nine items in the same order to the
 * activity's _lambda$setItemsMenuDrawer$0$com_zenlavan_activities_NewMainMenuActivity method. The
 * fields are set only in the constructor, so every run delivers the same objects; it can be handed
 * to anything that executes a Runnable later.
 */
package com.zenlavan.activities;

import com.zenlavan.model.ItemMainNavigationDrawer;

public final class NewMainMenuActivity$$ExternalSyntheticLambda23 implements Runnable {
    /**
     * The activity whose method run calls; the nine item fields become that method's arguments.
     */
    public final NewMainMenuActivity f$0;
    public final ItemMainNavigationDrawer f$1;
    public final ItemMainNavigationDrawer f$2;
    public final ItemMainNavigationDrawer f$3;
    public final ItemMainNavigationDrawer f$4;
    public final ItemMainNavigationDrawer f$5;
    public final ItemMainNavigationDrawer f$6;
    public final ItemMainNavigationDrawer f$7;
    public final ItemMainNavigationDrawer f$8;
    public final ItemMainNavigationDrawer f$9;

    /**
     * Arguments are stored one to one: the n-th item goes to f$n, and run passes f$1 through f$9
     * as the first through ninth arguments.
     */
    public NewMainMenuActivity$$ExternalSyntheticLambda23(NewMainMenuActivity newMainMenuActivity, ItemMainNavigationDrawer itemMainNavigationDrawer, ItemMainNavigationDrawer itemMainNavigationDrawer2, ItemMainNavigationDrawer itemMainNavigationDrawer3, ItemMainNavigationDrawer itemMainNavigationDrawer4, ItemMainNavigationDrawer itemMainNavigationDrawer5, ItemMainNavigationDrawer itemMainNavigationDrawer6, ItemMainNavigationDrawer itemMainNavigationDrawer7, ItemMainNavigationDrawer itemMainNavigationDrawer8, ItemMainNavigationDrawer itemMainNavigationDrawer9) {
        this.f$0 = newMainMenuActivity;
        this.f$1 = itemMainNavigationDrawer;
        this.f$2 = itemMainNavigationDrawer2;
        this.f$3 = itemMainNavigationDrawer3;
        this.f$4 = itemMainNavigationDrawer4;
        this.f$5 = itemMainNavigationDrawer5;
        this.f$6 = itemMainNavigationDrawer6;
        this.f$7 = itemMainNavigationDrawer7;
        this.f$8 = itemMainNavigationDrawer8;
        this.f$9 = itemMainNavigationDrawer9;
    }

    @Override
    public final void run() {
        // Any exception thrown by the called method propagates out of run to whatever executes
        // this Runnable.
        this.f$0._lambda$setItemsMenuDrawer$0$com_zenlavan_activities_NewMainMenuActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9);
    }
}
