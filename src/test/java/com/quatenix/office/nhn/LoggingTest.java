/*
 * Robolectric tests of the app's logging paths. They cover the visit request and the click and
 * timing events the home screen sends, LoggingManager's keyed timings, crash-reporter custom
 * messages, and the conversion-log and visit-cookie requests. A local HttpServer answers each
 * request and puts it on a queue, and nextRequest takes from that queue with a ten-second limit.
 * startServer points the JVM's HTTP proxy at the server; stopServer puts the old proxy settings
 * back and removes any AsyncTask executor override. Statistics events are read back from the list
 * that Ace.client() records.
 */
package com.quatenix.office.nhn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.nhncorp.nelo2.android.NeloLog;
import com.nhncorp.nstatlog.ace.Ace;
import com.nhncorp.nstatlog.ace.AceClient;
import com.quatenix.office.MainActivity;
import com.quatenix.office.R;
import com.quatenix.office.StartRecentActivity;
import com.quatenix.office.log.LoggingManager;
import com.quatenix.office.speedlog.SpeedLogManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Every HTTP request goes to a server on 127.0.0.1: the JVM's HTTP proxy is pointed at it, so a
 * request for a host of NHNConstants arrives there with its whole URL.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

	private HttpServer server;
	/**
	 * Filled by the server's handler thread and emptied by the test thread; the blocking queue
	 * carries requests between the two threads.
	 */
	private final BlockingQueue<HttpExchange> requests = new LinkedBlockingQueue<HttpExchange>();
	/**
	 * Marked volatile because the handler thread reads it after the test thread sets it. When it
	 * is null, no cookies are sent.
	 */
	private volatile String setCookie = null;
	private String oldProxyHost;
	private String oldProxyPort;
	/**
	 * The home screen's visit request, stored by startHome.
	 */
	private HttpExchange visit;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back through getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// An unrelated cookie is sent first, so the client must pick the right cookie by
				// its name.
				if (setCookie != null) {
					exchange.getResponseHeaders().add("Set-Cookie", "other=1; Path=/");
					exchange.getResponseHeaders().add("Set-Cookie", setCookie);
				}
				// A length of -1 means the response has no body.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
				// The request is queued only after its response is closed, so any request taken
				// from the queue has already been answered.
				requests.add(exchange);
			}
		});
		server.start();
		// The previous values are kept so stopServer can restore them, or clear them if they were
		// unset.
		oldProxyHost = System.getProperty("http.proxyHost");
		oldProxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		restore("http.proxyHost", oldProxyHost);
		restore("http.proxyPort", oldProxyPort);
		server.stop(0);
		// Passing null returns AsyncTask execution to Robolectric's default executor.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	private static void restore(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
	}

	private HttpExchange nextRequest() throws InterruptedException {
		// Waits up to ten seconds for the next request and fails if none arrives.
		HttpExchange exchange = requests.poll(10, TimeUnit.SECONDS);
		assertTrue("no request arrived", exchange != null);
		return exchange;
	}

	/**
	 * Waits for the home screen's visit request, so it has reached the server before the proxy
	 * setting is restored.
	 */
	private StartRecentActivity startHome() throws InterruptedException {
		StartRecentActivity activity = Robolectric.buildActivity(StartRecentActivity.class).setup().get();
		visit = nextRequest();
		return activity;
	}

	/**
	 * Scans every recorded event and returns the last one of the given kind, or null if there is
	 * none.
	 */
	private static AceClient.Event lastEvent(String kind) {
		AceClient.Event found = null;
		for (AceClient.Event event : Ace.client().getEvents()) {
			if (event.kind.equals(kind)) {
				found = event;
			}
		}
		return found;
	}

	@Test
	public void homeScreenSendsLcsVisitAndQueuesPageTiming() throws Exception {
		// A fresh page-timing manager, whose beacon request (an AsyncTask) is held back from the
		// network, so the beacon stays queued.
		ReflectionHelpers.setStaticField(SpeedLogManager.class, "sInstance", null);
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
			}
		});

		startHome();

		Application app = RuntimeEnvironment.getApplication();
		// The device id comes from NHNClickLog, so the expected URL matches whatever id the app
		// computed.
		assertEquals("http://visits.example/m?u=client%3A%2F%2Fexample_app.android&du="
				+ NHNClickLog.getUniqueDeviceId(app) + "&EOU", visit.getRequestURI().toString());
		assertEquals(NHNService.getLCSUserAgent(), visit.getRequestHeaders().getFirst("User-Agent"));
		assertTrue(NHNService.getLCSUserAgent().contains("1.1.8"));

		// Advances the main looper clock by 600 ms so that delayed work posted by the home screen
		// runs.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		List<String> beacons = ReflectionHelpers.getField(SpeedLogManager.getInstance(), "mSPLogs");
		assertEquals(1, beacons.size());
		// The beacon must be t=digits, then the encoded app and screen name as u, then an empty r.
		assertTrue(beacons.get(0), beacons.get(0).matches("t=\\d+&u=client%3A%2F%2Fworks_office\\.androidStartRecentActivity&r="));
	}

	@Test
	public void homeScreenClickReachesStatsClient() throws Exception {
		startHome().findViewById(R.id.select_file_from_filemanager).performClick();

		// NCLICKS_TABLE row 8: {"A_11", "home", "doclist", "2ocloud"}
		AceClient.Event click = lastEvent("nclick");
		assertEquals("home", click.screen);
		assertEquals("doclist", click.category);
		assertEquals("2ocloud", click.action);
	}

	@Test
	public void homeScreenOpenTimingReachesStatsClient() throws Exception {
		startHome();

		AceClient.Event timing = lastEvent("timing");
		assertEquals("home", timing.screen);
		assertEquals("screen", timing.category);
		assertEquals("open", timing.action);
		assertTrue(timing.duration >= 0);
	}

	@Test
	public void loggingManagerTimingMeasuresDurationByKey() {
		int key = LoggingManager.getTimeMeasurementKey();
		LoggingManager.setStartTime("home", "screen", "open", key);
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		// A second start keeps the first start time.
		LoggingManager.setStartTime("home", "screen", "open", key);
		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		LoggingManager.sendTiming("home", "screen", "open", key);
		// 300 + 200 = 500 ms, counted from the first start, because the second start left that
		// time in place.
		assertEquals(500, lastEvent("timing").duration);

		// Document timings leave the screen out of the key, so another screen may end them.
		int docKey = LoggingManager.getTimeMeasurementKey();
		LoggingManager.setStartTime("home", "document", "open", docKey);
		ShadowSystemClock.advanceBy(Duration.ofMillis(120));
		// Started on "home" and ended on "word". The two still match because document timings
		// leave the screen out of the key.
		LoggingManager.sendTiming("word", "document", "open", docKey);
		assertEquals("word", lastEvent("timing").screen);
		assertEquals(120, lastEvent("timing").duration);

		// Without a start, nothing is sent.
		int events = Ace.client().getEvents().size();
		// A fresh key has no start time recorded.
		LoggingManager.sendTiming("word", "screen", "open", LoggingManager.getTimeMeasurementKey());
		assertEquals(events, Ace.client().getEvents().size());
	}

	@Test
	public void documentNameAndUserIdReachCrashReporter() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = new File(app.getFilesDir(), "Q3 forecast.xlsx");
		file.createNewFile();
		ActivityController<MainActivity> editor = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).setData(Uri.fromFile(file))).setup();
		// Opening the file stores its name under SN_Document in the crash reporter's custom
		// messages.
		assertEquals("Q3 forecast.xlsx", NeloLog.getCustomMessages().get("SN_Document"));

		// Destroying the editor removes every custom message.
		editor.pause().stop().destroy();
		assertTrue(NeloLog.getCustomMessages().isEmpty());

		NHNService.setUserID("user-7");
		assertEquals("user-7", NeloLog.getUserID());
	}

	@Test
	public void sendConvLogBuildsItsUrlAndSendsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Import true, success false, docx and failure 3 come out as type=import, success=false,
		// docType=docx and failureType=3.
		NHNService.sendConvLog(app, true, false, "docx", 3);

		assertEquals("http://convlog.example/mobileLog/addConvLog.cmd?userId=" + NHNClickLog.getUniqueDeviceId(app)
				+ "&type=import&success=false&docType=docx&failureType=3", nextRequest().getRequestURI().toString());

		// A result code of 0 leaves out failureType.
		NHNService.sendConvLog(app, false, true, "xlsx", 0);
		// Export true and success true come out as type=export and success=true.
		assertTrue(nextRequest().getRequestURI().toString().endsWith("&type=export&success=true&docType=xlsx"));
	}

	@Test
	public void lcsAnswerBCookieIsReturned() throws Exception {
		setCookie = "NNB=ABC123; Path=/; Expires=Thu, 01 Jan 2037 00:00:00 GMT";
		HttpRequestSender.sendLCSRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/m", "agent");

		assertEquals("agent", nextRequest().getRequestHeaders().getFirst("User-Agent"));
		// The cookie may be stored after the response, away from this thread. The test therefore
		// polls up to 100 times at 50 ms, about five seconds.
		for (int i = 0; i < 100 && !"ABC123".equals(NHNService.getLCSBCookie()); i++) {
			Thread.sleep(50);
		}
		// Only the NNB cookie's value is kept, without its attributes; the other cookie is
		// ignored.
		assertEquals("ABC123", NHNService.getLCSBCookie());
	}
}
