package app.transition;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.core.view.ViewCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Starts transitions on a scene root when its layout next changes and keeps
 * track of the transitions running on each scene root.
 */
public class TransitionManager {

    // Used when beginDelayedTransition() gets no transition.
    private static Transition sDefaultTransition = new DefaultTransition();

    // Running transitions per scene root, kept per thread.
    private static ThreadLocal<WeakReference<o.a_2<ViewGroup,
            ArrayList<Transition>>>> sRunningTransitions =
            new ThreadLocal<WeakReference<o.a_2<ViewGroup, ArrayList<Transition>>>>();

    // Scene roots whose transition waits for the next pre-draw.
    static ArrayList<ViewGroup> sPendingViewGroups =
            new ArrayList<ViewGroup>();

    /**
     * Starts a transition on the given scene root at its next pre-draw. The default
     * transition is used when none is given. Nothing happens while a transition is
     * already pending for the scene root.
     *
     * @param sceneRoot The root of the View hierarchy to listen to for layout changes.
     */
    public static void beginDelayedTransition(final ViewGroup sceneRoot, Transition transition) {
        // A scene root gets at most one pending transition. Calls made before its next pre-draw
        // are ignored, not merged, and nothing happens unless both checks pass.
        if (!sPendingViewGroups.contains(sceneRoot) && ViewCompat.V(sceneRoot)) {
            sPendingViewGroups.add(sceneRoot);
            if (transition == null) {
                transition = sDefaultTransition;
            }
            // Work on a clone so that neither the shared default nor the caller's object is the
            // instance that gets run, listened to and cancelled.
            transition = transition.clone();
            // This must come before the listeners are added. It pauses transitions already running
            // on this root, runs the new one with true now, and exits the current scene. The run
            // with false happens at pre-draw.
            endExistingTransitions(sceneRoot, transition);
            // Clearing the current scene means the exit() in endExistingTransitions is not called
            // again for the same scene on a later call.
            Scene.setCurrentScene(sceneRoot, null);
            addListeners(sceneRoot, transition);
        }
    }

    /**
     * Returns the map of scene roots to their running transitions for this thread,
     * creating a new one when none exists or it has been collected.
     */
    static o.a_2<ViewGroup, ArrayList<Transition>> getRunningTransitions() {
        o.a_2<ViewGroup, ArrayList<Transition>> runningTransitions;
        WeakReference<o.a_2<ViewGroup, ArrayList<Transition>>> runningTransitionsWeakRef =
                sRunningTransitions.get();
        // The map is held only weakly, per thread. Once it is collected, this thread's record of
        // running transitions is lost and an empty map is returned, so each thread sees only its
        // own entries.
        if (runningTransitionsWeakRef != null) {
            runningTransitions = runningTransitionsWeakRef.get();
            if (runningTransitions != null) {
                return runningTransitions;
            }
        }
        runningTransitions = new o.a_2<>();
        runningTransitionsWeakRef = new WeakReference<>(runningTransitions);
        sRunningTransitions.set(runningTransitionsWeakRef);
        return runningTransitions;
    }

    /**
     * Starts the transition on the scene root's next pre-draw and stops waiting
     * if the scene root is detached first.
     */
    private static class PreDrawListener implements ViewTreeObserver.OnPreDrawListener,
            View.OnAttachStateChangeListener {

        Transition transition;
        ViewGroup viewGroup;

        PreDrawListener(Transition transition, ViewGroup viewGroup) {
            this.transition = transition;
            this.viewGroup = viewGroup;
        }

        private void removeListeners() {
            viewGroup.getViewTreeObserver().removeOnPreDrawListener(this);
            viewGroup.removeOnAttachStateChangeListener(this);
        }

        @Override
        public boolean onPreDraw() {
            // Don't start the transition if it is no longer pending
            removeListeners();
            // Returns false when a detach already removed the root. In that case the waiting
            // transition was cancelled, so it must not start here. Returning true lets the draw go
            // ahead either way.
            if (!sPendingViewGroups.remove(viewGroup)) {
                return true;
            }
            // Add to running list, handle end to remove it
            final o.a_2<ViewGroup, ArrayList<Transition>> runningTransitions =
                    getRunningTransitions();
            ArrayList<Transition> currentTransitions = runningTransitions.get(viewGroup);
            ArrayList<Transition> previousRunningTransitions = null;
            if (currentTransitions == null) {
                currentTransitions = new ArrayList<>();
                runningTransitions.put(viewGroup, currentTransitions);
            } else if (currentTransitions.size() > 0) {
                // Snapshot the transitions taken before the new one is added. Only these were
                // paused in endExistingTransitions, so only these are resumed below.
                previousRunningTransitions = new ArrayList<>(currentTransitions);
            }
            currentTransitions.add(transition);
            // On end the transition drops itself from the list and unregisters this listener. This
            // keeps the list limited to running transitions.
            transition.addListener(new TransitionListener() {

                @Override
                public void onTransitionEnd(Transition transition) {
                    ArrayList<Transition> currentTransitions = runningTransitions.get(viewGroup);
                    currentTransitions.remove(transition);
                    transition.removeListener(this);
                }
            });
            // Order matters: run with false, then resume the paused ones, then start.
            transition.runTransition(viewGroup, false);
            if (previousRunningTransitions != null) {
                for (Transition previousTransition : previousRunningTransitions) {
                    previousTransition.resume(viewGroup);
                }
            }
            transition.start(viewGroup);

            return true;
        }

        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            removeListeners();
            // Removing the pending entry lets a later beginDelayedTransition queue this root
            // again. Paused transitions are resumed, and the waiting one is cancelled because it
            // will never start.
            sPendingViewGroups.remove(viewGroup);
            ArrayList<Transition> currentTransitions = getRunningTransitions().get(viewGroup);
            if (currentTransitions != null && currentTransitions.size() > 0) {
                for (Transition transition : currentTransitions) {
                    transition.resume(viewGroup);
                }
            }
            // cancel the transition that was waiting on this viewGroup
            transition.cancel(true);
        }
    }

    private static void addListeners(ViewGroup viewGroup, Transition transition) {
        if (transition != null && viewGroup != null) {
            PreDrawListener preDrawListener = new PreDrawListener(transition, viewGroup);
            viewGroup.addOnAttachStateChangeListener(preDrawListener);
            viewGroup.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        }
    }

    private static void endExistingTransitions(ViewGroup sceneRoot, Transition transition) {
        ArrayList<Transition> previousTransitions = getRunningTransitions().get(sceneRoot);
        if (previousTransitions != null && previousTransitions.size() > 0) {
            for (Transition previousTransition : previousTransitions) {
                // Paused here, then resumed either in onPreDraw or on detach.
                previousTransition.pause(sceneRoot);
            }
        }
        if (transition != null) {
            transition.runTransition(sceneRoot, true);
        }
        Scene scene = Scene.getCurrentScene(sceneRoot);
        if (scene != null) {
            scene.exit();
        }
    }
}
