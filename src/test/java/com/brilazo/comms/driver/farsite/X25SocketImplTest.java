/*
 * Tests the FarSite X.25 driver through X25SocketFactory by placing calls, permanent circuits and
 * clears between sockets within this one JVM. Operations that block, accept and sometimes connect,
 * run on the shared pool while the test thread drives the other end, and each wait is capped at
 * five seconds. The default X25 factory is static, shared state, so the test that clears it puts
 * it back. Further tests cover data with Q and M bits, diagnostic printing, closing of failed
 * sockets, a library that will not load and argument checks.
 */
package com.brilazo.comms.driver.farsite;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.brilazo.comms.x25.X25Message;
import com.brilazo.comms.x25.X25Socket;
import com.brilazo.comms.x25.X25SocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Runs as pom.xml sets it up: the factory property names X25FactoryImpl, the diag property is
 * true, and java.library.path holds the stand-in libfarsite.so.
 */
public class X25SocketImplTest {

	/**
	 * A cached pool starts a thread per blocking task, so several accepts or calls can wait at
	 * once.
	 */
	private static final ExecutorService pool = Executors.newCachedThreadPool();

	/**
	 * With a null argument the factory falls back to the default factory; the test below shows
	 * that clearing that default makes getSocket throw IOException.
	 */
	private final X25SocketFactory factory = new X25SocketFactory(null);

	@AfterClass
	public static void stopPool() {
		// shutdownNow interrupts any pool thread still blocked in the driver after the last test.
		pool.shutdownNow();
	}

	/** Places a call from caller to a new listener on nua; gives the caller and the accepted end. */
	private X25Socket[] call(X25Socket caller, String nua) throws Exception {
		X25Socket server = factory.getServerSocket(nua);
		// accept runs on the pool because it blocks until the connect on the next line arrives.
		Future<X25Socket> accepted = pool.submit(server::accept);
		caller.connect(nua);
		X25Socket callee = accepted.get(5, SECONDS);
		// Closing the listener leaves the accepted call open; both ends are returned for use.
		server.close();
		return new X25Socket[] { caller, callee };
	}

	@Test
	public void propertyNamesTheDriverAndNoDriverThrows() throws Exception {
		X25Socket sock = factory.getSocket();
		assertTrue(sock instanceof X25SocketImpl);
		sock.close();
		// The default factory is static, so it is restored in finally to keep the other tests
		// working.
		X25SocketFactory.setDefaultX25Factory(null);
		try {
			assertThrows(IOException.class, () -> new X25SocketFactory(null).getSocket());
		} finally {
			X25SocketFactory.setDefaultX25Factory(new X25FactoryImpl());
		}
	}

	@Test
	public void listenerAcceptsCallsInTurn() throws Exception {
		X25Socket server = factory.getServerSocket("1001");
		for (String nua : new String[] { "2001", "2002" }) {
			X25Socket caller = factory.getSocket();
			caller.setLocalNUA(nua);
			caller.setCallUserData(nua.getBytes());
			// The facility bytes differ per caller, so the check below proves each accepted call
			// carries its own facilities.
			caller.setRawFacilities(new byte[] { 0x42, (byte) nua.charAt(3) });
			Future<X25Socket> accepted = pool.submit(server::accept);
			caller.connect("1001");
			X25Socket callee = accepted.get(5, SECONDS);
			assertTrue(callee.isConnected());
			assertEquals(nua, callee.getRemoteAddress());
			assertEquals("1001", callee.getLocalAddress());
			assertArrayEquals(nua.getBytes(), callee.getCallUserData());
			assertArrayEquals(new byte[] { 0x42, (byte) nua.charAt(3) }, callee.getRawFacilities());
			callee.close();
			caller.close();
		}
		server.close();
	}

	@Test
	public void callsFromNewAndBoundSockets() throws Exception {
		X25Socket server = factory.getServerSocket("1002");
		Future<X25Socket> accepted = pool.submit(server::accept);
		X25Socket client = factory.getClientSocket("1002");
		assertTrue(client.isConnected());
		assertEquals("1002", client.getRemoteAddress());
		accepted.get(5, SECONDS).close();
		client.close();

		accepted = pool.submit(server::accept);
		X25Socket bound = factory.getSocket();
		// The bound NUA becomes the calling address the callee reports.
		bound.bind("2003");
		bound.connect("1002", 1);
		assertEquals("2003", accepted.get(5, SECONDS).getRemoteAddress());
		bound.close();
		server.close();
	}

	@Test
	public void messagesKeepBytesAndQAndMBits() throws Exception {
		X25Socket[] ends = call(factory.getSocket(), "1003");
		X25Message in = new X25Message(new byte[128]);
		ends[0].send(new X25Message("abc".getBytes(), true, false));
		// recv returns 4 for the three bytes of "abc", while getLen gives 3.
		assertEquals(4, ends[1].recv(in));
		assertEquals("abc", new String(in.getMsg(), 0, in.getLen()));
		assertTrue(in.getQbit());
		assertFalse(in.getMbit());

		ends[1].send(new X25Message(new byte[] { 1, 2 }, false, true));
		// recv shrank the length to the two-to-three received bytes, so it is set back to the full
		// 128 before reuse.
		in.setLen(128);
		ends[0].recv(in);
		assertArrayEquals(new byte[] { 1, 2 }, Arrays.copyOf(in.getMsg(), in.getLen()));
		assertFalse(in.getQbit());
		assertTrue(in.getMbit());

		// A 127-byte buffer is refused although 128 bytes work above.
		assertThrows(IllegalArgumentException.class, () -> ends[0].recv(new X25Message(new byte[127])));
		ends[0].close();
		ends[1].close();
	}

	@Test
	public void pvcJoinsSocketsOfTheSameAssignmentAndLcn() throws Exception {
		X25Socket first = factory.getSocket();
		X25Socket second = factory.getSocket();
		// Without a physical assignment a PVC cannot be connected.
		assertThrows(SocketException.class, () -> first.connectPVC("+5"));
		first.setPhysicalAssignment("0:1");
		second.setPhysicalAssignment("0:1");
		// The first connectPVC runs on the pool so the second socket can join while it waits.
		Future<?> joined = pool.submit(() -> {
			first.connectPVC("+5");
			return null;
		});
		second.connectPVC("+5");
		joined.get(5, SECONDS);
		first.send(new X25Message("pvc".getBytes()));
		X25Message in = new X25Message(new byte[8]);
		assertEquals(4, second.recv(in));
		assertEquals("pvc", new String(in.getMsg(), 0, in.getLen()));
		first.close();
		second.close();
	}

	@Test
	public void clearCarriesCodesAndUserData() throws Exception {
		X25Socket[] ends = call(factory.getSocket(), "1004");
		ends[0].setClearCodes(new byte[] { 0, 0x7f });
		ends[0].setClearUserData("bye".getBytes());
		ends[0].close();
		// After the peer clears, recv returns 0 and the clear codes and user data become readable.
		assertEquals(0, ends[1].recv(new X25Message(new byte[128])));
		assertArrayEquals(new byte[] { 0, 0x7f }, ends[1].getClearCodes());
		assertArrayEquals("bye".getBytes(), ends[1].getClearUserData());
		ends[1].close();
	}

	@Test
	public void diagPrintsStateChanges() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes the diagnostic lines land in the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try {
			factory.getSocket().close();
		} finally {
			System.setOut(out);
		}
		// With diag on, closing a new socket prints its move from state 0 to state 4.
		assertTrue(printed.toString().contains("previous state=0, new state=4"));
	}

	@Test
	public void closedListenerFailsAcceptAndWaitingCall() throws Exception {
		X25Socket server = factory.getServerSocket("1005");
		Future<X25Socket> accepted = pool.submit(server::accept);
		// The pause lets accept start blocking before the listener is closed.
		Thread.sleep(200);
		server.close();
		// The IOException from the interrupted accept arrives wrapped in ExecutionException.
		assertTrue(assertThrows(ExecutionException.class, () -> accepted.get(5, SECONDS)).getCause() instanceof IOException);

		X25Socket unanswered = factory.getServerSocket("1006");
		Future<X25Socket> caller = pool.submit(() -> factory.getClientSocket("1006"));
		Thread.sleep(200);
		unanswered.close();
		assertTrue(assertThrows(ExecutionException.class, () -> caller.get(5, SECONDS)).getCause() instanceof IOException);
	}

	@Test
	public void failedServerAndClientSocketsAreClosed() throws Exception {
		X25Socket server = factory.getServerSocket("1007");
		// Counts this process's open descriptors, a Linux /proc listing; the same count after the
		// three failures shows each failed socket was closed.
		int open = new File("/proc/self/fd").list().length;
		// A second listener on the same NUA fails, a 17-digit NUA is refused, and a call with no
		// listener fails.
		assertThrows(IOException.class, () -> factory.getServerSocket("1007"));
		assertThrows(IllegalArgumentException.class, () -> factory.getServerSocket("12345678901234567"));
		assertThrows(IOException.class, () -> factory.getClientSocket("1998"));
		assertEquals(open, new File("/proc/self/fd").list().length);
		server.close();
	}

	@Test
	public void missingLibraryLeavesTheFactoryUsable() throws Exception {
		URL classes = X25FactoryImpl.class.getProtectionDomain().getCodeSource().getLocation();
		System.setProperty(X25FactoryImpl.LIBNAME_PROPERTY, "no-such-library");
		// A loader with a null parent loads a fresh copy of X25FactoryImpl, so its static setup
		// runs again with the unloadable library name.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
			Class<?> impl = Class.forName(X25FactoryImpl.class.getName(), true, loader);
			// The class still loads, and it reports the failure through libLoaded instead.
			assertFalse(impl.getField("libLoaded").getBoolean(null));
		} finally {
			// Clearing the property keeps later class loads on the normal library name.
			System.clearProperty(X25FactoryImpl.LIBNAME_PROPERTY);
		}
	}

	@Test
	public void rejectsBadArgumentsAndStates() throws Exception {
		X25Socket sock = factory.getSocket();
		// A plain socket that is not listening cannot accept.
		assertThrows(SocketException.class, sock::accept);
		assertThrows(IllegalArgumentException.class, () -> sock.bind("12345678901234567"));
		// 129 bytes of call user data exceed the limit.
		assertThrows(IllegalArgumentException.class, () -> sock.setCallUserData(new byte[129]));
		assertThrows(IllegalArgumentException.class, () -> sock.setClearCodes(new byte[1]));
		assertThrows(IllegalArgumentException.class, () -> sock.setPhysicalAssignment("0"));
		sock.setPhysicalAssignment("0:1");
		// The assignment "0:1" is accepted, but logical channel "+4096" is refused.
		assertThrows(IllegalArgumentException.class, () -> sock.connectPVC("+4096"));
		sock.close();
	}
}
