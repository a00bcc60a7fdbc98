package com.brinono.ssbs.installer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainBoardTest {
    @Test
    public void opensWithFourConnectionTypes() {
        MainBoard board = Robolectric.buildActivity(MainBoard.class).setup().get();
        ShadowLooper.idleMainLooper();
        Spinner spinner = board.findViewById(R.id.main_board_connection_types);
        assertEquals(4, spinner.getCount());
        assertEquals(View.VISIBLE, board.findViewById(R.id.main_board_pin_area).getVisibility());
    }
}
