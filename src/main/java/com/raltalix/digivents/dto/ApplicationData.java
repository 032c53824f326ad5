/*
 * Holds process-wide state in static fields: settings read from system properties, the session,
 * and the lists that ContentDownloader fills. The session getters first call GROUPS(), which on
 * its first call reads remembered groups, user, password and user id back from the user
 * preferences. The setters write those values back through keep while remembering is on. getEvento
 * and getParametriEvento load lazily when an event id is set, and the finders search only what is
 * held, giving null or an empty list when nothing is.
 */
package com.raltalix.digivents.dto;

import android.app.Application;

import com.raltalix.digivents.Utility;
import com.raltalix.digivents.synchro.ContentDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The app's global state, all static: settings, the session of the current user, and the lists
 * that ContentDownloader downloads, with their finders. X() reads and X(value) writes.
 */
public class ApplicationData {

	// ---- settings ----

	/** The server's base URL, ending in "/" (system property "app.baseUrl"). */
	public static String BASE_URL = System.getProperty("app.baseUrl", "http://127.0.0.1:8080/");
	/** The app's own API credentials, sent by IoUtils.login. */
	public static String API_USER = System.getProperty("app.apiUser", "eventapp");
	public static String API_PASSWORD = System.getProperty("app.apiPassword", "eventapp-key");
	/** Prefix of relative file paths (PDFs). */
	public static String PUBLIC_PAHT_URL = BASE_URL;
	public static boolean DEBUG = false;

	// ---- process state ----

	public static Application APPLICATION;
	/** Root of IoUtils' disk cache (the cache dir). */
	public static String FILES_DIR;
	/**
	 * Computed once when the class loads and upper-cased, so "it" becomes "IT"; a later change of
	 * the device language is not seen.
	 */
	public static String LINGUA = Locale.getDefault().getLanguage().toUpperCase();
	public static boolean LOGGED;
	public static boolean SHOW_ALERT_MONITOR_BEACON = true;

	// ---- session ----

	private static final String PREF_GROUPS = "__GROUPS__";
	/** Kept with the groups when they are remembered, for the silent login of a later run. */
	private static final String PREF_USER = "__USER__", PREF_PASSWORD = "__PASSWORD__", PREF_ID_USER = "__ID_USER__";
	/** Stands for "no date": USER_SCAD_PWD() and USER_CESS() never return null. */
	private static final Date NEVER = new Date(Long.MAX_VALUE);

	/**
	 * 0 means no event, and getEvento and getParametriEvento then load nothing.
	 */
	private static long idEvento;
	private static long idCliente;
	private static long idUser;
	private static String user;
	private static String password;
	private static String groups;
	/**
	 * Whether session values are also stored in the preferences. It is true only while groups are
	 * non-null and were set to be remembered, or were found stored.
	 */
	private static boolean remember;
	private static Date userScadPwd;
	private static Date userCess;
	private static Utente userFull;
	private static boolean beacon;
	/**
	 * Session ids of beacon check-ins, in a synchronized set, so that adds, clears and lookups
	 * from different threads each act on the whole set at once.
	 */
	private static final Set<Long> beaconLogins = Collections.synchronizedSet(new HashSet<Long>());

	public static long ID_EVENTO() {
		return idEvento;
	}

	public static void ID_EVENTO(long id) {
		idEvento = id;
	}

	/** Customer id of this build; 0 = every customer. */
	public static long ID_CLIENTE() {
		return idCliente;
	}

	public static long ID_USER() {
		// Runs the lazy load first, so a remembered user id is read before it is returned.
		GROUPS();
		return idUser;
	}

	public static void ID_USER(Long id) {
		// null becomes 0 in memory, but keep skips null values, so a stored id stays as it was.
		idUser = id == null ? 0 : id;
		keep(PREF_ID_USER, id == null ? null : id.toString());
	}

	public static String USER() {
		GROUPS();
		return user == null ? "unkwnown" : user;
	}

	public static void USER(String u) {
		user = u;
		keep(PREF_USER, u);
	}

	public static String PASSWORD() {
		GROUPS();
		return password == null ? "" : password;
	}

	public static void PASSWORD(String p) {
		password = p;
		keep(PREF_PASSWORD, p);
	}

	/** Stores a new value of the user while the groups are remembered. */
	private static void keep(String key, String value) {
		// Nothing is written when remembering is off, for a null value, or before APPLICATION is
		// set. So GROUPS(g, true) has to come before USER, PASSWORD and ID_USER for them to be
		// stored.
		if (remember && value != null && APPLICATION != null) {
			Utility.saveUserPreference(APPLICATION, key, value);
		}
	}

	/** Comma-separated group ids; null until a login ("" after a skipped one). Remembered ones come back with their user. */
	public static String GROUPS() {
		// Reads the preferences only while groups is null: once a value is held it is not read
		// again, and when nothing is stored every call tries again.
		if (groups == null && APPLICATION != null) {
			groups = Utility.loadUserPreference(APPLICATION, PREF_GROUPS);
			// Example: a stored "3,7" gives groups "3,7" and remember true, and the user, password
			// and id come back too, the id defaulting to "0" when missing.
			remember = groups != null;
			if (remember) {
				user = Utility.loadUserPreference(APPLICATION, PREF_USER);
				password = Utility.loadUserPreference(APPLICATION, PREF_PASSWORD);
				idUser = Long.parseLong(Utility.loadUserPreference(APPLICATION, PREF_ID_USER, "0"));
			}
		}
		return groups;
	}

	/** remember = true keeps the groups, and the user set after them, in the preferences too; false keeps them in memory only. */
	public static void GROUPS(String g, boolean remember) {
		groups = g;
		// The field stays false for null groups even when remembering was asked for.
		ApplicationData.remember = remember && g != null;
		if (APPLICATION != null) {
			// Uses the parameter, not the field: not remembering writes null over the stored
			// groups, and remembering null groups does too.
			Utility.saveUserPreference(APPLICATION, PREF_GROUPS, remember ? g : null);
			if (!remember) {
				// Forgetting also clears the stored user, password and id, so nothing of that user
				// is read back in a later run.
				for (String key : new String[] { PREF_USER, PREF_PASSWORD, PREF_ID_USER }) {
					Utility.saveUserPreference(APPLICATION, key, null);
				}
			}
		}
	}

	public static Date USER_SCAD_PWD() {
		return userScadPwd == null ? NEVER : userScadPwd;
	}

	public static void USER_SCAD_PWD(Date d) {
		userScadPwd = d;
	}

	public static Date USER_CESS() {
		return userCess == null ? NEVER : userCess;
	}

	public static void USER_CESS(Date d) {
		userCess = d;
	}

	public static Utente USER_FULL() {
		return userFull;
	}

	public static void USER_FULL(Utente u) {
		userFull = u;
	}

	public static boolean BEACON() {
		return beacon;
	}

	public static void BEACON(boolean b) {
		beacon = b;
	}

	public static void BEACONLOGIN(long idSessione) {
		// A set, so the same session added twice is kept once.
		beaconLogins.add(idSessione);
	}

	public static void BEACONLOGOUT() {
		// Clears every session, not only one.
		beaconLogins.clear();
	}

	public static boolean isBeaconLogged(long idSessione) {
		return beaconLogins.contains(idSessione);
	}

	// ---- downloaded lists ----

	private static Evento evento;
	/**
	 * Each list is null until ContentDownloader sets it; the getters that return a held list hand
	 * out the list itself.
	 */
	private static List<Evento> eventi;
	private static List<ParametroEvento> parametriEvento;
	private static List<Map<String, Object>> oggetti;
	private static List<Funzione> funzioni;
	private static List<TipoOggetto> gruppi;
	private static List<FsEntry> repository;
	private static List<Appuntamento> agende;
	private static List<SessioneCheckin> sessioniCheckin;
	private static List<CheckinMovimento> movimentiCheckin;
	private static List<Utente> utenti;
	private static List<Beacon> beacons;
	private static List<ParametroEvtUser> paramsEvtUser;
	private static List<MyAgendaView> myAgendaView;
	private static ProfileEditableFields editableFields;

	/** The current event; loaded when none is held (null when that fails). */
	public static Evento getEvento() {
		// A failed read is only printed; evento stays null and the next call tries again.
		if (evento == null && ID_EVENTO() > 0) {
			try {
				evento = ContentDownloader.readEvento();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return evento;
	}

	public static void setEvento(Evento e) {
		evento = e;
	}

	public static List<Evento> getEventi() {
		return eventi;
	}

	public static void setEventi(List<Evento> list) {
		eventi = list;
	}

	/** The event's parameters; loaded (which also sets ConfigConstants) when none are held. */
	public static List<ParametroEvento> getParametriEvento() {
		// As in getEvento, a failure leaves the list null, and the next call tries again.
		if (parametriEvento == null && ID_EVENTO() > 0) {
			try {
				parametriEvento = ContentDownloader.readParametriEvento();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return parametriEvento;
	}

	public static void setParametriEvento(List<ParametroEvento> list) {
		parametriEvento = list;
		// Clearing it is what makes getEditableFields build a new one for the new parameters.
		editableFields = null;
	}

	public static void setOggetti(List<Map<String, Object>> list) {
		oggetti = list;
	}

	public static List<Funzione> getFunzioni() {
		return funzioni;
	}

	public static void setFunzioni(List<Funzione> list) {
		funzioni = list;
	}

	public static List<TipoOggetto> getGruppi() {
		return gruppi;
	}

	public static void setGruppi(List<TipoOggetto> list) {
		gruppi = list;
	}

	public static void setRepository(List<FsEntry> list) {
		repository = list;
	}

	public static void setAgende(List<Appuntamento> list) {
		agende = list;
	}

	public static List<SessioneCheckin> getSessioniCheckin() {
		// The empty list for null is new on each call, so adding to it stores nothing.
		return sessioniCheckin == null ? new ArrayList<SessioneCheckin>() : sessioniCheckin;
	}

	public static void setSessioniCheckin(List<SessioneCheckin> list) {
		sessioniCheckin = list;
	}

	public static void setMovimentiCheckin(List<CheckinMovimento> list) {
		movimentiCheckin = list;
	}

	/** The event's users (read only when NETWORKING is on); never null. */
	public static List<Utente> getUtenti() {
		return utenti == null ? new ArrayList<Utente>() : utenti;
	}

	public static void setUtenti(List<Utente> list) {
		utenti = list;
	}

	public static List<Beacon> getBeacons() {
		return beacons;
	}

	public static void setBeacons(List<Beacon> list) {
		beacons = list;
	}

	public static List<ParametroEvtUser> getParamsEvtUser() {
		return paramsEvtUser == null ? new ArrayList<ParametroEvtUser>() : paramsEvtUser;
	}

	public static void setParamsEvtUser(List<ParametroEvtUser> list) {
		paramsEvtUser = list;
	}

	public static List<MyAgendaView> getMyAgendaView() {
		return myAgendaView;
	}

	public static void setMyAgendaView(List<MyAgendaView> list) {
		myAgendaView = list;
	}

	/** Made once per set of event parameters, so its flags start from ConfigConstants.PROFILE_EDITABLE. */
	public static ProfileEditableFields getEditableFields() {
		if (editableFields == null) {
			editableFields = new ProfileEditableFields();
		}
		return editableFields;
	}

	// ---- finders ----

	public static Map<String, Object> findOggetto(long id) {
		if (oggetti != null) {
			for (Map<String, Object> o : oggetti) {
				// Only a Long "Id" can match; an Integer or missing one is passed over.
				if (o.get("Id") instanceof Long && (Long) o.get("Id") == id) {
					return o;
				}
			}
		}
		return null;
	}

	/** A new list of the objects of that type (matched on "IdTipoOggetto"). */
	public static List<Map<String, Object>> findOggetto(TipoOggetto to) {
		final List<Map<String, Object>> res = new ArrayList<Map<String, Object>>();
		if (oggetti != null) {
			for (Map<String, Object> o : oggetti) {
				// to must not be null; the type is matched on its getIdTipoOggetto, and again only
				// a Long value can match.
				if (o.get("IdTipoOggetto") instanceof Long && (Long) o.get("IdTipoOggetto") == to.getIdTipoOggetto()) {
					res.add(o);
				}
			}
		}
		return res;
	}

	public static TipoOggetto findTipoOggetto(long idTipoOggetto) {
		if (gruppi != null) {
			for (TipoOggetto to : gruppi) {
				if (to.getIdTipoOggetto() == idTipoOggetto) {
					return to;
				}
			}
		}
		return null;
	}

	/** By TipoOggetto.getId(): first the types attached to the functions, then the groups. */
	public static TipoOggetto findTipoOggettoById(long id) {
		if (funzioni != null) {
			for (Funzione f : funzioni) {
				// Each function's getTipiOggetto list is walked with no null check, so it must not
				// be null.
				for (TipoOggetto to : f.getTipiOggetto()) {
					if (to.getId() == id) {
						return to;
					}
				}
			}
		}
		if (gruppi != null) {
			for (TipoOggetto to : gruppi) {
				if (to.getId() == id) {
					return to;
				}
			}
		}
		return null;
	}

	public static Funzione findFunzione(long id) {
		if (funzioni != null) {
			for (Funzione f : funzioni) {
				if (f.getId() == id) {
					return f;
				}
			}
		}
		return null;
	}

	/** The functions shown on the home screen, by Ordine. */
	public static List<Funzione> findFunzioniHome() {
		// A copy is sorted, so the held list keeps its order. Collections.sort is stable, so
		// functions with equal Ordine keep their original order.
		final List<Funzione> res = funzioni == null ? new ArrayList<Funzione>() : new ArrayList<Funzione>(funzioni);
		Collections.sort(res, new Comparator<Funzione>() {
			@Override
			public int compare(Funzione a, Funzione b) {
				return Long.compare(a.getOrdine(), b.getOrdine());
			}
		});
		return res;
	}

	/** A new list of the appointments of that object type. */
	public static List<Appuntamento> findAgenda(long idTipoOggetto) {
		final List<Appuntamento> res = new ArrayList<Appuntamento>();
		if (agende != null) {
			for (Appuntamento a : agende) {
				if (a.getIdTipoOggetto() == idTipoOggetto) {
					res.add(a);
				}
			}
		}
		return res;
	}

	public static Appuntamento findAppuntamentoInAgenda(long id) {
		if (agende != null) {
			for (Appuntamento a : agende) {
				if (a.getId() == id) {
					return a;
				}
			}
		}
		return null;
	}

	public static SessioneCheckin findSessioneCheckin(long id) {
		// Goes through getSessioniCheckin, so a null list is searched as an empty one.
		for (SessioneCheckin s : getSessioniCheckin()) {
			if (s.getId() == id) {
				return s;
			}
		}
		return null;
	}

	/** Active sessions, inside their validity dates, that have a beacon UUID. */
	public static List<SessioneCheckin> getSessioniAttiveCheckinBeacon() {
		final List<SessioneCheckin> res = new ArrayList<SessioneCheckin>();
		final Date now = new Date();
		for (SessioneCheckin s : getSessioniCheckin()) {
			try {
				// A null or malformed UUID throws, and the session is skipped.
				UUID.fromString(s.getBeaconsUuid());
			} catch (Exception e) {
				continue;
			}
			// Both bounds count as inside: at exactly ValidoDal or ValidoAl the session is kept,
			// and a missing bound leaves that side open.
			if (s.isStato() && (s.getValidoDal() == null || !now.before(s.getValidoDal()))
					&& (s.getValidoAl() == null || !now.after(s.getValidoAl()))) {
				res.add(s);
			}
		}
		return res;
	}

	public static Beacon findBeacon(String uuid, int major, int minor) {
		if (beacons != null) {
			for (Beacon b : beacons) {
				// The UUID is compared ignoring case; beacons with no UUID never match.
				if (b.getUuid() != null && b.getUuid().equalsIgnoreCase(uuid) && b.getMajor() == major && b.getMinor() == minor) {
					return b;
				}
			}
		}
		return null;
	}

	/** The entry whose PathFisico or PathCompleto is path, as a one-element list (empty if none). */
	public static List<FsEntry> findFsEntry(String path) {
		final List<FsEntry> res = new ArrayList<FsEntry>();
		final FsEntry e = findFsEntry(repository, path, 0);
		if (e != null) {
			res.add(e);
		}
		return res;
	}

	/** 0 gives the root list; another id the entry with that id, as a one-element list. */
	public static List<FsEntry> findFsEntry(long idParent) {
		if (idParent == 0) {
			// The held root list itself is returned, not a copy, so changes to it change the
			// repository.
			return repository == null ? new ArrayList<FsEntry>() : repository;
		}
		final List<FsEntry> res = new ArrayList<FsEntry>();
		final FsEntry e = findFsEntry(repository, null, idParent);
		if (e != null) {
			res.add(e);
		}
		return res;
	}

	private static FsEntry findFsEntry(List<FsEntry> list, String path, long id) {
		if (list != null) {
			for (FsEntry e : list) {
				// Searches depth first, each entry before its children; the path is matched when
				// given, the id otherwise.
				if (path != null ? path.equals(e.getPathFisico()) || path.equals(e.getPathCompleto()) : e.getId() == id) {
					return e;
				}
				final FsEntry found = findFsEntry(e.getEntries(), path, id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// ---- my agenda ----

	public static MyAgendaView findSessionInMyAgenda(long idAppuntamento) {
		if (myAgendaView != null) {
			for (MyAgendaView m : myAgendaView) {
				// Only TYPE_AGENDA rows count, so a row of another type with the same object id is
				// never found.
				if (m.getTypeMyAgenda() == MyAgendaView.TYPE_AGENDA && m.getIdObject() == idAppuntamento) {
					return m;
				}
			}
		}
		return null;
	}

	/** Adds the appointment to the local agenda of the user and returns the new row. */
	public static MyAgendaView addSessionToMyAgenda(Appuntamento a) {
		if (myAgendaView == null) {
			myAgendaView = new ArrayList<MyAgendaView>();
		}
		final MyAgendaView m = new MyAgendaView();
		m.setIdObject(a.getId());
		// ID_USER() also triggers the lazy load of a remembered user.
		m.setIdUtente(ID_USER());
		m.setTypeMyAgenda(MyAgendaView.TYPE_AGENDA);
		m.setStartDate(a.getDataOra());
		// With no end time, the row ends when it starts.
		m.setEndDate(a.getDataOraFine() != null ? a.getDataOraFine() : a.getDataOra());
		myAgendaView.add(m);
		return m;
	}

	/** Removes the appointment from the local agenda; true if it was there. */
	public static boolean removeSessionFromMyAgenda(long idAppuntamento) {
		boolean removed = false;
		MyAgendaView m;
		// Every row for that appointment is removed, duplicates included. With no agenda held the
		// search returns null and nothing is tried.
		while ((m = findSessionInMyAgenda(idAppuntamento)) != null) {
			removed = myAgendaView.remove(m);
		}
		return removed;
	}
}
