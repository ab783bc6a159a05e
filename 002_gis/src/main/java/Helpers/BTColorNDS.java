/*
 * Maps a stand-type code to a display colour and to a short label. Both methods use only the first
 * decimal digit of the code's absolute value and share the same branch order. Digits 1 to 8 each
 * have their own entry, and any other digit falls to the default.
 */
package Helpers;

import java.awt.Color;

public class BTColorNDS {

	public BTColorNDS() {

	}

	public Color getBTColor(int bt) {
		Color result;
		// Only the leading digit counts. For example, -512 becomes "512", is cut to "5", and gives
		// 5, so this returns the blue entry.
		String bts = Integer.toString(Math.abs(bt));
		bts = bts.substring(0, 1);
		int bt1 = Integer.parseInt(bts);
		// Digits 0 and 9 reach the default case, so a code such as 930 gets white.
		switch (bt1) {
		case 1: // Ei
			result = new Color(255, 255, 0); // Gelb
			break;
		case 2: // Bu
			result = new Color(153, 51, 0); // Braun
			break;
		case 3: // AlH
			result = new Color(153, 204, 0); // Hellgrün
			break;
		case 4: // AlN
			result = new Color(51, 153, 102); // Dunkelgrün
			break;
		case 5: // Fi
			result = new Color(51, 120, 255); // Blau
			break;
		case 6: // Dgl
			result = new Color(255, 0, 255); // Violett
			break;
		case 7: // Ki
			result = new Color(153, 153, 153); // Grau
			break;
		case 8: // Lä
			result = new Color(255, 0, 0); // Rot
			break;
		default: // n.d.
			result = new Color(255, 255, 255); // Weiß
			break;
		}
		return result;
	}

	public String getBTName(int bt) {
		String result;
		// Uses the same leading-digit rule as getBTColor, so 512 gives "Fi" here and blue there.
		String bts = Integer.toString(Math.abs(bt));
		bts = bts.substring(0, 1);
		int bt1 = Integer.parseInt(bts);
		switch (bt1) {
		case 1:
			result = "Ei";
			break;
		case 2:
			result = "Bu";
			break;
		case 3:
			result = "Alh";
			break;
		case 4:
			result = "Aln";
			break;
		case 5:
			result = "Fi";
			break;
		case 6:
			result = "Dgl";
			break;
		case 7:
			result = "Ki";
			break;
		case 8:
			result = "L\u00e4";
			break;
		default:
			result = "n.d.";
			break;
		}
		return result;
	}
}
