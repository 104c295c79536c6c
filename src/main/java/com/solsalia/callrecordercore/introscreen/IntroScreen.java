/*
 * Base class for intro pages. It keeps the hosting activity, the page's view, the swipe direction,
 * the button type and whether advancing is allowed, and exposes them to the pager. The activity is
 * cast to each of the five listener interfaces, so subclasses call back into it directly through
 * those fields. The button type is fixed at construction from the page counts.
 */
package com.solsalia.callrecordercore.introscreen;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.solsalia.callrecorder.R;
import com.solsalia.callrecordercore.introscreen.CustomViewPager.SwipeDirection;
import com.solsalia.callrecordercore.introscreen.IntroManager.ButtonType;

public abstract class IntroScreen {

    protected AppCompatActivity activity = null;
    protected Context context =null;
    private View view = null;
    protected PermissionsListener permissionsListener;
    protected LinkListener navigationListener;
    protected ConfigListener configListener;
    protected ActionListener manager;
    protected NavigationListener refreshListener;
    protected SwipeDirection swipeMode = SwipeDirection.NONE;
    protected ButtonType buttonType = ButtonType.NEXT;
    protected boolean advanceEnabled = false;

    public enum Theme{
        LIGHT, CLASSIC, SYSTEM, BATTERY
    }

    /**
     * Static, so all pages share it; it starts as LIGHT.
     */
    public static Theme currentTheme = Theme.LIGHT;

    public IntroScreen( AppCompatActivity activity, View view, SwipeDirection direction,
                        ButtonType terminationType, int currentPage, int itemCount, int position) {
        initFields(activity, view, direction, terminationType, currentPage, itemCount, position);
    }

    /**
     * Same as the other constructor, with Next as the default button type.
     */
    public IntroScreen( AppCompatActivity activity, View view, SwipeDirection direction,
                        int currentPage, int itemCount, int position) {
        initFields(activity, view, direction, ButtonType.NEXT, currentPage, itemCount, position);
    }

    /**
     * Throws ClassCastException unless the activity implements all five listener interfaces.
     * Button type, first match wins: a single page not at position 2 gets OK, a page whose
     * currentPage equals itemCount minus one gets Done, and otherwise the given type is used.
     * Example: with itemCount 4, currentPage 3 gives Done and currentPage 1 keeps the given type.
     */
    private void initFields(AppCompatActivity activity, View view, SwipeDirection direction,
                            ButtonType terminationType, int currentPage, int itemCount, int position) {
        this.permissionsListener = (PermissionsListener) activity;
        this.navigationListener = (LinkListener) activity;
        this.configListener = (ConfigListener)activity;
        this.manager = (ActionListener) activity;
        this.refreshListener = (NavigationListener) activity;
        this.activity = activity;
        this.context = activity;
        this.view = view;
        this.swipeMode = direction;

        if( itemCount == 1 && position != 2) {
            buttonType = ButtonType.OK;
        } else if ( currentPage == itemCount-1 ) {
            buttonType = ButtonType.DONE;
        } else {
            buttonType = terminationType;
        }
    }

    /**
     * Returns a string resource id for the button, or 0 for NONE, which has no label.
     */
    public int getButtonLabel() {
        int label = 0;
        switch(buttonType) {
            case AGREE:
                label = R.string.agree;
                break;
            case NEXT:
                label = R.string.next;
                break;
            case SKIP:
                label = R.string.skip;
                break;
            case DONE:
                label = R.string.finish;
                break;
            case OK:
                label = R.string.ok;
                break;
            case LATER:
                label = R.string.later;
                break;
            default:
                label = 0;
                break;
        }
        return label;
    }

    public ButtonType getButtonType() { return this.buttonType; }
    public SwipeDirection getSwipeMode() { return this.swipeMode; }
    public View getView() {
        return this.view;
    }

    /**
     * Allows swiping by default; subclasses override this with page-specific checks.
     */
    public boolean isSwipeAllowed(){
        return true;
    }

    /**
     * False unless a subclass sets advanceEnabled.
     */
    public boolean isAdvanceEnabled(){
        return advanceEnabled;
    }

    public interface ActionListener{
        void onAction();
    }

    public interface LinkListener{
        void onLinkOpened();
    }
    public interface ConfigListener{
        void onConfigure();
    }

    public interface PermissionsListener {
        void onPermissionsChanged();
    }

    public interface IntroCompletionListener {
        void onIntroComplete();
    }

    public interface NavigationListener{
        void onStateChanged();
    }
}
