/* Part of the replacement of the maker's REST server (see ReplacementServer.java). */
package replacement;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.outdoors.gpsapp.dao.Media;

import replacement.ReplacementServer.Fault;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Part of the server replacement (see ReplacementServer): the trips, tracks, points, points of
 * interest and media the server holds, with their server ids and revision numbers, and the
 * searches over shared trips.
 */
class TripStore {

	/** A trip as the server holds it. */
	static class StoredTrip {
		int id, owner, revision;
		boolean shared;
		String publishedTo = "";
		long modified;
		Rec rec = new Rec(Rec.TRIP);
		Vector tracks = new Vector();
		Vector pois = new Vector();
		Rec source;
	}

	/** A track or a point of interest: its server id, its fields and what follows it. */
	static class Part {
		int id;
		Rec rec;
		Vector positions = new Vector();
		StoredMedia media;
	}

	/** A media item and its content. */
	static class StoredMedia {
		int id, tripId;
		Rec rec = new Rec(Rec.MEDIA);
		byte[] content = new byte[0];
	}

	private final Hashtable trips = new Hashtable();
	private final Hashtable media = new Hashtable();
	private int nextId = 1000;

	synchronized StoredTrip trip(int id, int user, boolean sharedToo) throws Fault {
		StoredTrip t = (StoredTrip) trips.get(new Integer(id));
		if (t == null || (t.owner != user && !(sharedToo && t.shared))) {
			throw new Fault(Fault.GENERAL, "No trip " + id);
		}
		return t;
	}

	private void changed(StoredTrip t) {
		t.revision++;
		t.modified = System.currentTimeMillis();
	}

	/**
	 * Saves an uploaded trip (Trip.serialize(false)): a new trip gets server ids for itself and
	 * all its parts, a known one takes the fields present, deletes parts sent with a negated id
	 * and replaces the points of tracks sent with points. Returns the trip and, when echo is set,
	 * the trip, tracks, points of interest and media of the upload with their server ids and the
	 * local ids they came with.
	 */
	synchronized Object[] save(int user, boolean anonymous, byte[] body, boolean echo) throws IOException, Fault {
		Vector objects = Rec.readAll(body);
		if (objects.isEmpty() || ((Rec) objects.elementAt(0)).type != Rec.TRIP) {
			throw new Fault(Fault.GENERAL, "No trip in the request");
		}
		Rec up = (Rec) objects.elementAt(0);
		StoredTrip t;
		int serverId = up.i(1, -1);
		if (serverId > 0) {
			t = (StoredTrip) trips.get(new Integer(serverId));
			if (t == null || (t.owner != user && !Fault.isAnonymous(t.owner))) {
				throw new Fault(Fault.GENERAL, "No trip " + serverId);
			}
			t.owner = user;
		} else {
			t = new StoredTrip();
			t.id = nextId++;
			t.owner = user;
			trips.put(new Integer(t.id), t);
		}
		merge(t.rec, up, 1, 19);
		t.rec.f[1] = new Integer(t.id);
		t.rec.f[19] = anonymous ? null : new Integer(user);

		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		Part track = null, poi = null;
		Vector refilled = new Vector();
		for (int k = 1; k < objects.size(); k++) {
			Rec r = (Rec) objects.elementAt(k);
			if (r.type == Rec.TRACK || r.type == Rec.POI) {
				boolean isTrack = r.type == Rec.TRACK;
				int idField = isTrack ? 5 : 0, localField = isTrack ? 6 : 9;
				Vector parts = isTrack ? t.tracks : t.pois;
				int id = r.i(idField, 0);
				Part p = find(parts, Math.abs(id));
				if (id < 0) {
					parts.removeElement(p);
					if (p != null && p.media != null) {
						media.remove(new Integer(p.media.id));
					}
					p = null;
				} else {
					if (p == null) {
						p = new Part();
						p.id = nextId++;
						p.rec = new Rec(r.type);
						parts.addElement(p);
					}
					merge(p.rec, r, idField, localField);
					p.rec.f[idField] = new Integer(p.id);
					if (echo) {
						Rec e = p.rec.copy();
						e.f[localField] = r.f[localField];
						reply.write(e.bytes());
					}
				}
				if (isTrack) {
					track = p;
				} else {
					poi = p;
				}
			} else if (r.type == Rec.POSITION && track != null) {
				if (!refilled.contains(track)) {
					track.positions.removeAllElements();
					refilled.addElement(track);
				}
				track.positions.addElement(r);
			} else if (r.type == Rec.MEDIA && poi != null) {
				int id = r.i(0, 0);
				if (id < 0) {
					media.remove(new Integer(-id));
					poi.media = null;
				} else {
					StoredMedia m = id > 0 ? (StoredMedia) media.get(new Integer(id)) : null;
					if (m == null) {
						m = new StoredMedia();
						m.id = nextId++;
						m.tripId = t.id;
						media.put(new Integer(m.id), m);
					}
					merge(m.rec, r, 0, -1);
					m.rec.f[0] = new Integer(m.id);
					poi.media = m;
					poi.rec.f[8] = Boolean.TRUE;
					if (echo) {
						reply.write(m.rec.bytes());
					}
				}
			} else if (r.type == Rec.SOURCE) {
				t.source = r;
			}
		}
		changed(t);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(t.rec.bytes());
		reply.writeTo(all);
		return new Object[] {t, all.toByteArray()};
	}

	/** Copies the fields present in the upload, but not the two given ones. */
	private static void merge(Rec to, Rec from, int skip1, int skip2) {
		for (int k = 0; k < to.f.length; k++) {
			if (from.f[k] != null && k != skip1 && k != skip2) {
				to.f[k] = from.f[k];
			}
		}
	}

	private static Part find(Vector parts, int id) {
		for (int k = 0; k < parts.size(); k++) {
			if (((Part) parts.elementAt(k)).id == id) {
				return (Part) parts.elementAt(k);
			}
		}
		return null;
	}

	synchronized void delete(int user, int id) throws Fault {
		StoredTrip t = trip(id, user, false);
		trips.remove(new Integer(t.id));
		for (int k = 0; k < t.pois.size(); k++) {
			Part p = (Part) t.pois.elementAt(k);
			if (p.media != null) {
				media.remove(new Integer(p.media.id));
			}
		}
	}

	/** The whole trip: trip, tracks with their points, points of interest with their media. */
	synchronized byte[] full(StoredTrip t) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(t.rec.bytes());
		for (int k = 0; k < t.tracks.size(); k++) {
			Part p = (Part) t.tracks.elementAt(k);
			out.write(p.rec.bytes());
			for (int j = 0; j < p.positions.size(); j++) {
				out.write(((Rec) p.positions.elementAt(j)).bytes());
			}
		}
		for (int k = 0; k < t.pois.size(); k++) {
			Part p = (Part) t.pois.elementAt(k);
			out.write(p.rec.bytes());
			if (p.media != null) {
				out.write(p.media.rec.bytes());
			}
		}
		return out.toByteArray();
	}

	/** The user's trips, newest first, changed at or after the given time. */
	synchronized Vector owned(int user, long since) {
		Vector list = new Vector();
		for (Enumeration e = trips.elements(); e.hasMoreElements();) {
			StoredTrip t = (StoredTrip) e.nextElement();
			if (t.owner == user && t.modified >= since) {
				list.addElement(t);
			}
		}
		sort(list);
		return list;
	}

	private static void sort(Vector list) {
		for (int k = 1; k < list.size(); k++) {
			for (int j = k; j > 0 && ((StoredTrip) list.elementAt(j - 1)).id < ((StoredTrip) list.elementAt(j)).id; j--) {
				Object o = list.elementAt(j);
				list.setElementAt(list.elementAt(j - 1), j);
				list.setElementAt(o, j - 1);
			}
		}
	}

	synchronized void share(int user, int id, boolean share, String publishTo) throws Fault {
		StoredTrip t = trip(id, user, false);
		t.shared = share;
		t.publishedTo = publishTo == null ? "" : publishTo;
		int flags = t.rec.i(0, 0) & ~((1 << 7) | (1 << 5));
		t.rec.f[0] = new Integer(share ? flags | (1 << 7) | (1 << 5) : flags);
		changed(t);
	}

	/** Stores an uploaded media item of a trip; its type follows the content type. */
	synchronized int addMedia(int user, Hashtable q, byte[] content) throws Fault {
		StoredTrip t = trip(ReplacementServer.intParam(q, "tripID"), user, false);
		StoredMedia m = new StoredMedia();
		m.id = nextId++;
		m.tripId = t.id;
		String contentType = (String) q.get("contentType");
		m.rec.f[1] = q.get("author");
		m.rec.f[2] = contentType == null ? null : contentType.startsWith("image") ? Media.TYPE_PHOTO
				: contentType.startsWith("video") ? Media.TYPE_VIDEO : Media.TYPE_AUDIO;
		m.rec.f[3] = contentType;
		m.rec.f[4] = q.get("copyright");
		m.rec.f[5] = new Integer(Serialization.serializeTime(System.currentTimeMillis()));
		m.rec.f[6] = q.get("filename");
		if ("video/youtube".equals(contentType)) {
			m.rec.f[8] = new String(content);
		} else {
			m.content = content;
		}
		m.rec.f[7] = new Integer(content.length);
		m.rec.f[0] = new Integer(m.id);
		media.put(new Integer(m.id), m);
		changed(t);
		return m.id;
	}

	/** Adds a point of interest to a trip, with the trip's media item given by mediaId. */
	synchronized int addPoi(int user, Hashtable q) throws Fault {
		StoredTrip t = trip(ReplacementServer.intParam(q, "tripID"), user, false);
		Part p = new Part();
		p.id = nextId++;
		p.rec = new Rec(Rec.POI);
		if (q.get("mediaId") != null) {
			p.media = (StoredMedia) media.get(new Integer(ReplacementServer.intParam(q, "mediaId")));
			if (p.media == null || p.media.tripId != t.id) {
				throw new Fault(Fault.GENERAL, "No media " + q.get("mediaId") + " in trip " + t.id);
			}
		}
		p.rec.f[0] = new Integer(p.id);
		p.rec.f[1] = p.media != null ? p.media.rec.f[5]
				: new Integer(Serialization.serializeTime(System.currentTimeMillis()));
		p.rec.f[2] = new Integer(Serialization.serializeCoordinate(ReplacementServer.doubleParam(q, "latitude")));
		p.rec.f[3] = new Integer(Serialization.serializeCoordinate(ReplacementServer.doubleParam(q, "longitude")));
		p.rec.f[4] = new Integer(Serialization.serializeDistance(ReplacementServer.doubleParam(q, "altitude")));
		p.rec.f[5] = new Integer(ReplacementServer.intParam(q, "poiOrder"));
		p.rec.f[6] = q.get("name");
		p.rec.f[7] = q.get("description");
		p.rec.f[8] = Boolean.valueOf(p.media != null);
		p.rec.f[10] = q.get("pointOfInterestType");
		t.pois.addElement(p);
		changed(t);
		return p.id;
	}

	/** A media item of one of the user's trips or of a shared trip. */
	synchronized StoredMedia media(int user, int id) throws Fault {
		StoredMedia m = (StoredMedia) media.get(new Integer(id));
		if (m == null) {
			throw new Fault(Fault.GENERAL, "No media " + id);
		}
		trip(m.tripId, user, true);
		return m;
	}

	/** Where a trip lies: its trail head, else its first point. Null if it has neither. */
	static double[] position(StoredTrip t) {
		if (t.rec.i(17, 0) != 0 && t.rec.i(18, 0) != 0) {
			return new double[] {Serialization.deserializeCoordinate(t.rec.i(17, 0)),
					Serialization.deserializeCoordinate(t.rec.i(18, 0))};
		}
		for (int k = 0; k < t.tracks.size(); k++) {
			Vector points = ((Part) t.tracks.elementAt(k)).positions;
			for (int j = 0; j < points.size(); j++) {
				Rec r = (Rec) points.elementAt(j);
				if (r.f[2] != null && r.f[3] != null) {
					return new double[] {Serialization.deserializeCoordinate(r.i(2, 0)),
							Serialization.deserializeCoordinate(r.i(3, 0))};
				}
			}
		}
		return null;
	}

	/**
	 * Searches the shared trips, newest first. Text matches name, summary, trail head or
	 * description; distances are metres (trip length, distance from the given point), durations
	 * seconds. Empty filters are left out. Replies with the number found and the requested page.
	 */
	synchronized byte[] search(Hashtable q) throws IOException, Fault {
		String query = ((String) str(q, "query", "")).toLowerCase();
		String activities = "," + str(q, "activities", "") + ",";
		double[] box = null;
		if (q.get("ulLat") != null) {
			box = new double[] {ReplacementServer.doubleParam(q, "ulLat"), ReplacementServer.doubleParam(q, "ulLon"),
					ReplacementServer.doubleParam(q, "brLat"), ReplacementServer.doubleParam(q, "brLon")};
		}
		double[] centre = null;
		String radius = null;
		if (q.get("lat") != null) {
			centre = new double[] {ReplacementServer.doubleParam(q, "lat"), ReplacementServer.doubleParam(q, "lon")};
			radius = (String) q.get("radius");
		} else if (!"".equals(str(q, "maxDistanceFromMe", "")) && q.get("currentLatitude") != null) {
			centre = new double[] {ReplacementServer.doubleParam(q, "currentLatitude"),
					ReplacementServer.doubleParam(q, "currentLongitude")};
			radius = (String) q.get("maxDistanceFromMe");
		}
		Vector found = new Vector();
		for (Enumeration e = trips.elements(); e.hasMoreElements();) {
			StoredTrip t = (StoredTrip) e.nextElement();
			Rec r = t.rec;
			String text = (str(r.f, 3) + " " + str(r.f, 4) + " " + str(r.f, 14) + " " + str(r.f, 16)).toLowerCase();
			double[] at = position(t);
			double distance = Serialization.deserializeDistance(r.i(6, 0));
			if (t.shared && text.indexOf(query) >= 0
					&& (activities.equals(",,") || activities.indexOf("," + r.i(5, 26) + ",") >= 0)
					&& within(distance, q, "minDistanceOfTrip", "maxDistanceOfTrip")
					&& within(r.i(8, 0), q, "minDurationOfTrip", "maxDurationOfTrip")
					&& (box == null || (at != null && at[0] <= box[0] && at[0] >= box[2]
						&& at[1] >= box[1] && at[1] <= box[3]))
					&& (centre == null || (at != null
						&& metres(centre[0], centre[1], at[0], at[1]) <= Double.parseDouble(radius)))) {
				found.addElement(t);
			}
		}
		sort(found);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Vector total = new Vector();
		total.addElement(new Integer(found.size()));
		out.write(Rec.list(0, total));
		int offset = ReplacementServer.intParam(q, "offset");
		int end = Math.min(found.size(), offset + ReplacementServer.intParam(q, "pageSize"));
		for (int k = offset; k < end; k++) {
			out.write(((StoredTrip) found.elementAt(k)).rec.bytes());
		}
		return out.toByteArray();
	}

	private static Object str(Hashtable q, String name, String absent) {
		return q.get(name) == null ? absent : q.get(name);
	}

	private static String str(Object[] fields, int k) {
		return fields[k] == null ? "" : (String) fields[k];
	}

	private static boolean within(double value, Hashtable q, String min, String max) {
		String lo = (String) str(q, min, ""), hi = (String) str(q, max, "");
		return (lo.length() == 0 || value >= Double.parseDouble(lo))
				&& (hi.length() == 0 || value <= Double.parseDouble(hi));
	}

	/** Great-circle distance in metres. */
	static double metres(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
