// Stand-in for the CTS departure servers, which can't be reached here: the SIRI 2.0 stop-monitoring
// REST service (JSON) and the SOAP service webservice_v4 (rechercheProchainesArriveesWeb). It is
// reached as the HTTP proxy (http.proxyHost, http.proxyPort) of the app's own URLs, and computes the
// departures from timetable.txt, the request and the current time.
package cts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CtsServer {

	private static final String TIMETABLE = "stubs/cts/timetable.txt";

	/** A line of the timetable: a line's direction that serves a stop. */
	private static class Service {
		String stop, line, destination, mode;
		int interval;
	}

	/** A computed departure. */
	private static class Departure {
		Service service;
		Calendar time;
	}

	private final HttpServer server;
	private final List<Service> timetable = new ArrayList<Service>();

	private CtsServer(int port) throws IOException {
		for (String row : Files.readAllLines(Paths.get(TIMETABLE), StandardCharsets.UTF_8)) {
			if (row.startsWith("#") || row.trim().isEmpty())
				continue;
			String[] fields = row.split("\\|");
			Service service = new Service();
			service.stop = fields[0];
			service.line = fields[1];
			service.destination = fields[2];
			service.mode = fields[3];
			service.interval = Integer.parseInt(fields[4]);
			timetable.add(service);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v1/siri/2.0/stop-monitoring", this::stopMonitoring);
		server.createContext("/webservice_v4/Service.asmx", this::soap);
		server.start();
	}

	public static CtsServer start(int port) throws IOException {
		return new CtsServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		CtsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("CTS stand-in on port " + server.getPort());
	}

	/**
	 * The next departures at the stop, count for each direction, from the given time on: every
	 * direction leaves each interval minutes, at a minute set off by its line and destination.
	 */
	private List<Departure> departures(String stop, String mode, int count, Calendar from) {
		List<Departure> result = new ArrayList<Departure>();
		for (Service service : timetable) {
			if (!service.stop.equals(stop) || (mode != null && !service.mode.equals(mode)))
				continue;
			Calendar time = (Calendar) from.clone();
			time.set(Calendar.SECOND, 0);
			time.set(Calendar.MILLISECOND, 0);
			int offset = Math.abs((service.line + service.destination).hashCode()) % service.interval;
			int minute = time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
			time.add(Calendar.MINUTE, ((offset - minute) % service.interval + service.interval) % service.interval + 1);
			for (int i = 0; i < count; i++) {
				Departure departure = new Departure();
				departure.service = service;
				departure.time = (Calendar) time.clone();
				result.add(departure);
				time.add(Calendar.MINUTE, service.interval);
			}
		}
		result.sort((a, b) -> a.time.compareTo(b.time));
		return result;
	}

	private void stopMonitoring(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		// Any header that starts with "Basic " passes, whatever credentials it carries, where the
		// real service checks the token it is sent.
		if (auth == null || !auth.startsWith("Basic ")) {
			send(exchange, 401, "application/json", "{\"error\":\"authorization required\"}");
			return;
		}
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String mode = query.get("VehicleMode");
		if ("all".equals(mode))
			mode = null;
		int count = query.containsKey("MaximumStopVisits") ? Integer.parseInt(query.get("MaximumStopVisits")) : 5;
		Calendar now = Calendar.getInstance();
		Calendar validUntil = (Calendar) now.clone();
		validUntil.add(Calendar.MINUTE, 1);

		StringBuilder visits = new StringBuilder();
		for (Departure departure : departures(query.get("MonitoringRef"), mode, count, now)) {
			Calendar arrival = (Calendar) departure.time.clone();
			arrival.add(Calendar.SECOND, -30);
			visits.append(visits.length() > 0 ? "," : "")
					.append("{\"MonitoredVehicleJourney\":{\"PublishedLineName\":\"").append(json(departure.service.line))
					.append("\",\"DestinationName\":\"").append(json(departure.service.destination))
					.append("\",\"VehicleMode\":\"").append(departure.service.mode)
					.append("\",\"MonitoredCall\":{\"ExpectedArrivalTime\":\"").append(isoTime(arrival))
					.append("\",\"ExpectedDepartureTime\":\"").append(isoTime(departure.time)).append("\"}}}");
		}
		String body = "{\"ServiceDelivery\":{\"ResponseTimestamp\":\"" + isoTime(now)
				+ "\",\"StopMonitoringDelivery\":[{\"ValidUntil\":\"" + isoTime(validUntil) + "\""
				+ (visits.length() > 0 ? ",\"MonitoredStopVisit\":[" + visits + "]" : "") + "}]}}";
		send(exchange, 200, "application/json", body);
	}

	private void soap(HttpExchange exchange) throws IOException {
		String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		String stop = element(request, "CodeArret");
		String modeNumber = element(request, "Mode");
		String mode = "1".equals(modeNumber) ? "tram" : "2".equals(modeNumber) ? "bus" : null;
		int count = Integer.parseInt(element(request, "NbHoraires"));
		boolean known = false;
		for (Service service : timetable)
			known |= service.stop.equals(stop);
		if (!known) {
			send(exchange, 500, "text/xml", envelope("<soap:Fault><faultcode>soap:Server</faultcode>"
					+ "<faultstring>Server was unable to process request. ---&gt; CodeArret inexistant</faultstring>"
					+ "</soap:Fault>"));
			return;
		}
		Calendar from = Calendar.getInstance();
		Matcher time = Pattern.compile("(\\d+):(\\d+)").matcher(element(request, "Heure"));
		if (time.find()) {
			from.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.group(1)));
			from.set(Calendar.MINUTE, Integer.parseInt(time.group(2)));
		}
		StringBuilder arrivals = new StringBuilder();
		for (Departure departure : departures(stop, mode, count, from)) {
			String vehicle = departure.service.mode.substring(0, 1).toUpperCase() + departure.service.mode.substring(1);
			arrivals.append("<Arrivee><Mode>").append(vehicle).append("</Mode><Destination>")
					.append(xml(departure.service.line + " " + departure.service.destination))
					.append("</Destination><Horaire>").append(String.format("%02d:%02d:%02d",
							departure.time.get(Calendar.HOUR_OF_DAY), departure.time.get(Calendar.MINUTE),
							departure.time.get(Calendar.SECOND)))
					.append("</Horaire></Arrivee>");
		}
		send(exchange, 200, "text/xml", envelope("<rechercheProchainesArriveesWebResponse xmlns=\"http://www.cts-strasbourg.fr/\">"
				+ "<rechercheProchainesArriveesWebResult><ListeArrivee>" + arrivals
				+ "</ListeArrivee></rechercheProchainesArriveesWebResult></rechercheProchainesArriveesWebResponse>"));
	}

	private static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	private static String element(String xml, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return matcher.find() ? matcher.group(1) : "";
	}

	/** Local time with its offset, "2026-12-16T10:03:00+01:00", as the app cuts it. */
	private static String isoTime(Calendar time) {
		int offset = TimeZone.getDefault().getOffset(time.getTimeInMillis()) / 60000;
		return String.format("%tFT%<tT%s%02d:%02d", time, offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
	}

	private static String json(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
