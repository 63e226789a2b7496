/*
 * Serializable holder for a user's default booking preferences: a buddy phone with ring-back and
 * text-back flags, a default vehicle and payment type, account credentials and a credit card.
 */
package com.seldalio.conf;

import com.seldalio.common.CreditCard;

import java.io.Serializable;

public class Settings implements Serializable{
	/**
	 * A fixed serialVersionUID keeps stored instances readable after the class is recompiled.
	 */
	public static final long serialVersionUID	= 4421010770719522716L;
	public String           buddy_phone 			= null;
	public boolean          ring_back              = false;
	public boolean          text_back              = false;
	public String           def_vehicle_type       = "";
	/**
	 * -1 matches none of the PAYMENT_TYPE_* codes 0 to 2 in SeldalioDefs.
	 */
	public int              def_payment_type       = -1;
	public String           acc_name               = "";
	public String           acc_user_name          = "";
	public String           acc_user_pwd           = "";
	public boolean          buddyArriveText        = false;
	public boolean          buddyCompleteText      = false;
	public CreditCard       card              	= new CreditCard();
}
