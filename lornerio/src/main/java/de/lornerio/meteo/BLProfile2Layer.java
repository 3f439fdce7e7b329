package de.lornerio.meteo;

import java.util.Locale;

/**
 * Analytical 2-layer wind profile.
 *
 */
public class BLProfile2Layer extends BLProfile
{
	// roughness lengths (m) for the columns of LMTAL
	public static final double Z0VEC[] = { 0.01, 0.02, 0.05, 0.10, 0.20, 0.50, 1.0, 1.5, 2.0 };
	// Monin-Obukhov lengths (m) of the 6 stability classes (rows) for the roughness lengths in Z0VEC (columns)
	public static final double LMTAL[][] = {
	   {   5.0,    7.0,    9.0,   13.0,   17.0,   28.0,   44.0,   60.0,   77.0 } ,
	   {  25.0,   31.0,   44.0,   59.0,   81.0,  133.0,  207.0,  280.0,  358.0 } ,
	   { 354.0,  448.0,  631.0,  842.0, 1160.0, 1893.0, 2951.0, 4000.0, 5107.0 } ,
	   { -37.0,  -47.0,  -66.0,  -88.0, -122.0, -199.0, -310.0, -420.0, -536.0 } ,
	   { -15.0,  -19.0,  -27.0,  -36.0,  -49.0,  -80.0, -125.0, -170.0, -217.0 } ,
       {  -6.0,   -8.0,  -11.0,  -15.0,  -20.0,  -33.0,  -52.0,  -70.0,  -89.0 } 	};

	/** Class-dependent vertical temperature gradients (K/100m) for u10=0..8. */
	public static final double DTDZ_KTA[][] = {
	   { -1.13, -1.03, -0.91, -0.37,  0.78 } ,
	   { -1.18, -1.05, -0.91, -0.22,  1.12 } ,
	   { -1.39, -1.18, -0.97, -0.16,  1.25 } ,
	   { -1.61, -1.33, -1.00, -0.10,  1.32 } ,
	   { -1.82, -1.48, -1.04, -0.04,  1.39 } ,
	   { -2.03, -1.62, -1.08,  0.02,  1.46 } ,
	   { -2.24, -1.77, -1.16,  0.08,  1.53 } ,
	   { -2.45, -1.92, -1.25,  0.14,  1.60 } ,
	   { -2.66, -2.07, -1.40,  0.20,  1.67 } 	};

	// Defaults and other parameter
	public static final String VERSION = "1.8";
	public static final double	FA_DEFAULT = 0.2;		//default turning factor of the upper layer
	public static final double	FCOR_DEFAULT = 1.1E-4;	//default Coriolis parameter for mid-Europe
	public static final double	GRAV = 9.8066;			// gravity constant
	public static final double	CPRESS = 1004.1;		// heat capacity of air (dry)
	public static final double  GAMDRYAD = -GRAV/CPRESS;// dry adiabatic lapse rate (-K/m)
	public static final double	BLMDEFHM = 800.0;    	//default bound.layer height (m)
	public static final double	BLMFCOR = 1.1E-4;		//reference Coriolis parameter for Hm
	public static final double	BLMFCORMIN = 6.1618E-5;		//min.Coriolis parameter for neutral limit
	public static final double	VKK = 0.4;				//v.Karman constant
	public static final double	ALPHA = 0.3;			//constant for calculating of B.L.height
	public static final double	HMMIN = 20.0;			//minimum of mixing height (m)
	public static final int		ITERMAX = 30;			//max.iterations for setting of ust if H1<ha
	public static final double	ITERDEV = 0.005;		//accepted deviation for setting of ust if H1<ha
	public static final double	ITERSTEP = 0.1;			//initial step size for setting of ust if H1<ha

	public static final String name = "Profile(2Layer)";

    // additional variables
	public double Suf = 2.4D;		//local constant for sigma_u (m/s) (Suf=2.4)
	public double Svf = 2.0D;		//local constant for sigma_v (m/s) (Svf=2.0)
	public double Swf = 1.3D;		//local constant for sigma_w (m/s) (Swf=1.3)
	public double Tuf = 0.9D;		//local constant for scaling K_u and l_u (default: 0.9)
	public double Tvf = 0.9D;		//local constant for scaling K_v and l_v (default: 0.9)
	public double Twf = 1.0D;		//local constant for scaling K_w and l_w (default: 1.0)
	public double TlMin = 0.0D;		//min.intervall (default: no min)
	public double TlMax = 3600.0D;	//max.intervall (default: 1h)
	public double AvExp = 0.18D;	//exponent of the time-interval averaging coefficient (default: 0.18)

	private double		Radd, Fa, Fcor, Ugeo, H1, K2, A, Ust, Z0, D0, Lm, Hm, Ha, Aa, Ra;
	private double		Ua, Up, Upd, Alpha, HmNeutral, Avf;
	private int			Interval;
	private boolean		Interpolation;
	private String 	    Info, Comment;
    private int			uInit;		// -1: not initialized, 0: initialization in progress, 1: ok
    private double		lastHh, lastUu, lastRr, lastUx, lastUy;    // last input values (h) and results (u, v, d)

	public static void main(String args[])
	{
		Locale.setDefault(Locale.ENGLISH);
		double   _ha = 10, _ua = 3, _z0 = 0.2, _d0 = -1, _ra = 225, _us = -1, _lm = 99999, _hm = -1, _fc = Double.NaN, _lt = Double.NaN, _it = 3600;
	    boolean  divus = false, all = false, interpolation = true;
		double[] za = new double[] { 0, 5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 120, 150, 200, 250, 300, 400, 500, 600, 800, 1000, 1500, 2000 };
		try
		{
			if( (args.length == 0) || args[0].equalsIgnoreCase("-h") || args[0].equalsIgnoreCase("--help") )
			{
				System.out.printf("\nWind (2-layer) and turbulence profiles, Version %s, (c) 2013-2019 Sample Software\n",VERSION);
				System.out.printf("Call: java -jar BLProfile2Layer.jar [options]\n\n");
				System.out.printf("Options (at least one option required, defaults in square brackets):\n");
				System.out.printf("--ha=<ha>     anemometer height ha (m) [10]\n");
				System.out.printf("--ua=<ua>     wind speed at ha (m/s), alternative to u* [3.0]\n");
				System.out.printf("--us=<u*>     friction velocity (m/s), alternative to ua [calculated]\n");
				System.out.printf("--ra=<ra>     wind direction at ha (deg) [225]\n");
				System.out.printf("--z0=<z0>     roughness length (m) [0.2]\n");
				System.out.printf("--d0=<d0>     displacement height (m) [1.2]\n");
				System.out.printf("--lm=<lm>     Monin-Obukhov length (m) [99999]\n");
				System.out.printf("--lt=<lat>    latitude <lat> (deg) from which fc is derived [44]\n");
				System.out.printf("--hm=<hm>     mixing layer height (m) [calculated]\n");
				System.out.printf("--it=<int>    averaging interval (s) [3600]\n");
				System.out.printf("--za=<z1>,<z2>,... vertical heights [default]\n");
				System.out.printf("--fc=<fc>     Coriolis parameter (1/s) [1.1e-4]\n");
				System.out.printf("--divus       divide result by us\n");
				System.out.printf("--all[2]      all: show all new profiles, all2: show also LST and A2K profiles\n");
				System.out.printf("--nointerpol  no displacement height, u profile down to z=0\n");
				System.out.printf("--help        this help text\n");
				System.exit(0);
			}

			for( String arg : args )
			{
				if( arg.startsWith("--ha=") )
					_ha = Double.parseDouble( arg.substring(5) );
				else if( arg.startsWith("--ua=") )
					_ua = Double.parseDouble( arg.substring(5) );
				else if( arg.startsWith("--us=") )
					_us = Double.parseDouble( arg.substring(5) );
				else if( arg.startsWith("--z0=") )
					_z0 = Double.parseDouble( arg.substring(5) );
				else if( arg.startsWith("--d0=") )
					_d0 = Double.parseDouble( arg.substring(5) );
				else if( arg.startsWith("--ra=") )
					_ra = Double.parseDouble( arg.substring(5) );
				else if( arg.startsWith("--it=") )
					_it = Double.parseDouble( arg.substring(5) );
				else if( arg.startsWith("--lm=") )
					_lm = Double.parseDouble( arg.substring(5) );
				else if( arg.startsWith("--lt=") )
					_lt = Double.parseDouble( arg.substring(5) );
				else if( arg.startsWith("--hm=") )
					_hm = Double.parseDouble( arg.substring(5) );
				else if( arg.startsWith("--fc=") )
					_fc = Double.parseDouble( arg.substring(5) );
				else if( arg.startsWith("--divus") )
					divus = true;
				else if( arg.startsWith("--all") ) // --all2: no LST and A2K profiles here, same as --all
					all = true;
				else if( arg.startsWith("--nointerpol") )
					interpolation = false;
				else if( arg.startsWith("--za=") )
				{
					String sa[] = arg.substring(5).split("[,]");
					za = new double[sa.length];
					for( int j=0; j<sa.length; j++)
						za[j] = Double.parseDouble(sa[j]);
				}
			}

			//check d0
			if( _d0 < 0.0 )
				_d0 = 6.*_z0;
			// --nointerpol overrides any d0 given.
			if( !interpolation ) //no displacement height, if u profile should be calculated down to z=0
				_d0 = 0.0;
			//check uu
			double uu = (_us > 0 ? _us : _ua);
			//check fcor (1/s)
			if( Double.isNaN(_fc) )
				_fc = BLProfile2Layer.FCOR_DEFAULT;
			// get fcor from latitude: fcor = 2 * OMEGA * sin(lat)
			if( !Double.isNaN(_lt) )
			{
				// Latitude is kept at least 15 deg from the equator so fc stays away from zero. 44
				// deg gives about 1.01e-4.
				if(_lt >= 0.0 && _lt<15.) _lt = 15.;
				if(_lt < 0.0 && _lt>-15.) _lt =-15.;
				_fc = 1.454441043328608e-4 * Math.sin( Math.toRadians(_lt) );
			}

			BLProfile2Layer prf = new BLProfile2Layer(_fc, _z0, _d0, _ha, uu, _ra, _lm, _hm, (_us > 0.), interpolation);
			prf.init();
			// Called after init. Avf and TlMax are read only when profiles are queried.
			prf.setInterval((int)_it);

			System.out.printf("\n- Analytical 2-layer wind profile, Version %s, (c) 2013-2019 Sample Software\n",VERSION);
			System.out.printf(prf.getInfo());
			System.out.printf("- ust(2Layer)=%1.3f\n",prf.getUst());

			System.out.printf("- profile (last 2 columns: A2K):\n");
			if( !divus )
			{
				System.out.printf("%6s %8s %8s   %8s %8s\n", "- z(m)","u(m/s)","v(m/s)","U(m/s)","R(deg)");
				for( int i=0; i<za.length; i++ )
				{
					prf.calculateU(za[i]);
					System.out.printf("%6.1f %8.2f %8.2f   %8.2f %8.1f\n",
									  prf.lastHh, prf.lastUx, prf.lastUy, prf.lastUu, prf.lastRr);
				}
			}
			else // divus
			{
				System.out.printf("%6s %8s %8s   \n", "- z(m)","u(m/s)","v(m/s)");
				for( int i=0; i<za.length; i++ )
				{
					prf.calculateU(za[i]);
					System.out.printf("%6.1f %8.2f %8.2f   %8.1f %8.1f\n",
									  prf.lastHh, prf.lastUx/prf.getUst(), prf.lastUy/prf.getUst(), prf.lastUu/prf.getUst(), prf.lastRr);
				}
			}

			if( all )
			{
				System.out.printf("- turbulence profiles:\n");
				System.out.printf("%6s %8s %8s %8s   %8s %8s %8s   %8s %8s %8s\n", "- z(m)","Su(m/s)","Sv(m/s)","Sw(m/s)",
								  "Ku(m2/s)","Kv(m2/s)","Kw(m2/s)","Tu(s)","Tv(s)","Tw(s)");
				for( int i=0; i<za.length; i++ )
					System.out.printf("%6.1f %8.3f %8.3f %8.3f   %8.2f %8.2f %8.2f   %8.1f %8.1f %8.1f\n", za[i],
									  prf.getSu(za[i]), prf.getSv(za[i]), prf.getSw(za[i]), prf.getKu(za[i]), prf.getKv(za[i]),
									  prf.getKw(za[i]), prf.getTu(za[i]), prf.getTv(za[i]), prf.getTw(za[i]));
			}

		} catch( Exception e ) {
		  e.printStackTrace(System.out);
		}

	}	// end main()


	/**
	 * Empty constructor.<br>
	 * It just creates a BLProfile instance based on standard settings, init()-method must be called from outside.
	 */
	public BLProfile2Layer()
	{
		this(FCOR_DEFAULT, 0.5, 3.0, 10.0, 3.0, 270.0, 99999.0, BLMDEFHM, false, true);
	}
	/**
	 * Constructor, init()-method must be called from outside.
	 * @param fc	Coriolis parameter (1/s)
	 * @param z0	roughness parameter
	 * @param d0	displacement height (m)
	 * @param ha	anemometer height (m)
	 * @param ua	wind speed U(h) at h=ha (m/s)
	 * @param ra	wind direction (270: westerly, 180: southerly) (deg)
	 * @param lm	Monin-Obukhov length (m)
	 * @param hm	mixing layer height (m)
	 */
	public BLProfile2Layer(double fc, double z0, double d0, double ha, double ua, double ra, double lm, double hm)
	{
		this(fc, z0, d0, ha, ua, ra, lm, hm, false, true);
	}

	/**
	 * Constructor, will not call init()-method.
	 * @param fc	Coriolis parameter (1/s)
	 * @param z0	roughness parameter
	 * @param d0	displacement height (m)
	 * @param ha	anemometer height (m)
	 * @param ua	wind speed U(h) at h=ha (m/s)
	 * @param ra	wind direction (270: westerly, 180: southerly) (deg)
	 * @param lm	Monin-Obukhov length (m)
	 * @param hm	mixing layer height (m)
	 * @param is_us	true, if ua contains the ust-value for input (otherwise, get iterated value)
	 * @param interpolation	true: use displacement height with linear interpolation below d0+6*z0
	 */
	public BLProfile2Layer(double fc, double z0, double d0, double ha, double ua, double ra, double lm, double hm, boolean is_us, boolean interpolation)
	{
		Fcor = fc;
		Z0   = z0;
		D0   = d0;
		Ha   = ha;
		Ra   = ra;
		Lm   = lm;
		// Lm is capped at ±999999 m; 99999 is the near-neutral default used elsewhere.
		if( Math.abs(Lm) > 999999.0 )
			Lm = (Lm>0.0 ? 999999.0 : -999999.0);
		Hm   = hm;
		// 800 m scaled inversely with |Fcor|, with |Fcor| floored at BLMFCORMIN. Fcor=1.1e-4 gives
		// 800 m; Fcor=0 gives about 1428 m.
		HmNeutral = BLMDEFHM * BLMFCOR  / Math.max(BLMFCORMIN, Math.abs(Fcor));
		Interpolation = interpolation;

		// Exactly one of Ust and Ua is positive. The -1 in the other tells init which one to
		// derive.
		Ust = (is_us ? ua : -1.0);
		Ua  = (is_us ? -1.0 : ua);

		uInit = -1;
		Interval = 3600;
		// Avf = (Interval/3600)^AvExp. 3600 s gives 1 and 600 s gives about 0.72.
		Avf = Math.pow( Interval/3600.0, AvExp );
	}


	/**
	 * Initialize analytical 2-layer wind profile.<br>
	 * This method must be called if one of the parameters has been changed.
	 */
	@Override
	public void init()
	{
		// Once initialized, init does nothing. Of the methods here, only clear() sets uInit back
		// to -1.
		if( uInit > 0 )
			return;

		// setModelParameters runs only while uInit is 0. getU recomputes on every call until uInit
		// is 1, so calls made inside init never use stale cached values.
		uInit = 0;
		Comment = "";
		lastHh = Double.NaN;  //reset last input values

		double hmdef = Hm;

		// calculate ua from ust or vice versa
		if( (Ua < 0.0) && (Ust > 0.0) ) // Ua is not given -> calculate from ust
		{
			setModelParameters(false);
			Ua = getU(Ha);
		}
		else if( (Ua > 0.0) && (Ust < 0.0) ) // Ua is given but not Ust -> get Ust from surface layer profile
		{
			// getU1 is linear in Ust, so with Ust=1 it returns the speed per unit u*. For example,
			// Ua=3 and getU1=15 give Ust=0.2. setModelParameters must follow because H1, Hm, K2
			// and Upd depend on Ust.
			Ust=1.0;
			double u = getU1(Ha,true);
			Ust = Ua/u;
			setModelParameters(false);
		}

		// special condition: h1 < ha -> iterate ust value to get u(ha) == ua.
		if( H1 < Ha )
		{
			double step = ITERSTEP, diff = Double.MAX_VALUE, diffold = diff;
			int  n = 0;
			Ust = 0.;
			while( Math.abs(diff) > ITERDEV )
			{
				// Sign change or growth of the error means the last step overshot, so the step
				// reverses and halves: 0.1, then -0.05, then 0.025. On the first pass diff and
				// diffold are both MAX_VALUE, so the step stays +0.1.
				if(diff*diffold < 0. || Math.abs(diff) > Math.abs(diffold) ) step *= -0.5;
				Ust += step;
				// Ust must stay positive. A step that would reach zero is undone and halved
				// instead.
				if( Ust <= 0. )
				{
					Ust -= step;
					step *= 0.5;
				}
				// setModelParameters derives Hm only when Hm <= 0. Without this reset, the Hm from
				// the first trial Ust would stay for all later trials.
				if( hmdef <= 0.0 ) Hm = -1.0; //if it has been undefined initially
				this.setModelParameters(false);
				diffold = diff;
				diff = Ua - getU(Ha);
				// Stops after ITERMAX+1 evaluations. Reaching n > ITERMAX is how the block below
				// detects non-convergence.
				if( ++n > ITERMAX ) break;
			}
			if( n > ITERMAX ) // not converged -> set ust from surface layer profile and adjust H1
			{
				Comment += "- iterative setting of u* did not succeed, adjusting H1.\n";
				System.out.printf(">>> iterative setting of u* did not succeed, adjusting H1.\n");
				Ust = 1.0;
				Ust = Ua/getU1(Ha,true); //ust to get ua @ ha
				if( hmdef <= 0.0 ) Hm = -1.0;
				this.setModelParameters(true); // adjust fa also
			} else {
				Comment += String.format("- h1 < ha: %d steps for interpolating Ua (diff=%1.1e)\n",n,diff );
			}
		}
		// special rotation necessary?
		if( H1 < Ha )
		{
			// Radd is still 0 here, so getR(Ha) is the unrotated model direction. calculateU
			// rotates every later result by this difference.
			Radd =  getR(Ha) - Ra;
			Comment += String.format("- h1 < ha: result rotation by %1.1f deg\n",Radd);
		}
		// geostrophic wind speed
		Ugeo = Math.sqrt( Up*Up + (Upd*Upd + Aa*Aa*Up*Up)/(2.0*A*A) + Up*(Upd - Math.abs(Aa)*Up)/A );

		setInfo();
		lastHh = Double.NaN;  //reset last input values
		uInit = 1;
	}


	private void setModelParameters(boolean adjust)
	{
		if( uInit != 0 )
		{
			System.out.printf("attemt to call setModelParameters() outside initialization!");
			return;
		}
		if( Hm <= 0.0 )
			Hm = getHm(Ust, Lm);

		// getting B.L.height h1
		if( Lm < 0.0 )
			H1 = Hm / 1.7999999999999998;
		else
			H1 = 0.1*Lm*(-1.0 + Math.sqrt(1.0+10.0*Hm/(0.8999999999999999*Lm)));

		H1 *= 0.5;
		Fa = FA_DEFAULT;
		if( adjust )
		{
			// Used only when H1 < Ha. Fa shrinks by H1/Ha (H1=5, Ha=10 gives Fa=0.1), and the
			// lower layer is stretched to reach Ha.
			Fa *= H1/Ha;
			H1 = Ha;
		}

		// calc constants
		K2 = getKwm(H1,false);  //use full K2 (incl.dependancy to stability and ct)
		// A is an inverse length (1/m). It sets how fast the upper-layer deviation decays with
		// height.
		A = Math.sqrt( 0.5*Math.abs(Fcor) / K2 );
		// The lower-layer turning rate has the opposite sign to Fcor and is scaled by Fa.
		Aa = -Math.signum(Fcor) * A * Fa;
		// Alpha is 0 for Ra=270 (flow toward +x) and 90 deg for Ra=180 (flow toward +y).
		Alpha = Math.toRadians( 270. - Ra );
		// Up and Upd are speed and shear at H1, the matching conditions handed to the upper layer.
		Up = getU1(H1,true);
		Upd = Ust*Ust/getKwm(H1, true);   // du/dz at H1 equal to ust^2/K2 (simple, without stability)
		// Each call overwrites the public TlMin with Z0/Ust.
		TlMin = ( Ust > 0.0 ? Z0/Ust : 0.0 );
	}


	/**
	 * Clear internal variables and model parameters.
	 */
	public final void clear()
	{
		//standard values
		Fa = FA_DEFAULT;
		// Ust, Ua, Ha and Ra keep their values.
		Fcor = FCOR_DEFAULT;
		A = -1.0;
		H1 = -1.0;
		K2 = -1.0;
		Ugeo = -1.0;
		Hm = -1.0;
		Interpolation = true;
		Z0 = 0.5;
		D0 = 6.0*Z0;
		Lm = 99999.0;
		Avf = 1.0;
		Interval = 3600;
		Radd = 0.0;
		Comment = "";
		uInit = -1;	// set before init()
	}


	/**
	 * Get air temperature from class-dependent vertical temperature gradients.
	 * @param z			target height (m)
	 * @param h0    	measurement height (m)
	 * @param t0   		measurement temperature at h0 (K, °C)
	 * @param u10		reference wind speed (m/s)
	 * @param ki		KTA class (k=1 (VI), 2(V), 3(IV), 4(III), 5(II), 6(I))
	 * @return temperature at z		(K, °C)
	 */
	public static double GetTmpKTA(double z, double h0, double t0, double u10, int ki)
	{
		// u10 is rounded to 0.1 and then truncated, so 2.96 selects row 3 and 2.94 selects row 2.
		// Rows cover u10 0..8, and anything faster uses row 8.
		double u10round = (int)(u10*10.+0.5)/10.;
		int iu = (int)u10round, kta, ktai;
		double g;

		if( iu > 8 ) iu = 8;
		kta = 7 - ki;			// 1-based kta index
		ktai = kta-1;			// 0-based kta index

		// Classes 2..5 average two neighbouring columns. The outer classes extrapolate half a
		// column step beyond the edge column. ki is expected in 1..6.
		if(kta==6) g = DTDZ_KTA[iu][ktai-1] + 0.5 *(DTDZ_KTA[iu][ktai-1]-DTDZ_KTA[iu][ktai-2]);
		else if(kta==1) g = DTDZ_KTA[iu][ktai] + 0.5 *(DTDZ_KTA[iu][ktai]-DTDZ_KTA[iu][ktai+1]);
		else g = 0.5*(DTDZ_KTA[iu][ktai-1] + DTDZ_KTA[iu][ktai]);

		// g is in K/100m, hence the factor 0.01.
		return t0 + 0.01*g*(z-h0);
	}



	/**
	 * Get temperature at height h based on extrapolation from height hb.
	 * @param h		target height (m)
	 * @param hb    height of last temperature measurement (m)
	 * @param tb   	temperature at measurement height (K, °C)
	 * @return temperature at h (same unit as tb)
	 */
	public double getTmp(double h, double hb, double tb)
	{
		return getTmp(h, hb, tb, -1.0, -1.0);
	}

	/**
	 * Get temperature at height h based on extrapolation from height hb.<br>
	 * If no lapse rate zu and gu is specified, the dry adiabatic gradient is used.
	 * @param h		target height (m)
	 * @param hb    height of last temperature measurement (m)
	 * @param tb   	temperature at measurement height (K, °C)
	 * @param zu	height for changing from dry adiabatic gradient to gradient gu (m, <0 or NaN: dry adiabatic only)
	 * @param gu	gradient gu = dT/dz for z>zu (K/m, °C/m)
	 * @return temperature at h (same unit as tb)
	 */
	public double getTmp(double h, double hb, double tb, double zu, double gu)
	{
		double t, tst, z, zb, gamma1 = GAMDRYAD, gamma2;

		if( Interpolation )
			z  = (h  < D0+6.0*Z0 ? 6.0*Z0 : h - D0);
		else
			z  = h;
		zb = hb;

		tst = 72.1835294597516*Ust*Ust / Lm;

		t = tb + (tst/VKK) * (getTheta(z) - getTheta(zb));

		// ambient temperature gradient
		if( (Double.isNaN(zu)) || (zu < 0.0) )
		{
			t += GAMDRYAD * (z-zb);

			// check theta approach
			double t2 = tb + (tst/VKK) * (getTheta(z, zb) - getTheta(zb, zb)) + GAMDRYAD * (z-zb);
			// This consistency check only prints. It never changes t.
			if( Math.abs(t-t2) > 0.0001 )
				System.out.printf("### check T: t=%f, t2=%f (h=%f, hb=%f, tb=%f, gam=%f)\n",t,t2,h, hb, tb, GAMDRYAD);
		} else {
			gamma2 = gu;
			// The gradient changes at zu, and the part of the path on each side of zu uses its own
			// gradient. For example, zb=10, zu=100, z=200 gives gamma1*90 + gu*100.
			if( zb < zu )
			{
				if( z < zu )
					t += gamma1*(z-zb);
				else
					t += gamma2*(z-zb) + (gamma1-gamma2)*(zu-zb);
			} else { // zb >= zu
				if( z < zu )
					t += gamma1*(z-zb) + (gamma2-gamma1)*(zu-zb);
				else
					t += gamma2*(z-zb);
			}
		}

		// check quasi-limits +40°C / -30°C (input values in °C or K)
		double tbase = (tb>200.0 ? 273.15 : 0.0 );
		if( t > tbase + 40 )
			t = tbase + 40;
		else if( t < tbase - 30 )
			t = tbase - 30;

		return t;
	}


	/**
	 * Get  vertical profile integration value theta(z) from measurement to target height.
	 * @param z		target height (m)
	 * @param zb    measurement height (m)
	 * @return theta value
	 */
	private double getTheta(double z, double zb)
	{
		double  theta, zeta, zeta0, y, y0;

		zeta  = z / this.Lm;
		zeta0 = zb / this.Lm;

		if( this.Lm > 0.0 ) {
			if (zeta < 0.5) {
				theta =  Math.log(zeta/zeta0) + 5*(zeta-zeta0);
			} else if( zeta < 10. ) {
				theta = 8*Math.log(2*zeta) + 4.25/zeta - 0.5/(zeta*zeta)
						- Math.log(2*zeta0) - 5*zeta0 - 4;
			} else {
				theta = 0.7585*zeta + 8*Math.log(20.) - 11.165 - Math.log(2*zeta0) - 5*zeta0;
			}
		} else { // L < 0
			y  = Math.sqrt(1-15*zeta);
			y0 = Math.sqrt(1-15*zeta0);
			theta =  Math.log(zeta/zeta0);
			theta -= 2*Math.log( (1+y)/ (1+y0));
		}

		return theta;
	}

	/**
	 * Get theta value at height z.
	 * @param z		target height (m)
	 */
	private double getTheta(double z)
	{
		double theta, zeta, y;

		zeta  = z / this.Lm;

		if( this.Lm > 0.0 ) {
			if (zeta < 0.5) {
				theta = Math.log(zeta) + 5*zeta - 7*Math.log(2.0) + 4;
			} else if( zeta < 10. ) {
				theta = 8*Math.log(zeta) + 4.25/zeta - 0.5/(zeta*zeta);
			} else {
				theta = 0.7585*zeta + 8*Math.log(10.) - 7.165;
			}
		} else { // L < 0
			y  = Math.sqrt(1-15*zeta);
			// zeta is negative here, so the logarithm takes the magnitude.
			theta =  Math.log(Math.abs(zeta));
			theta -= 2*Math.log(1 + y);
		}

		return theta;
	}


	/**
	 * Get Monin-Obukhov length and stability class for roughness length z0.<br>
	 * If lm is 0, lm is taken from the stability class km (1..6, 7: class 3),
	 * otherwise the stability class is determined from lm.
	 *
	 * @param z0	roughness length (m), limited to the range of Z0VEC
	 * @param lm	Monin-Obukhov length (m), 0: derive from km
	 * @param km	stability class, used if lm is 0
	 * @return {lm, km}, or {0, 0} if lm is 0 and km <= 0
	 */
	public static double[] GetStability(double z0, double lm, int km)
	{
		int                 k, i1, i2, n0 = Z0VEC.length;
		double	            lz0, lz1, lz2, a1, a2;
		double              rr[] = new double[6];
		double              ll[] = new double[6];

		// limit z0 to table range
		if( z0 < Z0VEC[0] ) z0 = Z0VEC[0];
		if( z0 > Z0VEC[n0-1] ) z0 = Z0VEC[n0-1];

		// find interval of z0
		for( i2 = 1; i2 < n0; i2++ )
			if( z0 <= Z0VEC[i2] )
				break;
		i1 = i2 - 1;

		// interpolate Monin-Obukhov length for z0
		lz0 = Math.log( z0 );
		lz1 = Math.log( Z0VEC[i1] );
		lz2 = Math.log( Z0VEC[i2] );
		a1	= (lz2-lz0) / (lz2-lz1);  // converted to log scale
		a2	= (lz0-lz1) / (lz2-lz1);
		for( k=0; k<6; k++ )
		{
			// 1/L is interpolated linearly in ln z0. z0=0.3 weights the 0.2 column by about 0.56
			// and the 0.5 column by about 0.44.
			rr[k] = a1 / LMTAL[k][i1] + a2 / LMTAL[k][i2];
			ll[k] = 1.0 / rr[k];  // back-conversion to linear scale
		}
		if( lm == 0.0 )
		{
			if( km > 0 )
			{
				// km=7 maps to class 3. km above 7 returns lm=0 with km unchanged.
				if( km <= 6 )
					lm = ll[km-1];	// interpolated value
				else
					lm = (km == 7 ? ll[2] : 0.0 ); 	// class 3
			}
			else // undefined
			{
				return new double [] {0.0, 0.0 };
            }
		}
		else
		{
			// determine stability class
			for( k=0; k<5; k++ )
				if( (1.0 / lm) > 0.5 *(rr[k] + rr[k+1]) )
					break;
			km = k+1;
		}

        return new double [] {lm, km };
	}


	/**
	 * Get horizontal wind speed U at altitude h.
	 * @param h		altitude height (m)
	 * @return wind speed (m/s)
	 */
	@Override
	public double getU(double h)
	{
		// Cached values are reused only after init and for exactly the same h.
		if( (uInit != 1) || (h != lastHh) )
		{
			try {
				calculateU(h);
			} catch( Exception e ) {
			    e.printStackTrace(System.out);
				return Double.NaN;
			}
		}
		return lastUu;
	}


	/**
	 * Get wind vector direction R [deg] with 0 deg for wind from north and 90 for wind from east at altitude h.
	 * @param h		altitude height (m)
	 * @return wind direction
	 */
	@Override
	public double getR(double h)
	{
		if( (uInit != 1) || (h != lastHh) )
		{
			try {
				calculateU(h);
			} catch( Exception e ) {
			    e.printStackTrace(System.out);
				return Double.NaN;
			}
		}
		return lastRr;
	}



	/** Get wind speed Ua [ms-1] at anemometer height ha. */
	public double getUa() { return this.Ua; }

	/** Get actual friction velocity u* [ms-1]. */
	@Override
	public double getUst() { return this.Ust; }
	/** Get some kind of name or id for trace files. */
	@Override
	public String getName() { return this.name; }
	/** Get info about profile paremeters. */
	@Override
	public String getInfo() { return this.Info; }
	/** Get the displacement height in meter. */
	public double getD0() { return this.D0; }
	/** Get the input height in meter. */
	public double getHa() { return this.Ha; }
	/** Get the mixing height. */
	@Override
	public double getHm() { return this.Hm; }
	/** Get flux turning factor. */
	public double getFa() { return this.Fa; }
	/** Get height h1 of the lower layer. */
	public double getH1() { return this.H1; }
	/** Get K2 parameter = exchange coefficient at h1. */
	public double getK2() { return this.K2; }
	/** Get geostrophic wind speed Ugeo [ms-1]. */
	public double getUgeo() { return this.Ugeo; }
	/** Get Coriolis param. */
	public double getFcor() { return this.Fcor; }
	/** Get Monin-Obukhov length. */
	public double getLm() { return this.Lm; }
	/** Get actual wind direction at h=ha. */
	public double getRa() { return this.Ra; }


	/** Get stability related standard deviation sigma_u of the wind velocity at height h [m s-1]. */
	@Override
	public double getSu(double h)
	{
		// Heights above 3*Hm+D0 are treated as that height.
		if( h > 3.0*Hm + D0 ) // limit height
			h = 3.0*Hm+D0;
		double z = (Interpolation ? (h < D0+6.0*Z0 ? 6.0*Z0 : h - D0) : h);  //displacement height
		double a = (Hm > 0 ? z/Hm : 0.0);
		double su;
		if( Lm >= 0 )
		{
			su = 1.0; // exp(0)
		} else {
			// Hm/Lm is negative here, so the term exceeds 1. Hm=1000 and Lm=-50 give a ground
			// factor of about 1.20.
			su = Math.pow( (1.0 - 0.0371*(Hm/Lm)*Math.exp(-0.8999999999999999*a)), 1.0/3.0);
		}
		// su and sv are scaled by Avf; sigma_w is not.
		su *= Avf*Suf*Ust;

		return su;
	}


	/** Get stability related standard deviation sigma_v of the wind velocity at height h [m s-1]. */
	@Override
	public double getSv(double h)
	{
		if( h > 3.0*Hm + D0 ) // limit height
			h = 3.0*Hm+D0;
		double z = (Interpolation ? (h < D0+6.0*Z0 ? 6.0*Z0 : h - D0) : h);  //displacement height
		double a = (Hm > 0 ? z/Hm : 0.0);
		double sv;
		if( Lm >= 0 )
		{
			sv = 1.0;
		} else {
			sv = Math.pow( (1.0 - 0.0642*(Hm/Lm)*Math.exp(-0.8999999999999999*a)), 1.0/3.0);
		}
		sv *= Avf*Svf*Ust;

		return sv;
	}


	/** Get stability related standard deviation sigma_w of the wind velocity at height h [m s-1]. */
	@Override
	public double getSw(double h)
	{
		if( h > 3.0*Hm + D0 ) // limit height
			h = 3.0*Hm+D0;
		double z = (Interpolation ? (h < D0+6.0*Z0 ? 6.0*Z0 : h - D0) : h);  //displacement height
		double a = (Hm > 0 ? z/Hm : 0.0);
		double s = (Lm != 0.0 ? z/Lm : 0.0);
		double  em,  f,  sw;
		em = (a > 0 ? (Math.exp(-0.8999999999999999*a))  : 1.0);
        f = 1.0-0.8*a;
        // Above 1.25*Hm the convective term vanishes.
        f = (f > 0 ? f : 0.0);
		if( Lm >= 0 )
			sw = em;
		else
			sw = Math.pow( (em*em*em - 2.5*s*(f*f*f)), 1.0/3.0);
		sw *= Swf*Ust;

		return sw;
	}


	/** Get stability related standard deviation sigma_w at height h without the convective term [m s-1]. */
	public double getSwN(double h)
	{
		if( h > 3.0*Hm + D0 ) // limit height
			h = 3.0*Hm+D0;
		double z = (Interpolation ? (h < D0+6.0*Z0 ? 6.0*Z0 : h - D0) : h);  //displacement height
		double a = (Hm > 0 ? z/Hm : 0.0);
		double s = (Lm != 0.0 ? z/Lm : 0.0);
		double  em,  f,  sw;
		em = (a > 0 ? Math.exp(-0.8999999999999999*a) : 1.0);
        // With f=0 both branches give em.
        f = 0.0;
		if( Lm >= 0 )
			sw = em;
		else
            sw = Math.pow( (em*em*em - 2.5*s*(f*f*f)), 1.0/3.0);
		sw *= Swf*Ust;

		return sw;
	}


	/** get exchange coefficients K_v at height z [m2 s-1]. */
	@Override
	public double getKv(double h)
	{
		double kv, sv, uu, hm;
	  	if( h > 3.0*Hm + D0 )	// limit height
			h = 3.0*Hm+D0;
		if( Interpolation )
			h = (h < D0+6.0*Z0 ? D0+6.0*Z0 : h);
		uu = getU(h);
		sv = getSv(h);
		// Hm is capped at BLMDEFHM. For example, Tvf=0.9, u/u*=10, hm=800 and sv=0.6 give 43.2
		// m2/s.
		hm = (Hm > BLMDEFHM ? BLMDEFHM : Hm);
		kv = Avf * Tvf * (uu/Ust) * (hm/100.0) * sv;
		// The clamps keep K/sigma^2, the time scale, within TlMin..TlMax.
		if( kv > TlMax*sv*sv )
			kv = TlMax*sv*sv;
		if( kv < TlMin*sv*sv )
			kv = TlMin*sv*sv;
		return kv;
	}

    /** get exchange coefficients K_u at height z [m2 s-1]. */
	@Override
	public double getKu(double h)
	{
		double ku, su, uu, hm;
		if( h > 3.0*Hm + D0 )	// limit height
			h = 3.0*Hm+D0;
		if( Interpolation )
			h = (h < D0+6.0*Z0 ? D0+6.0*Z0 : h);
		uu = getU(h);
		su = getSu(h);			// stability-corrected standard deviation
		hm = (Hm > BLMDEFHM ? BLMDEFHM : Hm);
		ku = Avf * Tuf * (uu/Ust) * (hm/100.0) * su;
		if( ku > TlMax*su*su )
			ku = TlMax*su*su;
		if( ku < TlMin*su*su )
			ku = TlMin*su*su;
		return ku;
	}

	/** get exchange coefficients K_w at height z [m2 s-1]. */
	@Override
	public double getKw(double h)
	{
		double kw, sw, z;
	  	double f, a, s, dc, dm;	//a = z/hm, s = z/lmo
	  	if( h > 3.0*Hm + D0 )	// limit height
			h = 3.0*Hm+D0;
		if( Interpolation )
			z = (h < D0+6.0*Z0 ? 6.0*Z0 : h - D0);
		else
			z = h;
		a = (Hm > 0 ? z/Hm : 0.0);
		s = (Lm != 0.0 ? z/Lm : 0.0);
		f = 1.-0.8*a;
		dc = (f > 0 ? (f*f) : 0.0);
		dm = (a > 0 ? Math.exp(-1.7999999999999998*a) : 1.0);
		if( Lm >= 0 )
			kw = dm / (1.0 + 5.0*s);
		else
			kw = Math.pow( (dm*dm - 9.0*s*dc*dc), 1.0/2.0);
		kw *= Twf * VKK * Ust * z;
		sw = getSw(h);			// stability-corrected standard deviation
		if( kw > TlMax*sw*sw )
			kw = TlMax*sw*sw;
		if( kw < TlMin*sw*sw )
			kw = TlMin*sw*sw;
		return kw;
	}

	/** get Lagrange time-scale (l_u) at height z [s]. */
	@Override
	public double getTu(double h)
	{
		double tu, su, ku;
		su = this.getSu(h);
		ku = this.getKu(h);
		// Zero sigma yields TlMax.
		tu = (su > 0.0 ? ku/(su*su) : TlMax);
		if( tu < TlMin ) tu = TlMin;
		if( tu > TlMax ) tu = TlMax;
		return tu;
	}
	/** get Lagrange time-scale (l_v) at height z [s]. */
	@Override
	public double getTv(double h)
	{
		double tv, sv, kv;
		sv = this.getSv(h);
		kv = this.getKv(h);
		tv = (sv > 0.0 ? kv/(sv*sv) : TlMax);
		if( tv < TlMin ) tv = TlMin;
		if( tv > TlMax ) tv = TlMax;
		return tv;
	}
	/** get Lagrange time-scale (l_w) at height z [s]. */
	@Override
	public double getTw(double h)  //  t = K/s^2
	{
		double tw, sw, kw;
		sw = this.getSw(h);
		kw = this.getKw(h);
		tw = (sw > 0.0 ? kw/(sw*sw) : TlMax);
		if( tw < TlMin ) tw = TlMin;
		if( tw > TlMax ) tw = TlMax;
		return tw;
	}


	/** Set averaging interval (s), limited to 60..3600 s. */
	public void setInterval(int i)
	{
		// Negative input becomes 3600, 30 becomes 60, and TlMax follows the interval.
		if( i < 0 ) i = 3600;
		if( i < 60 ) i = 60;
		if( i > 3600 ) i = 3600;
		Interval = i;
		Avf = Math.pow( Interval/3600.0, AvExp );
		TlMax = Interval;
	}

	private void setInfo()	// after init()
	{
		Info =  String.format("- %s %s, z0=%1.3f, d0=%1.3f, ha=%1.1f, ua=%1.3f, ra=%1.1f\n",
										  name, BLProfile2Layer.VERSION, Z0, D0, Ha, Ua, Ra);
		Info += String.format("- fcor=%1.1e, lm=%1.1f, hm=%1.1f, us=%1.5f\n",
								          Fcor,Lm,Hm,Ust);
		Info += String.format("- interpolation=%b, h1=%1.1f, K2=%1.4f, fa=%1.2f, ugeo=%1.2f\n",
										  Interpolation, H1, K2, Fa, Ugeo);
		if( Comment != null )
			if( Comment.length() != 0 )
			Info += Comment;
	}


	/**
	 * Get wind-speed and wind direction profile at selected heights.
	 * @param za An array containing the target heights for the profile curve
	 * @return An array [6][za.length] with the data points,<br>
	 *         0: target height za (m),<br>
	 *         1: exchange coefficient Kwm at height za, in (m2/s),<br>
	 *         2: wind velocity at height za, in (m/s),<br>
	 *         3: wind direction at height za relative to the direction at 10000 m, in (deg).
	 */
	public double[][] getProfile(double za[]) throws Exception
	{
	   // Only rows 0..3 are filled; rows 4 and 5 stay 0.
	   double[][] daa = new double[6][za.length];

	   for( int i=0; i<za.length; i++ )
	   {
	      // get wind vector, calculate magnitude and direction
	      calculateU(za[i]);
	      daa[0][i] = za[i];
	      daa[1][i] = getKwm(za[i],false);
	      daa[2][i] = lastUu;
	      daa[3][i] = lastRr;
	      if( daa[3][i] > 360 ) daa[3][i]-=360.;
	      if( daa[3][i] < 0 ) daa[3][i]+=360.;
	   }
	   // wind direction at 10000m as reference
	   calculateU(10000.0);
	   double d0k = lastRr;
	   for( int i=0; i<za.length; i++ )
	   {
	      daa[3][i] = daa[3][i] - d0k;
	      if( daa[3][i] > 180.0 )  daa[3][i] -= 360.0;
	      if( daa[3][i] < -180.0 ) daa[3][i] += 360.0;
	   }
	   return daa;
	}


	/**
	 * Calculate boundary layer height, accounting ABL stability.
	 */
    private double getHm(double us, double lm)
    {
        double  hm = HmNeutral;
        double a, fc;

        if( lm < 0.0) hm = Math.max(HmNeutral, 1100.0);
        else {
            fc = Math.max(BLMFCORMIN, Math.abs(Fcor));
            hm = ALPHA * us / fc;
            a = Math.sqrt( fc*lm/us );
            if( a < 1.0 ) hm *= a;
            if( hm > HmNeutral ) hm = HmNeutral;
        }
        if( hm < HMMIN ) hm = HMMIN;

        return hm;
    }

	/** get exchange coefficients K_w at height z in [m2 s-1], simple: without damping terms */
	public double getKwm(double h, boolean simple)
	{
		double s, dc, dm, kw, a, z;
		if( Interpolation )
			z = (h < D0+6.0*Z0 ? 6.0*Z0 : h - D0);
		else
			z = h;
		// Lm=0 is treated as neutral.
		if(      Lm == 0.0 ) s = 0.0;
		else if( Interpolation ) s = z/Lm;
		else s = (z+Z0)/Lm;
		a = (Hm > 0 ? z/Hm : 0.0);
		dc = 1.0;
		dm = 1.0;
		if( !simple )
		{
			dc = 1.0-0.8*a;
			dc = (dc > 0 ? dc*dc : 0.0);
			dm = (a > 0 ? Math.exp(-1.7999999999999998*a) : 1.0);
		}
		if( Lm >= 0 )
			kw = dm / (1.0 + 5.0*s);
		else
			kw = Math.pow( (dm*dm*dm*dm - 15.0*s*dc*dc*dc*dc), 0.25);

		kw *= Twf * VKK * Ust;
		kw *= (Interpolation ? z : z + Z0);
		return kw;
	}


	/**
	 * Search for the first maximum of Kwm below 2*hm (steps of 0.5 m).
	 */
    public double getKwmMax()
    {
        double zz, kk1, kk2;

        kk1 = kk2 = 0.0;
        // Returns the first local maximum on a 0.5 m grid. It returns 0 when Hm is not positive.
        for( zz=0.0; zz < 2.0*Hm; zz += 0.5 )
        {
            kk2 = getKwm(zz,false);
            if( kk2 < kk1 ) break;
            kk1 = kk2;
        }

        return kk1;
    }


    /**
     * Utility method for calculation of the surface layer velocity U(h).
     * @param h1	height (m)
     * @param simple	true: simple profile for stable stability (linear approx, good for z=h1)
     */
    public double getU1(double h1, boolean simple)
    {
        double z, u = 0.0, hh;
        double zm, zm0, psi, psi0, u1;

        // special: displacement height
        if( Interpolation )
        {
            // Below d0+6*z0 the profile is evaluated at that height and scaled linearly to 0 at
            // h=0. For example, with hh=2.4, h=1 gives 1/2.4 of the speed.
            hh = (h1>D0+6.*Z0 ? h1 : D0+6.0*Z0);
            z = (h1 < D0+6.0*Z0 ? D0+6.0*Z0 - D0 : h1 - D0);
        }
        else
        {
            hh = h1;
            // Without interpolation z=h+Z0, so the log term is zero at h=0.
            z = h1 + Z0;
        }

        if( Lm >= 0.0 ) // stable and neutral stability
        {

            if( Lm > 0.0 )
            {
                zm = z/this.Lm;
                zm0 = Z0/this.Lm;
            }
            else
            {
                zm = 0.0;
                zm0 = 0.0;
            }

            if( simple )
            {
                // The simple form returns 0 when zm is not above zm0.
                psi = (zm > zm0 ? Math.log(zm/zm0) + 5.0*(zm-zm0) : 0.0);
            }
            else if( zm < 0.5 )
            {
                psi = Math.log(zm/zm0) + 5.0*(zm-zm0);
            }
            else if( zm < 10 )
            {
                psi = 8*Math.log(2*zm) + 4.25/zm - 1/(2*zm*zm) -
                           Math.log(2*zm0) - 5*zm0 - 4;
            }
            else
            {
                psi = 0.7585*zm + 8*Math.log(20.) - 11.165 -
                           Math.log(2*zm0) - 5*zm0;
            }
            u = this.Ust*psi/VKK;
        } else { // unstable stability
            zm = z/this.Lm;
            zm0 = Z0/this.Lm;

            psi = Math.pow(1-15*zm,0.25);
            psi0 = Math.pow(1-15*zm0,0.25);

            // The unstable profile uses x=(1-15 z/L)^(1/4) for both z and Z0.
            u1 = (psi0+1)*(psi0+1)*(psi0*psi0+1) * (zm/zm0);
            u1 = Math.log(u1/((psi+1)*(psi+1)*(psi*psi+1)));
            u = this.Ust*(2.*(Math.atan(psi) - Math.atan(psi0))+u1)/VKK;
        }

        // special rule for h < d0+6.*z0
        if( h1 < hh )
            u *= h1/hh; //limit. rules:(h=0,u=0) und (h=d0+6*z0,u=u)

        return u;
    }


    /**
     * Calculate the horizontal wind vector U(h) (u[m/s], R[deg]) at altitude h [m].
     * @param h altitude h (m), where the wind vector is calculated.
     * The result is saved in lastUu, lastRr.
     */
	public void calculateU(double h)
	{
		// local variables
		double		  hh, za, z, z1;
		double		  cz, sz, cp, sp, Az, wp, wm, p, q;	// for z >= H1
		double		  u, v, uu, rr, uz;							// wind results (polar and cartesian)

		// reset last input
		lastHh = Double.NaN;
        lastUx = Double.NaN;
        lastUy = Double.NaN;
        lastUu = Double.NaN;
        lastRr = Double.NaN;
		// Before init all results stay NaN. During init (uInit 0) calculation is allowed.
		if( uInit < 0 ) return;
		if( Z0 <= 0.0 || Ust <= 0.0 )
		{
			System.out.printf("invalid z0 or ust!");
			return;
		}

		// special: displacement height
		if( Interpolation )
		{
			hh = D0+6.0*Z0;
			// Heights below d0+6*z0 are clamped to 6*z0 above the displacement. z0=0.2 and d0=1.2
			// give a minimum z of 1.2.
			z  = (h  < hh ? hh - D0 : h  - D0);
			za = (Ha < hh ? hh - D0 : Ha - D0);
			z1 = (H1 < hh ? hh - D0 : H1 - D0);
		}
		else
		{
			hh = h;
			z = h;
			za = Ha;
			z1 = H1;
		}
		if( z < 0 )
		{
			System.out.printf("invalid z!");
			return;
		}

		// The layers are chosen by the raw height h against H1. The displaced heights z and z1 are
		// used only inside the formulas.
		if( h < H1 )
		{
			uz = getU1(h,true);
			// A tiny nonzero speed keeps a defined direction from atan2 instead of one decided by
			// signed zeros.
			if( uz == 0.0 ) uz = 1E-6;

			// In the lower layer the direction turns linearly with height at rate Aa. It equals
			// Alpha at the anemometer height za.
			u = uz*Math.cos(Aa*(z-za) + Alpha);
			v = uz*Math.sin(Aa*(z-za) + Alpha);
		} else {
			// At z = z1, Az is 0, so cz=1 and sz=0, and u,v reduce to Up*cp, Up*sp. That is the
			// lower-layer vector at H1, so speed and direction are continuous there. As z grows,
			// cz and sz decay like exp(-A(z-z1)), and the vector tends to a constant upper limit.
			cp = Math.cos(Aa*(z1-za) + Alpha);
			sp = Math.sin(Aa*(z1-za) + Alpha);
			Az = A*(z-z1);
			wp = (cp + sp);
			wm = (cp - sp);
			cz = Math.exp(-Az) * Math.cos(Az);
			sz = Math.exp(-Az) * Math.sin(Az);
			p = Upd*wp + Aa*Up*wm;
			q = Upd*wm - Aa*Up*wp;
			// The two branches mirror the turning sense for positive and negative Coriolis
			// parameter.
			if( Fcor > 0.0 )
			{
				u = Up*cp + 0.5/A * ( (1-cz)*p + sz*q );
				v = Up*sp + 0.5/A * ( (cz-1)*q + sz*p );
			} else {
				u = Up*cp + 0.5/A * ( (1-cz)*q + sz*p );
				v = Up*sp - 0.5/A * ( (cz-1)*p + sz*q );
			}

			// special rule for h < d0+6.0*z0
			if( h < hh )
			{
				// Keeps a nonzero scale so u,v keep their direction at ground level.
				if( h == 0.0 ) h = 1E-6;
				u *= h/hh; //limit. rules:(h=0,u=0) und (h=d0+6.*z0,u=u(h))
				v *= h/hh;
			}
		}

		// rotate results by Radd
		//  y
		//  ^   +  x aus W (Ra = 270, Radd=0)
		//  |  / Alpha
		//  | /
		//  ------> x
		if( Radd != 0.0 )
		{
			rr = Math.toRadians(Radd);
			uu = u * Math.cos(rr) - v * Math.sin(rr);
			double vv = u * Math.sin(rr) + v * Math.cos(rr);
			u = uu;
			v = vv;
		}

		// calculate wind speed and direction from cartesian coordinates u and v
		uu = Math.sqrt( u*u + v*v );
		// atan2(-u,-v) gives the direction the wind comes from, with x east and y north. u=1, v=0
		// gives 270 and u=0, v=1 gives 180, matching Alpha in setModelParameters.
		rr = Math.toDegrees( Math.atan2( -u, -v ) );
		if( rr < 0.0 ) rr += 360.0;

		lastHh = h;
		lastUx = u;
		lastUy = v;
		lastUu = uu;
		lastRr = rr;
		return;
	}



}
