/*
 * Decides, for each content section, whether locally cached content can be used or must be
 * downloaded again. A map of section dates read with ContentDownloader.readCache(true) is kept in
 * memory and compared with a fresh readCache(false) on every check. The resulting CacheResult
 * values tell callers what to refresh, and aggiornaCache then writes the fresh dates into the
 * in-memory map. Without a network connection every section is reported usable.
 */
package com.raltalix.digivents.synchro;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class CacheControl {

    private static CacheControl me;

    public static CacheControl getInstance() throws Exception {
        if (me == null) {
            me = new CacheControl();
        }
        return me;
    }

    /**
     * Loaded when the singleton is built; getCache reloads it if it is still null.
     */
    private Map<SezioneCache, Date> cache = ContentDownloader.readCache(true);

    /**
     * A failed reload is printed and null is returned, which the catch in isCacheOk turns into a
     * not-usable result.
     */
    private Map<SezioneCache, Date> getCache() {
        if (cache == null) {
            try {
                cache = ContentDownloader.readCache(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cache;
    }

    private CacheControl() throws Exception {

    }

    public CacheResult isCacheSplashScreenOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.SplashScreen})[0];
    }

    public CacheResult isCacheSfondoOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.Sfondo})[0];
    }

    public CacheResult isCacheHeaderOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.Header})[0];
    }

    public CacheResult isCacheTastiOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.Tasti})[0];
    }

    public CacheResult isCacheParametriOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.Parametri})[0];
    }

    public CacheResult isCacheContenutiOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.Contenuti})[0];
    }

    /**
     * Returns one result per listed section in the listed order, unlike the single-section
     * helpers, which return element 0.
     */
    public CacheResult[] isCacheEventoOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.SplashScreen, SezioneCache.Sfondo, SezioneCache.Header, SezioneCache.Font, SezioneCache.Font});
    }

    public CacheResult isCacheRepositoryOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.Repository})[0];
    }

    public CacheResult isCacheAgendaOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.Agenda})[0];
    }


    public CacheResult isCacheMessaggiOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.Messaggi})[0];
    }

    public CacheResult isCacheSessioniCheckinOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.SessioniCheckin})[0];
    }

    public CacheResult isCacheBeaconOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.Beacon})[0];
    }

    public CacheResult isCacheUtentiOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.Utenti})[0];
    }


    public CacheResult isCacheParamsEvtUserOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.ParamEvtUser})[0];
    }

    public CacheResult isCacheMyAgendaViewOk() throws Exception {
        return isCacheOk(new SezioneCache[]{SezioneCache.MyAgendaView})[0];
    }

    /**
     * Offline, each section is reported usable with a null date. Online, a section is usable when
     * the stored and fresh dates differ by under a second: 10:00:00.400 against 10:00:01.200
     * differs by 800 ms and passes. A missing section or map throws, and that is caught per
     * section as not usable with the epoch date.
     */
    private CacheResult[] isCacheOk(SezioneCache... sezioni) throws Exception {
        ArrayList<CacheResult> result = new ArrayList<CacheResult>();

        if (!IoUtils.isNetworkConnected()) {
            for (SezioneCache sezione : sezioni) {
                result.add(new CacheResult(true, null, sezione));
            }
        } else {
            Map<SezioneCache, Date> cacheNow = ContentDownloader.readCache(false);
            for (SezioneCache sezione : sezioni) {
                try {
                    boolean isCacheOk = (Math.abs((getCache().get(sezione).getTime() - cacheNow.get(sezione).getTime())) < 1000);
                    result.add(new CacheResult(isCacheOk, cacheNow.get(sezione), sezione));
                } catch (Throwable e) {
                    result.add(new CacheResult(false, new Date(0), sezione));
                }
            }
        }
        return result.toArray(new CacheResult[result.size()]);
    }

    public boolean isUpToDate() throws Exception {

        // Covers every SezioneCache value and is true only if each one is usable, so when offline
        // it is always true.
        CacheResult[] caches = isCacheOk(SezioneCache.values());

        boolean res = true;

        for (CacheResult cr : caches) {
            if (res && cr.isUseCache()) {
                res = true;
            } else {
                res = false;
            }
        }

        return res;
    }

    /**
     * Records only results that needed a refresh and carry a date; usable ones keep their stored
     * date. The epoch date from a failed comparison is non-null, so it is stored too.
     */
    public void aggiornaCache(CacheResult[] cacheResults) {
        for (CacheResult cacheResult : cacheResults) {
            if (!cacheResult.isUseCache() && cacheResult.getUltimoAggiornamento() != null)
                getCache().put(cacheResult.getSezione(), cacheResult.getUltimoAggiornamento());
        }
    }

    /**
     * Single-result form, applying the same rule.
     */
    public void aggiornaCache(CacheResult cacheResult) {
        {
            if (!cacheResult.isUseCache() && cacheResult.getUltimoAggiornamento() != null)
                getCache().put(cacheResult.getSezione(), cacheResult.getUltimoAggiornamento());
        }
    }

}
