/*
 * Fetches the upcoming arrivals for one stop from either of two web services and turns them into
 * Trip objects. The SOAP path builds an XML envelope with buildSoapBody and posts it through
 * postSoapRequest. It wraps the raw reply in a Line and parses its Arrivee elements. The REST path
 * sends a blocking Volley request with a Basic authorization header and parses the SIRI JSON
 * reply. Both public fetch methods append to the caller's list and return false when no usable
 * reply arrived. Failures are recorded in the static lastResponseCode, errorType and
 * lastErrorMessage fields, which getErrorMessage later turns into a localized text, so those
 * fields always describe the latest call from any caller.
 */
package arrivals;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.quanora.faststras.Activity.SettingsActivity;
import com.quanora.faststras.R;

import app.errors.ArrivalException;
import app.schedule.Line;
import app.schedule.Trip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ArrivalsFetcher {

	/**
	 * True below Jelly Bean or above KitKat, so on those four API levels (16 to 19) both services
	 * are always called over http.
	 */
	private static boolean httpsAllowed = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN || android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT;
	/**
	 * postSoapRequest resets this to -1 before connecting, and the retry loop reads that value as
	 * "no valid HTTP response yet".
	 */
	public static int lastResponseCode = 0;
	/**
	 * Reset to null at the start of each SOAP call and set only together with errorType 3, which
	 * is the case where getErrorMessage returns it.
	 */
	public static String lastErrorMessage = null;
	public static int errorType = 0; // 0 : none, 1 : client internet error, 2 : server internet error, 3: CTS error.

	/**
	 * Returns the reply body and status wrapped in a Line. It throws ArrivalException with type 1
	 * for an IOException when the device has no connected network, type 2 for an IOException when
	 * it does, and type 3 for any non-OK status. The finally block disconnects the last connection
	 * before any result or error leaves.
	 */
	private static Line postSoapRequest(Context context, String stopCode, int mode, String time, int maxVisits) {

		ArrivalsFetcher.lastResponseCode = -1;
		ArrivalsFetcher.errorType = 0;
		String faultString = null;
		HttpURLConnection connection = null;
		ArrivalsFetcher.lastErrorMessage = null;
		String responseContent = null;

		try {

			// The credential header travels over https, unless the app's own setting forces http.
			String scheme = (httpsAllowed && !SettingsActivity.isForceHttp(context)) ? "https://" : "http://";
			URL url = new URL(scheme + "opendata.cts-strasbourg.fr/webservice_v4/Service.asmx?WSDL");

			// The body runs once, then repeats only while getResponseCode returns -1 (the reply
			// was not valid HTTP). Because of the post-decrement, the counter values 3, 2 and 1
			// each allow a retry and 0 stops the loop, so there are at most four attempts.
			int requestAttempts = 3;
			do {
				// A connection is set up only once, so each attempt opens its own.
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "keep-alive");
				connection.setRequestProperty("Content-Type", "text/xml");
				connection.setRequestProperty("SendChunked", "True");
				connection.setRequestProperty("UseCookieContainer", "True");

				// setFollowRedirects is static, so this sets the redirect default for every
				// HttpURLConnection created afterwards in the process, not only this one.
				HttpURLConnection.setFollowRedirects(false);

				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setUseCaches(true);
				// The Content-length header is the byte count of this exact array, so the header
				// and the written body must come from the same call.
				byte[] body = buildSoapBody(stopCode,  mode,  time,  maxVisits);
				connection.setRequestProperty("Content-length", "" + body.length);
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(10000);

				// connects and gets response
				connection.connect();
				OutputStream outputProc = connection.getOutputStream();
				if (outputProc != null) {
					outputProc.write(body);
					outputProc.flush();
				}

				lastResponseCode = connection.getResponseCode();
				Log.e("respCode", ":"+lastResponseCode);

			} while (ArrivalsFetcher.lastResponseCode == -1 && requestAttempts-- > 0);

			// On a non-OK status the body comes from the error stream. The fault text is the part
			// after the first opening tag (13 is the length of "<faultstring>") up to the closing
			// tag. A body without the tag gives "HTTP " plus the code, e.g. "HTTP 404".
			if (ArrivalsFetcher.lastResponseCode != HttpURLConnection.HTTP_OK) {
				InputStream errorStream = connection.getErrorStream();
				responseContent = errorStream == null ? "" : readStream(errorStream);
				int faultStart = responseContent.indexOf("<faultstring>");
				faultString = faultStart < 0 ? "HTTP " + lastResponseCode : responseContent.substring(faultStart + 13, responseContent.indexOf("</faultstring>"));
			} else {
				// a failed or broken read leaves the content empty instead of failing the request
				try {
					InputStream inputStream = connection.getInputStream();
					responseContent = readStream(inputStream);
					Log.i("Http Soap Request", ".....data....." + new String(responseContent));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		} catch (IOException ex) {

			// Separates a device with no active or connected network (type 1) from one that is
			// online but still could not reach the server (type 2).
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo info = cm.getActiveNetworkInfo();

			if (info == null || !info.isConnected() ) {
				errorType = 1;
				throw new ArrivalException(ex.getMessage(), "", errorType);
			} else {
				errorType = 2;
				throw new ArrivalException(ex.getMessage(), "", errorType);
			}

		} catch (Exception ex) {
			// Any other exception is logged and rethrown unchanged, and errorType keeps the value
			// it had at that point.
			ex.printStackTrace();
			throw ex;
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		// Every status other than OK, a SOAP fault (500) among them, is an arrival error.
		if (ArrivalsFetcher.lastResponseCode != HttpURLConnection.HTTP_OK) {
			errorType = 3;

			String sErrorMessage;
			// The checks are plain substring tests. Any fault text containing "503" selects the
			// unavailable message. The stop-code message is chosen by the service's own French
			// fault wording. Everything else is appended to the default server message.
			if (faultString.contains("503"))
				sErrorMessage = context.getString(R.string.error_internet_service_unavailable);
			else if (faultString.contains("CodeArret inexistant"))
				sErrorMessage = context.getString(R.string.error_station_code_nonexistent);
			else
				sErrorMessage = context.getString(R.string.error_server_default) + faultString;
			lastErrorMessage = sErrorMessage;
			throw new ArrivalException(sErrorMessage,"", errorType);
		}

		// After a 200 status the content is still null if reading the body failed, and
		// fetchSoapArrivals then returns false.
		return new Line(responseContent, ArrivalsFetcher.lastResponseCode );
	}

	/**
	 * Reads the whole stream as UTF-8 line by line and ends every line, the last one included,
	 * with a single '\n', so CRLF replies come back with plain newlines. The finally block always
	 * closes the stream.
	 */
	private static String readStream(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				in, "UTF-8"));
		String line;
		final StringBuilder out = new StringBuilder();
		try {
			while((line = reader.readLine()) != null) {
				out.append(line + '\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
			// a connection dropped mid-read gives no truncated content
			throw e;
		}

		finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return out.toString();
	}

	/**
	 * Writes the XML declaration, opens soap:Envelope and adds the credential header. The Envelope
	 * element is left open, so buildSoapBody must append the body and the closing tag.
	 */
	public static String soapEnvelopeHeader() {
		StringBuilder envelope = new StringBuilder();
		envelope.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		envelope.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		envelope.append("<soap:Header><CredentialHeader xmlns=\"http://www.cts-strasbourg.fr/\"><ID>YOUR_CLIENT_ID</ID><MDP>YOUR_PASSWORD</MDP></CredentialHeader></soap:Header>");
		return envelope.toString();
	}

	/** Fetches a JSONObject response from the SIRI REST API. */
	private static JSONObject fetchRestResponse(Context context, String stopCode, int mode, String time, int maxVisits) {
		JSONObject response = null;
		String error = null;
		errorType = 0;
		// The future serves as both the success and the error listener, so get blocks the calling
		// thread for up to 10 seconds while Volley runs the request on its own threads. Each call
		// creates a new request queue.
		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		RequestQueue queue = Volley.newRequestQueue(context);
		boolean forceHttp = SettingsActivity.isForceHttp(context);
		String url = buildRequestUrl(stopCode, mode, time, maxVisits, forceHttp);
		// The header is Basic with the key as user name and an empty password, i.e. Base64 of
		// "key:". NO_WRAP keeps a trailing newline out of the header value.
		JsonObjectRequest request = new JsonObjectRequest(url, null, future, future) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				try {
					Map<String, String> headers = new HashMap<String, String>();

					headers.put("Authorization", String.format("Basic %s",
							Base64.encodeToString(
									String.format("%s:%s", "YOUR_API_KEY", "").getBytes(), Base64.NO_WRAP)));

					return headers;
				}
				catch (Exception ex) {
					Log.e("HtmlParserForCTSInfos", "Authentication Failure");
					return super.getHeaders();
				}
			}
		};
		queue.add(request);
		try {
			// Only an ExecutionException, meaning Volley reported that the request failed, becomes
			// an ArrivalException of type 1. Interruption, timeout and other errors are only
			// logged and leave response null, and the interrupt flag is set again so the caller
			// can see it.
			response = future.get(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			error = "interrupted: " + e.getMessage();
		} catch (ExecutionException e) {
			Log.e("HtmlParserForCTSInfos", "execution: " + e.getMessage());
			errorType = 1;
			throw new ArrivalException(e.getMessage(), "Exception type: ExecutionException", errorType);
		} catch (TimeoutException e) {
			error = "timeout: " + e.getMessage();
		} catch (Exception ex) {
			error = "response error: " + ex.getMessage();
		}

		if (error != null){
			Log.e("HtmlParserForCTSInfos", error);
			Toast.makeText(context,error,Toast.LENGTH_LONG);

		}
		return response;
	}

	/** Fetches an XML response from the SOAP API. */
	private static Line fetchSoapResponse(Context context, String stopCode, int mode, String time, int maxVisits) {
				return postSoapRequest(context, stopCode, mode, time, maxVisits);
	}

	private static String buildRequestUrl(String stopCode, int mode, String time, int maxVisits, boolean forceHttp) {
		String url = (httpsAllowed && !forceHttp) ? "https://" : "http://";
		url += "api.cts-strasbourg.eu/v1/siri/2.0/stop-monitoring?";
		url += "MonitoringRef=" + Uri.encode(stopCode);
		if (mode > 0)
			url += "&VehicleMode=" + vehicleModeName(mode);
		if (maxVisits == 0)
			maxVisits = 5;
		url += "&MaximumStopVisits=" + maxVisits;
		return url;
	}

	/**
	 * Reads only the first StopMonitoringDelivery entry. A delivery without MonitoredStopVisit is
	 * a valid empty result and returns true. A missing key or an unparseable time throws into the
	 * catch and returns false, and any trips added before the failure stay in data.
	 */
	private static boolean parseJsonArrivals(JSONObject json, ArrayList<Trip> data) {
		try {
		    boolean isOk = true;
			// create date formatter
			SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// get JSON object with array of results
			JSONObject jsonServiceDelivery = json.getJSONObject("ServiceDelivery");
			String responseTimestamp = jsonServiceDelivery.getString("ResponseTimestamp");

			JSONArray jsonResponseDelivery = jsonServiceDelivery.getJSONArray("StopMonitoringDelivery");
			JSONObject jsonStopMonitoringDelivery = jsonResponseDelivery.getJSONObject(0);
			String validUntil = jsonStopMonitoringDelivery.getString("ValidUntil");
			// Keeps the text before the first '+' and replaces 'T' with a space so it fits the
			// pattern above. A timestamp without '+' makes indexOf return -1, substring throw, and
			// the parse return false.
			String sValidUntil = validUntil
					.substring(0, validUntil.indexOf('+')).replace('T', ' '); // drops the zone offset

			Calendar serviceValidUntil = Calendar.getInstance();
			serviceValidUntil.setTime(dt.parse(sValidUntil));

			if (!jsonStopMonitoringDelivery.has("MonitoredStopVisit"))
				return isOk; // no match

			JSONArray jsonMonitoredStopVisit = jsonStopMonitoringDelivery.getJSONArray("MonitoredStopVisit");

			// loop through all results
			for (int i = 0; i < jsonMonitoredStopVisit.length(); i++) {
				JSONObject jsonRecord = jsonMonitoredStopVisit.getJSONObject(i).getJSONObject("MonitoredVehicleJourney");
				String publishedLineName = jsonRecord.getString("PublishedLineName" );
				String destinationName = jsonRecord.getString("DestinationName" );
				String mode = jsonRecord.getString("VehicleMode" );
				// Upper-cases only the first letter, so "tram" becomes "Tram". An empty mode
				// throws and ends the parse with false.
				mode = mode.substring(0, 1).toUpperCase() + mode.substring(1);
				String arrivalTime = jsonRecord.getJSONObject("MonitoredCall").getString("ExpectedArrivalTime" );
				String sTheoricalArrivalTime = arrivalTime
						.substring(0, arrivalTime.indexOf('+')).replace('T', ' ');

				String departureTime = jsonRecord.getJSONObject("MonitoredCall").getString("ExpectedDepartureTime" );
				String sTheoricalDepartureTime = departureTime
						.substring(0, departureTime.indexOf('+')).replace('T', ' ');

				Date dTheoricalArrivalTime = dt.parse(sTheoricalArrivalTime);
				Date dTheoricalDepartureTime = dt.parse(sTheoricalDepartureTime);

				Calendar cTheoricalDepartureTime = Calendar.getInstance();
				cTheoricalDepartureTime.setTime(dTheoricalDepartureTime);

				// The trip time is the expected departure as zero-padded HH:mm:ss in the device
				// calendar, e.g. 7:05:09 becomes "07:05:09".
				String depTime = String.format("%02d", cTheoricalDepartureTime.get(Calendar.HOUR_OF_DAY)) + ":" +
						String.format("%02d", cTheoricalDepartureTime.get(Calendar.MINUTE)) + ":" +
						String.format("%02d", cTheoricalDepartureTime.get(Calendar.SECOND));


				Trip trip = new Trip(mode, publishedLineName + " " + destinationName, depTime );

				data.add(trip);
			}

			return isOk;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}


	/**
	 * Returns false only when the XML cannot be parsed. A reply with no Arrivee elements returns
	 * true and adds nothing. Each field is taken from the first matching descendant, and a missing
	 * one becomes "".
	 */
	private static boolean parseXmlArrivals(String response, ArrayList<Trip> data) {
		Document doc = parseXmlDocument(response);
		if (doc == null)
			return false;

		// loop through all results
		NodeList nList = doc.getElementsByTagName("Arrivee");
		for (int i = 0; i < nList.getLength(); i++) {
			Element recordElement = (Element)nList.item(i);

			String mode = getNodeText(recordElement.getElementsByTagName("Mode").item(0));
			String desc = getNodeText(recordElement.getElementsByTagName("Destination").item(0));
			String heure = getNodeText(recordElement.getElementsByTagName("Horaire").item(0));

			Trip route = new Trip(mode, desc, heure );
			data.add(route);
		}

		return true;
	}

	/**
	 * Maps the errorType left by the latest fetch to a localized message. Type 0, or any unknown
	 * value, gives the generic web-response error.
	 */
	public static String getErrorMessage(Context context) {
		switch (ArrivalsFetcher.errorType) {
			case 1:
				return context.getString(R.string.error_internet_client);
			case 2:
				return context.getString(R.string.error_internet_server_timeout);
			case 3:
				return lastErrorMessage;
			default:
				return context.getString(R.string.error_default_web_response_error);
		}
	}

	/**
	 * Every parser setup, parse or read error is logged and turned into null, so callers test for
	 * null instead of catching.
	 */
	private static Document parseXmlDocument(String xmlstring)  {
		Document doc = null;

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder db = dbFactory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlstring));
			doc = db.parse(is);
		} catch (ParserConfigurationException e) {
			Log.e("Error: ", e.getMessage());
			return null;
		} catch (SAXException e) {
			Log.e("Error: ", e.getMessage());
			return null;
		} catch (IOException e) {
			Log.e("Error: ", e.getMessage());
			return null;
		}

		return doc;
	}

	/**
	 * Returns the value of the first direct text child and skips element and CDATA children. A
	 * null node, or one without a text child, gives "". Text that is split by another node returns
	 * only its first piece.
	 */
	private static final String getNodeText(Node elem) {
		if (elem != null && elem.hasChildNodes()) {
			Node child = elem.getFirstChild();
			while (child != null) {
				if (child.getNodeType() == Node.TEXT_NODE)  {
					return child.getNodeValue();
				}
				child = child.getNextSibling();
			}
		}
		return "";
	}

	/**
	 * Any value other than 1 or 2 gives "all". buildRequestUrl calls this only for modes above
	 * zero.
	 */
	private static String vehicleModeName(final int mode) {
		switch (mode) {
			case 1: return "tram";
			case 2: return "bus";
		}
		return "all";
	}

	/**
	 * Only the stop code and time are escaped. A null for either is written as the literal text
	 * "null" inside its element.
	 */
	public static byte[] buildSoapBody(String stopCode, int mode, String time, int maxVisits) {
		// text values are escaped before going into the XML envelope
		String safeStopCode = stopCode == null ? null : TextUtils.htmlEncode(stopCode);
		String safeTime = time == null ? null : TextUtils.htmlEncode(time);
		StringBuilder body = new StringBuilder();
		body.append(ArrivalsFetcher.soapEnvelopeHeader());
		body.append("<soap:Body>");
		body.append("<rechercheProchainesArriveesWeb xmlns=\"http://www.cts-strasbourg.fr/\">");
		body.append("" + "<CodeArret>" + safeStopCode + "</CodeArret><Mode>" + mode + "</Mode><Heure>" +
				safeTime + "</Heure><NbHoraires>" + maxVisits + "</NbHoraires>");
		body.append("</rechercheProchainesArriveesWeb>");
		body.append("</soap:Body>");
		body.append("</soap:Envelope>");
		return body.toString().trim().getBytes();
	}

	/**
	 * Returns false when no response arrived (timeout, interruption or another logged error). An
	 * ArrivalException from the request goes on to the caller.
	 */
	public static boolean fetchRestArrivals(Context context, String stopCode, int mode, String time, int maxVisits, ArrayList<Trip> data) {
		JSONObject response = null;
		try {
			response = fetchRestResponse(context, stopCode, mode, time, maxVisits);
		} catch (ArrivalException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.e("HtmlParserForCTSInfos", "response error: " + ex);
		}

		if (response == null)
			return false;

		return parseJsonArrivals(response, data);
	}

	/**
	 * Returns false when the reply or its body is missing. Otherwise the result is whatever
	 * parseXmlArrivals returns, and it may already have added trips.
	 */
	public static boolean fetchSoapArrivals(Context context, String stopCode, int mode, String time, int maxVisits, ArrayList<Trip> data) {
		Line response = null;
		try {
			response = fetchSoapResponse(context, stopCode, mode, time, maxVisits);
		} catch (ArrivalException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}

		if (response == null || response.getName()==null || response.getName() == ""){
			return false;
		}

		// Here the Line's name carries the raw XML body read from the service.
		return parseXmlArrivals(response.getName(), data);
	}
}
