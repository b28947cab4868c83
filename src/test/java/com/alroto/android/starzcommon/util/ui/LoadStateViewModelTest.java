package com.alroto.android.starzcommon.util.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 22's picker rests on the load state machine: a feed's new data that arrives while built items
 * wait for their stopped screen (the picker behind Manage profiles) is built again when the screen
 * comes back; before, the machine dropped it and the screen showed the items built before it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadStateViewModelTest {
    /** Items built from a feed's current names. */
    public static final class Names extends LoadStateViewModel {
        volatile List<String> feed = List.of("owner");

        @Override
        public List<PresenterFactory> buildItems(Activity activity, Resources resources, boolean keepState) {
            List<PresenterFactory> items = new ArrayList<>();
            for (String name : feed)
                items.add(new PresenterFactory() {
                    @Override
                    protected Class<? extends BaseItemView> getPresenterClass() {
                        return BaseItemView.class;
                    }

                    @Override
                    public String toString() {
                        return name;
                    }
                });
            return items;
        }
    }

    private static final class Screen implements LifecycleOwner {
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
        final List<String> shown = new ArrayList<>();

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }
    }

    /** Runs the main looper until the condition holds (the builds run in the background). */
    private static boolean settle(BooleanSupplier until) {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (until.getAsBoolean())
                return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    @Test
    public void dataArrivingWhileBuiltItemsWaitForAStoppedScreenIsBuiltAgain() {
        Names model = new Names();
        Screen screen = new Screen();
        LoadStateViewModel.StateMachine machine = model.stateMachine;
        // the screen's part, as the picker does it
        machine.observe(screen, state -> {
            if (state == machine.populatePresentersState) {
                machine.populatePresenters(screen);
            } else if (state == machine.populateUiState) {
                screen.shown.clear();
                synchronized (model.items) {
                    for (PresenterFactory item : model.items)
                        screen.shown.add(item.toString());
                }
                machine.onRefreshDone();
            }
        });
        screen.lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        model.onAttached(screen, false);
        assertTrue(String.valueOf(machine.getValue()), settle(() -> machine.getValue() == machine.idleState));
        assertEquals(List.of("owner"), screen.shown);

        // a build starts, and the user leaves the screen before it ends
        model.reloadData();
        screen.lifecycle.setCurrentState(Lifecycle.State.CREATED);
        assertTrue(String.valueOf(machine.getValue()), settle(() -> machine.getValue() == machine.populateUiState));
        // the feed brings new data while the built items wait for the screen
        model.feed = List.of("owner", "Kids", "Guest");
        model.reloadData();

        // back on the screen: it shows the new data, and resuming keeps it
        screen.lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        model.onResult(null);
        assertTrue(machine.getValue() + " " + screen.shown, settle(() -> machine.getValue() == machine.idleState
                && screen.shown.equals(List.of("owner", "Kids", "Guest"))));
    }
}
