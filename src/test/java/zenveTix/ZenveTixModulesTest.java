/*
 * Robolectric tests drive ZenveTixReactModule through its callback-taking bridge methods and check
 * the maps it answers with. The one callback puts its first argument in a shared blocking queue,
 * and answer() takes from that queue with a five-second wait. Calls and answers must therefore
 * pair up one to one, because an extra or missing answer would shift every later check. onboard
 * puts a device in DeviceConfig's waiting list, binds it through addDevice and returns the
 * DeviceController that ZenveTixUtil holds for that MAC. Later steps use that controller to see
 * what was sent or learned.
 */
package zenveTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.galrenex.TestApp;
import com.gizwits.gizwifisdk.api.GizWifiDevice;
import com.gizwits.gizwifisdk.enumration.GizWifiDeviceNetStatus;
import com.yaokan.sdk.wifi.DeviceConfig;
import com.yaokan.sdk.wifi.DeviceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenveTixModulesTest {
    /**
     * Answers arrive in the order the module calls back. JUnit 4 makes a new test instance for
     * each test method, so every test starts with an empty queue.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
    /**
     * Only args[0] is kept, so a callback made with no arguments would throw
     * ArrayIndexOutOfBoundsException inside the module's call.
     */
    private final Callback callback = args -> answers.add(args[0]);

    /**
     * The module is looked up by its registered name; moduleJoinsTheBridge checks that this lookup
     * gives a non-null module.
     */
    private ZenveTixReactModule module(TestApp app) {
        return (ZenveTixReactModule) app.reactContext.getNativeModule("ZenveTixReactModule");
    }

    /**
     * A missing answer fails after five seconds with "no answer". The cast means a String answer,
     * such as sendNightLight's, must be polled directly, as
     * commandsReachTheBlasterOnlyWhileItIsOnline does.
     */
    private ReadableMap answer() throws InterruptedException {
        Object answer = answers.poll(5, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return (ReadableMap) answer;
    }

    /**
     * Arguments alternate key, value. An odd count throws at keysAndValues[i + 1], a repeated key
     * keeps its last value, and arg() with no arguments gives the empty map airStatus sends.
     */
    private static ReadableMap arg(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return Arguments.makeNativeMap(map);
    }

    /** A blaster in pairing mode joins through addDevice; returns its controller. */
    private DeviceController onboard(ZenveTixReactModule module, String mac) throws InterruptedException {
        // The device waits with product key "pk-ir". addDevice must bind it and answer error 0
        // with a gizWifiDevice JSON string whose macAddress is this MAC.
        DeviceConfig.waitingDevices.add(new GizWifiDevice(mac, "pk-ir"));
        module.addDevice("home", "secret", callback);
        ReadableMap answer = answer();
        assertEquals(0, answer.getInt("error"));
        assertEquals(mac, JSON.parseObject(answer.getString("gizWifiDevice")).getString("macAddress"));
        return ZenveTixUtil.getInstance().getDeviceController(mac);
    }

    @Test
    public void moduleJoinsTheBridge() {
        assertNotNull(module(TestApp.start()));
    }

    @Test
    public void loginAnswersTheCloudsResult() throws Exception {
        ZenveTixReactModule module = module(TestApp.start());
        module.login("alice", "pw", callback);
        ReadableMap ok = answer();
        assertEquals(0, ok.getInt("error"));
        assertNotNull(ok.getString("uid"));

        // An empty password is refused with error 1, and the message carries the SDK's
        // GIZ_SDK_PARAM_INVALID name.
        module.login("alice", "", callback);
        ReadableMap refused = answer();
        assertEquals(1, refused.getInt("error"));
        assertEquals("GIZ_SDK_PARAM_INVALID", refused.getString("message"));
    }

    @Test
    public void anonymousLoginAnswersThePhonesUid() throws Exception {
        ZenveTixReactModule module = module(TestApp.start());
        module.loginAnonymous(callback);
        ReadableMap first = answer();
        assertEquals(0, first.getInt("error"));
        assertNotNull(first.getString("uid"));
        // A second anonymous login must give the same uid as the first.
        module.loginAnonymous(callback);
        assertEquals(first.getString("uid"), answer().getString("uid"));
    }

    @Test
    public void addDeviceBindsTheBlasterOrFailsWithNoneInPairing() throws Exception {
        ZenveTixReactModule module = module(TestApp.start());
        module.login("bob", "pw", callback);
        answer();
        onboard(module, "AA0000000001");
        GizWifiDevice device = ZenveTixUtil.getInstance().getDevice("AA0000000001");
        assertTrue(device.isBind());
        assertEquals(GizWifiDeviceNetStatus.GizDeviceControlled, device.getNetStatus());

        // With nothing left in the waiting list, addDevice answers error 1 and no gizWifiDevice
        // key.
        module.addDevice("home", "secret", callback);
        ReadableMap failed = answer();
        assertEquals(1, failed.getInt("error"));
        assertFalse(failed.hasKey("gizWifiDevice"));
        // The empty queue proves the failed addDevice called back exactly once.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void deviceListAndDeviceAnswerTheBoundBlasters() throws Exception {
        ZenveTixReactModule module = module(TestApp.start());
        module.login("carol", "pw", callback);
        answer();
        onboard(module, "AA0000000007");
        onboard(module, "AA0000000008");
        module.getDeviceList(callback);
        ReadableMap list = answer();
        assertEquals(0, list.getInt("error"));
        // deviceList comes back as one string, and both onboarded MACs must appear in it.
        String devices = list.getString("deviceList");
        assertTrue(devices.contains("AA0000000007") && devices.contains("AA0000000008"));

        module.getDevice(arg("macAddress", "AA0000000008"), callback);
        assertEquals("AA0000000008", JSON.parseObject(answer().getString("gizWifiDevice")).getString("macAddress"));
        // A MAC that was never onboarded answers error 1.
        module.getDevice(arg("macAddress", "FF0000000000"), callback);
        assertEquals(1, answer().getInt("error"));
    }

    @Test
    public void typeBrandListsAndMatchedRemotesComeFromTheCodeCloud() throws Exception {
        ZenveTixReactModule module = module(TestApp.start());
        // The type, brand and remote lookups here use a MAC that was never onboarded, so they do
        // not need a bound device. Three types come back, and the third has tid 7.
        module.getDeviceTypeList(arg("macAddress", "AA0000000002"), callback);
        ReadableArray types = answer().getArray("typeArray");
        assertEquals(3, types.size());
        assertEquals(7, types.getMap(2).getInt("tid"));
        assertEquals("空调", types.getMap(2).getString("name"));

        // For tid 2 two brands come back in order: bid 11 ("Aurora", common 1), then bid 13.
        module.getDeviceBrandList(arg("macAddress", "AA0000000002", "tid", 2), callback);
        ReadableArray brands = answer().getArray("brandArray");
        assertEquals(2, brands.size());
        assertEquals(11, brands.getMap(0).getInt("bid"));
        assertEquals("Aurora", brands.getMap(0).getString("name"));
        assertEquals(1, brands.getMap(0).getInt("common"));
        assertEquals(13, brands.getMap(1).getInt("bid"));

        module.getMatchRemoteControlList(arg("macAddress", "AA0000000002", "bid", 11, "tid", 2), callback);
        ReadableArray remotes = answer().getArray("matchRemoteControlArray");
        assertEquals(3, remotes.size());
        // "on" first, then "ok", then "power"; srcCode's first two digits are the zip
        String[][] picked = {{"2101", "on", "A1B2C3D401", "1"}, {"2102", "ok", "B1B2C3D401", "2"}, {"2103", "power", "C1B2C3D401", "1"}};
        // Each row lists rid, rc_key, rc_command and zip; for example, row 0 expects "2101", "on",
        // "A1B2C3D401" and zip 1. Every remote keeps tid 2.
        for (int i = 0; i < picked.length; i++) {
            ReadableMap remote = remotes.getMap(i);
            assertEquals(picked[i][0], remote.getString("rid"));
            assertEquals(2, remote.getInt("tid"));
            assertEquals(picked[i][1], remote.getString("rc_key"));
            assertEquals(picked[i][2], remote.getString("rc_command"));
            assertEquals(Integer.parseInt(picked[i][3]), remote.getInt("zip"));
        }
    }

    @Test
    public void remoteControlAnswersItsDetailsOrTheCloudsError() throws Exception {
        ZenveTixReactModule module = module(TestApp.start());
        // rid 1201 gives a remoteControl JSON string whose rcCommand map holds a "back" key with
        // its srcCode.
        module.getRemoteControl(arg("macAddress", "AA0000000003", "rid", "1201"), callback);
        ReadableMap found = answer();
        assertEquals(0, found.getInt("error"));
        JSONObject remote = JSON.parseObject(found.getString("remoteControl"));
        assertEquals("Borealis Box", remote.getString("name"));
        assertEquals("01E1B2C3D402", remote.getJSONObject("rcCommand").getJSONObject("back").getString("srcCode"));

        module.getRemoteControl(arg("macAddress", "AA0000000003", "rid", "9999"), callback);
        // An unknown rid passes the cloud's own error code through as error (10005), not 1.
        assertEquals(10005, answer().getInt("error"));
    }

    private String airCommand(ZenveTixReactModule module, String key) throws InterruptedException {
        module.getAirCommand(arg("key", key), callback);
        ReadableMap answer = answer();
        // This gives the srcCode of the answered airCommand JSON, or null whenever error is not 0.
        return answer.getInt("error") == 0 ? JSON.parseObject(answer.getString("airCommand")).getString("srcCode") : null;
    }

    private ReadableMap airStatus(ZenveTixReactModule module) throws InterruptedException {
        module.getAirStatus(arg(), callback);
        return answer().getMap("airStatus");
    }

    @Test
    public void airConditionerStateWalksThroughItsRemotesKeys() throws Exception {
        ZenveTixReactModule module = module(TestApp.start());
        // Remote 7101's JSON is handed to setAirEvent with a null callback, so no answer is
        // expected and the queue stays in step. The starting state is off, Mode "r", Temp "25".
        module.getRemoteControl(arg("macAddress", "AA0000000004", "rid", "7101"), callback);
        module.setAirEvent(Arguments.makeNativeMap(JSON.parseObject(answer().getString("remoteControl"))), null);
        ReadableMap status = airStatus(module);
        assertTrue(status.getBoolean("isOff"));
        assertEquals("r", status.getString("Mode"));
        assertEquals("25", status.getString("Temp"));

        // The traced walk goes as follows. Power gives 01F10001. TempUp gives 01F10026, then
        // 01F10027, then null at the top. TempDown steps back to 01F10026 and 01F10025. Mode gives
        // 01F20025, then back to 01F10025. Speed gives 01F11025. Swing gives null because this
        // remote has no such key.
        assertEquals("01F10001", airCommand(module, "Power"));
        assertEquals("01F10026", airCommand(module, "TempUp"));
        assertEquals("01F10027", airCommand(module, "TempUp"));
        assertNull(airCommand(module, "TempUp"));
        assertEquals("01F10026", airCommand(module, "TempDown"));
        assertEquals("01F10025", airCommand(module, "TempDown"));
        assertEquals("01F20025", airCommand(module, "Mode"));
        assertEquals("01F10025", airCommand(module, "Mode"));
        assertEquals("01F11025", airCommand(module, "Speed"));
        assertNull(airCommand(module, "Swing"));
        // After the walk the unit reports on, with Speed "s1" and WindUp "u0".
        status = airStatus(module);
        assertFalse(status.getBoolean("isOff"));
        assertEquals("s1", status.getString("Speed"));
        assertEquals("u0", status.getString("WindUp"));

        // A second Power gives the other power code, 01F10002, and the status reads off again.
        assertEquals("01F10002", airCommand(module, "Power"));
        assertTrue(airStatus(module).getBoolean("isOff"));
    }

    @Test
    public void commandsReachTheBlasterOnlyWhileItIsOnline() throws Exception {
        ZenveTixReactModule module = module(TestApp.start());
        DeviceController controller = onboard(module, "AA0000000005");
        // The send answers error 0, and sendNightLight answers a plain String that starts with the
        // MAC.
        module.sendInfraredCMD(arg("macAddress", "AA0000000005", "srcCode", "01A1B2C3D401"), callback);
        assertEquals(0, answer().getInt("error"));
        module.sendNightLight(arg("macAddress", "AA0000000005"), callback);
        assertTrue(((String) answers.poll(5, TimeUnit.SECONDS)).startsWith("AA0000000005已发送"));
        // The controller records both commands in the order sent.
        assertEquals("[Infrared:01A1B2C3D401, NightLight]", controller.getSentCommands().toString());

        // Both an unknown MAC and an offline bound device answer error 1. The sent list stays at
        // two, so neither command reached the controller.
        module.sendInfraredCMD(arg("macAddress", "FF0000000000", "srcCode", "01A1"), callback);
        assertEquals(1, answer().getInt("error"));
        ZenveTixUtil.getInstance().getDevice("AA0000000005").setNetStatus(GizWifiDeviceNetStatus.GizDeviceOffline);
        module.sendInfraredCMD(arg("macAddress", "AA0000000005", "srcCode", "01A1"), callback);
        assertEquals(1, answer().getInt("error"));
        assertEquals(2, controller.getSentCommands().size());
    }

    @Test
    public void learningAnswersTheLearnedCodeAndStops() throws Exception {
        ZenveTixReactModule module = module(TestApp.start());
        DeviceController controller = onboard(module, "AA0000000006");
        ReadableMap mac = arg("macAddress", "AA0000000006");
        // startLearn puts the controller in learning mode; receiveLearnCode then plays a code
        // arriving from the blaster.
        module.startLearn(mac, callback);
        assertTrue(controller.isLearning());
        controller.receiveLearnCode("01C0FFEE");
        ReadableMap learned = answer();
        assertEquals("DATA_LEARNING_SUCCESS", learned.getString("dataStatus"));
        assertEquals("01C0FFEE", learned.getString("data"));
        // Only the first learned code is answered; a second code yields nothing.
        controller.receiveLearnCode("01C0FFEF");
        assertTrue(answers.isEmpty());
        module.learnStop(mac, callback);
        assertEquals(0, answer().getInt("error"));
        assertFalse(controller.isLearning());

        module.startLearn(mac, callback);
        // A null code answers error 1 with DATA_LEARNING_FAILED and ends learning without a
        // learnStop call.
        controller.receiveLearnCode(null);
        ReadableMap failed = answer();
        assertEquals(1, failed.getInt("error"));
        assertEquals("DATA_LEARNING_FAILED", failed.getString("dataStatus"));
        assertFalse(controller.isLearning());

        // startLearn and learnStop0 both answer error 1 for an unknown MAC.
        module.startLearn(arg("macAddress", "FF0000000000"), callback);
        assertEquals(1, answer().getInt("error"));
        module.learnStop0(arg("macAddress", "FF0000000000"), callback);
        assertEquals(1, answer().getInt("error"));
    }
}
