/*
 * Talks to a remote licensing and update service. Each public method builds a form-encoded query,
 * sends it through sendRequest, logs the raw reply to the debugger and reduces it to a boolean.
 * Replies are XML, read with XmlParser or scanned for an <error> tag, and the instance keeps only
 * the debugger given at construction.
 */
package taltetro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Api {
	private Debugger debugger = null;
	
	
	public Api(Debugger pdebugger) {
		debugger = pdebugger;
	}
	
	
	
	/**
	 * The parameters travel in the query string of a POST with no body, and the base URL comes
	 * from the taltetro.api system property or a built-in default. Reply lines are joined with no
	 * separators, and any exception gives back an empty string instead of propagating.
	 */
	private static String sendRequest(String params) {
		StringBuilder result = new StringBuilder();
		try {
			URL url = new URL(System.getProperty("taltetro.api", "https://secure.vendor-api.example/api/") + "?" + params);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setAllowUserInteraction(false);
			con.setDoOutput(true);
			
	        BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
	        String line;
	        while ((line = rd.readLine()) != null) 
	           	   result.append(line);
	        
	        rd.close();
		} catch(Exception ex) {
			return "";
		}
		
		return result.toString();
	}
	
	/**
	 * Returns true only when the reply has no <error> tag and its updaterequired node is exactly
	 * "1"; any other value, such as "0", gives false.
	 */
	public boolean UpdateRequired(String product, String version) throws IOException, ParserConfigurationException, SAXException {
		XmlParser xp = null;
		String ret = sendRequest("action=checkforupdate&program=" + URLEncoder.encode(product, "UTF-8") + "&version=" + version);
		debugger.Add(ret);
		xp = new XmlParser(ret);

		String result = xp.getNodeValue("updaterequired");
		if (ret.contains("<error>"))
			return false;
		else if (result.equals("1"))
			return true;
		else
			return false;
	}

	/**
	 * Sends the same checkforupdate request as UpdateRequired but reads the optionalupdate node,
	 * so asking both questions costs two round trips.
	 */
	public boolean UpdateOptional(String product, String version) throws IOException, ParserConfigurationException, SAXException {
		XmlParser xp = null;
		String ret = sendRequest("action=checkforupdate&program=" + URLEncoder.encode(product, "UTF-8") + "&version=" + version);
		debugger.Add(ret);
		xp = new XmlParser(ret);

		String result = xp.getNodeValue("optionalupdate");
		if (ret.contains("<error>"))
			return false;
		else if (result.equals("1"))
			return true;
		else
			return false;
	}

	/**
	 * The reply is not parsed: the answer depends only on whether its text contains an <error>
	 * tag.
	 */
	public boolean LicenseValid(String license, String product, String version) throws UnsupportedEncodingException {
		String ret = sendRequest("action=validatelicense&key=" + URLEncoder.encode(license, "UTF-8") + "&program=" + URLEncoder.encode(product, "UTF-8") + "&version=" + URLEncoder.encode(version, "UTF-8"));
		debugger.Add(ret);
		if (ret.contains("<error>"))
			return false;
		else
			return true;
	}

	/**
	 * The username argument is sent as the key parameter. Returns true only when the success node
	 * equals "1"; encoding, network and parse exceptions are logged and give false.
	 */
	public boolean ActivateLicense(String username, String product, String version, String computername) {
		XmlParser xp = null;
		
		try {
			StringBuilder params = new StringBuilder();
			params.append("action=activatelicense&key=");
			params.append(URLEncoder.encode(username, "UTF-8"));
			params.append("&program=");
			params.append(URLEncoder.encode(product, "UTF-8"));
			params.append("&version=");
			params.append(URLEncoder.encode(version, "UTF-8"));
			params.append("&hostname=");
			params.append(URLEncoder.encode(computername, "UTF-8"));
			
			
			
			String ret = sendRequest(params.toString());
			debugger.Add(ret);
			xp = new XmlParser(ret);
			String result = xp.getNodeValue("success");
			if (!result.equals("1"))
				return false;
		} catch(Exception ex) {
			debugger.Add("Failed to run ActivateLicense: " + ex.getMessage());
			return false;
		}

		return true;
	}
}
