package de.lornerio.meteo;

/**
 * Abstract boundary-layer profile of wind and turbulence.
 *
 */
public abstract class BLProfile
{
	/** Initialize the profile; must be called if one of the parameters has been changed. */
	public abstract void init();

	/** Get horizontal wind speed U at altitude h [m s-1]. */
	public abstract double getU(double h);

	/** Get wind direction R at altitude h [deg]. */
	public abstract double getR(double h);

	/** Get actual friction velocity u* [ms-1]. */
	public abstract double getUst();

	/** Get some kind of name or id for trace files. */
	public abstract String getName();

	/** Get info about profile parameters. */
	public abstract String getInfo();

	/** Get the mixing height. */
	public abstract double getHm();

	/** Get standard deviation sigma_u of the wind velocity at height h [m s-1]. */
	public abstract double getSu(double h);

	/** Get standard deviation sigma_v of the wind velocity at height h [m s-1]. */
	public abstract double getSv(double h);

	/** Get standard deviation sigma_w of the wind velocity at height h [m s-1]. */
	public abstract double getSw(double h);

	/** Get exchange coefficient K_u at height h [m2 s-1]. */
	public abstract double getKu(double h);

	/** Get exchange coefficient K_v at height h [m2 s-1]. */
	public abstract double getKv(double h);

	/** Get exchange coefficient K_w at height h [m2 s-1]. */
	public abstract double getKw(double h);

	/** Get Lagrange time-scale T_u at height h [s]. */
	public abstract double getTu(double h);

	/** Get Lagrange time-scale T_v at height h [s]. */
	public abstract double getTv(double h);

	/** Get Lagrange time-scale T_w at height h [s]. */
	public abstract double getTw(double h);
}
