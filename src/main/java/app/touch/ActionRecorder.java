package app.touch;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import app.util.SdkUtils;

import app.analytics.ScreenDetector;
import app.analytics.Session;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds "interaction" events as JSON and passes them to SdkUtils.recordEvent. Nothing is built
 * while the SDK is not running.
 */
public class ActionRecorder {

    public static ActionRecorder instance;

    public synchronized static ActionRecorder getInstance() {
        synchronized (ActionRecorder.class) {
            if (instance == null) {
                instance = new ActionRecorder();
            }
        }
        return instance;
    }

    /**
     * time is the wall-clock time of the action and goes into "$time". Keyboard show and hide
     * events carry only page, screen and rotation fields. Other actions add empty widget fields
     * and, when given, the start and end points.
     */
    public void recordAction(ActionType actionType, MotionEvent fromEvent, MotionEvent toEvent,
                                    long time) {
        if (!SdkUtils.isSdkRunning()) {
            SdkUtils.log("appcam", "sdk was not running!");
            return;
        }

        if (actionType == ActionType.ACTION_KEYBOARD_SHOW
                || actionType == ActionType.ACTION_KEYBOARD_HIDE) {
            JSONObject eventData = new JSONObject();
            try {
                eventData.put("$time", time);
                String pageName = SdkUtils.getPageName();
                if (pageName != null) {
                    eventData.put("$page_name", pageName);
                } else {
                    eventData.put("$page_name", "");
                }
                eventData.put("$page_title", getActivityTitle());
                eventData.put("$screen_name", ScreenDetector.getInstance().screenName);
                eventData.put("screen_type", ScreenDetector.getInstance().getScreenType());
                // widget_type is the enum ordinal, so reordering ActionType changes the recorded
                // values.
                eventData.put("widget_type", actionType.ordinal());
                eventData.put("rotation_angle",
                        rotationDegrees(DisplayManager.provider.getRotation(true)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // In this branch the event is recorded even if a put failed, possibly with fewer
            // fields.
            SdkUtils.log("appaction", "record action:" + eventData.toString());
            SdkUtils.recordEvent("interaction", eventData);
        } else {
            JSONObject eventData = new JSONObject();
            try {
                eventData.put("$time", time);
                String pageName = SdkUtils.getPageName();
                if (pageName != null) {
                    eventData.put("$page_name", pageName);
                } else {
                    eventData.put("$page_name", "");
                }
                eventData.put("$page_title", getActivityTitle());
                eventData.put("$screen_name", ScreenDetector.getInstance().screenName);
                eventData.put("screen_type", ScreenDetector.getInstance().getScreenType());
                eventData.put("widget_title", "");
                eventData.put("widget_type", actionType.ordinal());
                eventData.put("widget_value", "");
                eventData.put("rotation_angle",
                        rotationDegrees(DisplayManager.provider.getRotation(false)));
                if (fromEvent != null) {
                    int offsetX = ScreenDetector.getInstance().offsetX;
                    int offsetY = ScreenDetector.getInstance().offsetY;
                    SdkUtils.log("appaction", "tap on screen:("
                            + (offsetX) + ", " + (offsetY)
                            + ")");
                    // The ScreenDetector offsets are added before rotation, so rotation applies to
                    // the shifted point.
                    float[] fromPoint = rotatePoint(fromEvent.getX() + (float) offsetX,
                            fromEvent.getY() + (float) offsetY);
                    eventData.put("from_point_x", fromPoint[0]);
                    eventData.put("from_point_y", fromPoint[1]);
                }
                if (toEvent != null) {
                    int offsetX = ScreenDetector.getInstance().offsetX;
                    int offsetY = ScreenDetector.getInstance().offsetY;
                    SdkUtils.log("appaction", "tap on screen:("
                            + (offsetX) + ", " + (offsetY)
                            + ")");
                    float[] toPoint = rotatePoint(toEvent.getX() + (float) offsetX,
                            toEvent.getY() + (float) offsetY);
                    eventData.put("to_point_x", toPoint[0]);
                    eventData.put("to_point_y", toPoint[1]);
                }
                if (fromEvent != null && toEvent != null) {
                    // This is the span between the two events' own timestamps in milliseconds,
                    // unlike "$time". For example, a down at 5000 and an up at 5350 give 350.
                    eventData.put("duration", toEvent.getEventTime() - fromEvent.getEventTime());
                }
                // Recording sits inside the try here, so a JSONException drops the whole event.
                SdkUtils.log("appaction", "record action:" + eventData.toString());
                SdkUtils.recordEvent("interaction", eventData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void recordInputAction(ActionType actionType, String widgetTitle, String widgetValue,
                                         MotionEvent fromEvent, long time) {
        if (!SdkUtils.isSdkRunning()) {
            SdkUtils.log("appcam", "sdk was not running!");
            return;
        }
        if (actionType == ActionType.ACTION_KEYBOARD_SHOW
                || actionType == ActionType.ACTION_KEYBOARD_HIDE) {
            JSONObject eventData = new JSONObject();
            try {
                eventData.put("$time", time);
                String pageName = SdkUtils.getPageName();
                if (pageName != null) {
                    eventData.put("$page_name", pageName);
                } else {
                    eventData.put("$page_name", "");
                }

                eventData.put("$page_title", getActivityTitle());
                eventData.put("$screen_name", ScreenDetector.getInstance().screenName);
                eventData.put("screen_type", ScreenDetector.getInstance().getScreenType());

                eventData.put("widget_type", actionType.ordinal());
                eventData.put("rotation_angle",
                        rotationDegrees(DisplayManager.provider.getRotation(true)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SdkUtils.log("appaction", "record action:" + eventData.toString());
            SdkUtils.recordEvent("interaction", eventData);
        } else {
            JSONObject eventData = new JSONObject();
            try {
                eventData.put("$time", time);
                String pageName = SdkUtils.getPageName();
                if (pageName != null) {
                    eventData.put("$page_name", pageName);
                } else {
                    eventData.put("$page_name", "");
                }
                eventData.put("$page_title", getActivityTitle());
                eventData.put("$screen_name", ScreenDetector.getInstance().screenName);
                eventData.put("screen_type", ScreenDetector.getInstance().getScreenType());
                eventData.put("widget_title", widgetTitle);
                eventData.put("widget_type", actionType.ordinal());
                eventData.put("widget_value", widgetValue);
                eventData.put("rotation_angle",
                        rotationDegrees(DisplayManager.provider.getRotation(true)));
                if (fromEvent != null) {
                    int offsetX = ScreenDetector.getInstance().offsetX;
                    int offsetY = ScreenDetector.getInstance().offsetY;
                    float[] fromPoint = rotatePoint(fromEvent.getX() + (float) offsetX,
                            fromEvent.getY() + (float) offsetY);
                    eventData.put("from_point_x", fromPoint[0]);
                    eventData.put("from_point_y", fromPoint[1]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Outside the try, so a failed put still records a partial event.
            SdkUtils.log("appaction", "record action:" + eventData.toString());
            SdkUtils.recordEvent("interaction", eventData);
        }
    }

    /**
     * Maps a point by the current rotation, using the shorter screen side as width and the longer
     * as height. Example on a 1080x2340 screen with (100, 200): 90 gives (880, 100), 270 gives
     * (200, 2240), 180 gives (980, 2140), and 0 leaves it as is.
     */
    public final float[] rotatePoint(float x, float y) {
        float[] point = new float[2];
        DisplayProvider provider = DisplayManager.provider;
        SurfaceRotation rotation = provider.getRotation(false);
        ScreenSize screenSize = provider.getScreenSize(true);
        int width = Math.min(screenSize.height, screenSize.width);
        int height = Math.max(screenSize.height, screenSize.width);
        point[0] = x;
        point[1] = y;
        switch (rotationDegrees(rotation)) {
            case 90:
                point[0] = width - y;
                point[1] = x;
                break;
            case 270:
                point[0] = y;
                point[1] = height - x;
                break;
            case 180:
                point[0] = width - x;
                point[1] = height - y;
                break;
            case 0:
                break;
        }
        return point;
    }

    /**
     * Maps by ordinal, so moving SurfaceRotation constants changes the result. Ordinal 2 gives
     * 180, 3 gives 90, 4 gives 270, and every other ordinal, including 0 and 1, gives 0.
     */
    public final int rotationDegrees(SurfaceRotation surfaceRotation) {
        // degrees by the rotation's ordinal
        switch (surfaceRotation.ordinal()) {
            case 2:
                return 180;
            case 3:
                return 90;
            case 4:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Title of the activity held by Session.activityRef, or "" when there is none. The window title
     * is used unless findActivityTitle yields a non-empty title. Failing both, the canonical class
     * name is used, then the manifest label. The result is capped at 90 characters.
     */
    public static String getActivityTitle() {
        Activity activity = null;
        if (Session.activityRef != null) {
            activity = (Activity) Session.activityRef.get();
        }
        String activityTitle = "";
        if (activity != null) {
            try {
                if (!TextUtils.isEmpty(activity.getTitle())) {
                    activityTitle = activity.getTitle().toString();
                }

                String inferredActivityName = findActivityTitle(activity);
                if (!TextUtils.isEmpty(inferredActivityName)) {
                    activityTitle = inferredActivityName;
                }

                if (TextUtils.isEmpty(activityTitle)) {
                    // getCanonicalName is null for anonymous and local classes. TextUtils.isEmpty
                    // treats null as empty, so the manifest label is tried next.
                    activityTitle = activity.getClass().getCanonicalName();
                }

                if (TextUtils.isEmpty(activityTitle)) {
                    final PackageManager packageManager = activity.getPackageManager();
                    if (packageManager != null) {
                        final ActivityInfo activityInfo =
                                packageManager.getActivityInfo(activity.getComponentName(), 0);
                        if (activityInfo != null) {
                            activityTitle = activityInfo.loadLabel(packageManager).toString();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SdkUtils.log("appcam", "current activityTitle is: " + activityTitle);
        // For example, a 120-character title keeps its first 90 characters.
        if (activityTitle.length() > 90) {
            activityTitle = activityTitle.substring(0, 90);
        }
        return activityTitle;
    }

    public static String findActivityTitle(Activity activity) {

        try {
            // One activity class, matched by name, answers with its own window title and never the
            // action bar's.
            if ("com.tencent.connect.common.AssistActivity".equals(
                    activity.getClass().getCanonicalName())) {
                if (!TextUtils.isEmpty(activity.getTitle())) {

                    return activity.getTitle().toString();
                } else {
                    return null;
                }
            }

            // A framework action bar with an empty title ends the search with null, so the support
            // action bar is never checked.
            final ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                if (!TextUtils.isEmpty(actionBar.getTitle())) {
                    return actionBar.getTitle().toString();
                } else {
                    return null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }


        // Looked up by name, so this class runs without AppCompat present. If the class is absent,
        // the reference stays null and the support action bar is skipped.
        Class<?> appCompatActivityClass = null;
        try {
            appCompatActivityClass = Class.forName("androidx.appcompat.app.AppCompatActivity");
        } catch (Exception ex) {
        }

        if (appCompatActivityClass == null) {
            try {
                appCompatActivityClass = Class.forName("androidx.appcompat.app.AppCompatActivity");
            } catch (Exception ex) {
            }
        }

        // Any reflection failure here returns null.
        try {
            if (appCompatActivityClass != null && appCompatActivityClass.isInstance(activity)) {
                final Method method = activity.getClass().getMethod("getSupportActionBar");
                if (method != null) {
                    final Object supportActionBar = method.invoke(activity);
                    if (supportActionBar != null) {
                        final Method getTitle =
                                supportActionBar.getClass().getMethod("getTitle");
                        if (getTitle != null) {
                            final CharSequence actionBarTitle =
                                    (CharSequence) getTitle.invoke(supportActionBar);
                            if (actionBarTitle != null) {
                                return actionBarTitle.toString();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    /**
     * viewName is the class name plus the view id in hex; a view with no id (-1) gives
     * "TextView-0Xffffffff". It is always sent as widget_value and stands in for an empty title.
     */
    public void recordViewTap(View touchView, MotionEvent event, long time) {
        String viewName = touchView.getClass().getSimpleName() + "-0X" + Integer.toHexString(touchView.getId());
        ActionType actionType;
        String widgetTitle = "";
        // Branch order matters because each subclass must be tested before its parent. ImageButton
        // extends ImageView; RadioButton, CheckBox, ToggleButton and Switch extend Button;
        // EditText, CheckedTextView and Button extend TextView.
        if (ViewTypeChecker.getInstance().isButton(touchView)) {
            actionType = ActionType.ACTION_BUTTON_TAP;
            widgetTitle = viewName;

        } else if (touchView instanceof RadioButton) {
            actionType = ActionType.ACTION_CHECKBOX_CHANGE;
            RadioButton rb = (RadioButton) touchView;
            if (!TextUtils.isEmpty(rb.getText())) {
                widgetTitle = rb.getText().toString();
            } else if (touchView.getTag() != null) {
                widgetTitle = touchView.getTag().toString();
            } else {
                widgetTitle = "";
            }
        } else if (touchView instanceof CheckedTextView) {
            actionType = ActionType.ACTION_CHECKBOX_CHANGE;
            CheckedTextView ctv = (CheckedTextView) touchView;
            if (!TextUtils.isEmpty(ctv.getText())) {
                widgetTitle = ctv.getText().toString();
            } else if (touchView.getTag() != null) {
                widgetTitle = touchView.getTag().toString();
            } else {
                widgetTitle = "";
            }
        } else if (touchView instanceof ImageButton) {
            actionType = ActionType.ACTION_BUTTON_TAP;
            ImageButton imageButton = (ImageButton) touchView;
            widgetTitle = SdkUtils.describeDrawable(imageButton.getDrawable());

        } else if (touchView instanceof ImageView) {
            actionType = ActionType.ACTION_BUTTON_TAP;
            ImageView imageView = (ImageView) touchView;
            widgetTitle = SdkUtils.describeDrawable(imageView.getDrawable());

        } else if (touchView instanceof CheckBox) {
            actionType = ActionType.ACTION_CHECKBOX_CHANGE;
            CheckBox checkBox = (CheckBox) touchView;
            if (!TextUtils.isEmpty(checkBox.getText())) {
                widgetTitle = checkBox.getText().toString();
            } else if (touchView.getTag() != null) {
                widgetTitle = touchView.getTag().toString();
            } else {
                widgetTitle = "";
            }

        } else if (touchView instanceof ToggleButton) {
            actionType = ActionType.ACTION_CHECKBOX_CHANGE;
            ToggleButton toggleButton = (ToggleButton) touchView;
            if (!TextUtils.isEmpty(toggleButton.getText())) {
                widgetTitle = toggleButton.getText().toString();
            } else if (touchView.getTag() != null) {
                widgetTitle = touchView.getTag().toString();
            } else {
                widgetTitle = "";
            }

        } else if (touchView instanceof Switch) {
            actionType = ActionType.ACTION_SWITCH_CHANGE;
            Switch aSwitch = (Switch) touchView;
            if (!TextUtils.isEmpty(aSwitch.getText())) {
                widgetTitle = aSwitch.getText().toString();
            } else if (touchView.getTag() != null) {
                widgetTitle = touchView.getTag().toString();
            } else {
                widgetTitle = "";
            }

        } else if (touchView instanceof Button) {
            actionType = ActionType.ACTION_BUTTON_TAP;
            Button button = (Button) touchView;
            // Checks only for null, so an empty label is kept here and replaced by viewName below.
            if (button.getText() != null) {
                widgetTitle = button.getText().toString();
            } else if (touchView.getTag() != null) {
                widgetTitle = touchView.getTag().toString();
            } else {
                widgetTitle = "";
            }

        } else if (touchView instanceof EditText) {
            actionType = ActionType.ACTION_BUTTON_TAP;
            if (touchView.getTag() != null) {
                widgetTitle = touchView.getTag().toString();
            } else {
                widgetTitle = "";
            }
        } else if (touchView instanceof TextView) {
            actionType = ActionType.ACTION_BUTTON_TAP;
            String currentText = ((TextView) touchView).getText().toString();
            if (!TextUtils.isEmpty(currentText)) {
                widgetTitle = currentText;
            } else {
                if (touchView.getTag() != null) {
                    widgetTitle = touchView.getTag().toString();
                } else {
                    widgetTitle = "";
                }
            }
            // Only plain TextView titles are cut. For example, a 35-character label keeps its
            // first 20 characters.
            if (widgetTitle.length() > 20) {
                widgetTitle = widgetTitle.substring(0, 20);
            }
        } else {
            actionType = ActionType.ACTION_BUTTON_TAP;
            if (touchView.getTag() != null) {
                widgetTitle = touchView.getTag().toString();
            } else {
                widgetTitle = "";
            }
        }
        // An empty title from any branch falls back to viewName.
        if (TextUtils.isEmpty(widgetTitle)) {
            widgetTitle = viewName;
        }
        recordInputAction(actionType, widgetTitle, viewName, event, time);
    }
}
