package com.valrinor.BTPort;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * Thread di ascolto dalla porta
 *
 */
public class BTSPPortEventThread extends Thread {

    protected BTSPPort mBTSPPort;
    /**
     * Set by cancel() to ask run() to leave its loops. Both loops check it on every turn.
     */
    protected AtomicBoolean mStop; //Flag richiesta di terminazione
    /**
     * Set by run() whenever it ends, normally or by exception. close() spins on isTerminated()
     * until this becomes true.
     */
    protected AtomicBoolean mTerminated; //Flag terminazione

    /**
     *
     * @param BTPort
     */
    public BTSPPortEventThread(BTSPPort BTPort) {
        mBTSPPort = BTPort;
        this.setDaemon(true);
        // Low priority because the read loop spins on available() instead of blocking.
        this.setPriority(MIN_PRIORITY); //Livello di priorita' basso

        mStop = new AtomicBoolean(false);
        mTerminated = new AtomicBoolean(false);
    }

    public synchronized void cancel() {
        mStop.set(true);
    }

    public synchronized boolean isTerminated() {
        return mTerminated.get();
    }

    @Override
    public void run() {
        int ndata;
        byte[] data;
        //per ricezione
        InputStream BTIn = null;
        //piccolo controllo su ricezione
        try {
            BTIn = mBTSPPort.getInputStream();
        } catch (IOException ioExc) {
        }

        ndata = 0;
        data = null;
        try {
            while (!mStop.get()) {
                //attesa di dati da aggiungere a data
                while (ndata <= 0 && !mStop.get()) {
                    ndata = BTIn.available();
                    Thread.yield();
                }
                //dati disponibili
                if (ndata > 0) {
                    data = new byte[ndata];
                    ndata = BTIn.read(data, 0, ndata);
                    // Listeners get a copy of the bytes read. Each read produces one event, with no
                    // framing of replies.
                    mBTSPPort.fireOnDataEvent(new BTSPPortEvent(this, Arrays.copyOf(data, ndata)));
                    data = null; //garbage
                    ndata = 0;
                }
            }
            mTerminated.set(true); //Interrotto
        }
        catch (Exception exc) {
            // Any exception ends the thread, including one from a null stream after getInputStream
            // failed. Marking it terminated keeps close() from spinning forever.
            mTerminated.set(true); //thread termina
        }
    }

}
