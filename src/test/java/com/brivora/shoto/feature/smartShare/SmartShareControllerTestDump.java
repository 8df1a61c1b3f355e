package com.brivora.shoto.feature.smartShare;

import android.view.View;
import android.view.ViewGroup;

public class SmartShareControllerTestDump {
    public static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = "";
        try { if (v.getId() > 0x7f000000) id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { }
        String text = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        System.out.println("DBG " + indent + v.getClass().getSimpleName() + " id=" + id + " " + v.getWidth() + "x" + v.getHeight() + " @" + (int) v.getY() + text);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
