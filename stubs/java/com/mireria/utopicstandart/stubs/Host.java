package com.mireria.utopicstandart.stubs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.UserInterface.Login.LogoActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's part of Android under Robolectric (not project code): it launches LogoActivity as the
 * launcher does, starts each activity the app asks for and resumes the one below when one finishes (Robolectric
 * only records started intents), lets time pass on the main looper, reports the app's task to ActivityManager as
 * a phone does, and reads the visible texts of the screen in front.
 */
public class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app started that no activity of its own answers (links, share and mail choosers). */
    public final List<Intent> outsideIntents = new ArrayList<>();
    private boolean inFront = true;
    public final LockStandIn lock;

    private Host(LockStandIn lock) {
        newProcess();
        this.lock = lock == null ? LockStandIn.setUpRun() : lock;
    }

    public static Host launch() {
        return launch(null);
    }

    /** Starts the app again as a new process, with the lock of an earlier run still switched on (null: a new lock). */
    public static Host launch(LockStandIn lock) {
        Host host = new Host(lock);
        host.push(Robolectric.buildActivity(LogoActivity.class));
        return host;
    }

    /**
     * A phone starts the app in a new process, while Robolectric keeps one class loader for many runs: the app's
     * static fields are set back to what a new process gives them.
     */
    public static void newProcess() {
        try {
            String logo = LogoActivity.class.getName().replace('.', '/') + ".class";
            String path = new File(Host.class.getClassLoader().getResource(logo).toURI()).getPath();
            File root = new File(path.substring(0, path.length() - logo.length()));
            try (Stream<Path> files = Files.walk(root.toPath())) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = root.toPath().relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    if (!name.startsWith("com.mireria.utopicstandart.") || name.matches(".*\\.R(\\$.*)?"))
                        continue;
                    for (Field field : Class.forName(name, false, Host.class.getClassLoader()).getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic())
                            continue;
                        field.setAccessible(true);
                        Class<?> type = field.getType();
                        field.set(null, type == boolean.class ? false : type.isPrimitive()
                                ? (type == long.class ? (Object) 0L : type == float.class ? (Object) 0f : type == double.class ? (Object) 0d : (Object) 0)
                                : type == String.class ? "" : null);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        CommunicationManager.isFirstConnection = true;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets the given time pass, in steps, starting and finishing activities as the app asks. */
    public void advance(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            follow();
        }
        follow();
    }

    /** As advance, for flows driven by java.util.Timer threads: real time passes too. */
    public void advanceReal(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            advance(50);
        }
    }

    public void pressBack() {
        current().onBackPressed();
        advance(100);
    }

    /** The user leaves the app (Home) or comes back to it. */
    public void setInFront(boolean front) {
        inFront = front;
        reportTask(); // a phone reports the task in front before the app's onRestart runs
        if (front) {
            stack.get(stack.size() - 1).restart().resume();
        } else {
            stack.get(stack.size() - 1).pause().stop();
        }
        advance(100);
    }

    public void click(int viewId) {
        View view = current().findViewById(viewId);
        view.performClick();
        advance(100);
    }

    private void follow() {
        Application app = RuntimeEnvironment.getApplication();
        for (boolean changed = true; changed; ) {
            changed = false;
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                changed = true;
                ComponentName component = next.getComponent();
                if (component == null) {
                    outsideIntents.add(next);
                } else {
                    try {
                        Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                        below.pause();
                        push(Robolectric.buildActivity(type, next));
                        below.stop();
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = stack.get(i);
                if (controller.get().isFinishing()) {
                    changed = true;
                    boolean top = i == stack.size() - 1;
                    if (top)
                        controller.pause();
                    stack.remove(i);
                    if (top && !stack.isEmpty())
                        stack.get(stack.size() - 1).restart().resume();
                    controller.stop().destroy();
                    reportTask();
                }
            }
        }
    }

    private void push(ActivityController<? extends Activity> controller) {
        stack.add(controller);
        reportTask();
        controller.setup();
        controller.windowFocusChanged(true); // a phone gives the shown window the focus; Robolectric does not
    }

    /** What getRunningTasks(1) gives on a phone: the app's task on top while it is in front. */
    private void reportTask() {
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        Activity top = current();
        task.topActivity = inFront && top != null ? top.getComponentName() : new ComponentName("com.android.launcher", "Launcher");
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** The texts of the visible text views of the screen in front, top to bottom, then of a dialog over it. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collect(current().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
