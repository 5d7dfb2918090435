/*
 * Tests the event path: data points stored through the service and uploaded by ReportTimerTask to
 * a local UpdateServer, events kept when no server answers, location by GSM cell or network
 * provider, and activity lifecycle reports. tearDown releases the SdkProvider and clears
 * RunReporter's client so state does not carry between tests.
 */
package com.renrivik.hsy.core.sdk.model;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.renrivik.TestHost;
import com.renrivik.apkrunner.LifecycleDispatcher;
import com.renrivik.hsy.QService;
import com.renrivik.hsy.core.sdk.SdkManager;
import com.renrivik.hsy.core.sdk.entry.SdkProvider;
import com.renrivik.location.RunReporter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import updateserver.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		SdkProvider.release();
		RunReporter.clearClient();
	}

	@Test
	public void keepsADataPointAndReportsItToTheServer() throws Exception {
		QService service = Robolectric.buildService(QService.class).create().get();
		SdkProvider.init(app);
		// The data point becomes a service start and is stored only once deliverStarted hands it
		// to the service.
		SdkManager.reportDataPoint(app, "hsy_test_point", "a", "b", "c");
		TestHost.deliverStarted(app, service);
		assertEquals(1, TestHost.storedEvents(app, "hsy_test_point", 1));
		// A local server on port 18765 keeps what it receives in reports.log under the temporary
		// folder; it is stopped even if the run throws.
		UpdateServer server = new UpdateServer(18765, folder.getRoot());
		try {
			new ReportTimerTask().run();
		} finally {
			server.stop();
		}
		String report = new String(Files.readAllBytes(new File(folder.getRoot(), "reports.log").toPath()));
		assertTrue(report.contains("\"eventCode\":\"hsy_test_point\"") && report.contains("\"eventExtra\":\"c\""));
		// After a successful upload the stored events are removed.
		assertEquals(0, TestHost.storedEvents(app, "hsy_test_point", 0));
	}

	@Test
	public void keepsStoredEventsWhenTheServerIsAway() throws Exception {
		SdkProvider.init(app);
		SdkProvider.setDataPoint(app, SdkManager.getInstance().getAppContext(), "hsy_kept", null, null, null);
		assertEquals(1, TestHost.storedEvents(app, "hsy_kept", 1));
		// No server is listening here, so the upload fails and the event stays stored.
		new ReportTimerTask().run();
		assertEquals(1, TestHost.storedEvents(app, "hsy_kept", 1));
	}

	@Test
	public void locatesByGsmCellOrByTheNetworkProvider() {
		// Clearing the client before each lookup makes getClient read the telephony and location
		// state afresh.
		RunReporter.clearClient();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
		GsmCellLocation cell = new GsmCellLocation();
		// setLacAndCid takes the area code first, so 12 lands in areaCode and 34 in cellId.
		cell.setLacAndCid(12, 34);
		shadowOf(telephony).setCellLocation(cell);
		LocationInfo gsm = RunReporter.getClient(app);
		assertTrue(gsm.isGsm() && gsm.isValid());
		assertEquals(34, gsm.cellId);
		assertEquals(12, gsm.areaCode);

		RunReporter.clearClient();
		// An LTE network with no known location gives a result that is neither GSM nor valid.
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		LocationInfo none = RunReporter.getClient(app);
		assertFalse(none.isGsm() || none.isValid());
		RunReporter.clearClient();
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(30.5);
		location.setLongitude(114.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		// With a last known network location the result is valid and carries its longitude,
		// 114.25.
		LocationInfo network = RunReporter.getClient(app);
		assertTrue(network.isValid());
		assertEquals(114.25f, network.longitude, 0.001f);
	}

	@Test
	public void reportsTheActivityLifecycle() {
		// Registered before the activity runs so its callbacks reach the dispatcher.
		app.registerActivityLifecycleCallbacks(LifecycleDispatcher.getInstance());
		RunReporter.init(app);
		// setup runs create, start and resume, then pause and destroy follow; the expected list
		// has no start event.
		Robolectric.buildActivity(Activity.class).setup().pause().destroy();
		// A LinkedHashSet keeps first-seen order and drops repeated events.
		Set<String> events = new LinkedHashSet<String>();
		for (Intent started : TestHost.deliverStarted(app, Robolectric.buildService(QService.class).create().get())) {
			Intent inner = started.getParcelableExtra("hsy.service.msg.intent");
			events.add(inner.getStringExtra("eId") + " " + inner.getStringExtra("ext1"));
		}
		// ext1 holds the package info com.renrivik.hsy|1 on every event.
		assertEquals("[hsy_mpk_activity_create com.renrivik.hsy|1, hsy_mpk_activity_resume com.renrivik.hsy|1, "
				+ "hsy_mpk_activity_pause com.renrivik.hsy|1, hsy_mpk_activity_destroy com.renrivik.hsy|1]", events.toString());
	}
}
