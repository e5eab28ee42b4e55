/*
 * Classifies the topmost tracked window as a menu, popup, form or regular screen, builds a name
 * for it, and reports it through ScreenReporter only when that name and type differ from the last
 * accepted screen. detectScreen scans WindowTracker records from the end and picks a type from the
 * window's owner, its original callback and counts of visible views. It then builds the name from
 * list-item texts for a menu, from dialog title, message and button texts for a popup, or from the
 * current activity's class name otherwise. setCurrentScreen keeps the last name, type, reference
 * and offset on the singleton returned by getInstance. It acts as the gate, so repeated detections
 * of an unchanged screen report nothing.
 */
package app.analytics;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.touch.ScreenReporter;
import app.touch.ScreenType;
import app.touch.ViewUtils;
import app.touch.WindowRecord;
import app.touch.WindowTracker;
import app.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class ScreenDetector {

    private static final String TAG = "appcam";
    /**
     * Name of the last screen accepted by setCurrentScreen; new names are compared against it to
     * suppress duplicate reports.
     */
    public String screenName;

    public ScreenType screenType;

    /**
     * Weak reference to the object last passed to setCurrentScreen; it is null until the first
     * accepted screen, so the first call is always accepted.
     */
    public WeakReference screenRef;
    /**
     * Left edge of the last accepted screen's visible rect, or 0 when no location was given.
     */
    public int offsetX = 0;

    /**
     * Top edge of the last accepted screen's visible rect, or 0 when no location was given.
     */
    public int offsetY = 0;

    /**
     * Shared detector created lazily by getInstance.
     */
    public static ScreenDetector instance;

    /**
     * Reads the current WindowTracker records, so it depends on windows having been recorded
     * first; with no usable record it logs an error and changes no state.
     */
    public void detectScreen() throws IllegalAccessException, JSONException {
        WindowTracker tracker = WindowTracker.getInstance();
        // With an empty list the index is -1, the loop is skipped and record stays null.
        int index = tracker.records.size() - 1;
        // We start from the last window because it is the topmost one
        WindowRecord record = null;
        while (index >= 0) {
            record = tracker.records.get(index);
            if (record != null) {
                break; // we found top most reference to a window
            }
            index--;
        }
        // Stays regular unless one of the owner and callback combinations below changes it; an
        // owner that is none of Menu, Window or PopupWindow, including null, stays regular.
        ScreenType type = ScreenType.SCREEN_REGULAR;
        if (record != null) {
            Object windowOwner = record.owner.get();
            if (windowOwner instanceof Menu) {
                type = ScreenType.SCREEN_MENU;
            } else if (windowOwner instanceof Window) {
                Window.Callback originalCallback = record.originalCallback;
                if (originalCallback instanceof Activity) {
                    int editTextCount = ViewUtils.countVisibleViews(record.getView(), EditText.class);
                    // An activity window is a form only with more than two visible EditTexts and
                    // one to four visible Buttons; for example, 3 fields with 2 buttons give a
                    // form, while 3 fields with 5 buttons stay regular.
                    if (editTextCount > 2) {
                        int buttonCount = ViewUtils.countVisibleViews(record.getView(), Button.class);
                        if (buttonCount > 0 && buttonCount < 5) {
                            type = ScreenType.SCREEN_FORM;
                        }
                    }
                } else if (ViewUtils.isDialogCallback(originalCallback) && !(originalCallback instanceof TimePickerDialog) && !(originalCallback instanceof DatePickerDialog)) {
                    int listViewCount = ViewUtils.countVisibleViews(record.getView(), AbsListView.class);
                    if (listViewCount > 0) {
                        // we found a list, treat this like a menu
                        type = ScreenType.SCREEN_MENU;
                    } else {
                        // we found a dialog, treat this like a popup
                        type = ScreenType.SCREEN_POPUP;
                    }
                }
            } else if (windowOwner instanceof PopupWindow) {
                // we found a popup window
                type = ScreenType.SCREEN_MENU;
            }
        } else {
            Utils.logError(TAG, "Cannot detect top most window");
            return;
        }

        switch (type) {
            case SCREEN_MENU:
                // The record's view is the root for both the location rect and the list search.
                View decorView = record.getView();
                Rect location = ViewUtils.getVisibleRect(decorView);
                List<View> listViews = ViewUtils.findViewsOfClass(decorView, AbsListView.class);
                View visibleListView = null;
                // Takes the first list view that is shown and has positive width and height; if
                // there is none, no menu is reported.
                if (!listViews.isEmpty()) {
                    Iterator<View> it = listViews.iterator();
                    while (it.hasNext()) {
                        View view = it.next();
                        if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
                            visibleListView = view;
                            break;
                        }
                    }
                }


                if (visibleListView == null) {
                    Utils.log(TAG, "Ignoring menu detection because can't find any visible list view");
                    return;
                }
                List<String> data = new ArrayList<String>();
                // We found a menu, track its items
                Iterator<View> it = listViews.iterator();
                // Collects the non-empty text of every TextView under each child of every visible
                // list, in order; only rows currently attached as children are read, and a row
                // with several TextViews adds several entries.
                while (it.hasNext()) {
                    View view = it.next();
                    if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0) {
                        AbsListView lv = (AbsListView) view;
                        for (int i = 0; i < lv.getChildCount(); i++) {
                            Iterator<TextView> tvs = ViewUtils.findViewsOfClass(lv.getChildAt(i), TextView.class).iterator();
                            while (tvs.hasNext()) {
                                TextView tv = tvs.next();
                                String text = tv.getText().toString();
                                if (!TextUtils.isEmpty(text)) {
                                    data.add(text);
                                }
                            }
                        }
                    }
                }

                // Reserves about 50 characters per collected text.
                StringBuilder builder = new StringBuilder(data.size() * 50);
                Iterator<String> strings = data.iterator();
                while (strings.hasNext()) {
                    String str = strings.next();
                    builder.append(str).append(",");
                }

                // Drops the trailing comma; for example, texts Open and Save give Menu(Open,Save),
                // and with no texts the name is Menu().
                if (builder.length() > 0) {
                    builder.setLength(builder.length() - 1);
                }

                String menuName = String.format("Menu(%s)", builder.toString());
                // Reports only when setCurrentScreen accepts the menu as new; the rect's top-left
                // becomes the offset.
                if (setCurrentScreen(record, menuName, ScreenType.SCREEN_MENU, location)) {
                    ScreenReporter.getInstance().report(menuName, ScreenType.SCREEN_MENU, data, location);
                }

                break;
            case SCREEN_POPUP:
                // we found a popup window we should check its context buttons and title
                Window.Callback originalCallback = record.originalCallback;
                // True only when the owner is a Window and the callback is one
                // ViewUtils.isDialogCallback accepts.
                boolean isValidWindow = !(!(record.owner.get() instanceof Window) || !ViewUtils.isDialogCallback(record.originalCallback));

                if (isValidWindow && ViewUtils.isDialogCallback(originalCallback)) {// we found a dialog, track its buttons

                    Window dialogWindow;
                    List<View> buttons = ViewUtils.findViewsOfClass(record.getView(), Button.class);
                    // The title comes from mTitle on the mAlert value, both looked up through
                    // Utils.getFieldValue; it stays empty unless mTitle is a CharSequence.
                    Object mAlert = Utils.getFieldValue(originalCallback, "mAlert");

                    Object oTitle = Utils.getFieldValue(mAlert, "mTitle");
                    String title = "";
                    if (oTitle instanceof CharSequence) {
                        title = oTitle.toString();
                    }

                    // The owner is read again; if it is no longer a Window, detection ends without
                    // reporting.
                    Object owner = record.owner.get();
                    if (owner instanceof Window) {
                        dialogWindow = (Window) owner;
                    } else {
                        return;
                    }

                    String description = "";
                    // The message comes from the android.R.id.message view; if that view is
                    // absent, the description is empty.
                    TextView tvDescription = (TextView) dialogWindow.findViewById(android.R.id.message);
                    if (tvDescription != null) {
                        description = tvDescription.getText().toString();
                    }

                    List<String> buttonTexts = new ArrayList<String>();
                    for (View button : buttons) {
                        // Only buttons that are shown with positive size are listed; the cast
                        // holds because Button extends TextView.
                        if (button != null && button.isShown() && button.getWidth() > 0 && button.getHeight() > 0) {
                            buttonTexts.add(((TextView) button).getText().toString());
                        }
                    }

                    Rect popupLocation = ViewUtils.getVisibleRect(record.getView());

                    // Title and message are joined with no separator; for example, Delete and
                    // Sure? give DeleteSure?.
                    String popupName = title + description;
                    if (setCurrentScreen(record, popupName, ScreenType.SCREEN_POPUP, popupLocation)) {
                        ScreenReporter.getInstance().report(popupName, ScreenType.SCREEN_POPUP, buttonTexts, popupLocation);
                    } else {
                        // An unchanged popup returns here, so the log below fires only for newly
                        // accepted popups.
                        return;
                    }


                    Utils.log("Found new auto screen: %s", popupName);
                } else {
                    Utils.log(TAG, "Ignoring popup detection because not a valid dialog");
                }

                break;
            case SCREEN_FORM:
            case SCREEN_REGULAR:
            default:
                Activity activity = null;
                // Forms and regular screens are named by the activity in Session.activityRef, not
                // by the record; nothing is reported when it is null or cleared.
                if (Session.activityRef != null) {
                    activity = (Activity) Session.activityRef.get();
                }

                if (activity != null) {
                    // The activity's canonical class name is the name for both forms and regular
                    // screens; because type is also compared, a switch between form and regular on
                    // the same activity still reports.
                    String screenName = activity.getClass().getCanonicalName();
                    // No location is passed, so the offsets reset to 0.
                    if (setCurrentScreen(record, screenName, type, null)) {
                        ScreenReporter.getInstance().report(screenName, type, null, null);
                    }
                }
                break;
        }
    }

    /**
     * Creates the instance once under the class lock; every caller shares it and so shares the
     * last-screen state.
     */
    public static ScreenDetector getInstance() {
        synchronized (ScreenDetector.class) {
            synchronized (ScreenDetector.class) {
                if (instance == null) {
                    instance = new ScreenDetector();
                }
            }
            return instance;
        }
    }

    /**
     * Returns false when the name and type equal the current ones while a reference is held;
     * otherwise it stores a weak reference to screenRef, the name, the type and the offsets, then
     * returns true. For example, two calls with Menu(A,B) and SCREEN_MENU give true and then
     * false.
     */
    public final boolean setCurrentScreen(Object screenRef, String screenName, ScreenType screenType, Rect location) {
        if (this.screenName != null && this.screenRef != null && this.screenName.equals(screenName) && this.screenType == screenType) {
            return false;
        } else {
            this.screenRef = new WeakReference(screenRef);
            this.screenName = screenName;
            this.screenType = screenType;
            if (location != null) {
                this.offsetX = location.left;
                this.offsetY = location.top;
            } else {
                this.offsetX = 0;
                this.offsetY = 0;
            }
            return true;
        }
    }
    /**
     * Returns the ordinal of the current type, or -1 before any screen is accepted.
     */
    public int getScreenType() {
        return screenType == null ? -1:screenType.ordinal();
    }

}
