/*
 * Stand-in for the taxi company's dispatch server, which cannot be had. It serves the app's verbs
 * (hello, credentials, location, search, showfree, book, jobstatus, resolvestatus, cancel, trackme)
 * from its own data file, plus the content files (vehicle images, driver photos, address
 * shortcuts) from the content/ folder beside that file. It runs on this machine's loopback
 * (127.0.0.1, plain HTTP on port 80 and HTTPS on port 443) for the tests and the start.
 *
 * Requests: POST /SmartSrvISAPI.dll?<verb> with the verb's request JSON as the body (a one-key
 * wrapper {"<verb>":{...}} is unwrapped). Replies: one compact JSON object.
 *
 * Job progress: every jobstatus poll reports a job's current status and then moves it one step on:
 * waiting (1), accepted (3), arrived (4), on board (5, one poll per stop after the pickup, with
 * nextStop the index of the stop being driven to), complete (6), which then stays. A cancelled job
 * stays 7.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DispatchServer
{
	private static DispatchServer running;

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Data data;
	private final Path contentDir;
	private final List<Job> jobs = new ArrayList<>();
	private int nextJobId;
	private JsonObject lastTrackMe;
	private HttpServer http;
	private HttpsServer https;

	// ---- API for the tests and the start ----

	/** (Re)starts the server with fresh state from dataFile; content/ beside it is served. */
	public static synchronized DispatchServer start(File dataFile)
	{
		if (running != null)
			running.stop();
		try
		{
			DispatchServer s = new DispatchServer(dataFile);
			s.listen();
			running = s;
			return s;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** Not synchronized: stopping waits for the handler thread, which may wait on this server. */
	public void stop()
	{
		if (http != null)
			http.stop(0);
		if (https != null)
			https.stop(0);
		http = null;
		https = null;
		synchronized (DispatchServer.class)
		{
			if (running == this)
				running = null;
		}
	}

	/** The stored jobs (bookings), in booking order; a cancelled one has status 7. */
	public synchronized List<Job> jobs()
	{
		return new ArrayList<>(jobs);
	}

	public synchronized Job job(int jobId)
	{
		for (Job j : jobs)
			if (j.id == jobId)
				return j;
		return null;
	}

	/** The last trackme request as received (latitude, longitude, id, job, ...), or null. */
	public synchronized JsonObject lastTrackMe()
	{
		return lastTrackMe;
	}

	public static void main(String[] args)
	{
		start(new File(args.length > 0 ? args[0] : "stubs/data.json"));
		System.out.println("Dispatch stand-in on http://127.0.0.1:80 and https://127.0.0.1:443");
	}

	// ---- set-up ----

	private DispatchServer(File dataFile) throws IOException
	{
		try (Reader r = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8))
		{
			data = gson.fromJson(r, Data.class);
		}
		contentDir = dataFile.getAbsoluteFile().toPath().getParent().resolve("content").normalize();
		nextJobId = data.firstJobId;
	}

	private void listen() throws IOException
	{
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this::handle);
		http.start();

		String ksFile = System.getProperty("javax.net.ssl.trustStore");
		if (ksFile == null)
		{
			System.err.println("DispatchServer: no javax.net.ssl.trustStore set, so no HTTPS");
			return;
		}
		try
		{
			char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(ksFile))
			{
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", this::handle);
			https.start();
		}
		catch (IOException e)
		{
			http.stop(0);
			throw e;
		}
		catch (Exception e)
		{
			http.stop(0);
			throw new IOException("HTTPS set-up failed: " + e, e);
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			if (path.equalsIgnoreCase("/SmartSrvISAPI.dll"))
			{
				String verb = String.valueOf(ex.getRequestURI().getRawQuery()).toLowerCase(Locale.ROOT);
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Object reply;
				synchronized (this)
				{
					reply = answer(verb, body, ex instanceof HttpsExchange);
				}
				if (reply == null)
					send(ex, 404, "text/plain", ("Unknown verb " + verb).getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
			}
			else if (path.startsWith("/content/"))
			{
				Path f = contentDir.resolve(path.substring("/content/".length())).normalize();
				if (f.startsWith(contentDir) && Files.isRegularFile(f))
					send(ex, 200, contentType(f), Files.readAllBytes(f));
				else
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
			else
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	private static String contentType(Path f)
	{
		String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
		if (n.endsWith(".png"))
			return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
			return "image/jpeg";
		if (n.endsWith(".json"))
			return "application/json; charset=utf-8";
		if (n.endsWith(".html"))
			return "text/html; charset=utf-8";
		return "text/plain; charset=utf-8";
	}

	private Object answer(String verb, String body, boolean secure)
	{
		JsonElement el = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
		JsonObject req = el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
		if (req.size() == 1 && req.has(verb) && req.get(verb).isJsonObject())
			req = req.getAsJsonObject(verb);
		switch (verb)
		{
			case "hello": return hello(gson.fromJson(req, HelloRequest.class));
			case "credentials": return credentials(gson.fromJson(req, AccountUser.class));
			case "location": return location(gson.fromJson(req, Address.class));
			case "search": return search(gson.fromJson(req, SearchRequest.class));
			case "showfree": return showFree(gson.fromJson(req, ShowFreeRequest.class));
			case "book": return book(gson.fromJson(req, BookRequest.class), secure);
			case "jobstatus": return jobStatus(gson.fromJson(req, JobStatusRequest.class));
			case "resolvestatus": return resolveStatus(req.has("uuid") ? req.get("uuid").getAsString() : "");
			case "cancel": return cancel(gson.fromJson(req, CancelRequest.class));
			case "trackme": return trackMe(req);
			default: return null;
		}
	}

	// ---- verbs ----

	private Map<String, Object> hello(HelloRequest req)
	{
		Account acc = req.user == null ? null : findAccount(req.user);
		int access = 0;
		if (data.blacklistedDeviceIds.contains(req.id))
			access = 3;
		else if (data.offline)
			return offline();
		else if (req.user != null && acc == null)
			access = 2;

		Map<String, Object> r = new LinkedHashMap<>();
		r.put("access", access);
		r.putAll(data.features);
		List<String> types = new ArrayList<>();
		List<String> images = new ArrayList<>();
		for (VehicleType t : data.vehicleTypes)
		{
			types.add(t.name);
			images.add(t.image);
		}
		r.put("vehicleTypes", types);
		r.put("vehicleImages", images);
		r.put("vehicleImageVersion", data.vehicleImageVersion);
		r.put("references", acc != null ? acc.references : data.references);
		r.put("cancelReason", data.cancelReasons);
		r.put("phone", data.phone);
		r.put("tandcURL", data.tandcURL);
		r.put("facebookLink", data.facebookLink);
		r.put("twitterLink", data.twitterLink);
		r.put("advanceTimeLimit", data.advanceTimeLimit);
		r.put("activeJobLimit", Math.max(1, data.activeJobLimit));
		r.put("addressShortcutFilename", data.addressShortcutFilename);
		r.put("addressShortcutVersion", data.addressShortcutVersion);
		r.put("cardInfoText", data.cardInfoText);
		r.put("needDestination", data.needDestination);
		r.put("offlineMessage", "");
		return r;
	}

	private Map<String, Object> credentials(AccountUser user)
	{
		Account acc = findAccount(user);
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("valid", acc != null);
		r.put("references", acc != null ? acc.references : new ArrayList<Ref>());
		return r;
	}

	private Map<String, Object> location(Address point)
	{
		List<Address> near = new ArrayList<>();
		for (Address a : data.addresses)
			if (km(point.latitude, point.longitude, a.latitude, a.longitude) * 1000 <= data.locationRadius)
				near.add(a);
		near.sort(Comparator.comparingDouble(a -> km(point.latitude, point.longitude, a.latitude, a.longitude)));
		return matches(near.size(), near.subList(0, Math.min(near.size(), data.locationCount)));
	}

	private Map<String, Object> search(SearchRequest req)
	{
		String[] words = (req.address == null ? "" : req.address).toLowerCase(Locale.ROOT).split("[\\s,]+");
		List<Address> found = new ArrayList<>();
		for (Address a : data.addresses)
		{
			String text = (a.address + " " + a.postcode + " " + a.name).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String w : words)
				if (!w.isEmpty() && !text.contains(w))
					all = false;
			if (all)
				found.add(a);
		}
		int limit = req.matchlimit > 0 ? req.matchlimit : 25;
		return matches(found.size(), found.subList(0, Math.min(found.size(), limit)));
	}

	private Map<String, Object> matches(int count, List<Address> list)
	{
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("count", count);
		r.put("match", new ArrayList<>(list));
		return r;
	}

	private Map<String, Object> showFree(ShowFreeRequest req)
	{
		int radius = req.radius > 0 ? req.radius : 5000;
		List<Map<String, Object>> found = new ArrayList<>();
		int[] eta = new int[data.vehicleTypes.size() + 1];
		java.util.Arrays.fill(eta, -1);
		for (Vehicle v : data.vehicles)
		{
			double d = km(req.latitude, req.longitude, v.lat, v.lng);
			if (d * 1000 > radius)
				continue;
			int mask = 0;
			for (int i = 0; i < data.vehicleTypes.size(); i++)
				if (v.types.contains(data.vehicleTypes.get(i).name))
					mask |= 1 << i;
			Map<String, Object> fv = new LinkedHashMap<>();
			fv.put("lat", v.lat);
			fv.put("lng", v.lng);
			fv.put("vel", v.vel);
			fv.put("dir", v.dir);
			fv.put("mask", mask);
			fv.put("desc", v.desc);
			found.add(fv);
			int mins = minutes(d);
			for (int i = 0; i < eta.length; i++)
				if ((i == 0 || (mask & 1 << (i - 1)) != 0) && (eta[i] < 0 || mins < eta[i]))
					eta[i] = mins;
		}
		List<Integer> etaList = new ArrayList<>();
		for (int e : eta)
			etaList.add(e);
		List<String> types = new ArrayList<>();
		for (VehicleType t : data.vehicleTypes)
			types.add(t.name);
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("vehicle", found);
		r.put("eta", etaList);
		r.put("vehicleType", types);
		return r;
	}

	private Map<String, Object> book(BookRequest req, boolean secure)
	{
		if (data.offline)
			return offline();
		String payment = req.payment == null ? "" : req.payment.toLowerCase(Locale.ROOT);
		if (req.pickup == null || !req.pickup.isValid())
			return error("The pickup address needs a street address and a postcode.");
		boolean hasDropoff = req.dropoff != null && req.dropoff.isValid();
		if (data.needDestination && !hasDropoff)
			return error("Please give a destination.");
		if (req.via == null)
			req.via = new ArrayList<>();
		for (Address v : req.via)
			if (!v.isValid())
				return error("A via address needs a street address and a postcode.");
		if (!Boolean.TRUE.equals(data.features.get(payment)))
			return error("Payment by '" + req.payment + "' is not accepted.");
		if (payment.equals("account"))
		{
			Account acc = req.user == null ? null : findAccount(req.user);
			if (acc == null)
				return error("The account details are not valid.");
			for (Ref ref : acc.references)
				if (ref.mandatory && refValue(req, ref.reference).isBlank())
					return error("The reference '" + ref.reference + "' is required.");
		}
		if (payment.equals("card") && !secure)
			return error("Card details are only taken over https.");
		if (payment.equals("card") && (req.card == null || req.card.pan == null
				|| !req.card.pan.replace(" ", "").matches("\\d{12,19}") || req.card.expiry == null
				|| req.card.expiry.isBlank()))
			return error("The card details are not valid.");

		resolve(req.pickup);
		if (hasDropoff)
			resolve(req.dropoff);
		for (Address v : req.via)
			resolve(v);
		double price = price(req, hasDropoff);
		int priceAvailable = hasDropoff ? 1 : 2;
		if (!Boolean.TRUE.equals(data.features.get(payment + "Quotation")))
		{
			price = 0;
			priceAvailable = 0;
		}

		Map<String, Object> r = new LinkedHashMap<>();
		if (!req.book)
		{
			r.put("jobID", 0);
			r.put("price", price);
			r.put("priceAvailable", priceAvailable);
			return r;
		}

		Job job = null;
		for (Job j : jobs)
			if (req.uuid != null && req.uuid.equals(j.uuid))
				job = j; // the same booking sent again: answer with the stored job
		if (job == null)
		{
			int active = 0;
			for (Job j : jobs)
				if (j.deviceId != null && j.deviceId.equals(req.id) && j.status() != 6 && j.status() != 7
						&& (req.replaces == null || j.id != req.replaces))
					active++;
			if (active >= Math.max(1, data.activeJobLimit))
				return error("You already have " + active + " active bookings.");
			if (req.replaces != null)
			{
				Job old = job(req.replaces);
				if (old != null && !old.cancelled)
				{
					old.cancelled = true;
					old.cancelReason = "Replaced by an edited booking";
				}
			}
			job = new Job();
			job.id = nextJobId++;
			job.uuid = req.uuid;
			job.deviceId = req.id;
			job.request = req;
			job.price = price;
			job.priceAvailable = priceAvailable;
			job.authorised = payment.equals("card");
			job.authCode = job.authorised ? "AUTH" + job.id : "";
			job.review = data.reviewUrl + "?job=" + job.id;
			job.driver = data.drivers.isEmpty() ? null : data.drivers.get(job.id % data.drivers.size());
			jobs.add(job);
		}
		r.put("jobID", job.id);
		r.putAll(settlement(job));
		return r;
	}

	/** What book and resolvestatus tell of a stored booking: price, authorisation, review, stops. */
	private static Map<String, Object> settlement(Job job)
	{
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("price", job.price);
		r.put("priceAvailable", job.priceAvailable);
		r.put("authorised", job.authorised);
		r.put("authCode", job.authCode);
		r.put("review", job.review);
		r.put("pickup", job.request.pickup);
		if (job.request.dropoff != null && job.request.dropoff.isValid())
			r.put("dropoff", job.request.dropoff);
		r.put("via", job.request.via);
		return r;
	}

	private Map<String, Object> jobStatus(JobStatusRequest req)
	{
		List<Status> list = new ArrayList<>();
		if (req.job != null)
			for (Integer id : req.job)
			{
				Job j = id == null ? null : job(id);
				Status s = status(j, id == null ? 0 : id);
				if (j != null && req.route != null && req.route.contains(id))
					s.route = route(j);
				list.add(s);
				if (j != null && !j.cancelled && j.step < j.steps() - 1)
					j.step++;
			}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("status", list);
		return r;
	}

	private Map<String, Object> resolveStatus(String uuid)
	{
		Job job = null;
		for (Job j : jobs)
			if (j.uuid != null && j.uuid.equals(uuid))
				job = j;
		List<Map<String, Object>> resolve = new ArrayList<>();
		if (job != null)
			resolve.add(settlement(job));
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("status", List.of(status(job, 0)));
		r.put("resolve", resolve);
		return r;
	}

	private Map<String, Object> cancel(CancelRequest req)
	{
		Job j = job(req.job);
		Map<String, Object> r = new LinkedHashMap<>();
		if (j == null)
		{
			r.put("status", 0);
			r.put("needsRefund", false);
			return r;
		}
		int now = j.status();
		if (now != 5 && now != 6 && !j.cancelled)
		{
			j.cancelled = true;
			j.cancelReason = req.reason;
			j.needsRefund = j.authorised;
		}
		r.put("status", j.status());
		r.put("needsRefund", j.cancelled && j.needsRefund);
		return r;
	}

	private Map<String, Object> trackMe(JsonObject req)
	{
		lastTrackMe = req;
		int jobId = req.has("job") ? req.get("job").getAsInt() : 0;
		Job j = job(jobId);
		if (j != null && req.has("latitude") && req.has("longitude"))
		{
			j.passengerLatitude = req.get("latitude").getAsDouble();
			j.passengerLongitude = req.get("longitude").getAsDouble();
		}
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("p", data.trackmePeriod);
		return r;
	}

	// ---- helpers ----

	private Map<String, Object> offline()
	{
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("access", 1);
		r.put("offlineMessage", data.offlineMessage);
		return r;
	}

	private static Map<String, Object> error(String text)
	{
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("error", text);
		return r;
	}

	/** The account matching username and password (and the account id when one is given). */
	private Account findAccount(AccountUser u)
	{
		for (Account a : data.accounts)
			if (a.username.equalsIgnoreCase(nz(u.username)) && a.password.equals(nz(u.password))
					&& (nz(u.account).isEmpty() || a.account.equalsIgnoreCase(u.account)))
				return a;
		return null;
	}

	private static String refValue(BookRequest req, String name)
	{
		if (req.references != null)
			for (BookRef r : req.references)
				if (name.equalsIgnoreCase(nz(r.name)))
					return nz(r.value);
		return "";
	}

	private static String nz(String s)
	{
		return s == null ? "" : s;
	}

	/** Fills in coordinates from the data when the address is known there and has none. */
	private void resolve(Address a)
	{
		if (a.latitude != 0 || a.longitude != 0)
			return;
		for (Address d : data.addresses)
			if (d.address.equalsIgnoreCase(a.address) && d.postcode.equalsIgnoreCase(a.postcode))
			{
				a.latitude = d.latitude;
				a.longitude = d.longitude;
			}
	}

	private double price(BookRequest req, boolean hasDropoff)
	{
		List<Address> stops = stops(req, hasDropoff);
		double dist = 0;
		for (int i = 1; i < stops.size(); i++)
			dist += km(stops.get(i - 1), stops.get(i));
		double p = Math.max(data.tariff.minimum, data.tariff.base + data.tariff.perKm * dist);
		return Math.round(p * 100) / 100.0;
	}

	private static List<Address> stops(BookRequest req, boolean hasDropoff)
	{
		List<Address> stops = new ArrayList<>();
		stops.add(req.pickup);
		if (req.via != null)
			stops.addAll(req.via);
		if (hasDropoff)
			stops.add(req.dropoff);
		return stops;
	}

	private Status status(Job j, int id)
	{
		Status s = new Status();
		s.job = j == null ? id : j.id;
		s.precision = 100000;
		if (j == null)
		{
			s.status = 0;
			s.statusString = "Unknown job";
			return s;
		}
		s.status = j.status();
		List<Address> stops = j.stops();
		Address pickup = stops.get(0);
		Address last = stops.get(stops.size() - 1);
		switch (s.status)
		{
			case 1:
				s.statusString = "Waiting for a vehicle";
				s.eta = minutes(km(data.depot.latitude, data.depot.longitude, pickup.latitude, pickup.longitude));
				break;
			case 3:
				s.statusString = "Vehicle on its way";
				s.latitude = (data.depot.latitude + pickup.latitude) / 2;
				s.longitude = (data.depot.longitude + pickup.longitude) / 2;
				s.eta = minutes(km(s.latitude, s.longitude, pickup.latitude, pickup.longitude));
				break;
			case 4:
				s.statusString = "Vehicle has arrived";
				s.latitude = pickup.latitude;
				s.longitude = pickup.longitude;
				s.eta = 0;
				break;
			case 5:
				s.statusString = "Passenger on board";
				s.nextStop = stops.size() > 1 ? j.step - 2 : 0;
				Address from = stops.get(Math.max(0, s.nextStop - 1));
				Address to = stops.get(s.nextStop);
				s.latitude = (from.latitude + to.latitude) / 2;
				s.longitude = (from.longitude + to.longitude) / 2;
				s.eta = minutes(km(s.latitude, s.longitude, to.latitude, to.longitude));
				break;
			case 6:
				s.statusString = "Journey complete";
				s.latitude = last.latitude;
				s.longitude = last.longitude;
				break;
			default:
				s.statusString = "Cancelled";
		}
		if (j.driver != null && s.status >= 3 && s.status <= 6)
		{
			s.vehicle = j.driver.vehicle;
			s.vehicleReg = j.driver.vehicleReg;
			s.driverBadge = j.driver.driverBadge;
			s.driverPhone = j.driver.driverPhone;
			s.driverImage = j.driver.driverImage;
		}
		return s;
	}

	/** The route through the stops as integer pairs: pickup minus points, cumulatively, times 1e5. */
	private static List<Integer> route(Job j)
	{
		List<Address> stops = j.stops();
		Address p = stops.get(0);
		List<Integer> route = new ArrayList<>();
		long lastLat = 0, lastLng = 0;
		for (int i = 1; i < stops.size(); i++)
			for (int k = 1; k <= 4; k++)
			{
				Address a = stops.get(i - 1), b = stops.get(i);
				double lat = a.latitude + (b.latitude - a.latitude) * k / 4;
				double lng = a.longitude + (b.longitude - a.longitude) * k / 4;
				long oLat = Math.round((p.latitude - lat) * 100000);
				long oLng = Math.round((p.longitude - lng) * 100000);
				route.add((int) (oLat - lastLat));
				route.add((int) (oLng - lastLng));
				lastLat = oLat;
				lastLng = oLng;
			}
		return route;
	}

	private int minutes(double km)
	{
		return Math.max(1, (int) Math.ceil(km / data.speedKmh * 60));
	}

	private static double km(Address a, Address b)
	{
		if ((a.latitude == 0 && a.longitude == 0) || (b.latitude == 0 && b.longitude == 0))
			return 0;
		return km(a.latitude, a.longitude, b.latitude, b.longitude);
	}

	/** Haversine distance in kilometres. */
	static double km(double lat1, double lng1, double lat2, double lng2)
	{
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	// ---- stored jobs ----

	public static class Job
	{
		public int id;
		public String uuid;
		public String deviceId;
		public BookRequest request;
		public double price;
		public int priceAvailable;
		public boolean authorised;
		public String authCode;
		public String review;
		public Driver driver;
		public boolean cancelled;
		public String cancelReason;
		public boolean needsRefund;
		/** Last position reported by trackme for this job (0 when none). */
		public double passengerLatitude, passengerLongitude;
		/** Progress: 0 waiting, 1 accepted, 2 arrived, 3.. on board (one per stop), last complete. */
		public int step;

		public int status()
		{
			if (cancelled)
				return 7;
			int last = steps() - 1;
			return step == 0 ? 1 : step == 1 ? 3 : step == 2 ? 4 : step < last ? 5 : 6;
		}

		int steps()
		{
			return 3 + Math.max(1, stops().size() - 1) + 1;
		}

		List<Address> stops()
		{
			return DispatchServer.stops(request, request.dropoff != null && request.dropoff.isValid());
		}
	}

	// ---- JSON shapes (field names as the app's classes) ----

	public static class Address
	{
		public String address = "";
		public String postcode = "";
		public int precision;
		public double latitude;
		public double longitude;
		public String title = "";
		public String name = "";
		public String notes = "";
		public boolean isHome;

		boolean isValid()
		{
			return address != null && !address.isBlank() && postcode != null && !postcode.isBlank();
		}
	}

	/** As com.seldalio.common.Status. */
	public static class Status
	{
		public List<Integer> route = null;
		public int job = 0;
		public int status = -1;
		public String statusString = "";
		public String vehicle = "";
		public String driverBadge = "";
		public String driverPhone = "";
		public String driverImage;
		public int nextStop = -1;
		public int eta = -1;
		public double latitude;
		public double longitude;
		public String vehicleReg = "";
		public double precision = 0;
	}

	public static class AccountUser
	{
		public String account = "";
		public String username = "";
		public String password = "";
	}

	public static class Card
	{
		public String pan, expiry, cvv, address, postcode, issueDate, issueNumber;
	}

	public static class BookRef
	{
		public String name;
		public String value;
	}

	public static class BookRequest
	{
		public String device;
		public String id;
		public String uuid;
		public boolean book;
		public AccountUser user;
		public Card card;
		public List<BookRef> references;
		public String payment;
		public String name;
		public String email;
		public String phone;
		public Address pickup;
		public Address dropoff;
		public List<Address> via;
		public String vehicleType;
		public String time;
		public String localTime;
		public boolean ringback;
		public boolean textback;
		public Integer replaces;
		public String notes;
		public String buddy;
		public boolean buddyArriveText;
		public boolean buddyCompleteText;
		public String voucher;
	}

	static class HelloRequest
	{
		String id;
		AccountUser user;
	}

	static class SearchRequest
	{
		int matchlimit;
		String address;
	}

	static class ShowFreeRequest
	{
		double latitude;
		double longitude;
		int radius;
	}

	static class JobStatusRequest
	{
		List<Integer> job;
		List<Integer> route;
	}

	static class CancelRequest
	{
		int job;
		String reason = "";
	}

	// ---- the data file ----

	static class Data
	{
		boolean offline;
		String offlineMessage = "";
		List<String> blacklistedDeviceIds = new ArrayList<>();
		/** cash, card, account, *Quotation, ringback, textback, freeVehicles, canCancel, ... */
		Map<String, Boolean> features = new LinkedHashMap<>();
		List<VehicleType> vehicleTypes = new ArrayList<>();
		String vehicleImageVersion = "";
		List<Ref> references = new ArrayList<>();
		List<String> cancelReasons = new ArrayList<>();
		String phone = "", tandcURL = "", facebookLink = "", twitterLink = "";
		int advanceTimeLimit;
		int activeJobLimit = 1;
		String addressShortcutFilename = "", addressShortcutVersion = "", cardInfoText = "";
		boolean needDestination;
		int trackmePeriod = 60;
		Tariff tariff = new Tariff();
		double speedKmh = 25;
		int locationRadius = 2000;
		int locationCount = 10;
		Address depot = new Address();
		String reviewUrl = "";
		int firstJobId = 1001;
		List<Account> accounts = new ArrayList<>();
		List<Driver> drivers = new ArrayList<>();
		List<Vehicle> vehicles = new ArrayList<>();
		List<Address> addresses = new ArrayList<>();
	}

	public static class Ref
	{
		public String reference;
		public boolean mandatory;
		public String refValue = "";
	}

	static class VehicleType
	{
		String name;
		String image;
	}

	static class Tariff
	{
		double base, perKm, minimum;
	}

	static class Account
	{
		String account, username, password;
		List<Ref> references = new ArrayList<>();
	}

	public static class Driver
	{
		public String vehicle, vehicleReg, driverBadge, driverPhone, driverImage;
	}

	static class Vehicle
	{
		double lat, lng;
		int vel, dir;
		String desc;
		List<String> types = new ArrayList<>();
	}
}
