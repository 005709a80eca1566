/*
 * Checks how the device model reads device-list JSON into SocketDevice, LightDevice and plain
 * Device objects, how TimerEntry and AlertEntry convert to and from their twelve-character hex
 * form, how Jackson binds history rows, and how DeviceManager fills its static list from the
 * CloudServer that TestSupport provides. The parsing tests build objects straight from JSON with
 * no network. The last test sets AppConfig.sessionToken before asking the manager to refresh, then
 * polls with TestSupport.waitFor because the list fills asynchronously and is announced by a
 * broadcast.
 */
package com.example.tyler.HomeLink.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.example.tyler.HomeLink.TestSupport;

import hk.com.hundredpercent.HomeLink.R;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.cloud.CloudServer;

/** The model's rules for a device-list reply, and DeviceManager building its list from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class DeviceModelTest {

	@Test
	public void parsesTypeFeaturesSubDevicesAndTimers() throws Exception {
		// The type code is the pair of characters after the id's first five, so A000A11... gives
		// "11" here and A000A22... gives the colour light below.
		SocketDevice socket = new SocketDevice(new JSONObject("{id:'A000A1100000001',title:'Desk',picUrl:'default.png',scode:'on',"
				+ "features:'40000005',subDevicesFeverData:{'00':{L:1,TIMERS:['0181061E0800','0100FFFFFFFF']},'01':{L:0,TIMERS:['02000A1EFFFF']}}}"));
		assertEquals("11", socket.typeCode);
		assertTrue(socket.feature1 && !socket.feature2 && socket.feature3);
		assertEquals(2, socket.subDevices.size());
		// Sub-devices follow their keys "00" and "01"; an L of 1 reads as ON and 0 as OFF.
		Schedule plug = socket.subDevices.get(0);
		assertEquals(OnOffStatus.DEVICE_STATUS_ON, plug.status);
		assertTrue(plug.anyFlagged);
		// The on hour and minute sit in the third and fourth bytes of a timer string, so 06 and 1E
		// give 06:30, and an FFFF off time prints as --:--.
		assertEquals("06:30", plug.items.get(0).onTime.toTimeString());
		assertEquals("--:--", plug.items.get(1).offTime.toTimeString());
		assertEquals(OnOffStatus.DEVICE_STATUS_OFF, socket.subDevices.get(1).status);
		assertFalse(socket.subDevices.get(1).anyFlagged);

		// a light without sub-device data gets the four default timers; 22 is the colour light
		LightDevice light = new LightDevice(new JSONObject("{id:'A000A2200000002',picUrl:'default',features:'20000000'}"));
		assertEquals(LightKind.colorKind, light.kind);
		assertEquals("[0000FFFFFFFF, 0100FFFFFFFF, 0200FFFFFFFF, 0300FFFFFFFF]", light.subDevices.get(0).timers.toString());
		// With no scode, the sub-device status stays null rather than OFF.
		assertNull(light.subDevices.get(0).status);

		// a delay sensor: 3 levels from bits 26-28, "disable" overrides scode, a bad alert list gives the defaults
		Device sensor = new Device(new JSONObject("{id:'A000A0900000003',picUrl:'default',scode:'on',status:'disable',"
				+ "features:'0C000000',sensitivity:5,not_in_alert:'01FF'}"));
		assertSame(ActionType.DELAY, sensor.category);
		assertEquals(3, sensor.sensitivityLevels);
		assertEquals(0, sensor.subDeviceCount);
		assertEquals(OnOffStatus.DEVICE_STATUS_Disable, sensor.status);
		assertEquals(R.drawable.wt09_45_min, sensor.getStatusIcon());
		assertEquals(2, sensor.sensitivity);
		assertEquals(4, sensor.alertEntries.size());
		assertFalse(sensor.alertActive);
	}

	@Test
	public void deviceWithoutTypeCodeGetsThePlainIcon() throws Exception {
		// An object with no id has no type code, so it falls into OTHER and its status icon is 0,
		// not a drawable id.
		Device bare = new Device(new JSONObject("{picUrl:'default',sensitivity:1}"));
		assertSame(ActionType.OTHER, bare.category);
		assertEquals(0, bare.getStatusIcon());
	}

	@Test
	public void timerAndAlertEntriesRoundTrip() {
		// Each string must come back unchanged from both parsers, all-FF times included.
		for (String s : new String[] {"0181061E0800", "037F0C00FFFF", "0000FFFFFFFF"}) {
			assertEquals(s, new TimerEntry(s).toString());
			assertEquals(s, new AlertEntry(s).toString());
		}
		TimerEntry e = new TimerEntry("0100FFFFFFFF");
		// Setting flags to 0xC1 and the on time to 12:05 changes only the second to fourth bytes,
		// turning 0100FFFFFFFF into 01C10C05FFFF while the off time keeps FFFF.
		e.flags = (byte) (0x80 | 0x41);
		e.onTime.hour = 12;
		e.onTime.minute = 5;
		assertTrue(e.isActive());
		assertEquals("01C10C05FFFF", e.toString());
		// AlertEntry reads the same layout, so the edited string gives it the 12:05 on time.
		assertEquals("12:05", new AlertEntry(e.toString()).onTime.toTimeString());
	}

	@Test
	public void historyRowsReadWithFieldsTheModelDoesNotKeep() throws Exception {
		// A plain ObjectMapper is used, so the row binds only if DeviceStatus accepts the id field
		// it does not keep and turns the numeric time into its string timestamp.
		List<DeviceStatus> rows = new ObjectMapper().readValue("[{\"id\":\"7\",\"time\":1500000000,\"status\":\"ON\"}]",
				new TypeReference<List<DeviceStatus>>() {});
		assertEquals("1500000000", rows.get(0).timestamp);
		assertEquals("ON", rows.get(0).status);
	}

	@Test
	public void deviceManagerBuildsItsListFromTheCloud() throws Exception {
		CloudServer cloud = TestSupport.cloud();
		String user = cloud.addUser("model@example.com", "pw", "Mo", true);
		cloud.addDevice(user, "A000A1100000011", "Plug");
		cloud.addDevice(user, "A000A2100000012", "Lamp");
		cloud.addDevice(user, "A000A0400000013", "Door");
		// The id that addUser returned serves as the session token, so the refresh lists this
		// user's three devices.
		AppConfig.sessionToken = user;
		Application app = RuntimeEnvironment.getApplication();
		DeviceManager manager = DeviceManager.getInstance(app);
		manager.refreshDeviceList();
		// The refresh completes asynchronously, so the wait targets the last device added.
		TestSupport.waitFor(() -> DeviceManager.findDevice("A000A0400000013") != null);
		assertEquals(3, DeviceManager.devices.size());
		// Lookup ignores case: the lower-case id still finds the socket.
		assertTrue(DeviceManager.findDevice("a000a1100000011") instanceof SocketDevice);
		assertTrue(DeviceManager.findDevice("A000A2100000012") instanceof LightDevice);
		assertSame(ActionType.SENSITIVITY, DeviceManager.findDevice("A000A0400000013").category);
		assertEquals(1, DeviceManager.getSocketDevices().size());
		assertEquals("DeviceListUpdated", shadowOf(app).getBroadcastIntents().get(0).getAction());

		Device lamp = DeviceManager.findDevice("A000A2100000012");
		// unbinding reloads the list; known ids keep their objects
		manager.removeDevice("A000A1100000011");
		TestSupport.waitFor(() -> DeviceManager.findDevice("A000A1100000011") == null);
		assertEquals(2, DeviceManager.devices.size());
		// assertSame checks identity, so the reload must reuse the existing LightDevice rather
		// than build an equal one.
		assertSame(lamp, DeviceManager.findDevice("A000A2100000012"));
	}
}
