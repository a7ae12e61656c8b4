/*
 * Reports the evaluation data for this device as fixed values: an evaluation end of zero
 * milliseconds and a fixed reason string, with no state and nothing read from elsewhere.
 */
package com.welnolio.im.android.touch;

/**
 * STAND-IN for the registration service, which this project does not have: it keeps the evaluation
 * data of this device. A device is evaluated only under a registration, and this stand-in holds
 * none: the evaluation period has ended (at the epoch) and the reason says so.
 */
public class EvaluationCustodian
{
	/**
	 * The absolute end of the evaluation period, in milliseconds since the epoch.
	 */
	public long getEvaluationPeriod()
	{
		// Zero is the epoch itself, so the end returned here always lies in the past.
		return 0;
	}

	public String getReasonInvalidDevice()
	{
		return "device not registered";
	}
}
