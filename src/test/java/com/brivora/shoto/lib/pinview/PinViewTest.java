package com.brivora.shoto.lib.pinview;

import android.app.Application;
import android.text.Editable;
import android.text.TextWatcher;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinViewTest {

    @Test
    public void watcherGetsDigitsUpToFour() {
        PinView pinView = new PinView(RuntimeEnvironment.getApplication());
        List<String> seen = new ArrayList<>();
        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                seen.add(s.toString());
            }
        });

        for (String digit : new String[]{"1", "2", "3", "4", "5"}) pinView.append(digit);

        assertEquals(List.of("1", "12", "123", "1234"), seen);
        assertEquals("1234", pinView.getText().toString());
    }
}
