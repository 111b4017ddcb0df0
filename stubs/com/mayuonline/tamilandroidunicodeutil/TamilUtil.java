/*
 * Stand-in for the Tamil converter library, which no registry here serves. convertToTamil turns
 * Unicode Tamil into the legacy font encodings that the app's typefaces draw: type 0 is Bamini
 * (fonts/Bamini.ttf), type 1 is TSCII (fonts/TSCu_SaiIndira.ttf).
 */
package com.mayuonline.tamilandroidunicodeutil;

public class TamilUtil {

	private static final String VOWELS = "அஆஇஈஉஊஎஏஐஒஓஔஃ";
	private static final String CONSONANTS = "கஙசஞடணதநபமயரலவழளறனஜஷஸஹ";

	/**
	 * Per encoding, space-separated in the order of VOWELS and CONSONANTS: the vowels, the
	 * consonants, the consonants with ு, with ூ and with ், the signs ா ி ீ ெ ே ை ௗ, then டி டீ.
	 */
	private static final String[][][] TABLES = {
			table("m M , < c C v V I x X xs /",
					"f q r Q l z j e g k a u y t o s w d n \" ] `",
					"F * R ? L Z J E G K A U Y T O S W D n[ \"[ ][ `[",
					"$ *+ R+ ?+ _ Z} J} E} G+ K} A+ U+ Y} T+ O+ S+ W} D} n\\ \"\\ ]\\ `\\",
					"f; q; r; Q; l; z; j; e; g; k; a; u; y; t; o; s; w; d; n; \"; ]; `;",
					"h p P n N i s",
					"b B"),
			table("\u00ab \u00ac \u00ad \u00ae \u00af \u00b0 \u00b1 \u00b2 \u00b3 \u00b4 \u00b5 \u00b6 \u00b7",
					"\u00b8 \u00b9 \u00ba \u00bb \u00bc \u00bd \u00be \u00bf \u00c0 \u00c1 \u00c2 \u00c3 \u00c4 \u00c5 \u00c6 \u00c7 \u00c8 \u00c9 \u0083 \u0084 \u0085 \u0086",
					"\u00cc \u0098 \u00cd \u0099 \u00ce \u00cf \u00d0 \u00d1 \u00d2 \u00d3 \u00d4 \u00d5 \u00d6 \u00d7 \u00d8 \u00d9 \u00da \u00db \u0083\u00a4 \u0084\u00a4 \u0085\u00a4 \u0086\u00a4",
					"\u00dc \u009a \u00dd \u009b \u00de \u00df \u00e0 \u00e1 \u00e2 \u00e3 \u00e4 \u00e5 \u00e6 \u00e7 \u00e8 \u00e9 \u00ea \u00eb \u0083\u00a5 \u0084\u00a5 \u0085\u00a5 \u0086\u00a5",
					"\u00ec \u00ed \u00ee \u00ef \u00f0 \u00f1 \u00f2 \u00f3 \u00f4 \u00f5 \u00f6 \u00f7 \u00f8 \u00f9 \u00fa \u00fb \u00fc \u00fd \u0088 \u0089 \u008a \u008b",
					"\u00a1 \u00a2 \u00a3 \u00a6 \u00a7 \u00a8 \u00aa",
					"\u00ca \u00cb") };

	private static String[][] table(String... rows) {
		String[][] table = new String[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			table[i] = rows[i].split(" ");
		}
		return table;
	}

	public static String convertToTamil(int type, String text) {
		String[][] t = TABLES[type];
		String[] signs = t[5];
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int vowel = VOWELS.indexOf(c);
			int k = CONSONANTS.indexOf(c);
			if (vowel >= 0) {
				out.append(t[0][vowel]);
				continue;
			}
			if (k < 0) {
				out.append(c);
				continue;
			}
			String base = t[1][k];
			char sign = i + 1 < text.length() ? text.charAt(i + 1) : 0;
			String glyph;
			switch (sign) {
			case 'ா': glyph = base + signs[0]; break;
			case 'ி': glyph = c == 'ட' ? t[6][0] : base + signs[1]; break;
			case 'ீ': glyph = c == 'ட' ? t[6][1] : base + signs[2]; break;
			case 'ு': glyph = t[2][k]; break;
			case 'ூ': glyph = t[3][k]; break;
			case '்': glyph = t[4][k]; break;
			// the pre-base signs are written before their consonant
			case 'ெ': glyph = signs[3] + base; break;
			case 'ே': glyph = signs[4] + base; break;
			case 'ை': glyph = signs[5] + base; break;
			case 'ொ': glyph = signs[3] + base + signs[0]; break;
			case 'ோ': glyph = signs[4] + base + signs[0]; break;
			case 'ௌ': glyph = signs[3] + base + signs[6]; break;
			default: glyph = null;
			}
			if (glyph == null) {
				out.append(base);
			} else {
				out.append(glyph);
				i++;
			}
		}
		return out.toString();
	}
}
