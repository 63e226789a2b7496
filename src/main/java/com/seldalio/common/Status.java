/*
 * Serializable holder of job, status, vehicle, driver and position fields, with -1 as the starting
 * status, next stop and eta.
 */
package com.seldalio.common;

import java.io.Serializable;
import java.util.List;

public class Status implements Serializable
{
	private static final long serialVersionUID = -5703090578523726705L;
	
	/**
	 * Starts null, as does driverImage, while the other string fields start as empty strings.
	 */
	public List<Integer> route = null;
	public int job = 0;
	public int status = -1;
	public String statusString = "";
	public String vehicle = "";
	public String driverBadge = "";
	public String driverPhone = "";
	public String driverImage;
	public int nextStop = -1;
	public int eta = -1;	
	public double latitude;
	public double longitude;
	public String vehicleReg = "";
	public double precision = 0 ;
}
