/*
 * Checks two contracts of the shared dialogs, under Robolectric with a plain Application and a
 * set-up AppCompatActivity. ConfirmDialog's positive button calls its listener but leaves the
 * dialog showing, while the negative one closes it. BottomActionSheet passes the tapped item index
 * to its listener, or -1 for the cancel button.
 */
package com.rensatro.tklive.dialog;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.wxbocai.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Button and item rules the callers of the shared dialogs rely on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharedDialogsTest {
    /**
     * JUnit makes a new test instance for each method, so each test gets a fresh activity.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @Test
    public void confirmPositiveLeavesDismissToListenerNegativeDismisses() {
        List<Integer> clicks = new ArrayList<>();
        // The builder calls chain. The positive button takes a string resource id and the negative
        // a plain string.
        ConfirmDialog dialog = new ConfirmDialog(activity).title("t").message("m")
                .positiveButton(R.string.confirm, (d, which) -> clicks.add(which))
                .negativeButton("no", (d, which) -> clicks.add(which));
        dialog.show();
        dialog.findViewById(R.id.btnPositive).performClick();
        // The positive click alone leaves the dialog showing, so a caller that wants it closed
        // must dismiss it in its listener.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnNegative).performClick();
        assertFalse(dialog.isShowing());
        // The listeners receive the DialogInterface button constants in click order.
        assertEquals(Arrays.asList(BUTTON_POSITIVE, BUTTON_NEGATIVE), clicks);
    }

    @Test
    public void actionSheetReportsItemPositionAndCancelAsMinusOne() {
        List<Integer> picks = new ArrayList<>();
        // The loop runs once tapping item 1, the second item "b", and once with -1, which taps the
        // cancel button.
        for (int tap : new int[]{1, -1}) {
            BottomActionSheet sheet = new BottomActionSheet.Builder().setItems("a", "b")
                    .setOnItemSelectedListener((s, position) -> {
                        picks.add(position);
                        s.dismiss();
                    }).build();
            sheet.show(activity.getSupportFragmentManager());
            // Idling the main looper lets the show transaction finish so requireView has a view.
            shadowOf(getMainLooper()).idle();
            ViewGroup items = sheet.requireView().findViewById(R.id.llItems);
            (tap < 0 ? sheet.requireView().findViewById(R.id.btnCancel) : items.getChildAt(tap)).performClick();
            // Idling again lets the dismiss from the listener finish before isAdded is checked.
            shadowOf(getMainLooper()).idle();
            assertFalse(sheet.isAdded());
        }
        assertEquals(Arrays.asList(1, -1), picks);
    }
}
