/*
 * Starts the server from stubs on a free local port and points Api at it through the taltetro.api
 * property. It then checks Api's update and licence answers against the versions the server was
 * started with.
 */
package taltetro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.VendorApiServer;

// Asks the vendor API's stand-in (stubs/), started here, through Api as a caller does.
public class ApiTest {
	private static HttpServer server;
	private static Api api;
	
	@BeforeClass
	public static void startServer() throws Exception {
		server = VendorApiServer.start(0, "Taltetro Reader", "1.10", "1.2");
		// Port 0 let the system choose, so the URL uses the port actually bound.
		System.setProperty("taltetro.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/");
		api = new Api(new Debugger());
	}
	
	@AfterClass
	public static void stopServer() {
		server.stop(0);
		// Clearing the property keeps the stopped server's address out of later tests in the same
		// JVM.
		System.clearProperty("taltetro.api");
	}
	
	@Test
	public void updateRequiredBelowMinimum() throws Exception {
		// Minimum 1.2 is compared part by part: 1.1 is below it, 1.9 is not since 9 > 2.
		assertTrue(api.UpdateRequired("Taltetro Reader", "1.1"));
		assertFalse(api.UpdateRequired("Taltetro Reader", "1.9"));
	}
	
	@Test
	public void optionalUpdateBelowLatestOnly() throws Exception {
		assertTrue(api.UpdateOptional("Taltetro Reader", "1.9"));
		// Latest is 1.10: 1.9 is lower because 9 < 10, while 1.10 equals it.
		assertFalse(api.UpdateOptional("Taltetro Reader", "1.10"));
	}
	
	@Test
	public void unknownProgramErrorGivesNoUpdate() throws Exception {
		// Another program gets an error response with no update fields, which must read as false.
		assertFalse(api.UpdateRequired("Other", "1.0"));
		assertFalse(api.UpdateOptional("Other", "1.0"));
	}
	
	@Test
	public void licenceValidationRefused() throws Exception {
		// The server answers success 0 to every licence request, whatever the key.
		assertFalse(api.LicenseValid("ABCD-1234", "Taltetro Reader", "1.10"));
	}
	
	@Test
	public void activationRefused() {
		assertFalse(api.ActivateLicense("ABCD-1234", "Taltetro Reader", "1.10", "desk"));
	}
}
