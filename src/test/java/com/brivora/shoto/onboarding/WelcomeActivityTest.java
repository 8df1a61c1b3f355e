package com.brivora.shoto.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.brivora.shoto.OtherPhone;
import com.brivora.shoto.PhoneMedia;
import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.models.Device;
import com.brivora.shoto.stubs.server.StandInServer;
import com.brivora.shoto.threads.workers.DeviceCreatorWorker;
import com.brivora.shoto.views.ActionEditTextView;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First run on a new phone: the welcome screen's sign-up by texted code or call, invite codes and event codes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WelcomeActivityTest {
    private StandInServer server;
    private ActivityController<WelcomeActivity> controller;
    private Activity welcome;

    @Before
    public void newPhone() throws Exception {
        PhoneMedia.pauseFrames();
        server = StandInServer.shared();
        new DeviceCreatorWorker(true).run();
        controller = Robolectric.buildActivity(WelcomeActivity.class).setup().visible();
        welcome = controller.get();
    }

    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    @Test
    public void theTextedCodeIsReadFromTheIncomingSms() throws Exception {
        String phone = askCode("9876500001");
        String text = "";
        for (JsonObject message : server.backend.messages()) if (phone.equals(message.get("to").getAsString())) text = message.get("text").getAsString();
        welcome.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{sms("15550001", text)}));
        nextScreen(OnboardingPermissionsActivity.class);
        PhoneMedia.waitFor(() -> server.backend.userIdByPhone(phone) != null && server.backend.userIdByPhone(phone).equals(Device.getDevice().userId));
    }

    @Test
    public void aWrongCodeOffersTheCallWhichSignsUp() throws Exception {
        String phone = askCode("9876500002");
        showsWhole(welcome.findViewById(R.id.otp));
        // When the two-minute countdown ends, resend and call are offered by their labels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.resend).getVisibility());
        assertEquals(Util.getString(R.string.app_invite_resend), ((TextView) welcome.findViewById(R.id.resend)).getText().toString());
        assertEquals(Util.getString(R.string.otp_on_call), ((TextView) welcome.findViewById(R.id.callMe)).getText().toString());
        ((EditText) welcome.findViewById(R.id.otp)).setText("0000");
        TextView otp = welcome.findViewById(R.id.otp);
        PhoneMedia.waitFor(() -> Util.getString(R.string.invalid_otp).equals(String.valueOf(otp.getHint())));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.callMe).getVisibility());
        welcome.findViewById(R.id.callMe).performClick();
        PhoneMedia.waitFor(() -> otp.getText().length() > 0);
        String called = server.backend.lastCode(phone);
        assertTrue(otp.getText().toString().contains(called));
        showsWhole(otp);
        snap("welcome-call");
        server.backend.answerCall(phone);
        nextScreen(OnboardingPermissionsActivity.class);
        PhoneMedia.waitFor(() -> server.backend.userIdByPhone(phone) != null && server.backend.userIdByPhone(phone).equals(Device.getDevice().userId));
    }

    @Test
    public void aCodeTypedAfterLeavingTheCallForAnotherNumberSignsUp() throws Exception {
        askCode("9876500011");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        welcome.findViewById(R.id.callMe).performClick();
        TextView otp = welcome.findViewById(R.id.otp);
        PhoneMedia.waitFor(() -> otp.getText().length() > 0);
        welcome.findViewById(R.id.wrongNumber).performClick();
        String phone = askCode("9876500012");
        ((EditText) otp).setText(server.backend.lastCode(phone));
        assertEquals(Util.getString(R.string.verifying), String.valueOf(otp.getHint()));
        nextScreen(OnboardingPermissionsActivity.class);
    }

    @Test
    public void inviteAndEventCodesAreCheckedWithTheServer() throws Exception {
        OtherPhone friend = OtherPhone.signUp("+14155550381", "Mira");
        String invite = friend.call("POST", "api/v2/users/" + friend.userId + "/invites.json", new JSONObject()).getString("code");
        welcome.findViewById(R.id.inviteCode).performClick();
        enter(R.id.inviteView, "wrong1");
        PhoneMedia.waitFor(() -> ShadowToast.showedToast(Util.getString(R.string.invite_code_incorrect)));
        enter(R.id.inviteView, invite);
        PhoneMedia.waitFor(() -> ShadowToast.showedToast(Util.getString(R.string.invite_code_correct)));
        assertEquals(invite, PreferencesUtil.getBranchInviteCode());
        assertEquals("Mira", PreferencesUtil.getInviteeDetails().getString("user_name"));

        welcome.findViewById(R.id.joinEvent).performClick();
        int asked = server.callsTo("event_details").size();
        enter(R.id.joinEventView, "");
        assertEquals(asked, server.callsTo("event_details").size());
        for (int miss = 1; miss <= 5; miss++) {
            enter(R.id.joinEventView, "NOPE" + miss);
            int n = asked + miss;
            PhoneMedia.waitFor(() -> server.callsTo("event_details").size() >= n && ShadowToast.showedToast(Util.getString(R.string.toast_envelope_no_match)));
        }
        enter(R.id.joinEventView, "NOPE6");
        PhoneMedia.waitFor(() -> ShadowToast.showedToast(Util.getString(R.string.toast_envelope_try_count)));
    }

    private String askCode(String number) throws Exception {
        ((EditText) welcome.findViewById(R.id.phoneNumber)).setText(number);
        welcome.findViewById(R.id.question).performClick();
        PhoneMedia.waitFor(() -> server.backend.lastCode("+91" + number) != null);
        return "+91" + number;
    }

    /** The field shows its whole text, or its hint when empty: no line is wider than the field, none below it. */
    private static void showsWhole(TextView field) throws Exception {
        PhoneMedia.waitFor(() -> !field.isLayoutRequested());
        Layout shown = field.length() > 0 ? field.getLayout() : ReflectionHelpers.callInstanceMethod(field, "getHintLayout");
        for (int line = 0; line < shown.getLineCount(); line++)
            assertTrue(shown.getText() + " shows whole", shown.getLineMax(line) <= field.getWidth() - field.getTotalPaddingLeft() - field.getTotalPaddingRight());
        assertTrue(shown.getText() + " shows whole", shown.getHeight() <= field.getHeight() - field.getCompoundPaddingTop() - field.getCompoundPaddingBottom());
    }

    private void enter(int field, String text) {
        ActionEditTextView view = welcome.findViewById(field);
        ShadowToast.reset();
        view.setText(text);
        view.findViewById(R.id.actionNext).performClick();
    }

    private void nextScreen(Class<? extends Activity> type) throws Exception {
        PhoneMedia.waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started != null && type.getName().equals(started.getComponent().getClassName());
        });
    }

    /** The phone network's part: an SMS-DELIVER PDU from the sender with the text (GSM 7-bit). */
    private static byte[] sms(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0);                 // no service centre
        pdu.write(0x04);              // SMS-DELIVER
        pdu.write(from.length());
        pdu.write(0x91);              // international number
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int k = 0; k < digits.length(); k += 2) pdu.write(Integer.parseInt("" + digits.charAt(k + 1) + digits.charAt(k), 16));
        pdu.write(0);                 // protocol
        pdu.write(0);                 // 7-bit alphabet
        pdu.writeBytes(new byte[]{0x42, 0x50, 0x10, 0x21, 0x43, 0x00, 0x00});
        pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text));
        return pdu.toByteArray();
    }

    private void snap(String name) throws Exception {
        View root = welcome.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screens.dir", "target/screens"), name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
