/*
 * Sends a feedback ticket built from a JavaScript map to a support desk through the Zendesk SDK,
 * then settles a promise with the outcome. upLoadTicket wraps _upLoadTicket, which sets an
 * anonymous identity and writes phone and country as user fields. The request is built only in
 * that call's success callback. With images, each one is uploaded and the request is created once
 * every upload token is back; without images, the request is created directly. getFields turns
 * nested map values into custom fields, and the typed getters give "", -1 or empty containers for
 * keys that are missing or of the wrong type.
 */
package com.raltalix.module;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.module.annotations.ReactModule;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.ProviderStore;
import zendesk.core.UserProvider;
import zendesk.core.Zendesk;
import zendesk.support.CreateRequest;
import zendesk.support.CustomField;
import zendesk.support.Request;
import zendesk.support.RequestProvider;
import zendesk.support.Support;
import zendesk.support.UploadProvider;
import zendesk.support.UploadResponse;

@ReactModule(name = ZenDeskModel.MODULE_NAME)
public class ZenDeskModel extends ReactContextBaseJavaModule {
    public static final String MODULE_NAME = "ZenDeskModel";
    private String TAG = this.getClass().getSimpleName();

    public ZenDeskModel(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void upLoadTicket(ReadableMap object, Promise promise) {
        try {
            // An exception thrown synchronously is logged and rejects with code "1".
            _upLoadTicket(object, promise);
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            promise.reject("1", "feedback fail reason:" + e.getMessage());
        }
    }

    private void _upLoadTicket(ReadableMap ticketObj, Promise promise) {
        Log.i(TAG, "upLoadTicket ticketObj:" + ticketObj.toString());
        String email = getString(ticketObj, "email");
        String content = getString(ticketObj, "content");
        String country = getString(ticketObj, "country");
        String userAccount = getString(ticketObj, "userAccount");
        // getArray returns an empty array when images is absent, so the image branch is skipped
        // rather than failing.
        ReadableArray images = getArray(ticketObj, "images");
        ReadableMap firType = getMap(ticketObj, "firType");
        ReadableMap secType = getMap(ticketObj, "secType");
        String phone = getString(ticketObj, "phone");
        String appellation = getString(ticketObj, "appellation");
        // The name and email form an anonymous identity, which is set on the shared SDK instance
        // before the user fields and the request are sent.
        Identity identity = new AnonymousIdentity.Builder().
                withNameIdentifier(appellation).
                withEmailIdentifier(email).
                build();
        Zendesk.INSTANCE.setIdentity(identity);
        ProviderStore zdStore = Zendesk.INSTANCE.provider();
        UserProvider userProvider = null;
        // When the core provider store is null, no user provider is found and the promise rejects.
        if (zdStore != null) {
            userProvider = zdStore.userProvider();
        }
        // Without a user provider nothing is sent and the promise rejects with code "1".
        if (userProvider != null) {
            Map<String, String> userFields = new HashMap<>();
            // An empty phone falls back to the account string, so this field carries whichever of
            // the two is present.
            userFields.put("user_phone_number", TextUtils.isEmpty(phone) ? userAccount : phone);
            userFields.put("user_country", country);

            // The ticket is built only after the user fields are accepted; a failure here ends the
            // flow with code "1".
            userProvider.setUserFields(userFields, new ZendeskCallback<Map<String, String>>() {
                @Override
                public void onSuccess(Map<String, String> stringStringMap) {
                    Log.i(TAG, "feedback userUpload.setUserFields success");
                    CreateRequest request = new CreateRequest();
                    String firLabel = getString(firType, "name");
                    String secLabel = getString(secType, "text");
                    // With both labels set, the subject puts the secondary one first: secType text
                    // "B" and firType name "A" give "B - A".
                    if (!TextUtils.isEmpty(secLabel)) {
                        firLabel = secLabel + " - " + firLabel;
                    }
                    // An empty userAccount marks the subject with a trailing " *".
                    request.setSubject(TextUtils.isEmpty(userAccount) ? firLabel + " *" : firLabel);
                    request.setDescription(content);
                    request.setCustomFields(getFields(ticketObj));
                    RequestProvider requestProvider = null;
                    UploadProvider uploadProvider = null;
                    // This store comes from the support SDK and is a different type from the core
                    // store read earlier.
                    zendesk.support.ProviderStore zdStore = Support.INSTANCE.provider();
                    if (zdStore != null) {
                        uploadProvider = zdStore.uploadProvider();
                        requestProvider = zdStore.requestProvider();
                    }
                    // Images need both providers; a ticket without images needs only the request provider.
                    if (requestProvider == null || (uploadProvider == null && images != null && images.size() > 0)) {
                        promise.reject("1", "feedback fail reason:no support provider");
                        return;
                    }
                    if (images != null && images.size() > 0) {
                        List<String> responses = new ArrayList<>();
                        for (int i = 0; i < images.size(); i++) {
                            String oURI = getString(images, i);
                            Log.i(TAG, "feedback image " + i + ":" + oURI);
                            // The content URI is resolved to a file path; a failed lookup yields
                            // "", which is passed on to the upload as it is.
                            String imagePath = getRealImagePath(getReactApplicationContext(), Uri.parse(oURI));
                            // A copy of the provider is captured for the asynchronous callback.
                            RequestProvider finalRequestProvider = requestProvider;
                            ZendeskCallback<UploadResponse> callback = new ZendeskCallback<UploadResponse>() {
                                @Override
                                public void onSuccess(UploadResponse attachmentInfo) {
                                    // Tokens are collected in the order uploads complete, which
                                    // can differ from the order of the images.
                                    responses.add(attachmentInfo.getToken());
                                    // The request is sent once every image has its upload token,
                                    // whichever upload finishes last.
                                    if (responses.size() == images.size()) {
                                        request.setAttachments(responses);
                                        if (finalRequestProvider != null) {
                                            finalRequestProvider.createRequest(request, new ZendeskCallback<Request>() {
                                                @Override
                                                public void onSuccess(Request r) {
                                                    Log.i(TAG, "feedback success request:" + r.getDescription());
                                                    // Resolves with the number 0, the same value the
                                                    // path without images uses.
                                                    promise.resolve(0);
                                                }

                                                @Override
                                                public void onError(ErrorResponse errorResponse) {
                                                    Log.i(TAG, "feedback fail errorResponse:" + errorResponse.getReason());
                                                    promise.reject("1", "feedback fail reason:" + errorResponse.getReason());
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onError(ErrorResponse errorResponse) {
                                    Log.i(TAG, "feedback upload fail errorResponse:" + errorResponse.getReason());
                                    // Any failed upload rejects the promise, and the request
                                    // is not sent.
                                    promise.reject("1", "feedback fail reason:" + errorResponse.getReason());
                                }
                            };
                            if (uploadProvider != null) {
                                uploadProvider.uploadAttachment(
                                        "image-" + (System.currentTimeMillis() / 1000) + ".png",
                                        new File(imagePath),
                                        "image/png",
                                        callback);
                            }
                        }

                    } else if (requestProvider != null) {
                        requestProvider.createRequest(request, new ZendeskCallback<Request>() {
                            @Override
                            public void onSuccess(Request r) {
                                Log.i(TAG, "feedback success request:" + r.getDescription());
                                promise.resolve(0);
                            }

                            @Override
                            public void onError(ErrorResponse errorResponse) {
                                Log.i(TAG, "feedback fail errorResponse:" + errorResponse.getReason());
                                promise.reject("1", "feedback fail reason:" + errorResponse.getReason());
                            }
                        });
                    }
                }

                @Override
                public void onError(ErrorResponse errorResponse) {
                    Log.i(TAG, "feedback userUpload.setUserFields error:" + errorResponse.getReason());
                    promise.reject("1", "feedback fail reason:" + errorResponse.getReason());
                }
            });
        } else {
            promise.reject("1", "feedback fail reason:no user provider");
        }
    }

    /**
     * Builds the custom field list in a fixed order, pairing each numeric id with one value read
     * from the ticket map. Null values become "". getMap yields an empty map rather than null for
     * a missing key, so the device branch still runs, and values that are not set fall back to the
     * getters' defaults.
     */
    private List<CustomField> getFields(ReadableMap object) {
        List<CustomField> fields = new ArrayList<>();
        String firKey = getString(getMap(object, "firType"), "key");
        String country = getString(object, "country");
        String logTitle = getString(object, "logTitle");
        ReadableMap device = getMap(object, "device");
        String deviceId = null;
        String manufacturer = null;
        String model = null;
        String ui = null;
        String uiid = null;
        String productModel = null;
        String fwVersion = null;
        if (device != null) {
            ReadableMap extra1 = getMap(device, "extra");
            ReadableMap params = getMap(device, "params");
            deviceId = getString(device, "deviceid");
            // getInt's default of -1 makes a missing uiid read as "-1".
            uiid = "" + getInt(device, "uiid");
            productModel = "" + getString(device, "productModel");
            if (extra1 != null) {
                ReadableMap extra2 = getMap(extra1, "extra");
                if (extra2 != null) {
                    manufacturer = getString(extra2, "manufacturer");
                    model = getString(extra2, "model");
                    ui = getString(extra2, "ui");
                }
            }
            if (params != null) {
                fwVersion = getString(params, "fwVersion");
            }
        }
        String userAccount = getString(object, "userAccount");
        String secKey = getString(getMap(object, "secType"), "key");
        String region = getString(object, "region");
        String shareAccount = getString(object, "shareAccount");
        String issueKey = getString(getMap(object, "issueType"), "key");
        fields.add(new CustomField(360005789511L, firKey == null ? "" : firKey));
        fields.add(new CustomField(360007061371L, country == null ? "" : country));
        fields.add(new CustomField(360007062371L, manufacturer == null ? "" : manufacturer));
        fields.add(new CustomField(360007036432L, model == null ? "" : model));
        fields.add(new CustomField(360007062471L, userAccount == null ? "" : userAccount));
        fields.add(new CustomField(360007039472L, secKey == null ? "" : secKey));
        fields.add(new CustomField(360007039672L, region == null ? "" : region));
        fields.add(new CustomField(360007827712L, deviceId == null ? "" : deviceId));
        // uiid and ui are joined with a dash: 15 and "X" give "15-X", and with no device data the
        // value reads "-1-".
        fields.add(new CustomField(360007827732L, uiid == null || ui == null ? "" : uiid + "-" + ui));
        fields.add(new CustomField(360007827752L, shareAccount == null ? "" : shareAccount));
        fields.add(new CustomField(360007917731L, logTitle == null ? "" : logTitle));
        fields.add(new CustomField(360011282571L, productModel == null ? "" : productModel));
        fields.add(new CustomField(360011175192L, fwVersion == null ? "" : fwVersion));
        // issueKey comes straight from getString, which yields "" when issueType or its key is
        // missing.
        fields.add(new CustomField(360013336672L, issueKey));
        return fields;
    }

    /**
     * Resolves a content URI to a file path through the media DATA column. A null cursor, an empty
     * result, a null DATA value or any query error leaves the result "".
     */
    private String getRealImagePath(Context context, Uri contentUri) {
        Cursor cursor = null;
        String result = "";
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri,  proj, null,  null,  null);
            if(cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                if (!cursor.isNull(columnIndex)) {
                    result = cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.i(TAG, "getRealImagePath result:" + result);
        return result;
    }

    /**
     * Returns the value only when the key exists, is not null and holds a string. Otherwise, or if
     * reading throws, it returns "", so a missing key gives "" rather than null.
     */
    private String getString(ReadableMap map, String key) {
        try {
            if (map != null && map.hasKey(key) && !map.isNull(key) && map.getType(key) == ReadableType.String) {
                return map.getString(key);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return "";
    }

    /**
     * An index past the end, an element that is not a string or a read error gives "".
     */
    private String getString(ReadableArray array, int index) {
        try {
            if (array != null && array.size()>index && array.getType(index) == ReadableType.String) {
                return array.getString(index);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return "";
    }

    /**
     * A missing or null value, a value that is not a number, or a read error gives -1.
     */
    private int getInt(ReadableMap map, String key) {
        try {
            if (map != null && map.hasKey(key) && !map.isNull(key) && map.getType(key) == ReadableType.Number) {
                return map.getInt(key);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return -1;
    }

    /**
     * Returns a new empty map instead of null, so lookups can be chained, as in
     * getString(getMap(object, "firType"), "key").
     */
    private ReadableMap getMap(ReadableMap map, String key) {
        try {
            if (map != null && map.hasKey(key) && !map.isNull(key) && map.getType(key) == ReadableType.Map) {
                return map.getMap(key);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return Arguments.createMap();
    }

    /**
     * Returns a new empty array instead of null, so callers can test size() without checking for
     * null.
     */
    private ReadableArray getArray(ReadableMap map, String key) {
        try {
            if (map != null && map.hasKey(key) && !map.isNull(key) && map.getType(key) == ReadableType.Array) {
                return map.getArray(key);
            }
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return Arguments.createArray();
    }


    /**
     * JavaScript reaches this module through NativeModules under this name.
     */
    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
