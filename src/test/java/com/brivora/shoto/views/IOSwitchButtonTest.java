package com.brivora.shoto.views;

import android.app.Application;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IOSwitchButtonTest {

    @Test
    public void toggleTellsListenerOnlyOnChange() {
        IOSwitchButton button = new IOSwitchButton(RuntimeEnvironment.getApplication());
        List<Boolean> heard = new ArrayList<>();
        button.setOnCheckedChangeListener((view, isChecked) -> heard.add(isChecked));

        button.performClick();
        assertTrue(button.isChecked());
        button.setChecked(true);
        button.performClick();

        assertEquals(List.of(true, false), heard);
    }
}
