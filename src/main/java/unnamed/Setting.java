/*
 * Holds one typed setting value and converts it to and from a semicolon-separated string
 * "type;id;value". toString picks the value field by type and the String constructor parses the
 * same layout back. For example, type 1 with id 7 and true gives "1;7;1". Type 4 may carry an
 * extra sub field ("4;7;2;abc"), and type 5 stores a list that the parser splits on tabs.
 */
package unnamed;

import java.util.Vector;

public final class Setting {
	public int id;
	public int type; // 1 bool, 2 long, 3 int, 4 text, 5 list of values
	public boolean boolValue;
	public int intValue;
	public long longValue;
	public String text;
	public String[] values;
	public int sub;

	public Setting(int id, int sub, int type, String text) {
		this.id = id;
		this.sub = sub;
		this.type = type;
		// A null text is stored as an empty string.
		this.text = text != null ? text : "";
	}

	public Setting(int id, int sub, int type, String values[]) {
		this.id = id;
		this.sub = 0;
		this.type = type;
		this.values = values;
	}

	public Setting(int id, int sub, int type, long longValue) {
		this.id = id;
		this.sub = 0;
		this.type = type;
		this.longValue = longValue;
	}

	public Setting(int id, int sub, int type, boolean boolValue) {
		this.id = id;
		this.sub = 0;
		this.type = type;
		this.boolValue = boolValue;
	}

	public Setting(int id, int sub, int type, int intValue) {
		this.id = id;
		this.sub = 0;
		this.type = type;
		this.intValue = intValue;
	}

	public Setting(String s) {
		String[] split;
		// Fewer than two pieces leaves every field at its default.
		if ((split = split(s, ";")).length >= 2) {
			this.type = Integer.parseInt(split[0]);
			this.id = Integer.parseInt(split[1]);
			if (this.type == 1) {
				this.boolValue = Integer.parseInt(split[2]) == 1;
			} else if (this.type == 3) {
				this.intValue = Integer.parseInt(split[2]);
			} else if (this.type == 2) {
				// An empty long value parses as 0.
				this.longValue = split[2].equals("") ? 0L : Long.parseLong(split[2]);
			} else if (this.type == 4) {
				// Four or more pieces mean the sub form, piece 2 is sub and piece 3 the text;
				// otherwise piece 2 is the text.
				if (split.length > 3) {
					this.sub = Integer.parseInt(split[2]);
					this.text = split[3];
				} else
					this.text = split[2];
			} else if (this.type == 5) {
				this.values = split(split[2], "\t");
			}
		}
	}

	public final String toString() {
		switch (this.type) {
		case -1:
			// Type -1 is written with its text, so a Setting parsed from "-1;0" writes back as
			// "-1;0;".
			return new StringBuffer().append("").append(this.type).append(";").append(this.id).append(";")
					.append(this.text != null ? this.text : "").toString();
		case 1:
			return new StringBuffer().append("").append(this.type).append(";").append(this.id).append(";")
					.append(this.boolValue ? "1" : "0").toString();
		case 3:
			return new StringBuffer().append("").append(this.type).append(";").append(this.id).append(";")
					.append(this.intValue).toString();
		case 2:
			return new StringBuffer().append("").append(this.type).append(";").append(this.id).append(";")
					.append(this.longValue).toString();
		case 4:
			// The sub field is written only when positive, matching the parser's four-piece form.
			if (this.sub > 0) {
				return new StringBuffer().append("").append(this.type).append(";").append(this.id).append(";")
						.append(this.sub).append(";").append(this.text != null ? this.text : "").toString();
			}
			return new StringBuffer().append("").append(this.type).append(";").append(this.id).append(";")
					.append(this.text != null ? this.text : "").toString();
		case 5:
			return new StringBuffer().append("").append(this.type).append(";").append(this.id).append(";")
					.append(GraphicsHelper.join(this.values)).toString();
		default:
			// Unknown types serialise as "-1;0", which parses back as type -1 with id 0.
			return "-1;0";
		}
	}

	/**
	 * A source without the separator gives one element; a null source or separator gives null.
	 * Empty pieces are kept, so "a;;b" gives "a", "", "b".
	 */
	private static String[] split(String source, String separator) {
		if (source == null || separator == null)
			return null;
		String s = source;
		Vector<String> vector = new Vector<String>();
		int index = s.indexOf(separator);
		while (index >= 0) {
			vector.addElement(s.substring(0, index));
			// Cutting past the separator's full length lets multi-character separators work.
			s = s.substring(index + separator.length());
			index = s.indexOf(separator);
		}
		vector.addElement(s);
		String[] splitted = new String[vector.size()];
		for (int i = 0; i < vector.size(); ++i)
			splitted[i] = vector.elementAt(i);
		vector.setSize(0);
		return splitted;
	}
}
