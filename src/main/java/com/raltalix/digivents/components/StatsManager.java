/*
 * Buffers usage statistics and content ratings in two in-memory queues held by a lazily created
 * singleton, and uploads them in batches. Callers add items at any time. send(ctx) runs only with
 * a network connection: it moves both queues into local copies under the lock and posts each
 * non-empty batch asynchronously with the stored auth cookie. A batch whose reply lacks status=ok,
 * whose call fails, or whose call cannot be built is put back in its queue for the next send.
 */
package com.raltalix.digivents.components;

import android.content.Context;

import com.raltalix.digivents.Utility;
import com.raltalix.digivents.dto.Statistica;
import com.raltalix.digivents.dto.Valutazione;
import com.raltalix.digivents.services.ServiceFactory;
import com.raltalix.digivents.synchro.IoUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StatsManager {

    /**
     * RatingView uses the constant's name as the prefix of its stored-rate key.
     */
    public enum StatsType {
        UNKNOWN, LIST, HOME, AGENDA, REPOSITORY, FUNZIONE, MODULO, USERLOGIN, APPOPENING
    }

    /**
     * Pending batches; every read and change happens inside synchronized blocks on lock, except
     * the size check in send(ctx).
     */
    private List<Statistica> mList;
    private List<Valutazione> mRate;

    private static StatsManager me;
    private static Object lock;

    /**
     * The lock is created together with the instance, under the class's lock, so every caller sees
     * both. Every synchronized block below relies on it being non-null.
     */
    public static synchronized StatsManager getInstance() {
        if (me == null) {
            me = new StatsManager();
            lock = new Object();
        }
        return me;
    }

    private StatsManager() {
        mList = new ArrayList<Statistica>();
        mRate = new ArrayList<>();
    }

    public void addStats(Statistica s) {
        synchronized (lock) {
            mList.add(s);
        }
    }

    public void addRate(Valutazione v) {
        synchronized (lock) {
            mRate.add(v);
        }
    }

    private void send(Context ctx, final List<Statistica> stats) {
        try {
            String cookie = Utility.loadUserPreference(ctx, "AUTH_COOKIE");
            Call<Object> call = ServiceFactory.getService().sendStats(cookie, stats);
            call.enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {
                    // Se ritorna status OK ho finito con queste statistiche
                    // altrimenti le accodo nuovamente
                    if (!("" + response.body()).toLowerCase().contains("status=ok")) {
                        resend(stats);
                    }
                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    t.printStackTrace();
                    resend(stats);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Also covers errors thrown before the call is queued, such as from loadUserPreference
            // or getService, so the batch is not lost.
            resend(stats);
        }
    }

    private void sendRates(Context ctx, final List<Valutazione> vals) {
        try {
            String cookie = Utility.loadUserPreference(ctx, "AUTH_COOKIE");
            Call<Object> call = ServiceFactory.getService().sendRates(cookie, vals);
            call.enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {
                    // Se ritorna status OK ho finito con queste statistiche
                    // altrimenti le accodo nuovamente
                    if (!("" + response.body()).toLowerCase().contains("status=ok")) {
                        resendRates(vals);
                    }
                }

                @Override
                public void onFailure(Call<Object> call, Throwable t) {
                    t.printStackTrace();
                    resendRates(vals);
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
            resendRates(vals);
        }
    }


    private void resend(List<Statistica> stats) {
        synchronized (lock) {
            // Re-queued items go after anything added since the batch was taken.
            this.mList.addAll(stats);
        }
    }

    private void resendRates(List<Valutazione> rates) {
        synchronized (lock) {
            this.mRate.addAll(rates);
        }
    }

    public void send(Context ctx) {
        if (IoUtils.isNetworkConnected()) {
            // The unlocked size check only skips empty sends; items added just after it are picked
            // up by a later call.
            if (mList.size() > 0 || mRate.size() > 0) {
                ArrayList<Statistica> stats = new ArrayList<>();
                ArrayList<Valutazione> rates = new ArrayList<>();
                // Copying and clearing inside one lock means each item leaves the queue in exactly
                // one batch, and items added meanwhile wait for the next send.
                synchronized (lock) {
                    stats.addAll(mList);
                    mList.clear();
                    rates.addAll(mRate);
                    mRate.clear();
                }
                if (stats.size() > 0) {
                    send(ctx, stats);
                }
                if (rates.size() > 0) {
                    sendRates(ctx, rates);
                }
            }
        }
    }
}
