/*
 * Names the cache sections as enum constants, one per section.
 */
package com.raltalix.digivents.synchro;

public enum SezioneCache {
	SplashScreen,
	Sfondo,
	Tasti,
	Header,
	Banner,
	Contenuti,
	Repository,
	Agenda,
	Messaggi,
	LogoCredits,
	Font,
	SessioniCheckin,
	Utenti,
	Parametri,
	Beacon,
	ParamEvtUser,
	MyAgendaView
}
