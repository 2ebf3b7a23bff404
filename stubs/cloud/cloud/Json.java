/*
 * Stand-in for the vendor's cloud server (test support, not app code): a tiny JSON reader and
 * writer for the seed file and the replies. Objects are LinkedHashMap, arrays ArrayList, numbers
 * Long or Double.
 */
package cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Json {

	private final String _s;
	private int _i;

	private Json(String s) {
		_s = s;
	}

	public static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p._i != p._s.length())
			throw p.error("trailing text");
		return v;
	}

	public static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v);
		return sb.toString();
	}

	/** Builds an object from key/value pairs: obj("a", 1, "b", "x"). */
	public static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			quote(sb, (String) v);
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first)
					sb.append(',');
				first = false;
				quote(sb, String.valueOf(e.getKey()));
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			boolean first = true;
			for (Object o : (List<?>) v) {
				if (!first)
					sb.append(',');
				first = false;
				write(sb, o);
			}
			sb.append(']');
		} else {
			quote(sb, v.toString());
		}
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		sb.append('"');
	}

	private Object value() {
		ws();
		if (_i >= _s.length())
			throw error("unexpected end");
		char c = _s.charAt(_i);
		if (c == '{') {
			_i++;
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			ws();
			if (peek('}'))
				return m;
			do {
				ws();
				String k = string();
				ws();
				expect(':');
				m.put(k, value());
				ws();
			} while (peek(','));
			expect('}');
			return m;
		}
		if (c == '[') {
			_i++;
			List<Object> l = new ArrayList<Object>();
			ws();
			if (peek(']'))
				return l;
			do {
				l.add(value());
				ws();
			} while (peek(','));
			expect(']');
			return l;
		}
		if (c == '"')
			return string();
		if (_s.startsWith("true", _i)) {
			_i += 4;
			return Boolean.TRUE;
		}
		if (_s.startsWith("false", _i)) {
			_i += 5;
			return Boolean.FALSE;
		}
		if (_s.startsWith("null", _i)) {
			_i += 4;
			return null;
		}
		int st = _i;
		while (_i < _s.length() && "+-0123456789.eE".indexOf(_s.charAt(_i)) >= 0)
			_i++;
		String n = _s.substring(st, _i);
		if (n.isEmpty())
			throw error("unexpected '" + c + "'");
		if (n.contains(".") || n.contains("e") || n.contains("E"))
			return Double.valueOf(n);
		return Long.valueOf(n);
	}

	private String string() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (_i >= _s.length())
				throw error("unterminated string");
			char c = _s.charAt(_i++);
			if (c == '"')
				return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			char e = _s.charAt(_i++);
			switch (e) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				sb.append((char) Integer.parseInt(_s.substring(_i, _i + 4), 16));
				_i += 4;
				break;
			default: sb.append(e);
			}
		}
	}

	private void ws() {
		while (_i < _s.length() && Character.isWhitespace(_s.charAt(_i)))
			_i++;
	}

	private boolean peek(char c) {
		if (_i < _s.length() && _s.charAt(_i) == c) {
			_i++;
			return true;
		}
		return false;
	}

	private void expect(char c) {
		if (!peek(c))
			throw error("expected '" + c + "'");
	}

	private IllegalArgumentException error(String msg) {
		return new IllegalArgumentException("seed JSON: " + msg + " at " + _i);
	}
}
