/*
 * Tests BLProfile2Layer in two ways: through its command-line main, whose printed tables are
 * captured and parsed, and through direct construction followed by init. They check that wind
 * speed and direction meet the given values at the anchor height ha. They also check how the
 * direction turns with height for each sign of the Coriolis parameter, and how the turbulence
 * getters depend on stability and on the averaging interval. Static helpers for temperature
 * gradients, KTA classes and stability classes are compared with hand-computed numbers. Every
 * profile built directly must go through init before its getters are used.
 */
package de.lornerio.meteo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BLProfile2LayerTest
{
	/** Runs main with the given options and returns what it printed. */
	static String run(String... args)
	{
		// The real stream is kept so that finally can restore it even if main throws; otherwise
		// later tests would print into a buffer nobody reads.
		PrintStream out = System.out;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bos, true));
		try {
			BLProfile2Layer.main(args);
		} finally {
			System.setOut(out);
		}
		return bos.toString();
	}

	/** Numbers of the first table row in text that starts with height z. */
	static double[] row(String text, double z)
	{
		for( String line : text.split("\n") )
		{
			String[] t = line.trim().split("\\s+");
			// Heights are matched by their one-decimal text, so 10.0 finds the row that starts
			// with "10.0". The first match wins, which matters when both tables contain the same
			// height.
			if( t[0].equals(String.format("%.1f", z)) )
			{
				double[] d = new double[t.length];
				for( int i=0; i<t.length; i++ )
					d[i] = Double.parseDouble(t[i]);
				return d;
			}
		}
		throw new AssertionError("no row for z=" + z + " in\n" + text);
	}

	static BLProfile profile(double ha, double ua, double lm, boolean is_us)
	{
		// The direction argument is fixed at 225 deg, and the tests expect getR(ha) to return
		// exactly this after init.
		BLProfile prf = new BLProfile2Layer(BLProfile2Layer.FCOR_DEFAULT, 0.2, 1.2, ha, ua, 225.0, lm, -1.0, is_us, true);
		prf.init();
		return prf;
	}

	@Test
	public void mainPrintsProfileMeetingUaAndRaAtHa()
	{
		String out = run("--ha=10", "--ua=3", "--lm=-50");
		assertTrue(out, out.contains("- z(m)   u(m/s)   v(m/s)     U(m/s)   R(deg)"));
		double[] r = row(out, 10.0);
		// Columns are z, u, v, U and R, so index 3 is the speed and index 4 the direction.
		assertEquals(3.00, r[3], 1e-9);
		assertEquals(225.0, r[4], 1e-9);
		// veering with height for a positive Coriolis parameter, backing in the south
		assertTrue(row(out, 2000.0)[4] > 230.0);
		String south = run("--ha=10", "--ua=3", "--lm=-50", "--lt=-45");
		// A latitude of -45 deg makes main print a Coriolis parameter of -1.0e-04.
		assertTrue(south, south.contains("fcor=-1.0e-04"));
		assertEquals(225.0, row(south, 10.0)[4], 1e-9);
		assertTrue(row(south, 2000.0)[4] < 220.0);
	}

	@Test
	public void mainAllAddsTheModelsTurbulenceProfiles()
	{
		String plain = run("--ha=10", "--ua=3", "--lm=-50");
		String out = run("--ha=10", "--ua=3", "--lm=-50", "--all");
		// --all only appends the turbulence table to the plain output, and --all2 prints the same.
		assertTrue(out.startsWith(plain));
		String turb = out.substring(plain.length());
		assertTrue(turb, turb.contains("Su(m/s)  Sv(m/s)  Sw(m/s)   Ku(m2/s) Kv(m2/s) Kw(m2/s)"));
		assertEquals(out, run("--ha=10", "--ua=3", "--lm=-50", "--all2"));
		BLProfile prf = profile(10.0, 3.0, -50.0, false);
		double[] r = row(turb, 500.0);
		double[] model = { 500.0, prf.getSu(500.0), prf.getSv(500.0), prf.getSw(500.0), prf.getKu(500.0),
						   prf.getKv(500.0), prf.getKw(500.0), prf.getTu(500.0), prf.getTv(500.0), prf.getTw(500.0) };
		// The 0.05 tolerance covers the rounding of the printed values.
		assertArrayEquals(model, r, 0.05);
		assertTrue(r[3] > row(turb, 10.0)[3]);
		String stable = run("--ha=10", "--ua=3", "--lm=50", "--all");
		// Searching from the turbulence heading skips the 500 m row of the wind table.
		assertTrue(row(stable.substring(stable.indexOf("- turbulence")), 500.0)[3] < row(turb, 10.0)[3]);
	}

	@Test
	public void profileDirectionRelativeTo10000mStaysWithin180() throws Exception
	{
		// backing in the south: 10 deg near the ground, west of north at 10000 m
		BLProfile2Layer prf = new BLProfile2Layer(-1.0e-4, 0.2, 1.2, 10.0, 3.0, 10.0, -50.0, -1.0, false, true);
		prf.init();
		double r = prf.getR(10000.0);
		assertTrue(r > 270.0);
		double[][] daa = prf.getProfile(new double[] { 10.0 });
		assertEquals(10.0, daa[0][0], 0.0);
		assertEquals(3.0, daa[2][0], 1e-9);
		// daa[3] holds the direction relative to the value at 10000 m, shifted by 360 deg: an r of
		// 300 would give 10+360-300=70 at 10 m, within 180 deg.
		assertEquals(10.0 + 360.0 - r, daa[3][0], 1e-9);
	}

	@Test
	public void initFromUaOrFromUst()
	{
		BLProfile byUa = profile(10.0, 3.0, -50.0, false);
		assertEquals(3.0, byUa.getU(10.0), 1e-9);
		assertEquals(225.0, byUa.getR(10.0), 1e-9);
		// the friction velocity found for ua gives ua back when it is the input
		BLProfile byUs = profile(10.0, byUa.getUst(), -50.0, true);
		assertEquals(byUa.getUst(), byUs.getUst(), 0.0);
		assertEquals(3.0, byUs.getU(10.0), 1e-9);
		assertEquals(byUa.getU(500.0), byUs.getU(500.0), 1e-9);
		assertTrue(byUs.getInfo().contains("ua=3.000"));
	}

	@Test
	public void iterationWhenH1BelowHaStillMeetsUaAndRa()
	{
		BLProfile2Layer prf = (BLProfile2Layer)profile(100.0, 5.0, 10.0, false);
		// The stable case with lm=10 puts H1 below ha, which makes init step towards ua
		// iteratively, so the speed matches only within ITERDEV.
		assertTrue(prf.getH1() < 100.0);
		assertTrue(prf.getInfo(), prf.getInfo().contains("steps for interpolating Ua"));
		assertEquals(5.0, prf.getU(100.0), BLProfile2Layer.ITERDEV);
		assertEquals(225.0, prf.getR(100.0), 1e-9);
	}

	@Test
	public void turbulenceDependsOnStabilityAndInterval()
	{
		BLProfile unstable = profile(10.0, 3.0, -50.0, false);
		BLProfile stable = profile(10.0, 3.0, 50.0, false);
		// convective sigma_w grows with height, the stable one decays
		assertTrue(unstable.getSw(300.0) > unstable.getSw(10.0));
		assertTrue(stable.getSw(300.0) < stable.getSw(10.0));
		// The stable sigma_u is exactly 2.4 u*, while in the unstable case both horizontal sigmas
		// lie above their neutral multiples of u*.
		assertEquals(2.4*stable.getUst(), stable.getSu(10.0), 1e-12);
		assertTrue(unstable.getSu(10.0) > 2.4*unstable.getUst());
		assertTrue(unstable.getSv(10.0) > 2.0*unstable.getUst());
		// time scales are K/sigma^2
		for( double z : new double[] { 10.0, 300.0 } )
		{
			assertEquals(unstable.getKu(z)/Math.pow(unstable.getSu(z), 2), unstable.getTu(z), 1e-9);
			assertEquals(unstable.getKv(z)/Math.pow(unstable.getSv(z), 2), unstable.getTv(z), 1e-9);
			assertEquals(stable.getKw(z)/Math.pow(stable.getSw(z), 2), stable.getTw(z), 1e-9);
		}

		BLProfile2Layer prf = (BLProfile2Layer)stable;
		double su = prf.getSu(10.0), sw = prf.getSw(10.0);
		// An interval of 30 gives a TlMax of 60. sigma_u then shrinks by (60/3600)^0.18, sigma_w
		// stays unchanged, and Tu stays at or below TlMax.
		prf.setInterval(30);
		assertEquals(60.0, prf.TlMax, 0.0);
		assertEquals(su*Math.pow(60.0/3600.0, 0.18), prf.getSu(10.0), 1e-12);
		assertEquals(sw, prf.getSw(10.0), 0.0);
		assertTrue(prf.getTu(10.0) <= 60.0);
		// Both a very large and a negative interval leave TlMax at 3600, and sigma_u returns to
		// its earlier value.
		prf.setInterval(100000);
		assertEquals(3600.0, prf.TlMax, 0.0);
		assertEquals(su, prf.getSu(10.0), 1e-12);
		prf.setInterval(-1);
		assertEquals(3600.0, prf.TlMax, 0.0);
	}

	@Test
	public void temperatureDryAdiabaticAndTwoGradients()
	{
		BLProfile2Layer prf = new BLProfile2Layer(BLProfile2Layer.FCOR_DEFAULT, 0.2, 0.0, 10.0, 3.0, 225.0, 999999.0, -1.0, false, false);
		prf.init();
		double gam = BLProfile2Layer.GAMDRYAD;
		// From 15 at 10 m up to 110 m, the dry adiabatic gradient adds gam*100.
		assertEquals(15.0 + gam*100.0, prf.getTmp(110.0, 10.0, 15.0), 1e-3);
		// The second gradient of 0.01 applies above 100 m. So 200 m takes gam over 10..100 and
		// 0.01 over 100..200, and 60 m uses gam only. Going down from 200 m to 50 m crosses 100 m
		// the other way, which makes both terms negative.
		assertEquals(15.0 + gam*90.0 + 0.01*100.0, prf.getTmp(200.0, 10.0, 15.0, 100.0, 0.01), 1e-3);
		assertEquals(15.0 + gam*50.0, prf.getTmp(60.0, 10.0, 15.0, 100.0, 0.01), 1e-3);
		assertEquals(15.0 + gam*-50.0 + 0.01*-100.0, prf.getTmp(50.0, 200.0, 15.0, 100.0, 0.01), 1e-3);
		// quasi-limits, in deg C and in K
		assertEquals(-30.0, prf.getTmp(5000.0, 10.0, 15.0), 0.0);
		assertEquals(273.15 + 40.0, prf.getTmp(10.0, 5000.0, 288.15), 0.0);
	}

	@Test
	public void temperatureFromKtaClass()
	{
		// u10=2.96 rounds to row 3; class 3 averages columns 2 and 3
		assertEquals(10.0 + 0.01*0.5*(-1.00 - 0.10)*100.0, BLProfile2Layer.GetTmpKTA(110.0, 10.0, 10.0, 2.96, 3), 1e-12);
		// outer classes extrapolate, fast winds use row 8
		assertEquals(10.0 + 0.01*(0.78 + 0.5*(0.78 + 0.37))*100.0, BLProfile2Layer.GetTmpKTA(110.0, 10.0, 10.0, 0.0, 1), 1e-12);
		assertEquals(10.0 + 0.01*(-2.66 + 0.5*(-2.66 + 2.07))*100.0, BLProfile2Layer.GetTmpKTA(110.0, 10.0, 10.0, 20.0, 6), 1e-12);
	}

	@Test
	public void stabilityFromClassAndClassFromLm()
	{
		// GetStability returns {L, class}. For z0=0.2, class 1 gives L=17, class 6 gives -20 and
		// class 7 gives 1160.
		assertArrayEquals(new double[] { 17.0, 1 }, BLProfile2Layer.GetStability(0.2, 0.0, 1), 1e-9);
		assertArrayEquals(new double[] { -20.0, 6 }, BLProfile2Layer.GetStability(0.2, 0.0, 6), 1e-9);
		assertArrayEquals(new double[] { 1160.0, 7 }, BLProfile2Layer.GetStability(0.2, 0.0, 7), 1e-9);
		// z0 outside the table is limited to its range
		assertArrayEquals(new double[] { 5.0, 1 }, BLProfile2Layer.GetStability(0.001, 0.0, 1), 1e-9);
		// between columns 1/L is interpolated in ln z0
		double a2 = Math.log(0.3/0.2)/Math.log(0.5/0.2);
		assertEquals(1.0/((1-a2)/-122.0 + a2/-199.0), BLProfile2Layer.GetStability(0.3, 0.0, 4)[0], 1e-9);
		// Class 0 with a given L derives the class from L, and L=0 with class 0 gives zeros.
		assertEquals(1.0, BLProfile2Layer.GetStability(0.2, 17.0, 0)[1], 0.0);
		assertEquals(3.0, BLProfile2Layer.GetStability(0.2, 99999.0, 0)[1], 0.0);
		assertEquals(4.0, BLProfile2Layer.GetStability(0.2, -122.0, 0)[1], 0.0);
		assertEquals(6.0, BLProfile2Layer.GetStability(0.2, -5.0, 0)[1], 0.0);
		assertArrayEquals(new double[] { 0.0, 0.0 }, BLProfile2Layer.GetStability(0.2, 0.0, 0), 0.0);
	}

	@Test
	public void clearThenInitMeetsUaAgain()
	{
		BLProfile2Layer prf = (BLProfile2Layer)profile(10.0, 3.0, -50.0, false);
		prf.clear();
		// After clear, the getters return NaN until init runs again.
		assertTrue(Double.isNaN(prf.getU(10.0)));
		prf.init();
		// Re-running init gives d0=3.0 with these settings and meets ua again within ITERDEV.
		assertEquals(0.5, prf.getD0()/6.0, 1e-12);
		assertEquals(3.0, prf.getU(10.0), BLProfile2Layer.ITERDEV);
	}
}
