package com.obmemex.pelsavex.voicemail;

/**
 * States of the voicemail application
 */
public enum VoiceAppState
{
	T_C_PENDING,

	HOME_NETWORK, // valid SIM and it is not roaming

	ROAMING_NETWORK, // valid SIM but it is roaming

	NO_NETWORK,

	NO_SIM_CARD, // No Sim Card

	CSL_SIM,

	NO_PCCW_SIM,

	CLIENT_TOO_OLD,

	TERMINATE
}
