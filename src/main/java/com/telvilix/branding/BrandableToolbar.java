/*
 * A Toolbar that asks the shared Branding singleton to restyle it once any of its three
 * constructors finishes, and that also brands the check boxes and radio buttons of its overflow
 * menu after the menu opens. Reaching those widgets takes reflection on appcompat internals: the
 * menu view, then its presenter, then the presenter's overflow popup, then that popup's list view.
 * A background thread polls the presenter until the popup exists or is no longer pending. It then
 * posts to the list view so every view change runs on the UI thread. Any reflection or view
 * failure is caught and ignored, so the menu still opens, just unbranded.
 */
package com.telvilix.branding;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.telvilix.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Brandable style for Toolbar.
 * Also brands the check boxes and radio buttons of the overflow menu.
 */

public class BrandableToolbar extends  Toolbar implements
BrandableItem{

    public BrandableToolbar(Context context) {
        super(context);
        applyBranding();
    }

    public BrandableToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyBranding();
    }

    public BrandableToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyBranding();
    }

    /**
     * Called from every constructor after super has built the toolbar; Branding decides which
     * styling to apply.
     */
    @Override
    public void applyBranding() {
        Branding.getInstance().applyBranding(this);
    }

    /**
     * The value from super is returned unchanged, and the overflow widgets are only branded when
     * super reports that the menu was shown.
     */
    @Override
    public boolean showOverflowMenu() {
        boolean result = super.showOverflowMenu();
        if(result) {
            try {
                // The private field is looked up by its exact name, so if appcompat renames it,
                // getDeclaredField throws and the outer catch skips all overflow branding.
                final Field mMenuViewField = Toolbar.class.getDeclaredField("mMenuView");
                mMenuViewField.setAccessible(true);
                ActionMenuView mMenuView = (ActionMenuView) mMenuViewField.get(this);
                final Field mPresenterField = ActionMenuView.class.getDeclaredField("mPresenter");
                mPresenterField.setAccessible(true);
                // The presenter type is loaded by its class name and reached only through
                // reflection, so it is held as a plain Object.
                final Class<?> actionMenuPresenterClass = Class.forName("androidx.appcompat.widget.ActionMenuPresenter");
                final Object presenter = actionMenuPresenterClass.cast(mPresenterField.get(mMenuView));
                
                // The popup can still be null when showOverflowMenu returns, so the wait runs on a
                // new thread and the UI thread is never blocked while polling.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            final Field mOverflowPopupField = actionMenuPresenterClass.getDeclaredField("mOverflowPopup");
                            mOverflowPopupField.setAccessible(true);
                            final Method isPendingMethod = actionMenuPresenterClass.getDeclaredMethod("isOverflowMenuShowPending");
                            MenuPopupHelper mOverflowPopup = (MenuPopupHelper) mOverflowPopupField.get(presenter);
                            // Polling stops once the menu is neither opening nor showing.
                            boolean pending = true;
                            // Each pass sleeps 100 ms before reading again, so a popup that is
                            // assigned after 250 ms is first seen on the third pass.
                            while (mOverflowPopup == null && pending) {
                                SystemClock.sleep(100);
                                pending = (Boolean) isPendingMethod.invoke(presenter);
                                mOverflowPopup = (MenuPopupHelper) mOverflowPopupField.get(presenter);
                            }
                            // The loop also ends when nothing is pending, and a popup that is
                            // still null then means there is nothing to brand.
                            if (mOverflowPopup == null) {
                                return;
                            }

                            // getListView is invoked by reflection and made accessible before the
                            // call.
                            final Method getListViewMethod = MenuPopupHelper.class.getDeclaredMethod("getListView");
                            getListViewMethod.setAccessible(true);
                            final ListView listView = (ListView) getListViewMethod.invoke(mOverflowPopup);

                            // The popup was shown before its field was set, so this post runs on
                            // the UI thread after its first layout and sees the attached rows.
                            listView.post(new Runnable() { public void run() {
                            // Failures inside the posted runnable run on the UI thread and are
                            // swallowed here, so they cannot crash the app.
                            try {
                            // Only attached rows have child views; child i shows the item at
                            // the first visible position plus i.
                            int first = listView.getFirstVisiblePosition();

                            // Apply branding to check boxes and radio buttons
                            for (int i = 0; i < listView.getChildCount(); i++) {
                                // With a first visible position of 3, child 0 shows adapter item
                                // 3; the cast assumes that every adapter item is a MenuItem.
                                MenuItem menuItem = (MenuItem) listView.getItemAtPosition(first + i);
                                // Items that are not checkable, or are hidden, have no check box
                                // or radio button worth branding and are skipped.
                                if (menuItem.isCheckable() && menuItem.isVisible()) {
                                    View listItem = listView.getChildAt(i);
                                    // A row can hold either widget, so both ids are looked up and
                                    // whichever one is missing stays null and is skipped.
                                    final CheckBox checkbox = listItem.findViewById(R.id.checkbox);
                                    final RadioButton radio = listItem.findViewById(R.id.radio);
                                    if (checkbox != null) {
                                        // View changes must run on the UI thread, so each branding
                                        // call is posted to the list view.
                                        listView.post(new Runnable() { public void run() {
                                            Branding.getInstance().applyBranding(checkbox);
                                        }});
                                    }
                                    if (radio != null) {
                                        listView.post(new Runnable() { public void run() {
                                            Branding.getInstance().applyBranding(radio);
                                        }});
                                    }
                                }
                            }
                            } catch (Exception e) {
                            }
                            }});
                        } catch (Exception e) {
                        }
                    }
                }.start();
            } catch (Exception e) {
            }
        }
        // The result reports only whether the menu was shown, because the branding work finishes
        // later on the other thread.
        return result;
    }
}
