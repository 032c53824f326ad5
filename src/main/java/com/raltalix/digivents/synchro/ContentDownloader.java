/*
 * Downloads an event's data as XML from an export endpoint, parses it with SAX into DTO lists or
 * key/value maps, and stores the results in the static state of ApplicationData and
 * ConfigConstants. Most readers build a query URL from ApplicationData (base URL, event id,
 * language, groups) and ask CacheControl whether the local copy may be used. They pass that flag
 * to readObjectData or readMapData, which both go through readData, then call aggiornaCache once
 * the result is built. downloadAll runs the readers in a fixed order: event and parameters first,
 * then objects, then the rest, either sequentially or on ten threads. Authentication parses the
 * login reply and moves push channel subscriptions to the user's groups.
 */
package com.raltalix.digivents.synchro;

import android.graphics.Point;
import android.util.Log;

import com.garvezo.pushnotifications.PushManager;
import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.ApplicationData;
import com.raltalix.digivents.dto.Appuntamento;
import com.raltalix.digivents.dto.Beacon;
import com.raltalix.digivents.dto.CheckinMovimento;
import com.raltalix.digivents.dto.Evento;
import com.raltalix.digivents.dto.FsEntry;
import com.raltalix.digivents.dto.Funzione;
import com.raltalix.digivents.dto.MyAgendaView;
import com.raltalix.digivents.dto.ParametroEvento;
import com.raltalix.digivents.dto.ParametroEvtUser;
import com.raltalix.digivents.dto.SessioneCheckin;
import com.raltalix.digivents.dto.TipoOggetto;
import com.raltalix.digivents.dto.UserExtra;
import com.raltalix.digivents.dto.Utente;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xml.sax.ContentHandler;

/**
 * Holds only static members and keeps shared state in static fields, so every reader sees what
 * earlier readers stored in ApplicationData and ConfigConstants.
 */
public class ContentDownloader
{

	/**
	 * Private so the class cannot be instantiated; every entry point is static.
	 */
	private ContentDownloader()
	{
		super();
	}

	/**
	 * Every URL that embeds the event id goes through here, so a missing event fails before any
	 * network access. For example, an id of 0 throws IllegalStateException with "Id evento non
	 * valido: 0".
	 */
	private static long getIdEvento()
	{
		final long id = ApplicationData.ID_EVENTO();
		if (id <= 0)
		{
			throw new IllegalStateException("Id evento non valido: " + id);
		}
		return id;
	}

	/**
	 * Memoized section-to-date table from the last non-local readCache call. Null means the next
	 * readCache(false) must fetch it again; downloadAll clears it before and after each round.
	 */
	public static Map<SezioneCache, Date> cache = null;

	/**
	 * Returns each cache section's last update date. With alwaysLocale false and a memoized map
	 * present, that map is returned without I/O. Otherwise the CacheControl table is read and
	 * converted row by row. Only a read with alwaysLocale false replaces the memoized map, so a
	 * local-only read never overwrites it.
	 */
	public static Map<SezioneCache, Date> readCache(boolean alwaysLocale) throws Exception
	{

		Map<SezioneCache, Date> cache = null;
		if (!alwaysLocale && ContentDownloader.cache != null)
		{
			cache = ContentDownloader.cache;
		}
		else
		{

			final String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento()
					+ "&Tipo=CacheControl" + "&Lingua=IT";

			// With no network the local copy is forced whatever the argument says; with a network
			// the argument decides. readMapData retries remotely only when a local parse fails.
			final List<Map<String, Object>> table = readMapData(url, !IoUtils.isNetworkConnected() ? true : alwaysLocale);
			cache = new HashMap<SezioneCache, Date>();
			if (table != null)
			{
				for (Map<String, Object> m : table)
				{
					final String sezione = (String) m.get("Sezione");
					final Date ultAgg = (Date) m.get("UltimoAggiornamento");

					// An unknown section name makes valueOf throw, and so does a null one. The
					// exception is printed and only that row is skipped, so one bad row does not
					// lose the others.
					try
					{
						cache.put(SezioneCache.valueOf(SezioneCache.class, sezione), ultAgg);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			if (!alwaysLocale)
				ContentDownloader.cache = cache;
		}
		return cache;
	}

	/**
	 * Refreshes all event content. With singleThread, each reader runs in turn and the lists are
	 * stored together at the end. Otherwise the event, parameters and objects load first, and the
	 * remaining sections then load on ten threads that each store their own result.
	 */
	public static void downloadAll(final boolean singleThread, boolean reloadEvent)
	{
		try
		{
			// Clearing the memoized table makes readCache fetch fresh section dates for this round
			// instead of returning the map from an earlier one.
			cache = null;
			if (singleThread)
			{
				// The event and parameters must be stored first: readRepository reads
				// ApplicationData.getEvento(), and the parameters set ConfigConstants flags such
				// as NETWORKING that later readers test.
				ApplicationData.setEvento(ContentDownloader.readEvento());
				ApplicationData.setParametriEvento(ContentDownloader.readParametriEvento());
				// Objects are stored before functions, groups and agendas are read, because those
				// readers resolve object ids through ApplicationData.findOggetto.
				List<Map<String, Object>> ogg = readOggetti();
				ApplicationData.setOggetti(ogg);
				List<Funzione> fun = readFunzioni();
				List<FsEntry> rep = readRepository();
				List<Appuntamento> age = readAgende();
				List<SessioneCheckin> ses = readSessioniCheckin();
				List<CheckinMovimento> mov = readMovimentiCheckin();
				List<Utente> ute = readUtenti();
				List<Beacon> beacons = readBeacons();
				List<ParametroEvtUser> paramsEvtUser = readParamEvtUser();
				ApplicationData.setFunzioni(fun);

				ApplicationData.setGruppi(readGruppi());
				ApplicationData.setRepository(rep);
				ApplicationData.setAgende(age);
				// Called only after setAgende, because readMyAgendaView drops entries that
				// findAppuntamentoInAgenda cannot find in the stored agendas.
				ApplicationData.setMyAgendaView(readMyAgendaView());
				ApplicationData.setSessioniCheckin(ses);
				ApplicationData.setMovimentiCheckin(mov);
				ApplicationData.setUtenti(ute);
				ApplicationData.setBeacons(beacons);
				ApplicationData.setParamsEvtUser(paramsEvtUser);
			}
			else
			{
				// Only for the event whose id equals 222, the stored credentials are
				// re-authenticated before downloading, so the group-filtered URLs below use the
				// groups from the new reply.
				if (ApplicationData.ID_EVENTO() == 222)
				{
					final String user = ApplicationData.USER();
					final String pass = ApplicationData.PASSWORD();
					// Skipped when the stored user equals the literal "unkwnown"
					// (case-insensitive) or the stored password is empty.
					if (!user.equalsIgnoreCase("unkwnown") && pass.length() > 0)
					{
						final Object res = ContentDownloader.authenticateUser(user, pass, "");
						if (res != null)
						{
							// authenticateUser can also return a Boolean, from its ASSIFIERA
							// branch. The instanceof test ensures that only a parsed AuthRes
							// updates the login state.
							if (res instanceof AuthRes)
							{
								final AuthRes ar = (AuthRes) res;
								ApplicationData.LOGGED = true;
								ApplicationData.GROUPS(ar.getGroups(), true);
								ApplicationData.USER(user);
								ApplicationData.ID_USER(ar.getIdUser());
								ApplicationData.USER_SCAD_PWD(ar.getScadenzaPassword());
								ApplicationData.USER_CESS(ar.getCessazioneUtente());
							}
						}
					}
				}

				// With reloadEvent false, the event and parameters already in ApplicationData are
				// reused and only the content below is refreshed.
				if (reloadEvent)
				{
					ApplicationData.setEvento(ContentDownloader.readEvento());
					ApplicationData.setParametriEvento(ContentDownloader.readParametriEvento());
				}
				// Loaded on the calling thread before any worker starts, because the funzioni,
				// Gruppi and agende threads look objects up by id.
				ApplicationData.setOggetti(ContentDownloader.readOggetti());
				// Each worker runs one reader and stores its result. Exceptions are swallowed, so
				// a failing section keeps whatever ApplicationData held before and does not stop
				// the other threads.
				final Thread[] threads = new Thread[10];
				threads[0] = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							ApplicationData.setFunzioni(ContentDownloader.readFunzioni());
						}
						catch (Exception e)
						{
						}
					}
				});
				threads[0].setName("funzioni");
				threads[1] = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							ApplicationData.setGruppi(ContentDownloader.readGruppi());
						}
						catch (Exception e)
						{
						}
					}
				});
				threads[1].setName("Gruppi");
				threads[2] = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							ApplicationData.setRepository(ContentDownloader.readRepository());
						}
						catch (Exception e)
						{
						}
					}
				});
				threads[2].setName("repository");
				threads[3] = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							ApplicationData.setAgende(ContentDownloader.readAgende());
						}
						catch (Exception e)
						{
						}
					}
				});
				threads[3].setName("agende");
				threads[4] = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							ApplicationData.setSessioniCheckin(ContentDownloader.readSessioniCheckin());
						}
						catch (Exception e)
						{
						}
					}
				});
				threads[4].setName("sessioni_checkin");
				threads[5] = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							// Waits for the sessions thread because readMovimentiCheckin does
							// anything only when ApplicationData.BEACON() is true, and
							// readSessioniCheckin is what sets it.
							threads[4].join();
							ApplicationData.setMovimentiCheckin(ContentDownloader.readMovimentiCheckin());
						}
						catch (Exception e)
						{
						}
					}
				});
				threads[5].setName("movimenti_checkin");
				threads[6] = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							ApplicationData.setUtenti(ContentDownloader.readUtenti());
						}
						catch (Exception e)
						{
						}
					}
				});
				threads[6].setName("utenti");
				threads[7] = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							ApplicationData.setBeacons(ContentDownloader.readBeacons());
						}
						catch (Exception e)
						{
						}
					}
				});
				threads[7].setName("beacons");
				threads[8] = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							// Waits for the agende thread so that readMyAgendaView filters its
							// agenda entries against the freshly stored appointments.
							threads[3].join();
							ApplicationData.setMyAgendaView(ContentDownloader.readMyAgendaView());
						}
						catch (Exception e)
						{
						}
					}
				});
				threads[8].setName("my_agenda_view");

				threads[9] = new Thread(new Runnable()
				{
					public void run()
					{
						try
						{
							ApplicationData.setParamsEvtUser(ContentDownloader.readParamEvtUser());
						}
						catch (Exception e)
						{
						}
					}
				});
				threads[9].setName("params_evt_user");

				// Threads start in index order, so threads 3 and 4 are already started when
				// threads 5 and 8 join them. Joining a thread that was never started would return
				// at once.
				for (int i = 0; i < threads.length; i++)
				{
					threads[i].start();
				}

				// wait until every download thread has finished
				boolean downloading = true;
				// Each pass stops at the first thread still alive. The loop ends only after a full
				// pass finds none alive, re-checking every 200 ms. For example, if thread 2 is
				// still running, the pass breaks there, sleeps, and rescans from thread 0.
				while (downloading)
				{
					for (int i = 0; i < threads.length; i++)
					{
						downloading = threads[i].isAlive();
						if (downloading)
						{
							break;
						}
					}
					Thread.sleep(200);
				}
			}
			// Cleared again so that later readCache(false) calls fetch the dates recorded after
			// this round.
			cache = null;
		}
		catch (Exception e)
		{
			// An exception on the sequential or setup path skips every remaining step. It is only
			// printed and never reaches the caller.
			e.printStackTrace();
		}
	}

	/**
	 * Lists the visible events, optionally filtered by client id and by the generic-app flag. A
	 * remote read is tried first. If it throws, the local copy is tried. If that also throws, or
	 * the first read returned null, a final remote read runs, and its exception propagates.
	 */
	public static List<Evento> readEventi() throws Exception
	{
		String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&Tipo=Evento&Visibile=True&Lingua="
				+ ApplicationData.LINGUA;
		// The client filter is added only for ids from 1 to 999998; 0, negative values and 999999
		// or more list events without it.
		if (ApplicationData.ID_CLIENTE() > 0 && ApplicationData.ID_CLIENTE() < 999999)
		{
			url += "&IdCliente=" + ApplicationData.ID_CLIENTE();
		}
		if (ConfigConstants.APP_GENERICA)
		{
			url += "&VisibleInGenericApp=True";
		}

		Object obj = null;

		try
		{
			obj = readObjectData(new ObjectContentHandler(Evento.class), url, false);
		}
		catch (Exception e)
		{
			try
			{
				obj = readObjectData(new ObjectContentHandler(Evento.class), url, true);
			}
			catch (Exception e0)
			{

			}
		}

		if (obj == null)
		{
			obj = readObjectData(new ObjectContentHandler(Evento.class), url, false);
		}

		return (List<Evento>) obj;
	}

	/**
	 * Reads the beacons visible to the current groups, taking the local copy when CacheControl
	 * allows it.
	 */
	public static List<Beacon> readBeacons() throws Exception
	{

		String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento() + "&Tipo=Beacon"
				+ "&Lingua=" + ApplicationData.LINGUA;

		url += "&Gruppo=" + ApplicationData.GROUPS();

		final CacheResult cacheResult = CacheControl.getInstance().isCacheBeaconOk();

		return (List<Beacon>) readObjectData(new ObjectContentHandler(Beacon.class), url, cacheResult.isUseCache());
	}

	/**
	 * Reads the per-user event parameters for the current groups, using the CacheControl flag to
	 * choose between the local and remote copy.
	 */
	public static List<ParametroEvtUser> readParamEvtUser() throws Exception
	{

		String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento()
				+ "&Tipo=ParametriEvtUser" + "&Lingua=" + ApplicationData.LINGUA;

		url += "&Gruppo=" + ApplicationData.GROUPS();

		final CacheResult cacheResult = CacheControl.getInstance().isCacheParamsEvtUserOk();

		return (List<ParametroEvtUser>) readObjectData(new ObjectContentHandler(ParametroEvtUser.class), url, cacheResult.isUseCache());
	}

	/**
	 * Always reads remotely for the given user id, which need not be the logged-in user.
	 */
	public static List<UserExtra> readUserExtraView(long idUser) throws Exception
	{

		String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento()
				+ "&Tipo=EvtUserExtraView" + "&Lingua=" + ApplicationData.LINGUA;

		url += "&IdEvtUser=" + idUser;

		return (List<UserExtra>) readObjectData(new ObjectContentHandler(UserExtra.class), url, false);
	}

	/**
	 * Reads the appointments for the current groups, then attaches to each one the object maps
	 * named in its comma-separated id list.
	 */
	public static List<Appuntamento> readAgende() throws Exception
	{

		String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento() + "&Tipo=Incontro"
				+ "&Lingua=" + ApplicationData.LINGUA;

		url += "&Gruppo=" + ApplicationData.GROUPS();

		final CacheResult cacheResult = CacheControl.getInstance().isCacheAgendaOk();

		final List<Appuntamento> appuntamenti = (List<Appuntamento>) readObjectData(new ObjectContentHandler(Appuntamento.class), url, cacheResult.isUseCache());
		for (Appuntamento f : appuntamenti)
		{
			if (f.getNumeroOggettiAssociati() > 0)
			{
				// For example, "12,40" leads to two findOggetto lookups appended in that order.
				// Any non-numeric part, such as one with a space, makes parseLong throw, which
				// aborts the whole read before the cache is updated.
				final String ids[] = f.getIdOggettiAssociati().split(",");
				for (String id : ids)
				{
					f.getOggetti().add(ApplicationData.findOggetto(Long.parseLong(id)));
				}
			}
		}
		// Reached only after every appointment is resolved, so an exception above leaves the cache
		// state untouched.
		CacheControl.getInstance().aggiornaCache(cacheResult);
		return appuntamenti;
	}

	/**
	 * Returns an empty list without any I/O when networking is disabled by the event parameters.
	 */
	public static List<Utente> readUtenti() throws Exception
	{
		if (ConfigConstants.NETWORKING)
		{

			String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento() + "&Tipo=EvtUser"
					+ "&Lingua=" + ApplicationData.LINGUA;

			url += "&Gruppo=" + ApplicationData.GROUPS();

			final CacheResult cacheResult = CacheControl.getInstance().isCacheUtentiOk();

			final List<Utente> utenti = (List<Utente>) readObjectData(new ObjectContentHandler(Utente.class), url, cacheResult.isUseCache());
			// The logged-in user's own record is stored as USER_FULL. If no id matches, USER_FULL
			// is left as it was.
			for (Utente u : utenti)
			{
				if (u.getId() == ApplicationData.ID_USER())
				{
					ApplicationData.USER_FULL(u);
					break;
				}
			}
			CacheControl.getInstance().aggiornaCache(cacheResult);
			return utenti;
		}
		else
		{
			return new ArrayList<Utente>();
		}
	}

	/**
	 * Reads the check-in sessions and switches beacon mode on when at least one session carries a
	 * beacon UUID.
	 */
	public static List<SessioneCheckin> readSessioniCheckin() throws Exception
	{

		String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento() + "&Tipo=CheckInSessione"
				+ "&Lingua=" + ApplicationData.LINGUA;

		url += "&Gruppo=" + ApplicationData.GROUPS();

		final CacheResult cacheResult = CacheControl.getInstance().isCacheSessioniCheckinOk();

		final List<SessioneCheckin> sessioni = (List<SessioneCheckin>) readObjectData(new ObjectContentHandler(SessioneCheckin.class), url, cacheResult.isUseCache());
		if (sessioni != null)
		{
			for (SessioneCheckin s : sessioni)
			{
				// UUID.fromString throws for a malformed or null value, so the first well-formed
				// UUID sets BEACON(true) and stops the scan. Nothing here ever sets it back to
				// false.
				try
				{
					UUID.fromString(s.getBeaconsUuid());
					ApplicationData.BEACON(true);
					break;
				}
				catch (Exception e)
				{

				}
			}
		}
		CacheControl.getInstance().aggiornaCache(cacheResult);
		return sessioni;
	}

	/**
	 * Returns null when no user is logged in (id 0 or less). Otherwise it reads that user's
	 * personal agenda view and drops agenda-type entries whose appointment is not among the stored
	 * agendas.
	 */
	public static List<MyAgendaView> readMyAgendaView() throws Exception
	{
		List<MyAgendaView> myAgendaView = null;

		if (ApplicationData.ID_USER() <= 0)
		{
			myAgendaView = null;
		}
		else
		{

			String url = ApplicationData.BASE_URL + "Export.ashx";
			url += "?ReleaseParserEngine=3";
			url += "&IdEvento=" + getIdEvento();
			url += "&Tipo=MyAgendaView";
			url += "&Lingua=" + ApplicationData.LINGUA;
			url += "&IdUtente=" + ApplicationData.ID_USER();

			final CacheResult cacheResult = CacheControl.getInstance().isCacheMyAgendaViewOk();

			myAgendaView = (List<MyAgendaView>) readObjectData(new ObjectContentHandler(MyAgendaView.class), url, cacheResult.isUseCache());
			CacheControl.getInstance().aggiornaCache(cacheResult);

			// The list is walked backwards so that removing index i does not shift entries still
			// to be visited. For example, with three entries, removing index 2 leaves indexes 0
			// and 1 unchanged.
			for (int i = myAgendaView.size() - 1; i >= 0; i--)
			{
				if (myAgendaView.get(i).getTypeMyAgenda() == MyAgendaView.TYPE_AGENDA)
				{
					Appuntamento app = ApplicationData.findAppuntamentoInAgenda(myAgendaView.get(i).getIdObject());
					if (app == null)
					{
						myAgendaView.remove(i);
					}
				}
			}
		}
		return myAgendaView;
	}

	/**
	 * Reads check-in movements only in beacon mode with a logged-in user, always remotely. Any
	 * other case returns an empty list without changing the beacon login state.
	 */
	public static List<CheckinMovimento> readMovimentiCheckin() throws Exception
	{
		List<CheckinMovimento> resp = null;
		if (ApplicationData.BEACON() && ApplicationData.ID_USER() > 0)
		{
			String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento()
					+ "&Tipo=CheckInMovimento" + "&Lingua=" + ApplicationData.LINGUA;

			url += "&IdEvtUser=" + ApplicationData.ID_USER();

			Object obj = readObjectData(new ObjectContentHandler(CheckinMovimento.class), url, false);
			// All beacon sessions are logged out first, then every movement's session is logged in
			// again, so the state ends up matching the downloaded list.
			ApplicationData.BEACONLOGOUT();
			resp = (List<CheckinMovimento>) obj;
			for (CheckinMovimento m : resp)
			{
				ApplicationData.BEACONLOGIN(m.getIdSessione());
			}
		}
		else
		{
			resp = new ArrayList<CheckinMovimento>();
		}
		return resp;
	}

	/**
	 * Builds the folder tree in place. For each parent, every entry whose path equals the parent's
	 * physical path is appended to that parent's children, then the method recurses into those
	 * children. Children are appended and never replaced, so an entry whose path matches its own
	 * or an ancestor's physical path would recurse without end.
	 */
	private static void aggiungiFigli(final List<FsEntry> entries, List<FsEntry> padri)
	{
		for (FsEntry fs : padri)
		{
			for (FsEntry fsfiglo : entries)
			{
				if (fsfiglo.getPath().equals(fs.getPathFisico()))
				{
					fs.getEntries().add(fsfiglo);
				}
			}
			aggiungiFigli(entries, fs.getEntries());
		}
	}

	/**
	 * Reads the document repository for the current groups and returns only its root entries, each
	 * with its subtree attached by aggiungiFigli.
	 */
	public static List<FsEntry> readRepository() throws Exception
	{
		final CacheResult cacheResult = CacheControl.getInstance().isCacheRepositoryOk();

		String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento() + "&Tipo=Repository"
				+ "&Lingua=" + ApplicationData.LINGUA;

		url += "&Gruppo=" + ApplicationData.GROUPS();

		final List<FsEntry> entries = (List<FsEntry>) readObjectData(new ObjectContentHandler(FsEntry.class), url, cacheResult.isUseCache());
		// For example, with event id 15, LINGUA "EN" and languages "IT,EN", roots are entries
		// whose path ends in "/15/EN". The language test is a substring match on the
		// comma-separated string; when it fails, the first listed language is used. This requires
		// the event to be already stored.
		String basePath = "/" + getIdEvento() + "/";
		final String languages = ApplicationData.getEvento().getLanguages();
		if (languages.contains(ApplicationData.LINGUA))
		{
			basePath += ApplicationData.LINGUA;
		}
		else
		{
			basePath += languages.split(",")[0];
		}
		final List<FsEntry> padri = new ArrayList<FsEntry>();
		for (FsEntry fs : entries)
		{
			if (fs.getPath().endsWith(basePath))
			{
				padri.add(fs);
			}
		}
		aggiungiFigli(entries, padri);
		CacheControl.getInstance().aggiornaCache(cacheResult);
		return padri;
	}

	/**
	 * Reads the current event, sending the display size so the server can fit its images, then
	 * makes sure the splash, header and background images exist locally. It also sets ASK_PWD from
	 * the event's private flag.
	 */
	public static Evento readEvento() throws Exception
	{
		Evento evento = null;

		String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento() + "&Tipo=Evento"
				+ "&Lingua=" + ApplicationData.LINGUA;

		// 800x1280 is used only if the display size lookup throws.
		Point size = new Point();
		size.x = 800;
		size.y = 1280;
		try
		{
			size = Utility.getDisplaySize(null);
		}
		catch (Exception e)
		{

		}

		url += "&DEVICEWIDTH=" + size.x;
		url += "&DEVICEHEIGHT=" + size.y;

		CacheResult cacheResult[] = CacheControl.getInstance().isCacheEventoOk();
		boolean ok = true;
		// ok stays true only if every section permits the cache, because once it is false the
		// first branch keeps it false. For example, [true, false, true] gives false, while an
		// empty array leaves it true.
		for (CacheResult cr : cacheResult)
		{
			if (!ok || !cr.isUseCache())
			{
				ok = false;
			}
			else
			{
				ok = true;
			}
		}
		Object obj = readObjectData(new ObjectContentHandler(Evento.class), url, ok);
		if (obj != null)
		{
			// Takes the first parsed event; an empty list makes get(0) throw.
			evento = ((List<Evento>) obj).get(0);
			if (ok == false)
			{
				// On a stale read, only the images of the sections CacheControl marked stale are
				// downloaded again. Each section has its own try, so a failing image does not stop
				// the others.
				for (CacheResult cr : cacheResult)
				{
					if (!cr.isUseCache())
					{
						switch (cr.getSezione())
						{
						case SplashScreen:
							try
							{
								Log.d("DIGIVENTS-INIT", "LEGGO LO SPLASH " + evento.getSplashscreen());
								Utility.createDrawable(evento.getSplashscreen());
							}
							catch (Exception e)
							{
								Log.d("DIGIVENTS-INIT", "LEGGO LO SPLASH", e);
							}
							break;
						case Header:
							try
							{
								Log.d("DIGIVENTS-INIT", "LEGGO L'HEADER " + evento.getHeader1());
								Utility.createDrawable(evento.getHeader1());
								if (evento.getHeaderInterne() != null && evento.getHeaderInterne().trim().length() > 0)
								{
									Log.d("DIGIVENTS-INIT", "LEGGO L'HEADER INTERNO " + evento.getHeaderInterne());
									Utility.createDrawable(evento.getHeaderInterne());
								}
							}
							catch (Exception e)
							{
								Log.d("DIGIVENTS-INIT", "LEGGO L'HEADER", e);
							}
							break;
						case Sfondo:
							try
							{
								Log.d("DIGIVENTS-INIT", "LEGGO LO SFONDO " + evento.getSfondo());
								// The same extra argument 2 is passed to both drawableUrl and
								// createDrawable in this method, so the local check and the
								// download refer to the same image variant.
								Utility.createDrawable(evento.getSfondo(), 2);
								if (evento.getSfondoInterne() != null && evento.getSfondoInterne().trim().length() > 0)
								{
									Log.d("DIGIVENTS-INIT", "LEGGO SFONDO INTERNO " + evento.getSfondoInterne());
									Utility.createDrawable(evento.getSfondoInterne(), 2);
								}
							}
							catch (Exception e)
							{
								Log.d("DIGIVENTS-INIT", "LEGGO LO SFONDO", e);
							}
							break;
						default:
							break;
						}
					}
				}
			}
			else
			{
				// On a cached read, each image is downloaded only if its URL is not yet in the
				// local cache. A single try covers all of them, so the first failure skips the
				// images after it.
				try
				{
					boolean loc = IoUtils.isUrlInCache(Utility.drawableUrl(evento.getSplashscreen()));
					Log.d("DIGIVENTS-INIT", "CONTROLLO SE HO LO SPLASH IN LOCALE: " + loc);

					if (!loc)
					{
						Utility.createDrawable(evento.getSplashscreen());
					}

					loc = IoUtils.isUrlInCache(Utility.drawableUrl(evento.getHeader1()));
					Log.d("DIGIVENTS-INIT", "CONTROLLO SE HO HEADER IN LOCALE: " + loc);
					if (!loc)
					{
						Utility.createDrawable(evento.getHeader1());
					}
					if (evento.getHeaderInterne() != null && evento.getHeaderInterne().trim().length() > 0)
					{

						loc = IoUtils.isUrlInCache(Utility.drawableUrl(evento.getHeaderInterne()));
						Log.d("DIGIVENTS-INIT", "CONTROLLO SE HO HEADR INTERNE IN LOCALE: " + loc);

						if (!loc)
						{
							Utility.createDrawable(evento.getHeaderInterne());
						}
					}

					loc = IoUtils.isUrlInCache(Utility.drawableUrl(evento.getSfondo(), 2));
					Log.d("DIGIVENTS-INIT", "CONTROLLO SE HO SFONDO IN LOCALE: " + loc);

					if (!loc)
					{
						Utility.createDrawable(evento.getSfondo(), 2);
					}
					if (evento.getSfondoInterne() != null && evento.getSfondoInterne().trim().length() > 0)
					{
						loc = IoUtils.isUrlInCache(Utility.drawableUrl(evento.getSfondoInterne(), 2));
						Log.d("DIGIVENTS-INIT", "CONTROLLO SE HO SFONDO INTERNE IN LOCALE: " + loc);
						if (!loc)
						{
							Utility.createDrawable(evento.getSfondoInterne(), 2);
						}
					}
				}
				catch (Exception e)
				{
					Log.d("DIGIVENTS-INIT", "LEGGO LO SPLASH", e);
				}
			}
			// The whole section array is passed so that every section this read covered is updated
			// together.
			CacheControl.getInstance().aggiornaCache(cacheResult);
			ConfigConstants.ASK_PWD = evento.isEventoPrivato();
		}
		return evento;
	}

	/**
	 * Looks an event up by code, always remotely, and returns null when none matches. Unlike the
	 * other readEvento, a failing display size lookup here propagates.
	 */
	public static Evento readEvento(String code) throws Exception
	{

		String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&Codice=" + code + "&Tipo=Evento" + "&Lingua="
				+ ApplicationData.LINGUA;

		Point size = Utility.getDisplaySize(null);

		url += "&DEVICEWIDTH=" + size.x;
		url += "&DEVICEHEIGHT=" + size.y;
		final List<Evento> eventi = (List<Evento>) readObjectData(new ObjectContentHandler(Evento.class), url, false);
		return eventi.isEmpty() ? null : eventi.get(0);
	}

	/**
	 * Reads the event parameters and copies the known keys into ConfigConstants flags. The local
	 * copy is used only when both the parameter section and every event section permit the cache.
	 */
	public static List<ParametroEvento> readParametriEvento() throws Exception
	{

		String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento() + "&Tipo=ParametriEvento"
				+ "&Lingua=" + ApplicationData.LINGUA;

		final CacheResult cacheResult = CacheControl.getInstance().isCacheParametriOk();
		CacheResult cacheResultEvt[] = CacheControl.getInstance().isCacheEventoOk();
		boolean ok = cacheResult.isUseCache();
		for (CacheResult cr : cacheResultEvt)
		{
			if (!ok || !cr.isUseCache())
			{
				ok = false;
			}
			else
			{
				ok = true;
			}
		}
		final List<ParametroEvento> parametri = (List<ParametroEvento>) readObjectData(new ObjectContentHandler(ParametroEvento.class), url, ok);
		for (ParametroEvento p : parametri)
		{
			// Boolean flags become true only for a case-insensitive "true"; any other value sets
			// false, and keys absent from the list keep their previous value.
			if (p.getKey().equalsIgnoreCase("EVENT_CODE"))
			{
				ConfigConstants.EVENT_CODE = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("CHECK_UPDATE") || p.getKey().equalsIgnoreCase("APPSTORE_ANDROID"))
			{
				// APPSTORE_ANDROID always switches update checking off and sets PLAY_STORE.
				// CHECK_UPDATE can only keep or clear an existing true, since it is ANDed with the
				// current value.
				if (p.getKey().equalsIgnoreCase("APPSTORE_ANDROID"))
				{
					ConfigConstants.CHECK_UPDATE = false;
					ConfigConstants.PLAY_STORE = p.getValue().equalsIgnoreCase("true");
				}
				else
				{
					ConfigConstants.CHECK_UPDATE = ConfigConstants.CHECK_UPDATE && p.getValue().equalsIgnoreCase("true");
				}
			}
			else if (p.getKey().equalsIgnoreCase("APP_GENERICA"))
			{
				ConfigConstants.APP_GENERICA = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("EVENTO_SINGOLO"))
			{
				ConfigConstants.EVENTO_SINGOLO = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("SHAREONFACEBOOKENABLED"))
			{
				ConfigConstants.FACEBOOK = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("PDFVIEWERCANSENDMAIL"))
			{
				ConfigConstants.SHARE_PDF = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("SHOW_WAIT"))
			{
				ConfigConstants.SHOW_WAIT = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("SHOW_SPLASH"))
			{
				ConfigConstants.SHOW_SPLASH = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("EVENTI_LIST_ASC"))
			{
				ConfigConstants.EVENTI_LIST_ASC = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("CANCREATENEWUSERS"))
			{
				ConfigConstants.ALLOW_NEW_USER = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("USESOCIALLOGIN"))
			{
				ConfigConstants.USE_SOCIAL_LOGIN = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("CANUSERLOGIN"))
			{
				ConfigConstants.CAN_USER_LOGIN = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("USEQRCODELOGIN"))
			{
				ConfigConstants.USE_QRCODE_LOGIN = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("NETWORKING"))
			{
				ConfigConstants.NETWORKING = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("USEBOOKMARKS"))
			{
				ConfigConstants.BOOKMARKS = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("CENTERHOMEBUTTONS"))
			{
				ConfigConstants.CENTER_HOME_BUTTONS = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("CANSKIPAUTHENTICATION"))
			{
				ConfigConstants.CAN_SKIP_AUTHENTICATION = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("APPSTORE_ANDROID"))
			{
				ConfigConstants.PLAY_STORE = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("USE_YOUTUBE_DIGIVENTS_SERVICE"))
			{
				ConfigConstants.USE_YOUTUBE_DIGIVENTS_SERVICE = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("MULTIEVENT"))
			{
				// MULTIEVENT stores the inverse into EVENTO_SINGOLO, so if both keys are present,
				// whichever comes later in the list decides.
				ConfigConstants.EVENTO_SINGOLO = !p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("CANDOWNLOADALLDOCUMENTS") || p.getKey().equalsIgnoreCase("DOWNLOADALLDOCUMENT"))
			{
				ConfigConstants.CAN_DOWNLOAD_ALL_DOCUMENTS = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("ALLOWCONTENTRATING"))
			{
				ConfigConstants.ALLOW_CONTENT_RATING = p.getValue().equalsIgnoreCase("true");
			}
			else if (p.getKey().equalsIgnoreCase("TORCH_FREQUENCY"))
			{
				try
				{
					// The value is parsed as a decimal and scaled by 1000, then truncated, so
					// "1.5" becomes 1500 and "0.0004" becomes 0. An unparseable value keeps the
					// previous setting.
					ConfigConstants.TORCH_FREQUENCY = (long) (Double.parseDouble(p.getValue()) * 1000);
				}
				catch (Exception e)
				{

				}
			}
			else if (p.getKey().equalsIgnoreCase("POLLING_FREQUENCY"))
			{
				try
				{
					ConfigConstants.POLLING_FREQUENCY = (long) (Double.parseDouble(p.getValue()) * 1000);
				}
				catch (Exception e)
				{

				}
			}
			else if (p.getKey().equalsIgnoreCase("WEBSERVICE_FLASH"))
			{
				ConfigConstants.WEBSERVICE_FLASH = p.getValue();
			}
			else if (p.getKey().equalsIgnoreCase("FLASH_TEXT"))
			{
				ConfigConstants.FLASH_TEXT = p.getValue();
			}
			else if (p.getKey().equalsIgnoreCase("FLASH_ON_TIME"))
			{
				try
				{
					ConfigConstants.FLASH_ON_TIME = (long) (Double.parseDouble(p.getValue()) * 1000);
				}
				catch (Exception e)
				{

				}
			}
			else if (p.getKey().equalsIgnoreCase("WEBSERVICE_TRACING"))
			{
				ConfigConstants.WEBSERVICE_TRACING = p.getValue();
			}
			else if (p.getKey().equalsIgnoreCase("WEBSERVICE_QUESTIONARI"))
			{
				ConfigConstants.WEBSERVICE_QUESTIONARI = p.getValue();
			}
			else if (p.getKey().equalsIgnoreCase("BUTTON_ACTIVATION_DATE"))
			{
				try
				{
					// Expects a local date-time of the form yyyy-MM-ddTHH:mm:ss. On a parse
					// failure the trace is printed and the previous date is kept.
					ConfigConstants.BUTTON_ACTIVATION_DATE = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(p.getValue());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (p.getKey().equalsIgnoreCase("GRUPPO_0_ID"))
			{
				try
				{
					// Decimals are truncated, so "7.9" becomes 7. An unparseable value falls back
					// to 13758.
					ConfigConstants.GRUPPO_0_ID = (long) Double.parseDouble(p.getValue());
				}
				catch (Exception e)
				{
					ConfigConstants.GRUPPO_0_ID = 13758;
				}
			}
			else if (p.getKey().equalsIgnoreCase("MAX_RATING"))
			{
				try
				{
					// Only whole numbers parse here; "4.0" throws and falls back to 5.
					ConfigConstants.MAX_RATING = Long.parseLong(p.getValue());
				}
				catch (Exception e)
				{
					ConfigConstants.MAX_RATING = 5;
				}
			}
			else if (p.getKey().equalsIgnoreCase("PROFILE_EDITABLE"))
			{
				try
				{
					ConfigConstants.PROFILE_EDITABLE = Boolean.parseBoolean(p.getValue());
				}
				catch (Exception e)
				{
				}
			}
			else if (p.getKey().equalsIgnoreCase("APP_TOPBAR_TITLE"))
			{
				ConfigConstants.APP_TOPBAR_TITLE = p.getValue();
			}
			else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_PROFILE"))
			{
				try
				{
					ConfigConstants.SIDE_MENU_SHOW_PROFILE = Boolean.parseBoolean(p.getValue());
				}
				catch (Exception e)
				{
				}
			}
			else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_MESSAGE"))
			{
				try
				{
					ConfigConstants.SIDE_MENU_SHOW_MESSAGE = Boolean.parseBoolean(p.getValue());
				}
				catch (Exception e)
				{
				}
			}
			else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_MYAGENDA"))
			{
				try
				{
					ConfigConstants.SIDE_MENU_SHOW_MYAGENDA = Boolean.parseBoolean(p.getValue());
				}
				catch (Exception e)
				{
				}
			}
			else if (p.getKey().equalsIgnoreCase("SIDE_MENU_SHOW_MYQRCODE"))
			{
				try
				{
					ConfigConstants.SIDE_MENU_SHOW_MYQRCODE = Boolean.parseBoolean(p.getValue());
				}
				catch (Exception e)
				{
				}
			}
			else if (p.getKey().equalsIgnoreCase("ALLOW_PROFILE_COMPLETION"))
			{
				try
				{
					ConfigConstants.ALLOW_PROFILE_COMPLETION = Boolean.parseBoolean(p.getValue());
				}
				catch (Exception e)
				{
				}
			}

		}
		// Normalized so that later readers of APP_TOPBAR_TITLE never see null when the key is
		// absent.
		if (ConfigConstants.APP_TOPBAR_TITLE == null)
		{
			ConfigConstants.APP_TOPBAR_TITLE = "";
		}
		return parametri;
	}

	/**
	 * Reads the functions and the function-to-object-type associations, both with the same cache
	 * flag. Functions without an image are dropped. Each remaining function gets its icon drawable
	 * and the types linked to its id, and associaOggetti attaches the matching objects to each
	 * type as it goes.
	 */
	public static List<Funzione> readFunzioni() throws Exception
	{
		String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento() + "&Tipo=Funzione"
				+ "&Lingua=" + ApplicationData.LINGUA;

		url += "&Gruppo=" + ApplicationData.GROUPS();
		final CacheResult cacheResult = CacheControl.getInstance().isCacheTastiOk();
		final List<Funzione> funzioni = (List<Funzione>) readObjectData(new ObjectContentHandler(Funzione.class), url, cacheResult.isUseCache());

		url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento()
				+ "&Tipo=AssFunzioniTipoOggetto" + "&Lingua=" + ApplicationData.LINGUA;

		url += "&Gruppo=" + ApplicationData.GROUPS();

		final List<TipoOggetto> assFunzioniTo = (List<TipoOggetto>) readObjectData(new ObjectContentHandler(TipoOggetto.class), url, cacheResult.isUseCache());
		// Removals are collected and applied after the loop, because removing from funzioni while
		// iterating it would throw ConcurrentModificationException.
		List<Funzione> remove = new ArrayList<Funzione>();
		for (Funzione f : funzioni)
		{
			if (f.getImmagine() == null || f.getImmagine().trim().length() == 0)
			{
				remove.add(f);
			}
			else
			{
				Utility.createDrawable(f.getImmagine(), 1);
				List<TipoOggetto> res = new ArrayList<TipoOggetto>();
				for (TipoOggetto to : assFunzioniTo)
				{
					if (to.getIdFunzione() == f.getId())
					{
						res.add(to);
					}
				}

				for (TipoOggetto m : res)
				{
					if (associaOggetti(m) >= 0 || m.getTipoBaseTipoOggetto().equalsIgnoreCase("agenda")
							|| m.getTipoBaseTipoOggetto().equalsIgnoreCase("Repository"))
					{
						f.getTipiOggetto().add(m);
					}
				}

			}
		}
		funzioni.removeAll(remove);
		CacheControl.getInstance().aggiornaCache(cacheResult);
		return funzioni;
	}

	/**
	 * Reads one object type by id, preferring the local copy. The description is split at its last
	 * '@' into name and base type, so "News@Lista" gives "News" and "Lista". A description without
	 * '@' makes substring(0, -1) throw.
	 */
	public static TipoOggetto readTipoOggetto(long id) throws Exception
	{
		String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento() + "&Tipo=TipoOggetto"
				+ "&Lingua=" + ApplicationData.LINGUA + "&Id=" + id;

		url += "&Gruppo=" + ApplicationData.GROUPS();
		final List<TipoOggetto> tipoOggetti = (List<TipoOggetto>) readObjectData(new ObjectContentHandler(TipoOggetto.class), url, true);
		for (TipoOggetto f : tipoOggetti)
		{
			f.setIdTipoOggetto(f.getId());
			f.setNomeTipoOggetto(f.getDescrizione().substring(0, f.getDescrizione().lastIndexOf("@")));
			f.setTipoBaseTipoOggetto(f.getDescrizione().substring(f.getDescrizione().lastIndexOf("@") + 1));
			associaOggetti(f);
		}
		return tipoOggetti.size() > 0 ? tipoOggetti.get(0) : null;
	}

	/**
	 * Reads the event's objects as column-to-value maps and unpacks any ZIP archive an object
	 * refers to under a folder named after its Id.
	 */
	public static List<Map<String, Object>> readOggetti() throws Exception
	{
		String url = ApplicationData.BASE_URL
				+ "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&Visibile=True&VisibleInGenericApp=True&IdEvento=" + getIdEvento() + "&Tipo=Oggetto"
				+ "&Lingua=" + ApplicationData.LINGUA;
		url += "&Gruppo=" + ApplicationData.GROUPS();

		final CacheResult cacheResult = CacheControl.getInstance().isCacheContenutiOk();

		final List<Map<String, Object>> res = readMapData(url, cacheResult.isUseCache());
		if (res != null)
		{
			for (Map<String, Object> o : res)
			{
				// Each row yields at most one archive: both checks break out of the key loop. A
				// "url" or "Archivio Web" key prefers the "Archivio Web" value, falling back to a
				// url ending in "zip". Any other value counts only if it starts with "http" and
				// ends with "zip". Null values become the string "null" and never match.
				for (String key : o.keySet())
				{
					if (key.equalsIgnoreCase("url") || key.equalsIgnoreCase("Archivio Web"))
					{
						final String urlValue = (String) o.get(key);
						String zip = (String) o.get("Archivio Web");
						if (zip == null && urlValue.toLowerCase().endsWith("zip"))
						{
							zip = urlValue;
						}
						if (zip != null)
						{
							IoUtils.unzipAndSave("" + o.get("Id"), zip);
							break;
						}
					}
					String val = "" + o.get(key);
					if (val.toLowerCase().startsWith("http") && val.toLowerCase().endsWith("zip"))
					{
						IoUtils.unzipAndSave("" + o.get("Id"), val);
						break;
					}
				}
			}
			// Updated only when a table was parsed; a null result leaves the cache state
			// untouched.
			CacheControl.getInstance().aggiornaCache(cacheResult);
		}
		return res;
	}

	/**
	 * Attaches to the type every object findOggetto matches and returns how many there are.
	 */
	public static int associaOggetti(TipoOggetto tipoOggetto) throws Exception
	{
		final List<Map<String, Object>> res = ApplicationData.findOggetto(tipoOggetto);
		tipoOggetto.setOggetti(res);
		return res.size();
	}

	/**
	 * Reads all object types, preferring the local copy. It fills each type's name, base type and
	 * objects, and sets CREDITS when any type tagged CREDITS has at least one object. Types
	 * without a description are left unprocessed.
	 */
	public static List<TipoOggetto> readGruppi() throws Exception
	{
		List<TipoOggetto> tipoOggetti = null;
		// Counts entries reached so far, starting at -1 so the first is 0, so the log on failure
		// shows the index of the entry being processed.
		int count = -1;
		try
		{

			String url = ApplicationData.BASE_URL + "Export.ashx?TypeDevice=Android&ReleaseParserEngine=3&IdEvento=" + getIdEvento() + "&Tipo=TipoOggetto"
					+ "&Lingua=" + ApplicationData.LINGUA;
			url += "&Gruppo=" + ApplicationData.GROUPS();

			tipoOggetti = (List<TipoOggetto>) readObjectData(new ObjectContentHandler(TipoOggetto.class), url, true);
			ConfigConstants.CREDITS = false;
			for (TipoOggetto f : tipoOggetti)
			{
				count++;
				if (f.getDescrizione() != null)
				{
					f.setIdTipoOggetto(f.getId());
					f.setNomeTipoOggetto(f.getDescrizione().substring(0, f.getDescrizione().lastIndexOf("@")));
					f.setTipoBaseTipoOggetto(f.getDescrizione().substring(f.getDescrizione().lastIndexOf("@") + 1));
					associaOggetti(f);
					if ("CREDITS".equalsIgnoreCase(f.getTag()) && f.getOggetti() != null && f.getOggetti().size() > 0)
					{
						ConfigConstants.CREDITS = true;
					}
				}
			}
		}
		catch (Throwable t)
		{
			Log.d("AT-GRUPPI", String.valueOf(count));
			t.printStackTrace();

		}
		return tipoOggetti;
	}

	/**
	 * Sends the password change remotely and returns the reply body as a String decoded with the
	 * platform charset, or null on any failure.
	 */
	public static Object changePassword(long idUser, String oldP, String newP)
	{

		String s = null;
		try
		{
			final String url = ApplicationData.BASE_URL + "api/EvtUtenti.ashx?m=passwordChange&ID_U=" + idUser + "&OP=" + URLEncoder.encode(oldP, "utf-8") + "&NP=" + URLEncoder.encode(newP, "utf-8");
			s = new String(IoUtils.getFileNoCache(url));
		}
		catch (Exception e)
		{
		}
		return s;
	}

	/**
	 * In the ASSIFIERA configuration, returns a Boolean that is true whenever a table was parsed.
	 * Otherwise it returns an AuthRes, or null on rejection, which is why callers test the type.
	 */
	public static Object authenticateUser(String user, String password, String udid) throws Exception
	{
		Object auth = null;
		if (ConfigConstants.ASSIFIERA)
		{

			String url = "http://10.83.12.103:8080/GIA/auth.xml?user=" + URLEncoder.encode(user, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8");

			final List<Map<String, Object>> res = readMapData(url, false);
			auth = res != null;
		}
		else
		{
			auth = autenticateUserWithV2(user, password, udid);
		}
		return auth;
	}

	/**
	 * Holds a parsed login reply: the comma-separated group ids, the password expiry and user end
	 * dates (null when unparseable), the user name and the user id (0 when unparseable).
	 */
	public static class AuthRes
	{
		private String groups;
		private Date scadenzaPassword;
		private Date cessazioneUtente;
		private String user;
		private long idUser;

		public AuthRes(String groups, Date scadenzaPassword, Date cessazioneUtente, String user, long idUser)
		{
			super();
			this.groups = groups;
			this.scadenzaPassword = scadenzaPassword;
			this.cessazioneUtente = cessazioneUtente;
			this.user = user;
			this.idUser = idUser;
		}

		public String getGroups()
		{
			return groups;
		}

		public void setGroups(String groups)
		{
			this.groups = groups;
		}

		public Date getScadenzaPassword()
		{
			return scadenzaPassword;
		}

		public void setScadenzaPassword(Date scadenzaPassword)
		{
			this.scadenzaPassword = scadenzaPassword;
		}

		public Date getCessazioneUtente()
		{
			return cessazioneUtente;
		}

		public void setCessazioneUtente(Date cessazioneUtente)
		{
			this.cessazioneUtente = cessazioneUtente;
		}

		public long getIdUser()
		{
			return idUser;
		}

		public void setIdUser(long idUser)
		{
			this.idUser = idUser;
		}

		public String getUser()
		{
			return user;
		}

		public void setUser(String user)
		{
			this.user = user;
		}

	}

	/**
	 * Authenticates against the version 2 endpoint and parses its semicolon-separated reply. The
	 * reply must split into exactly five fields: groups, password expiry, user end date, user id
	 * and one more field that is not used. For example, "3,7;A;B;42;C" gives groups "3,7", null
	 * dates because A and B do not parse, and user id 42.
	 */
	public static Object autenticateUserWithV2(String user, String password, String udid) throws Exception
	{
		final String url = ApplicationData.BASE_URL + "Auth.ashx?V=2&IdEvento=" + ApplicationData.ID_EVENTO() + "&user=" + URLEncoder.encode(user, "utf-8")
				+ "&password=" + URLEncoder.encode(password, "utf-8") + "&UDID=" + udid;

		final byte res[] = IoUtils.getFileNoCache(url);
		AuthRes authRes = null;
		try
		{
			final String reply = new String(res);
			System.out.println("LOGIN_RES" + reply);
			final String[] result = reply.split(";");
			Date scad = null;
			Date cess = null;
			long idUser = 0;
			// String.split drops trailing empty fields, so a reply whose last field is empty
			// yields four parts and is rejected.
			if (result == null || result.length != 5)
			{
				authRes = null;
			}
			else
			{
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				final String[] groups = result[0].split(",");
				try
				{
					scad = sdf.parse(result[1]);
				}
				catch (Exception e)
				{
				}
				try
				{
					cess = sdf.parse(result[2]);
				}
				catch (Exception e)
				{
				}
				try
				{
					idUser = Long.parseLong(result[3]);
				}
				catch (Exception e)
				{
				}
				// An empty groups field still splits into one empty string, so it passes this
				// test; the parseLong below then throws and the outer catch returns null.
				if (groups == null || groups.length <= 0)
				{
					authRes = null;
				}
				else
				{
					// every group id must be numeric, otherwise the reply is rejected
					for (int i = 0; i < groups.length; i++)
					{
						Long.parseLong(groups[i]);
					}

					// Push channels change only when the push library is ready. When the groups
					// differ from the stored ones, every old GROUP_ channel is unsubscribed before
					// the new ones are subscribed. When they are equal, the same channels are
					// subscribed again. Push failures are swallowed, so they never reject a login.
					if (PushManager.libraryInitialized())
					{
						String groupsOld = ApplicationData.GROUPS();
						if (groupsOld != null && !groupsOld.equalsIgnoreCase(result[0]))
						{
							try
							{
								for (String g : groupsOld.split(","))
								{
									PushManager.getPushProvider().unsubscribeChannel("GROUP_" + g);
								}
							}
							catch (Exception e)
							{
							}
							try
							{
								for (String g : groups)
								{
									PushManager.getPushProvider().subscribeChannel("GROUP_" + g);
								}
							}
							catch (Exception e)
							{
							}
						}
						else
						{
							try
							{
								for (String g : groups)
								{
									PushManager.getPushProvider().subscribeChannel("GROUP_" + g);
								}
							}
							catch (Exception e)
							{
							}
						}
						// A chat channel is added only when a user id was parsed; 0 means none
						// was.
						if (idUser != 0)
						{

							try
							{
								PushManager.getPushProvider().subscribeChannel("chat_" + idUser);
							}
							catch (Exception e)
							{
							}
						}
					}

					authRes = new AuthRes(result[0], scad, cess, user, idUser);
				}
			}

		}
		catch (Exception e)
		{
			authRes = null;
		}
		return authRes;
	}

	/**
	 * Returns true when the body fetched from WEBSERVICE_FLASH parses as an integer above zero.
	 * Non-numeric text, surrounding whitespace or a failed fetch all give false.
	 */
	public static boolean readFlash()
	{
		boolean flash = false;
		try
		{
			final String url = ConfigConstants.WEBSERVICE_FLASH;
			byte[] buf = IoUtils.readRemoteFile(url);
			if (Integer.parseInt(new String(buf)) > 0)
			{
				flash = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return flash;
	}

	/**
	 * When a local read fails to parse, the same handler is retried with a remote read. A failed
	 * remote read is not retried, and fetch errors propagate.
	 */
	public static List<Map<String, Object>> readMapData(String url, boolean alwaysLocal) throws Exception
	{
		final MapContentHandler handler = new MapContentHandler();

		if (!readData(url, handler, alwaysLocal) && alwaysLocal)
		{
			readData(url, handler, false);
		}

		return handler.getMap();
	}

	/**
	 * Same local-then-remote fallback as readMapData, returning whatever the ObjectContentHandler
	 * built.
	 */
	public static Object readObjectData(ObjectContentHandler handler, String url, boolean alwaysLocal) throws Exception
	{
		if (!readData(url, handler, alwaysLocal) && alwaysLocal)
		{
			readData(url, handler, false);
		}

		return handler.getObject();
	}

	/**
	 * Builds a new SAX parser for each call, fetches the bytes from the local cache or directly
	 * from the network, and parses them into the handler. It returns false only when parsing
	 * fails; fetch exceptions reach the caller.
	 */
	private static boolean readData(String url, ContentHandler handler, boolean alwaysLocal) throws Exception
	{
		final javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
		try
		{
			// Turns off resolution of external general and parameter entities. A parser that does
			// not support these features throws here, and parsing then continues with its
			// defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{
			// parser without support for these features
		}

		final javax.xml.parsers.SAXParser parser = factory.newSAXParser();

		final org.xml.sax.XMLReader reader = parser.getXMLReader();

		reader.setContentHandler(handler);

		final byte[] buffer;
		if (alwaysLocal)
		{
			buffer = IoUtils.getFile(url);
		}
		else
		{
			buffer = IoUtils.getFileNoCache(url);
		}

		// Parse errors are swallowed; the false result is what tells the callers to retry remotely
		// after a local read.
		boolean parsed = false;
		try
		{
			final ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
			reader.parse(new org.xml.sax.InputSource(bis));
			parsed = true;
		}
		catch (Exception e)
		{

		}
		return parsed;
	}
}
