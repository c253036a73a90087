/*
 * Sends support tickets through ZenDeskModel.upLoadTicket and inspects what reached the Zendesk
 * SDK singletons: the anonymous identity, the user fields and the CreateRequest list held by the
 * request provider. ticket() builds the form as JS would send it, with image URIs inserted into
 * Robolectric's media provider. image(false) leaves a picture's file unwritten so that its upload
 * fails. The tests show that a failed attachment rejects with code "1" and sends no request, while
 * the user fields are still set.
 */
package com.raltalix.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.galrenex.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Zendesk;
import zendesk.support.CreateRequest;
import zendesk.support.CustomField;
import zendesk.support.Support;

/**
 * ZenDeskModel's support ticket, sent to the Zendesk stand-in that MainApplication initialised.
 */
@RunWith(RobolectricTestRunner.class)
public class ZenDeskModelTest {
    private TestApp app;
    private ZenDeskModel module;
    /**
     * Resolve keeps its first argument. Reject keeps the error map, which tests read for "code"
     * and "message".
     */
    private final List<Object> resolved = new ArrayList<>();
    private final List<ReadableMap> rejected = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestApp.start();
        module = module();
    }

    /** The module the host created, looked up by the name JS uses. */
    private ZenDeskModel module() {
        return (ZenDeskModel) app.reactContext.getNativeModule("ZenDeskModel");
    }

    @Test
    public void ticketCarriesTheUserTheImagesAndTheFieldsOfTheForm() throws Exception {
        WritableMap ticket = ticket(image(true),
                image(true));
        module.upLoadTicket(ticket, promise());

        // The promise has already resolved with 0 when upLoadTicket returns.
        assertEquals(Collections.singletonList(0), resolved);
        AnonymousIdentity identity = (AnonymousIdentity) Zendesk.INSTANCE.getIdentity();
        assertEquals("Ann", identity.getName());
        assertEquals("ann@example.com", identity.getEmail());
        Map<String, String> user = Zendesk.INSTANCE.provider().userProvider().getUserFields();
        // With no "phone" in the form, the email fills user_phone_number. When a phone is given,
        // as in the next test, it is used instead.
        assertEquals("ann@example.com", user.get("user_phone_number"));
        assertEquals("CN", user.get("user_country"));

        List<CreateRequest> requests = Support.INSTANCE.provider().requestProvider().getRequests();
        assertEquals(1, requests.size());
        CreateRequest request = requests.get(0);
        // The subject joins secType's text and firType's name: "Wi-Fi" + " - " + "Device".
        assertEquals("Wi-Fi - Device", request.getSubject());
        assertEquals("It drops off", request.getDescription());
        assertEquals(2, request.getAttachments().size());
        Map<Long, String> fields = new HashMap<>();
        for (CustomField field : request.getCustomFields()) {
            fields.put(field.getId(), field.getValue());
        }
        // Fourteen custom fields go out. The ones checked come from the firType and secType keys,
        // deviceid, uiid 15 with ui "A" giving "15-A", the manufacturer and fwVersion. At least
        // one field is sent as an empty string rather than left out.
        assertEquals(14, fields.size());
        assertEquals("device", fields.get(360005789511L));
        assertEquals("wifi", fields.get(360007039472L));
        assertEquals("1000abcdef", fields.get(360007827712L));
        assertEquals("15-A", fields.get(360007827732L));
        assertEquals("Acme", fields.get(360007062371L));
        assertEquals("3.1.0", fields.get(360011175192L));
        assertEquals("", fields.get(360007827752L));
    }

    @Test
    public void aFailedUploadRejectsAndATicketWithoutAccountIsMarked() throws Exception {
        WritableMap ticket = ticket(image(false));
        ticket.putString("phone", "138");
        module.upLoadTicket(ticket, promise());

        assertTrue(resolved.isEmpty());
        // The rejection code is the string "1".
        assertEquals("1", rejected.get(0).getString("code"));
        assertTrue(Support.INSTANCE.provider().requestProvider().getRequests().isEmpty());
        // The user fields were updated even though the upload failed.
        assertEquals("138", Zendesk.INSTANCE.provider().userProvider().getUserFields().get("user_phone_number"));

        ticket = ticket();
        // An empty userAccount makes the subject end with " *".
        ticket.putString("userAccount", "");
        module.upLoadTicket(ticket, promise());
        // The first call only rejected, so resolved holds just this call's 0.
        assertEquals(Collections.singletonList(0), resolved);
        assertEquals("Wi-Fi - Device *", Support.INSTANCE.provider().requestProvider().getRequests().get(0).getSubject());
    }

    @Test
    public void aFailedUploadAmongSeveralSendsNoTicket() throws Exception {
        // A failed image first and a good one second: the ticket is still not sent.
        module.upLoadTicket(ticket(image(false), image(true)), promise());
        assertEquals("1", rejected.get(0).getString("code"));
        assertTrue(Support.INSTANCE.provider().requestProvider().getRequests().isEmpty());
    }

    @Test
    public void aPictureWithoutAFilePathFailsItsUpload() throws Exception {
        Robolectric.setupContentProvider(PickerProvider.class, "picker");
        module.upLoadTicket(ticket("content://picker/1"), promise());
        // A picture whose DATA column is null is rejected with exactly this message.
        assertEquals("feedback fail reason:cannot read ", rejected.get(0).getString("message"));
    }

    /** A photo picker's provider, as on newer Android: a picture's DATA column is null. */
    public static class PickerProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers any URI with one row of nulls shaped to the requested projection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[projection.length]);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A picture in the phone's gallery (Robolectric's media provider); a missing one has no file. */
    private String image(boolean present) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "router.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        ContentResolver resolver = app.reactContext.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Robolectric's media provider gives the new row a DATA path, but the file exists only if
        // it is written below.
        try (Cursor c = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            if (present) {
                File file = new File(c.getString(0));
                // The media directory may not exist yet, so its parents are created before
                // writing.
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), new byte[] {1, 2, 3});
            }
        }
        return uri.toString();
    }

    private PromiseImpl promise() {
        return new PromiseImpl(args -> resolved.add(args[0]), args -> rejected.add((ReadableMap) args[0]));
    }

    private WritableMap ticket(String... images) {
        WritableMap ticket = Arguments.createMap();
        ticket.putString("email", "ann@example.com");
        ticket.putString("appellation", "Ann");
        ticket.putString("content", "It drops off");
        ticket.putString("country", "CN");
        ticket.putString("userAccount", "ann@example.com");
        // The image URIs become the "images" array in the same order they were passed.
        ticket.putArray("images", Arguments.makeNativeArray(List.of(images)));
        ticket.putMap("firType", Arguments.makeNativeMap(Map.<String, Object>of("name", "Device", "key", "device")));
        ticket.putMap("secType", Arguments.makeNativeMap(Map.<String, Object>of("text", "Wi-Fi", "key", "wifi")));
        // uiid is an int, and manufacturer and ui sit two levels deep under "extra"; the form
        // carries them this way.
        ticket.putMap("device", Arguments.makeNativeMap(Map.<String, Object>of("deviceid", "1000abcdef", "uiid", 15,
                "extra", Map.<String, Object>of("extra", Map.<String, Object>of("manufacturer", "Acme", "model", "S1", "ui", "A")),
                "params", Map.<String, Object>of("fwVersion", "3.1.0"))));
        return ticket;
    }
}
