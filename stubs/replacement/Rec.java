/* Part of the replacement of the maker's REST server (see ReplacementServer.java). */
package replacement;

import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Part of the server replacement (see ReplacementServer): one object of the app's binary format
 * held as its type and its field values (null = absent), read with the app's ObjectInputStream
 * and written with its ObjectOutputStream. The field kinds of each type follow the app's own
 * serialize and deserialize methods: I int, U UTF string, Z boolean, B byte, D double.
 */
class Rec {

	static final int TRIP = 1, TRACK = 2, POSITION = 3, POI = 4, MEDIA = 5, MESSAGE = 7,
			SOURCE = 9, CURRENT_WEATHER = 12, FORECAST = 13, LOCATION = 14;

	/** Field kinds by type id, in write order. */
	static String schema(int type) {
		switch (type) {
		case TRIP: return "IIIUUIIIIIIIIIUIUIIIU";
		case TRACK: return "UUIIIII";
		case POSITION: return "BIIIIIUU";
		case POI: return "IIIIIIUUZIU";
		case MEDIA: return "IUUUUIUIU";
		case MESSAGE: return "IUIZUIU";
		case SOURCE: return "UUUU";
		case CURRENT_WEATHER: return "IDDDDDUD";
		case FORECAST: return "DDIIIII";
		case LOCATION: return "UUUUUUDDU";
		default: return null;
		}
	}

	final int type;
	final Object[] f;

	Rec(int type) {
		this.type = type;
		this.f = new Object[schema(type).length()];
	}

	Rec copy() {
		Rec r = new Rec(type);
		System.arraycopy(f, 0, r.f, 0, f.length);
		return r;
	}

	int i(int index, int absent) {
		return f[index] == null ? absent : ((Number) f[index]).intValue();
	}

	String s(int index) {
		return (String) f[index];
	}

	/** Reads the fields of an object whose type byte the caller has consumed. */
	static Rec read(ObjectInputStream in, int type) throws IOException {
		Rec r = new Rec(type);
		String kinds = schema(type);
		in.startReadingObject();
		for (int k = 0; k < kinds.length(); k++) {
			if (in.nextFieldPresent()) {
				switch (kinds.charAt(k)) {
				case 'I': r.f[k] = new Integer(in.readInt()); break;
				case 'U': r.f[k] = in.readUTF(); break;
				case 'Z': r.f[k] = Boolean.valueOf(in.readBoolean()); break;
				case 'B': r.f[k] = new Byte(in.readByte()); break;
				default: r.f[k] = new Double(in.readDouble());
				}
			}
		}
		in.doneReadingObject();
		return r;
	}

	/** Reads every object of a body in order; objects of unknown types are skipped. */
	static Vector readAll(byte[] data) throws IOException {
		Vector all = new Vector();
		if (data == null || data.length == 0) {
			return all;
		}
		PositionalInputStream pis = new PositionalInputStream(data);
		ObjectInputStream in = new ObjectInputStream(pis);
		try {
			int type;
			while ((type = in.peek()) != -1) {
				if (schema(type) == null) {
					in.skipObject();
				} else {
					in.read();
					all.addElement(read(in, type));
				}
			}
		} finally {
			in.close();
			pis.close();
		}
		return all;
	}

	/**
	 * Writes this object with a fresh ObjectOutputStream (one stream per object, as the app
	 * writes them) and returns the bytes.
	 */
	byte[] bytes() throws IOException {
		ObjectOutputStream out = new ObjectOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		String kinds = schema(type);
		out.startObject((byte) type);
		for (int k = 0; k < kinds.length(); k++) {
			out.addField(f[k] != null);
			if (f[k] != null) {
				switch (kinds.charAt(k)) {
				case 'I': data.writeInt(((Number) f[k]).intValue()); break;
				case 'U': data.writeUTF((String) f[k]); break;
				case 'Z': data.writeBoolean(((Boolean) f[k]).booleanValue()); break;
				case 'B': data.writeByte(((Number) f[k]).intValue()); break;
				default: data.writeDouble(((Number) f[k]).doubleValue());
				}
			}
		}
		out.endObject();
		return out.toByteArray();
	}

	/**
	 * Writes an object of type 0 or 15 whose one field holds the given values one after another
	 * (ints or strings, none for an empty list), as the id lists and network names are read.
	 */
	static byte[] list(int type, Vector values) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		out.startObject((byte) type);
		out.addField();
		for (int k = 0; k < values.size(); k++) {
			Object v = values.elementAt(k);
			if (v instanceof String) {
				data.writeUTF((String) v);
			} else {
				data.writeInt(((Integer) v).intValue());
			}
		}
		out.endObject();
		return out.toByteArray();
	}
}
