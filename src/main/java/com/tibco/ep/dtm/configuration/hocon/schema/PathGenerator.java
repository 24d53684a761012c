package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

/**
 * Reads HOCON text as an editor holds it, often incomplete, and tells the HOCON path at a given
 * offset and the value of the document's root-level {@code type} property.
 * <p>
 * The text is scanned token by token (comments, quoted and triple-quoted strings, substitutions,
 * unquoted text, separators and brackets), keeping a stack of the objects and arrays that are open.
 * Array elements appear in paths as {@code key[n]}, for example {@code configuration.aeron[2].x}.
 */
public class PathGenerator {

	private static final String TYPE_KEY = "type";
	private static final String TRIPLE_QUOTE = "\"\"\"";
	/** characters that end unquoted text */
	private static final String NOT_IN_UNQUOTED = "$\"{}[]:=,+#`^?!@*&\\";

	private final String text;
	private final String typePropertyValue;

	/**
	 * An open object or array.
	 */
	private static final class Frame {
		final boolean array;
		/** object: the key of the field being read, one element per path element */
		final List<String> key = new ArrayList<>();
		/** object: the key element being read, or null */
		StringBuilder keyPart;
		/** object: the separator (or a value object) has been seen */
		boolean inValue;
		/** object: a value token or a closed value has been seen; array: an element has */
		boolean valueSeen;
		/** array: the index of the element being read */
		int index;
		/** root object: it has explicit braces */
		boolean braces;
		/** start and end of the raw value text of the field being read */
		int valueStart = -1;
		int valueEnd = -1;

		Frame(boolean array) {
			this.array = array;
		}

		/** the key element being read, started if need be */
		StringBuilder keyPart() {
			if (keyPart == null) {
				keyPart = new StringBuilder();
			}
			return keyPart;
		}

		void endKeyPart() {
			if (keyPart != null) {
				key.add(keyPart.toString());
				keyPart = null;
			}
		}

		void endField() {
			key.clear();
			keyPart = null;
			inValue = false;
			valueSeen = false;
			valueStart = valueEnd = -1;
		}
	}

	/**
	 * @param text The HOCON text, which may be incomplete or broken.
	 */
	public PathGenerator(String text) {
		BasicUtils.assertNotNull("text", text);
		this.text = text;
		this.typePropertyValue = new Scanner(text.length()).scan().typeValue;
	}

	/**
	 * @return The raw text of the value of the document's root-level {@code type} property (quotes
	 *         are kept), or null if there is none.
	 */
	public String getTypePropertyValue() {
		return typePropertyValue;
	}

	/**
	 * Reads the text up to an offset and returns the HOCON path at that point.
	 *
	 * @param offset Offset in the text, from 0 to its length; values out of that range are clamped.
	 * @return The path, with array elements as {@code key[n]}; empty at the document's root.
	 */
	public String getPathAtOffset(int offset) {
		Scanner scanner = new Scanner(Math.max(0, Math.min(offset, text.length()))).scan();
		StringBuilder path = new StringBuilder();
		for (Iterator<Frame> it = scanner.frames.descendingIterator(); it.hasNext();) {
			Frame frame = it.next();
			if (frame.array) {
				path.append('[').append(frame.index).append(']');
				continue;
			}
			List<String> key = new ArrayList<>(frame.key);
			if (frame.keyPart != null && frame.keyPart.length() > 0) {
				key.add(frame.keyPart.toString());
			}
			for (String elt : key) {
				if (path.length() > 0) {
					path.append('.');
				}
				path.append(ConfigUtil.joinPath(Collections.singletonList(elt)));
			}
		}
		return path.toString();
	}

	/**
	 * One pass over the text up to an end offset.
	 */
	private final class Scanner {
		final int end;
		final Deque<Frame> frames = new ArrayDeque<>();
		int pos;
		String typeValue;

		Scanner(int end) {
			this.end = end;
			frames.push(new Frame(false));
		}

		Scanner scan() {
			while (pos < end) {
				char c = text.charAt(pos);
				if (c == '\n' || c == ',') {
					separator(c == ',');
					pos++;
				} else if (Character.isWhitespace(c) || c == '\uFEFF') {
					whitespace();
				} else if (c == '#' || text.startsWith("//", pos)) {
					while (pos < end && text.charAt(pos) != '\n') {
						pos++;
					}
				} else if (c == '{' || c == '[') {
					open(c == '[');
					pos++;
				} else if (c == '}' || c == ']') {
					close(c == ']');
					pos++;
				} else if (c == ':' || c == '=' || text.startsWith("+=", pos)) {
					Frame top = frames.peek();
					if (!top.array && !top.inValue) {
						top.endKeyPart();
						top.inValue = true;
					}
					pos += (c == '+') ? 2 : 1;
				} else if (text.startsWith("${", pos)) {
					int start = pos;
					int close = text.indexOf('}', pos);
					pos = (close == -1 || close >= end) ? end : close + 1;
					valueToken(start);
				} else if (c == '"') {
					quoted();
				} else {
					unquoted();
				}
			}
			fieldEnded(frames.peek());
			return this;
		}

		/** a newline or comma */
		void separator(boolean comma) {
			Frame top = frames.peek();
			if (top.array) {
				if (top.valueSeen) {
					top.index++;
					top.valueSeen = false;
				}
			} else if (!top.inValue || top.valueSeen || comma) {
				// a value may start on the line after its separator
				fieldEnded(top);
				top.endField();
			}
		}

		void open(boolean array) {
			Frame top = frames.peek();
			if (!top.array) {
				if (!array && frames.size() == 1 && !top.braces && !top.inValue && top.key.isEmpty()
						&& top.keyPart == null) {
					top.braces = true;
					return;
				}
				top.endKeyPart();
				top.inValue = true;
			}
			frames.push(new Frame(array));
		}

		void close(boolean array) {
			Frame top = frames.peek();
			if (frames.size() == 1 && !array && top.braces) {
				fieldEnded(top);
				top.endField();
				top.braces = false;
				return;
			}
			if (frames.size() == 1 || top.array != array) {
				// a stray closing bracket is left out, as an editor's half-typed text often has one
				return;
			}
			frames.pop();
			Frame parent = frames.peek();
			parent.valueSeen = true;
			if (!parent.array) {
				parent.valueStart = -1;
			}
		}

		void quoted() {
			int start = pos;
			StringBuilder content = new StringBuilder();
			if (text.startsWith(TRIPLE_QUOTE, pos)) {
				int close = text.indexOf(TRIPLE_QUOTE, pos + 3);
				if (close == -1 || close + 3 > end) {
					content.append(text, Math.min(pos + 3, end), end);
					pos = end;
				} else {
					// extra quotes before the closing ones belong to the string
					int stop = close + 3;
					while (stop < end && text.charAt(stop) == '"') {
						stop++;
					}
					content.append(text, pos + 3, stop - 3);
					pos = stop;
				}
			} else {
				pos++;
				while (pos < end && text.charAt(pos) != '"' && text.charAt(pos) != '\n') {
					char c = text.charAt(pos++);
					if (c == '\\' && pos < end) {
						char e = text.charAt(pos++);
						switch (e) {
						case 'n' -> content.append('\n');
						case 't' -> content.append('\t');
						case 'r' -> content.append('\r');
						case 'b' -> content.append('\b');
						case 'f' -> content.append('\f');
						case 'u' -> {
							if (pos + 4 <= end && text.substring(pos, pos + 4).matches("[0-9a-fA-F]{4}")) {
								content.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
								pos += 4;
							}
						}
						default -> content.append(e);
						}
					} else {
						content.append(c);
					}
				}
				if (pos < end && text.charAt(pos) == '"') {
					pos++;
				}
			}
			Frame top = frames.peek();
			if (!top.array && !top.inValue) {
				top.keyPart().append(content);
			} else {
				valueToken(start);
			}
		}

		/** whitespace up to a line end; between parts of a key it belongs to the key */
		void whitespace() {
			int start = pos;
			while (pos < end && text.charAt(pos) != '\n'
					&& (Character.isWhitespace(text.charAt(pos)) || text.charAt(pos) == '\uFEFF')) {
				pos++;
			}
			Frame top = frames.peek();
			if (!top.array && !top.inValue && (top.keyPart != null || !top.key.isEmpty()) && pos < end
					&& (text.charAt(pos) == '"' || inUnquoted(pos))) {
				top.keyPart().append(text, start, pos);
			}
		}

		void unquoted() {
			int start = pos;
			while (pos < end && inUnquoted(pos)) {
				pos++;
			}
			if (pos == start) {
				// a character that starts no token
				pos++;
			}
			Frame top = frames.peek();
			if (!top.array && !top.inValue) {
				for (int i = start; i < pos; i++) {
					char c = text.charAt(i);
					if (c == '.') {
						top.keyPart();
						top.endKeyPart();
					} else {
						top.keyPart().append(c);
					}
				}
			} else {
				valueToken(start);
			}
		}

		/** whether the character at an offset can be part of unquoted text */
		boolean inUnquoted(int at) {
			char c = text.charAt(at);
			return !Character.isWhitespace(c) && NOT_IN_UNQUOTED.indexOf(c) == -1 && !text.startsWith("//", at);
		}

		/** a value token from start to the current position */
		void valueToken(int start) {
			Frame top = frames.peek();
			top.valueSeen = true;
			if (!top.array) {
				if (top.valueStart == -1) {
					top.valueStart = start;
				}
				top.valueEnd = pos;
			}
		}

		/** records the root-level type property when its field ends */
		void fieldEnded(Frame frame) {
			if (frames.size() == 1 && frame.inValue && frame.key.size() == 1 && TYPE_KEY.equals(frame.key.get(0))) {
				typeValue = (frame.valueStart == -1) ? null : text.substring(frame.valueStart, frame.valueEnd);
			}
		}
	}
}
