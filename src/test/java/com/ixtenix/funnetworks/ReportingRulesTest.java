/*
 * Checks the rules of ReportingAPI's event log on a running game. launch stores the push and
 * child-mode answers, waits until the reporting URL is stored and the log exists for reporting id
 * r1, and keeps the log in log. Tests then queue events through logEvent2 or change the log's
 * fields and call its methods directly. The server's reportStatus decides whether report requests
 * fail, and sent counts how often an event reached the server.
 */
package com.ixtenix.funnetworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.ixtenix.talkingpierre.GameHost;
import com.ixtenix.talkingpierre.HostAudio;
import com.ixtenix.talkingpierre.HostSurface;
import com.ixtenix.talkingpierre.Main;

/** Session reporting rules: retry spacing and limit, removal on success, what gets queued, session purge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { HostSurface.class, HostAudio.class })
public class ReportingRulesTest {

	// 300000 ms; subtracting it from lastTimeTried ages a queued event by one retry interval
	// without waiting.
	static final long FIVE_MINUTES = 5 * 60 * 1000;
	BackendServer server;
	GameHost host = new GameHost();
	Main main;
	ReportingAPI.EventLog log;

	@Before
	public void launch() throws Exception {
		server = BackendServer.start(RuntimeEnvironment.getApplication());
		// Storing both answers before launch keeps those prompts from opening.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.ixtenix.talkingpierre_preferences", 0).edit()
				.putBoolean("notifications", false).putBoolean("childMode", false).commit();
		main = host.launch();
		host.runUntil(15000, () -> main.getSharedPreferences("prefs", 0).contains("reportingUrl"));
		// The log must exist and the settings answer must carry reporting id r1 before events are
		// queued against it.
		host.runUntil(5000, () -> main.reportingApi.eventLog != null && "r1".equals(main.reportingApi.gridResponse.reportingId));
		host.run(500);
		log = main.reportingApi.eventLog;
	}

	@After
	public void stop() throws Exception {
		host.controller.pause().stop().destroy();
		server.stop();
	}

	long sent(String event) {
		// The trailing slash keeps the name exact: counting "e1" does not also count "e10".
		return server.requests.stream().filter(r -> r.startsWith("GET /report/android/" + event + "/")).count();
	}

	@Test
	public void failedReportsAreRetriedCountedEveryFiveMinutesDroppedAfterFiveAndRemovedWhenSent() throws Exception {
		server.reportStatus = 500;
		// Events from start-up are dropped so the queue holds only what the test adds.
		log.events.clear();
		main.reportingApi.logEvent2("first");
		host.runUntil(5000, () -> sent("first") == 1);
		host.run(200);
		assertEquals(1, log.events.size());
		// One failed send counts one try.
		assertEquals(1, log.events.get(0).timesTried);
		// Another failure within five minutes is retried but not counted.
		main.reportingApi.logEvent2("second");
		host.runUntil(5000, () -> sent("first") == 2);
		host.run(200);
		assertEquals(1, log.events.get(0).timesTried);
		assertEquals(2, log.events.size());
		// Counted failures, five minutes apart: the fifth drops the head.
		for (int tries = 2; tries <= 4; tries++) {
			log.events.get(0).lastTimeTried -= FIVE_MINUTES;
			log.incAndRemoveHeadMaybe();
			assertEquals(tries, log.events.get(0).timesTried);
		}
		log.events.get(0).lastTimeTried -= FIVE_MINUTES;
		// The fifth counted failure drops the head, leaving only the second event.
		log.incAndRemoveHeadMaybe();
		assertEquals(1, log.events.size());
		assertTrue(log.events.get(0).event.contains("/android/second/"));
		// The server answers again: the queue is sent in order and emptied.
		server.reportStatus = 200;
		main.reportingApi.logEvent2("third");
		host.runUntil(5000, () -> sent("third") == 1 && log.events.isEmpty());
		// The third event is sent only after the last send of the second, so the queue goes out in
		// order.
		assertTrue(server.requests.indexOf(server.find("GET /report/android/third/")) > server.requests.lastIndexOf(server.find("GET /report/android/second/")));
	}

	@Test
	public void onlyEventsOfAnOpenSessionWithAReportingUrlAreQueuedUpToTheLimit() throws Exception {
		server.reportStatus = 500;
		log.events.clear();
		// With no reporting URL an event is not queued at all.
		main.reportingApi.gridResponse.reportingUrl = null;
		main.reportingApi.logEvent2("nourl");
		host.run(300);
		assertEquals(0, log.events.size());
		main.reportingApi.gridResponse.reportingUrl = server.base + "/report";
		// An event for a session marked completed is not queued either.
		log.completedSessions.add("r1");
		main.reportingApi.logEvent2("completed");
		host.run(300);
		assertEquals(0, log.events.size());
		log.completedSessions.clear();
		for (int i = 0; i < 60; i++) {
			main.reportingApi.logEvent2("e" + i);
		}
		// Sixty events settle at MAX_EVENTS + 1 queued, with e0 still at the head.
		host.runUntil(5000, () -> log.events.size() == ReportingAPI.EventLog.MAX_EVENTS + 1);
		host.run(300);
		assertEquals(ReportingAPI.EventLog.MAX_EVENTS + 1, log.events.size());
		assertTrue(log.events.get(0).event.contains("/android/e0/?reportingId=r1&"));
		// Each queued address carries the reporting id and the app id in its query.
		assertTrue(log.events.get(0).event.contains("&appId=com.ixtenix.talkingpierre&"));
	}

	@Test
	public void aGridFailureBeforeTheDeviceIdIsKnownIsNotQueued() throws Exception {
		String deviceId = FunNetworks.getDeviceId();
		// FunNetworks keeps the device id in static state, so finally puts it back for the checks
		// below and for other tests.
		FunNetworks.setDeviceId(null);
		try {
			main.reportingApi.reportGridFailure(true, new StringBuilder("HTTP 404"));
		} finally {
			FunNetworks.setDeviceId(deviceId);
		}
		host.run(300);
		assertTrue(log.events.stream().noneMatch(e -> e.event.contains("/grid-download-failed-v2")));
	}

	@Test
	public void aNewSessionCountsUpAndPurgesSpentEventsAndIdlessCounts() throws Exception {
		// r1 is the current session; it has no queued event but its count still goes up on a new
		// session.
		log.sessionCounts.put("r1", 4);
		// An event that has been tried five times counts as spent.
		ReportingAPI.EventLog.Event spent = new ReportingAPI.EventLog.Event("old", server.base + "/report/android/spent/?");
		spent.timesTried = 5;
		log.events.add(spent);
		log.sessionCounts.put("old", 3);
		log.sessionCounts.put("gone", 7);
		log.events.add(new ReportingAPI.EventLog.Event("kept", server.base + "/report/android/kept/?"));
		log.sessionCounts.put("kept", 1);
		// r1 goes from 4 to 5 and kept from 1 to 2, while old and gone lose their counts and the
		// spent event leaves the queue.
		log.setupSession(false);
		assertEquals(5, log.getSessionCount("r1"));
		assertEquals(2, log.getSessionCount("kept"));
		// getSessionCount gives -1 for a session with no count.
		assertEquals(-1, log.getSessionCount("old"));
		assertEquals(-1, log.getSessionCount("gone"));
		assertTrue(log.events.stream().noneMatch(e -> e == spent));
	}
}
