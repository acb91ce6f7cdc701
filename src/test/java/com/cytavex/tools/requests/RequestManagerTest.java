/*
 * Exercises RequestManager end to end against an HTTP server on a free local port, whose single
 * handler answers by path: an echo, a fixed body, redirects of several kinds, a 500, a blocking
 * reply, and ranged or whole file bodies. The test class registers itself as the manager's state
 * listener, so every started, complete or error callback is queued as an array, and each test
 * reads its own request's events in order through next. setUp must run before any request.
 * tearDown releases blocked handlers, stops the server and clears the manager singleton so the
 * next test initializes a new one.
 */
package com.cytavex.tools.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.boye.httpclientandroidlib.Header;

import com.cytavex.tools.requests.handlers.DefaultRequestSettingsHandler;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.requests.listeners.IRequestStateChangeListener;
import com.norderio.observers.StandIns;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest implements IRequestStateChangeListener {

    private HttpServer server;
    private String base;
    /**
     * Filled by the listener callbacks on the manager's threads and drained by next on the test
     * thread; the blocking queue is what lets the test wait for them.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Counts hits on /fail, so a test can tell whether a 500 was requested more than once.
     */
    private final AtomicInteger failures = new AtomicInteger();
    /**
     * Stays closed until tearDown, so /slow requests stay open and keep the manager busy.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The Range header of the last /file request, written on a server thread and read on the test
     * thread, hence volatile.
     */
    private volatile String range;
    private RequestManager manager;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Reading the request body first gives the handler its default: any path without a
            // branch below, such as /echo, gets its own body back with 200.
            byte[] body = exchange.getRequestBody().readAllBytes();
            int code = 200;
            if (path.equals("/hello")) {
                body = "hello".getBytes();
                exchange.getResponseHeaders().set("X-Greeting", "yes");
            } else if (path.equals("/moved")) {
                exchange.getResponseHeaders().set("Location", base + "/hello");
                exchange.getResponseHeaders().set("Set-Cookie", "session=s3cret");
                code = 302;
            } else if (path.startsWith("/loop/")) {
                // The Location is relative, so /loop/a leads to /loop/b and back again without
                // end, and only the client's redirect limit stops it.
                exchange.getResponseHeaders().set("Location", path.endsWith("a") ? "b" : "a"); // relative
                code = 302;
            } else if (path.equals("/relative")) {
                exchange.getResponseHeaders().set("Location", "/hello");
                code = 302;
            } else if (path.equals("/nowhere")) {
                // A 302 with no Location header, which the client has nowhere to follow.
                code = 302;
            } else if (path.equals("/fail")) {
                failures.incrementAndGet();
                code = 500;
            } else if (path.equals("/slow")) {
                try {
                    // Blocks this server thread for up to 20 s; tearDown's countDown ends the wait
                    // early.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else if (path.equals("/whole")) {
                body = "0123456789".getBytes(); // the Range is ignored
            } else if (path.equals("/file")) {
                range = exchange.getRequestHeaders().getFirst("Range");
                // Keeps only the digits of the header, so "bytes=5-" gives 5 and the reply is
                // "56789", the part after what the client already holds.
                body = "0123456789".substring(Integer.parseInt(range.replaceAll("\\D", ""))).getBytes();
                code = 206;
            }
            // A length of -1 tells the server the response has no body, which is how an empty
            // array is sent.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // The manager is a process-wide singleton; initializing it here and clearing it in
        // tearDown gives each test its own.
        RequestManager.initialize(RuntimeEnvironment.getApplication(), 0);
        manager = RequestManager.getInstance();
        manager.registerStateChangeListener(this);
    }

    @After
    public void tearDown() throws Exception {
        // Counted down first, so any handler still waiting in /slow returns before the server is
        // stopped.
        release.countDown();
        manager.unregisterStateChangeListener(this);
        server.stop(0);
        // Nulls the RequestManager singleton, so the next setUp's initialize builds a new one
        // instead of keeping this test's listeners and workers.
        StandIns.reset();
    }

    /** The next event for the request: {"started"|"complete"|"error", id, ...}. */
    private Object[] next(int id) throws InterruptedException {
        // Events of other ids are taken off the queue and dropped, so a request's events must be
        // read through its own id; each wait is capped at 20 s, after which the test fails instead
        // of hanging.
        while (true) {
            Object[] e = events.poll(20, TimeUnit.SECONDS);
            if (e == null) {
                throw new AssertionError("no event for request " + id);
            }
            if ((Integer) e[1] == id) {
                return e;
            }
        }
    }

    @Override
    public void onRequestStarted(int id, String filePath) {
        events.add(new Object[] { "started", id });
    }

    @Override
    public void onRequestComplete(int id, byte[] response, String filePath, Header[] headers) {
        // The layout the tests read: index 2 is the body and index 3 the response headers.
        events.add(new Object[] { "complete", id, response, headers });
    }

    @Override
    public void onRequestError(int id, RequestErrors error, String message, byte[] lastResponse, Header[] headers) {
        // The layout the tests read: index 2 is the RequestErrors value and index 3 the message.
        events.add(new Object[] { "error", id, error, message });
    }

    @Test
    public void getIsAnsweredIntoMemoryWithItsHeaders() throws Exception {
        int id = manager.addRequest("hello", base + "/hello");
        // The first event of a request is always started; the outcome follows it.
        assertEquals("started", next(id)[0]);
        Object[] done = next(id);
        assertEquals("complete", done[0]);
        assertArrayEquals("hello".getBytes(), (byte[]) done[2]);
        boolean greeted = false;
        // Header names are compared ignoring case, as HTTP treats them.
        for (Header h : (Header[]) done[3]) {
            greeted |= h.getName().equalsIgnoreCase("X-Greeting") && h.getValue().equals("yes");
        }
        assertTrue(greeted);
    }

    @Test
    public void postSendsItsBytes() throws Exception {
        // /echo has no branch of its own, so the handler's default returns the posted bytes.
        int id = manager.addRequest("echo", base + "/echo", Request.HTTP_POST_REQUEST, "a=1&b=2".getBytes());
        next(id);
        assertArrayEquals("a=1&b=2".getBytes(), (byte[]) next(id)[2]);
    }

    @Test
    public void redirectIsFollowedUnlessAListenerRefusesIt() throws Exception {
        // /moved redirects to /hello, so the completed body is that page's.
        int id = manager.addRequest("moved", base + "/moved");
        next(id);
        assertArrayEquals("hello".getBytes(), (byte[]) next(id)[2]);

        // Returning false refuses every redirect, which ends the request with an error instead of
        // a follow; the listener stays on the singleton for the rest of this test.
        manager.registerRedirectionListener((requestId, count, location) -> false);
        id = manager.addRequest("moved again", base + "/moved");
        next(id);
        Object[] refused = next(id);
        assertEquals("error", refused[0]);
        assertEquals(RequestErrors.REDIRECTION_CANCELLED, refused[2]);
    }

    @Test
    public void relativeRedirectIsFollowedAndBrokenOnesEnd() throws Exception {
        // /relative gives only a path, which has to be resolved against the request's own host to
        // reach /hello.
        int id = manager.addRequest("relative", base + "/relative");
        next(id);
        assertArrayEquals("hello".getBytes(), (byte[]) next(id)[2]);

        id = manager.addRequest("nowhere", base + "/nowhere");
        next(id);
        assertEquals(RequestErrors.SERVER_PROTOCOL_ERROR, next(id)[2]);

        id = manager.addRequest("loop", base + "/loop/a");
        next(id);
        Object[] loop = next(id);
        // The loop ends with the HTTP client's own redirect-limit message.
        assertEquals(RequestErrors.CLIENT_PROTOCOL_ERROR, loop[2]);
        assertEquals("Maximum redirects (100) exceeded", loop[3]);
    }

    @Test
    public void cookiesAndHeaderValuesStayOutOfTheLog() throws Exception {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer t0ken");
        // The extra header map and the redirect carrying Set-Cookie give the manager both values
        // to print if it logs headers.
        int id = manager.addRequest("moved", base + "/moved", Request.HTTP_GET_REQUEST, null,
                new DefaultRequestSettingsHandler(RuntimeEnvironment.getApplication(), 0), false, headers);
        next(id);
        assertEquals("complete", next(id)[0]);
        // Every line that Robolectric captured from android.util.Log during the request is checked
        // for the cookie value and the token.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("s3cret") || item.msg.contains("t0ken"));
        }
    }

    @Test
    public void serverErrorFailsAtOnceAndNetworkErrorsAfterTheRetries() throws Exception {
        int id = manager.addRequest("fail", base + "/fail");
        next(id);
        Object[] error = next(id);
        assertEquals(RequestErrors.HTTP_ERROR_CODE, error[2]);
        assertEquals("500:Internal Server Error", error[3]);
        // A count of 1 shows the 500 was reported without being retried.
        assertEquals(1, failures.get());

        // With the server stopped the connection itself fails, which ends as an IO error rather
        // than an HTTP code.
        server.stop(0);
        id = manager.addRequest("unreachable", base + "/hello");
        next(id);
        assertEquals(RequestErrors.IO_ERROR, next(id)[2]);
    }

    @Test
    public void pendingRequestIsCancelled() throws Exception {
        // Each next waits for the started event, so all three /slow requests are in progress and
        // held open by the latch before the fourth is added.
        for (int i = 0; i < 3; i++) {
            next(manager.addRequest("slow" + i, base + "/slow"));
        }
        // The test relies on the three open requests leaving this one queued, so cancelRequest
        // finds it still pending.
        int pending = manager.addRequest("waiting", base + "/hello");
        assertTrue(manager.cancelRequest(pending, true, false));
        Object[] cancelled = next(pending);
        assertEquals(RequestErrors.CANCELLED, cancelled[2]);
        assertEquals("cancelled by user", cancelled[3]);
    }

    @Test
    public void fileDownloadResumesFromTheFileLength() throws Exception {
        final File dir = Files.createTempDirectory("downloads").toFile();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "numbers.txt"))) {
            out.write("01234".getBytes()); // half of it: the rest is as long as what is on disk
        }
        // Settings that write the body to a file in dir instead of memory and skip the free-space
        // check; the file takes the request's name.
        DefaultRequestSettingsHandler onDisk = new DefaultRequestSettingsHandler(RuntimeEnvironment.getApplication(), 0) {
            @Override
            public boolean keepDataInMemory() {
                return false;
            }

            @Override
            public String getDataDirPath() {
                return dir.getPath();
            }

            @Override
            public boolean shouldEnsureSpaceBeforeStarting() {
                return false;
            }
        };
        int id = manager.addRequest("numbers.txt", base + "/file", Request.HTTP_GET_REQUEST, null, onDisk, false, null);
        next(id);
        assertEquals("complete", next(id)[0]);
        // The 5 bytes already on disk produce "bytes=5-", and the 206 body "56789" appended to
        // them gives the full ten digits.
        assertEquals("bytes=5-", range);
        assertEquals("0123456789", new String(Files.readAllBytes(new File(dir, "numbers.txt").toPath())));

        // a server that ignores the Range sends the whole file, which replaces what is on disk
        try (FileOutputStream out = new FileOutputStream(new File(dir, "whole.txt"))) {
            out.write("01234".getBytes());
        }
        id = manager.addRequest("whole.txt", base + "/whole", Request.HTTP_GET_REQUEST, null, onDisk, false, null);
        next(id);
        assertEquals("complete", next(id)[0]);
        // The 200 reply carries all ten bytes and the file ends with ten, not fifteen, so the five
        // already there were replaced rather than appended to.
        assertEquals("0123456789", new String(Files.readAllBytes(new File(dir, "whole.txt").toPath())));
    }
}
