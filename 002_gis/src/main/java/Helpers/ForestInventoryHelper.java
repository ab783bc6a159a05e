/*
 * Gives forest inventory values per species code. Yield-table basal area, DG and height are
 * delegated to four factories built in the constructor. Local formulas convert between EKL and LK
 * and correct a yield-table DG. Several public methods take age before yield class but pass yield
 * class before age to the factory, and that order must be kept when editing. The coefficient
 * tables are chosen either from the hundreds digit of the species code or from exact code lists.
 */
package Helpers;

import Helpers.basalarea.BasalAreaFactory;
import Helpers.dg2.DGFactory2;
import Helpers.height.HeightFactory;
import Helpers.standtype.StandTypeFactory;

import treegross.base.Stand;

public class ForestInventoryHelper {

	private final StandTypeFactory stf;
	private final BasalAreaFactory baf;
	private final DGFactory2 dgf2;
	private final HeightFactory hgf;
	private final String metapath;

	public ForestInventoryHelper(String metapath) {
		this.metapath = metapath;
		this.baf = new BasalAreaFactory();
		this.stf = new StandTypeFactory();
		this.dgf2 = new DGFactory2();
		this.hgf = new HeightFactory();
	}

	// Grundfläche G
	public double getBasalArea(int species, int age, int yieldclass) {
		// The factory's argument order is species, yieldclass, age.
		return baf.getBasalArea(species, yieldclass, age);
	}

	// Durchmesser in Brusthöhe d, Vorgaben aus EKL und Alter
	public double getDG(int species, int age, int yieldclass) {
		return dgf2.getDG(species, yieldclass, age);
	}

	/**
	 * re-calculate the DG value from the yield table DG and the height, unnaturally high or low
	 * h/d coefficients are limited by a lower and upper threshold value
	 * 
	 * @param species
	 * @param age
	 * @param yieldclass
	 * @param hg
	 * @return
	 */
	public double getDGCorrWithHeight(int species, int age, int yieldclass, double hg) {
		// calculate if possible
		if (hg < 1.3)
			return 0.0;
		// A DG of 0 is replaced by a tiny value so that hg/dg stays finite. The ratio then exceeds
		// 2.0, and the result becomes hg/2.
		double dg = dgf2.getDG(species, yieldclass, age);
		if (dg == 0) {
			dg = 0.00001;
		}

		// The result keeps hg between 0.4·dg and 2·dg. For example, hg 20 with dg 5 gives hd 4,
		// and dg becomes 10. hg 20 with dg 60 gives hd ≈ 0.33, and dg becomes 50.
		double hd = hg / dg;
		if (hd < 0.4) {
			dg = hg / 0.4;
		} else if (hd > 2.0) {
			dg = hg / 2.0;
		}
		return dg;
	}

	/**
	 * Höhe aus Bestandesalter und EKL
	 * 
	 * @param species
	 * @param age
	 * @param ekl
	 * @return
	 */
	public double getHG(int species, int age, double ekl) {
		// The height factory takes ekl before age.
		return hgf.getHG(species, ekl, age);
	}

	/**
	 * Hundertjahrhöhe h100
	 * 
	 * @param species
	 * @param ekl
	 * @return
	 */
	public double getH100(int species, double ekl) {
		return hgf.getH100FromAge100(species, ekl);
	}

	// Bestandestyp
	public int getStandType(Stand st) {
		return stf.getBT(st);
	}

	/**
	 * get the LK (as integer) from the given EKL
	 * 
	 * @param species
	 * @param ekl
	 * @return
	 */
	public int getLKFromEKL(int species, double ekl) {
		// Integer division picks the coefficient group from the hundreds digit, so 512 gives 5.
		// Some groups then switch to other coefficients for particular codes or code ranges.
		int g = species / 100;
		double a, b, c;
		switch (g) {
		case 1:
			if (species < 113) {
				a = 0.0406;
				b = -1.7299;
				c = 8.3679;
			} else {
				a = 0.1568;
				b = -1.9410;
				c = 10.108;
			}
			break;
		case 2:
			a = 0.0469;
			b = -1.6273;
			c = 9.4558;
			break;
		case 3:
			a = 0.1346;
			b = -2.1964;
			c = 8.6590;
			break;
		case 4:
			a = 0.0000000000000070;
			b = -1.25;
			c = 6.125;
			// In group 4, codes 420–429 and 430–439 get their own coefficients, and all other
			// codes keep the values set just above.
			if (species < 420 || species >= 440) {
				// keep the group values
			} else if (species < 430) {
				a = 0.0721;
				b = -2.0318;
				c = 9.9350;
			} else {
				a = -0.0162;
				b = -2.6052;
				c = 15.855;
			}
			break;
		case 5:
			a = 0.1334;
			b = -2.8151;
			c = 14.779;
			if (species == 512) {
				a = 0.1952;
				b = -4.3142;
				c = 21.528;
			}
			if (species == 521) {
				a = 0.0000000000000600;
				b = -4.0566;
				c = 17.585;
			}
			break;
		case 6:
			a = 0.2894;
			b = -4.9061;
			c = 21.766;
			break;
		case 7:
			a = 0.0725;
			b = -1.8461;
			c = 9.5927;
			if (species == 731) {
				a = 0.1378;
				b = -3.5524;
				c = 19.049;
			}
			break;
		case 8:
			// Both branches break, so group 8 never falls through into default.
			if (species == 811) {
				a = 0.1021;
				b = -2.2983;
				c = 10.789;
				break;
			} else {
				a = -0.1854;
				b = -2.4740;
				c = 15.048;
				break;
			}
		// Any group outside 1–8 lands here, for example 950 or a code below 100.
		default:
			a = 0.0164;
			b = -1.4862;
			c = 10.039;
		}

		// Worked example for group 2 with ekl 2: 0.0469·4 − 1.6273·2 + 9.4558 = 6.389, which
		// rounds to 6.
		double lk = a * (ekl * ekl) + b * ekl + c;
		// limit the LK to values from 0 to 20
		if (lk < 0)
			lk = 0;
		if (lk > 20)
			lk = 20;
		return (int) Math.round(lk);

	}

	/**
	 * Each branch sets ekl, so the initial -1.0 is overwritten for every input. Linear branches
	 * divide (lk − b) by a. For example, species 311 with lk 5 gives (5 − 8.59)/−1.68 ≈ 2.14.
	 */
	public double getEKLFromLKL(int species, double lk) {
		double ekl = -1.0;
		double a, b, c;
		// linear relation: ekl = (lk - b) / a
		// quadratic relation: inverse of lk = c - a * ekl - b * ekl^2
		switch (species) {
		case 110:
		case 111:
		case 112:
		case 114:
		case 115:
			a = -1.5143;
			b = 8.4;
			ekl = (lk - b) / a;
			break;
		case 113:
			a = 0.1429;
			b = 1.9114;
			c = 10.160;
			// If a² + 4b(c − lk) is negative, meaning lk is larger than c by more than a²/(4b),
			// Math.sqrt returns NaN and so does the result.
			ekl = (Math.pow(a, 2) + 2 * b * c - 2 * b * lk + a * Math.sqrt(Math.pow(a, 2) + 4 * b * (c - lk))) / (2 * Math.pow(b, 2));
			break;
		case 211:
		case 221:
		case 321:
		case 322:
		case 323:
		case 330:
		case 331:
		case 332:
		case 333:
		case 340:
		case 341:
		case 342:
		case 351:
		case 352:
		case 353:
		case 354:
		case 355:
		case 356:
		case 357:
		case 358:
		case 359:
		case 361:
		case 362:
		case 364:
		case 365:
		case 441:
		case 442:
		case 451:
		case 452:
			a = -1.3714;
			b = 9.7464;
			ekl = (lk - b) / a;
			break;
		case 311:
			a = -1.68;
			b = 8.59;
			ekl = (lk - b) / a;
			break;
		case 363:
		case 430:
		case 431:
		case 432:
		case 433:
		case 434:
			a = -3.1543;
			b = 19.33;
			ekl = (lk - b) / a;
			break;
		case 410:
		case 411:
		case 412:
		case 413:
			a = -1.30;
			b = 6.2833;
			ekl = (lk - b) / a;
			break;
		case 420:
		case 421:
		case 422:
		case 423:
			a = -1.96;
			b = 10.44;
			ekl = (lk - b) / a;
			break;
		case 511:
		case 513:
		case 514:
		case 515:
		case 516:
		case 542:
		case 543:
		case 551:
		case 552:
		case 560:
			a = 0.1532;
			b = 2.9795;
			c = 15.104;
			ekl = (Math.pow(a, 2) + 2 * b * c - 2 * b * lk + a * Math.sqrt(Math.pow(a, 2) + 4 * b * (c - lk))) / (2 * Math.pow(b, 2));
			break;
		case 512:
			a = -3.46;
			b = 20.94;
			ekl = (lk - b) / a;
			break;
		case 520:
		case 521:
		case 522:
		case 523:
		case 524:
		case 525:
		case 527:
		case 528:
		case 529:
		case 531:
		case 532:
		case 541:
		case 562:
		case 563:
		case 564:
		case 565:
			a = -4.2;
			b = 17.8;
			ekl = (lk - b) / a;
			break;
		case 611:
			a = 0.4095;
			b = 5.3095;
			c = 22.214;
			ekl = (Math.pow(a, 2) + 2 * b * c - 2 * b * lk + a * Math.sqrt(Math.pow(a, 2) + 4 * b * (c - lk))) / (2 * Math.pow(b, 2));
			break;
		case 711:
		case 712:
		case 713:
		case 714:
		case 715:
		case 716:
		case 741:
		case 751:
			a = 0.1245;
			b = 2.2404;
			c = 10.224;
			ekl = (Math.pow(a, 2) + 2 * b * c - 2 * b * lk + a * Math.sqrt(Math.pow(a, 2) + 4 * b * (c - lk))) / (2 * Math.pow(b, 2));
			break;
		case 731:
			a = 0.0697;
			b = 3.5555;
			c = 20.857;
			ekl = (Math.pow(a, 2) + 2 * b * c - 2 * b * lk + a * Math.sqrt(Math.pow(a, 2) + 4 * b * (c - lk))) / (2 * Math.pow(b, 2));
			break;
		case 810:
		case 811:
		case 813:
		case 814:
			a = 0.1143;
			b = 2.6571;
			c = 12.04;
			ekl = (Math.pow(a, 2) + 2 * b * c - 2 * b * lk + a * Math.sqrt(Math.pow(a, 2) + 4 * b * (c - lk))) / (2 * Math.pow(b, 2));
			break;
		case 812:
			a = -3.5086;
			b = 16.394;
			ekl = (lk - b) / a;
			break;

		default:
			// Codes below 500 take the first linear pair. Every other int satisfies species > 499,
			// so those codes get the 0.1245/2.2404/10.224 quadratic form.
			if (species < 500) {
				a = -1.3714;
				b = 9.7464;
				ekl = (lk - b) / a;
			} else if (species < 200) {
				a = -1.5143;
				b = 8.4;
				ekl = (lk - b) / a;
			} else if (species > 499) {
				a = 0.1245;
				b = 2.2404;
				c = 10.224;
				ekl = (Math.pow(a, 2) + 2 * b * c - 2 * b * lk + a * Math.sqrt(Math.pow(a, 2) + 4 * b * (c - lk))) / (2 * Math.pow(b, 2));
			} else if (species > 711) {
				a = 0.1245;
				b = 2.2404;
				c = 10.224;
				ekl = (Math.pow(a, 2) + 2 * b * c - 2 * b * lk + a * Math.sqrt(Math.pow(a, 2) + 4 * b * (c - lk))) / (2 * Math.pow(b, 2));
			} else if (species >= 810) {
				a = 0.1143;
				b = 2.6571;
				c = 12.04;
				ekl = (Math.pow(a, 2) + 2 * b * c - 2 * b * lk + a * Math.sqrt(Math.pow(a, 2) + 4 * b * (c - lk))) / (2 * Math.pow(b, 2));
			}
			break;
		}

		return ekl;
	}

	/**
	 * correct a yield table DG to the real DG, only applied for DG values of at least 7
	 * 
	 * @param species
	 * @param et_dg
	 * @return
	 */
	public double getRealDG(int species, double et_dg) {
		double result = et_dg;
		// RealDG=M*(1-(B*exp(-k*TarifDG)))
		double M = 0, B = 0, k = 0;
		// This is integer division, so floor does not change the value: 512 gives 5.
		int bag = (int) Math.floor(species / 100);
		// Values below 7 are returned unchanged. For a group outside 1–8, M stays 0, so the result
		// becomes 0.
		if (et_dg >= 7) {
			switch (bag) {
			case 1:
				M = 131.99151027;
				B = 0.937462902;
				k = 0.008780122;
				break;
			case 2:
				M = 145.37422009;
				B = 0.947627027;
				k = 0.008829492;
				break;
			case 3:
				M = 180.28557859;
				B = 0.940965896;
				k = 0.005706934;
				break;
			case 4:
				M = 2299.6324881;
				B = 0.996974491;
				k = 0.000368132;
				break;
			case 5:
				M = 66.712055348;
				B = 1.005301259;
				k = 0.029970328;
				break;
			case 6:
				M = 15108.383766;
				B = 0.999656329;
				k = 0.000062945;
				break;
			case 7:
				M = 87.546858067;
				B = 0.96938725;
				k = 0.017902933;
				break;
			case 8:
				M = 356.0893806;
				B = 0.987754771;
				k = 0.003411472;
				break;
			}
			// Worked example for group 1 with et_dg 30: exp(−0.26340) ≈ 0.7684, times B gives
			// 0.7204, and 131.99·(1 − 0.7204) ≈ 36.9.
			result = M * (1 - (B * Math.exp(-k * et_dg)));
		}
		return result;
	}
}
