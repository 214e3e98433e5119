package com.sollaren.customappbuilder.fields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.att.workforcemanager.sec.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.sollaren.customappbuilder.forms.FormSteps;
import com.sollaren.customappbuilder.host.Host;
import com.sollaren.customappbuilder.host.HostContacts;
import com.sollaren.customappbuilder.host.HostRunner;
import com.sollaren.customappbuilder.host.Session;
import com.sollaren.customappbuilder.models.BinaryTag;
import com.sollaren.customappbuilder.ui.activity.AudioActivity;
import com.sollaren.customappbuilder.ui.activity.EditImageActivity;
import com.sollaren.customappbuilder.ui.activity.FormActivity;
import com.sollaren.customappbuilder.ui.activity.NfcActivity;
import com.sollaren.customappbuilder.ui.activity.ScannerActivity;
import com.sollaren.customappbuilder.ui.activity.SignatureActivity;
import com.sollaren.customappbuilder.ui.fragment.InputDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;

/**
 * A photo, a voice note, the customer's signature, scanned asset tags (one refused by the
 * field's rule), an NFC tag and a contact's e-mail on one Site Inspection, sent once with its
 * binaries.
 */
@RunWith(HostRunner.class)
public class DeviceFieldsTest
{
    @Test
    public void deviceFieldsAreFilledAndSentWithTheirBinaries() throws IOException
    {
        Host.server().state().changeModule(1001, module -> {
            JsonObject form = module.getAsJsonObject("Settings").getAsJsonObject("Form");
            form.remove("PaymentFieldPath");
            JsonArray fields = form.getAsJsonArray("Pages").get(1).getAsJsonObject().getAsJsonArray("Fields");
            fields.get(3).getAsJsonObject().add("ScanParameters", JsonParser.parseString("{'TextLength': 7, 'ValidationType': 'StartsWith', 'ValidationText': 'AT-', 'AllowManualEntry': true}"));
            fields.add(JsonParser.parseString("{'Index': 7, 'Caption': 'Meter tag', 'ControlType': 'NFC', 'DataType': 'NFC'}"));
            fields.add(JsonParser.parseString("{'Index': 8, 'Caption': 'Report to', 'ControlType': 'Email', 'DataType': 'Text'}"));
        });
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Shadows.shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        Uri contact = HostContacts.add(7, "dana.lee@harbor.example");
        // the phone's player: every sound (the recording, the scanner's beeps) plays for three seconds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        FormActivity form = FormSteps.newForm(FormSteps.openModule(Session.logIn(Session.ALICE, Session.ALICE_PASSWORD), "Site Inspection"));
        FormSteps.type(form, 1, 1, "Harbor Cafe");
        FormSteps.pick(form, 1, 6, "Good");
        form.findViewById(R.id.form_footer_button_next).performClick();
        Host.waitFor("the evidence page", () -> FormSteps.field(form, 2, 1).isShown());

        // The camera app writes the picture where the app asked and returns OK
        FormSteps.tap(FormSteps.field(form, 2, 1), "Photos");
        Intent camera = Shadows.shadowOf(form).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = new FileOutputStream(new File(form.getFilesDir(), photo.getPath().substring("/files/".length()))))
        {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Shadows.shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Host.waitFor("the photo's thumbnail", () -> first(FormSteps.field(form, 2, 1), v -> v.getTag() instanceof BinaryTag) != null);
        first(FormSteps.field(form, 2, 1), v -> v.getTag() instanceof BinaryTag).performClick();
        EditImageActivity photoView = Host.follow(form, EditImageActivity.class);
        ((EditText) photoView.findViewById(R.id.edit_image_notes)).setText("Front door");
        photoView.findViewById(R.id.edit_image_button_save).performClick();
        Host.returnResult(photoView, form);

        // Three seconds recorded by the microphone, played back, saved
        FormSteps.tap(FormSteps.field(form, 2, 2), "Voice note");
        AudioActivity audio = Host.follow(form, AudioActivity.class);
        audio.findViewById(R.id.audio_button_action).performClick();
        String recording = audio.getIntent().getStringExtra(AudioActivity.AUDIO_FILE_NAME);
        try (FileOutputStream out = new FileOutputStream(recording))
        {
            out.write("voice note".getBytes());
        }
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        audio.findViewById(R.id.audio_button_action).performClick();
        audio.findViewById(R.id.audio_button_action).performClick();
        assertTrue(Host.texts(audio.getWindow().getDecorView()).contains(audio.getString(R.string.playback)));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue("played to its end", Host.texts(audio.getWindow().getDecorView()).contains(audio.getString(R.string.play)));
        audio.findViewById(R.id.audio_button_save).performClick();
        Host.returnResult(audio, form);
        Host.waitFor("the recording in the field", () -> FormSteps.field(form, 2, 2).getFormFieldDataList().size() == 1);

        // The customer signs with a finger
        FormSteps.tap(FormSteps.field(form, 2, 3), "Customer signature");
        SignatureActivity signature = Host.follow(form, SignatureActivity.class);
        View pad = signature.findViewById(R.id.signature_container);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 140, 30, 0));
        signature.findViewById(R.id.signature_button_save).performClick();
        Host.returnResult(signature, form);
        Host.waitFor("the signature in the field", () -> FormSteps.field(form, 2, 3).getFormFieldDataList().size() == 1);

        // Two scanned codes pass the field's rule (starts with AT-, 7 long), one typed in does not
        FormSteps.tap(FormSteps.field(form, 2, 4), "Asset tag");
        ScannerActivity scanner = Host.follow(form, ScannerActivity.class);
        scanner.barcodeResult(new BarcodeResult(new Result("AT-0042", null, null, BarcodeFormat.QR_CODE), null));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        scanner.findViewById(R.id.manualEntryButton).performClick();
        AlertDialog typed = (AlertDialog) Host.dialog(scanner, InputDialogFragment.class).getDialog();
        ((EditText) first(typed.getWindow().getDecorView(), v -> v instanceof EditText)).setText("XY-0042");
        typed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(scanner.getString(R.string.invalid_scan_value), Host.texts(ShadowToast.getLatestToast().getView()).get(0));
        scanner.barcodeResult(new BarcodeResult(new Result("AT-0043", null, null, BarcodeFormat.QR_CODE), null));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        scanner.findViewById(R.id.closeButton).performClick();
        Host.returnResult(scanner, form);
        FormSteps.tap(FormSteps.field(form, 2, 4), form.getString(R.string.banner_scans, 2));
        Host.waitFor("the scan list", () -> Host.texts(form.getWindow().getDecorView()).containsAll(List.of("AT-0042", "AT-0043")));
        assertFalse(Host.texts(form.getWindow().getDecorView()).contains("XY-0042"));
        FormSteps.tap(form.getWindow().getDecorView(), form.getString(R.string.close));
        Host.waitFor("the form again", () -> FormSteps.field(form, 2, 4).isShown());

        // An NFC tag with a text record is held to the phone
        FormSteps.tap(FormSteps.field(form, 2, 7), "Meter tag");
        NfcActivity nfc = Host.follow(form, NfcActivity.class);
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", new NdefMessage(NdefRecord.createTextRecord("en", "METER-7781")));
        Shadows.shadowOf(NfcAdapter.getDefaultAdapter(nfc)).dispatchTagDiscovered(
                Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0L));
        Host.returnResult(nfc, form);
        Host.waitFor("the tag's text in the field", () -> Host.texts(FormSteps.field(form, 2, 7)).contains("METER-7781"));

        // A contact is picked in the phone's contacts
        ((ViewGroup) FormSteps.field(form, 2, 8).getView()).getChildAt(0).performClick();
        Intent picker = Shadows.shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        Shadows.shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(contact));
        Host.waitFor("the e-mail in the field", () -> Host.texts(FormSteps.field(form, 2, 8)).contains("dana.lee@harbor.example"));
        // the keyboard's Next key in the e-mail box (an editor action with no key event)
        ((EditText) first(FormSteps.field(form, 2, 8), v -> v instanceof EditText)).onEditorAction(EditorInfo.IME_ACTION_NEXT);

        form.findViewById(R.id.form_footer_button_send).performClick();
        Host.waitFor("the form to be completed", () -> !Host.server().state().formSubmissions().isEmpty()
                && "Completed".equals(Host.server().state().formSubmissions().get(0).get("Status").getAsString()));
        String sent = Host.server().state().formSubmissions().get(0).getAsJsonObject("Body").get("FieldValues").toString();
        for (String value : new String[] {"{\"Path\":\"P:2;F:8\",\"Value\":[\"dana.lee@harbor.example\"]}",
                "{\"Path\":\"P:2;F:1;I:1\",\"Value\":{\"Id\":\"1000001\",\"Notes\":\"Front door\",\"BinaryDataType\":0}",
                "{\"Path\":\"P:2;F:2;I:1\",\"Value\":{\"Id\":\"1000002\",\"DurationSeconds\":3,\"BinaryDataType\":1}",
                "{\"Path\":\"P:2;F:3;I:1\",\"Value\":{\"Id\":\"1000003\",\"BinaryDataType\":0}",
                "{\"Path\":\"P:2;F:4;I:1\",\"Value\":{\"ScanValue\":\"AT-0042\"}},{\"Path\":\"P:2;F:4;I:2\",\"Value\":{\"ScanValue\":\"AT-0043\"}}",
                "{\"Path\":\"P:2;F:7;I:1\",\"Value\":{\"TNF\":1,\"Type\":\"T\",\"Payload\":\"METER-7781\"}}"})
        {
            assertTrue(sent, sent.contains(value));
        }
        Host.waitFor("the photo, the recording and the signature uploaded", () -> Host.server().state().blobIds().containsAll(List.of("1000001", "1000002", "1000003")));
        assertEquals("voice note", new String(Host.server().state().blob("1000002")));
        assertEquals("a JPEG", (byte) 0xFF, Host.server().state().blob("1000003")[0]);
        assertEquals("a JPEG", (byte) 0xD8, Host.server().state().blob("1000001")[1]);
    }

    private static View first(View view, Predicate<View> which)
    {
        if (which.test(view))
        {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = first(((ViewGroup) view).getChildAt(i), which);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
