package com.valrinor.BTPort;

import android.bluetooth.BluetoothSocket;

import com.valrinor.RFIDLibrary.CAENRFIDException;

import event.EventListenerList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.TooManyListenersException;

/**
 *
 * Classe che consente di gestire la connessione Bluetooth
 *
 */
public class BTSPPort {

    protected BluetoothSocket mSocket;
    // ThreadEventi
    protected BTSPPortEventThread mSPPThread;
    /**
     * The dispatch loop in fireOnDataEvent treats this list's array as class/listener pairs.
     */
    protected EventListenerList listenerList = new EventListenerList();
    /**
     * close() polls TIMEOUT / 100 = 1000 times with 10 ms sleeps, about 10 s in all.
     */
    private int TIMEOUT = 100000;

    /**
     * per stabilire connessione
     *
     * @throws IOException
     */
    public void connect() throws IOException {
        // Counts send attempts. The loop stops after five tries or as soon as one full reply has
        // been read.
        int i = 0;

        // The socket must be connected before either stream is used. The receiver thread starts
        // only after the check below, so it cannot consume the reply.
        mSocket.connect();

        //verifica receiver

        // flag stato controllo
        boolean end = false;
        //
        byte[] buffer = new byte[100];
        int avBytes = 0;
        int offset = 0;

        for (i = 0; !end && i < 5; i++) {
            // Fixed request sent on each attempt. Only the length field of the reply is
            // interpreted; the content is discarded.
            mSocket.getOutputStream().write(new byte[]{(byte) 0x80, 0x01, 0x00, 0x00, 0x00, 0x00, 0x53, 0x58, 0x00, 0x12, 0x00, 0x00, 0x00, 0x08, 0x00, 0x01, 0x00, 0x7c});
            mSocket.getOutputStream().flush();
            long t1 = System.currentTimeMillis();
            // Each attempt waits about 500 ms, checking for data after each 150 ms sleep. That
            // gives up to four checks per attempt, at roughly 150, 300, 450 and 600 ms.
            while ((System.currentTimeMillis() - t1) < 500) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //controllo su lettura
                avBytes = mSocket.getInputStream().available();
                if (avBytes > 0) {
                    // Each reply, a late one to an earlier attempt too, is read from the start of
                    // the buffer, and must arrive whole within 500 ms of its first bytes.
                    offset = 0;
                    long t2 = System.currentTimeMillis();
                    // Reads until at least the 10-byte header is in the buffer. Each read is
                    // capped by the space left, so offset never passes 100.
                    while (offset < 10 && (System.currentTimeMillis() - t2) < 500) {
                        if (avBytes > 0) {
                            int n = mSocket.getInputStream().read(buffer, offset, Math.min(avBytes, buffer.length - offset));
                            if (n > 0) {
                                offset += n;
                            }
                        }
                        avBytes = mSocket.getInputStream().available();
                    }
                    // lunghezza totale della risposta nei byte 8-9 dell'intestazione
                    int remBytes = new BigInteger(new byte[]{0x00, 0x00, buffer[8], buffer[9]}).intValue() - 10;

                    // From here offset counts only the body bytes already read past the header.
                    offset -= 10;
                    while (offset < remBytes && (System.currentTimeMillis() - t2) < 500) {
                        avBytes = mSocket.getInputStream().available();
                        if (avBytes > 0) {
                            // Body bytes overwrite the start of the buffer. Only their count is
                            // used.
                            int n = mSocket.getInputStream().read(buffer, 0, Math.min(avBytes, buffer.length));
                            if (n > 0) {
                                offset += n;
                            }
                        }
                    }
                    // Marks the reply as read, whole or given up after 500 ms, so no further
                    // attempt is sent. If no reply ever arrives, connect still goes on to start the
                    // receiver.
                    end = true;
                } //fine if

            } // fine while

        } // fine for

        // avvio receiver
        mSPPThread.start();

    }

    /**
     * Aggiunta di receiver
     *
     * @param listener
     * @throws java.util.TooManyListenersException
     */
    public void addEventListener(BTSPPortEventListener listener) throws TooManyListenersException {
        listenerList.add(BTSPPortEventListener.class, listener);
    }

    /**
     * Rimozione receiver
     *
     * @param listener
     */
    public void removeEventListener(BTSPPortEventListener listener) {
        listenerList.remove(BTSPPortEventListener.class, listener);
    }

    /**
     * Avvisa tutti gli ataptor in ascolto
     *
     * @param evt
     */
    public void fireOnDataEvent(BTSPPortEvent evt) {

        Object[] listeners = listenerList.getListenerList();
        // Steps by two over the class/listener pairs. Listeners run on the calling thread, which
        // is the receiver thread when events come from it.
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == BTSPPortEventListener.class) {
                ((BTSPPortEventListener) listeners[i + 1]).onDataEvent(evt);
            }
        }
    }

    /**
     * Restituisce l'inputstream associato alla connessione
     *
     * @return
     * @throws IOException
     */
    public InputStream getInputStream() throws IOException {
        return this.mSocket.getInputStream();
    }

    /**
     * Restituisce l'outputstream associato alla connessione
     *
     * @return
     * @throws IOException
     */
    public OutputStream getOutputStream() throws IOException {
        return this.mSocket.getOutputStream();
    }

    /**
     *
     * @param BTSocket
     */
    public BTSPPort(BluetoothSocket BTSocket) {

        // Only stores the socket. It is opened by connect().
        mSocket = BTSocket;

        //creazione thread
        mSPPThread = new BTSPPortEventThread(this);
        //imposto i settaggi
        mSPPThread.setDaemon(true);

    }

    /**
     * Chiude la connessione al lettore
     *
     * @throws CAENRFIDException
     */
    public void close() throws CAENRFIDException {
        try {
            // A thread that was never started has nothing to stop, so only the socket is closed.
            if (mSPPThread.getState().equals(Thread.State.NEW)) {
                mSocket.close();
            } else {

                // Asks the receiver to stop and spins until it reports its loop has ended. The
                // socket is closed only after that.
                mSPPThread.cancel();
                while (!mSPPThread.isTerminated()) {
                    Thread.yield();
                }
                mSocket.close();
                // Non va bene stato
                long loop = TIMEOUT / 100;
                while (loop > 0) {
                    try {
                        if (!mSPPThread.isAlive() && mSPPThread.getState().equals(Thread.State.TERMINATED)) {
                            // -1 marks that the thread finished. 0 means the wait ran out.
                            loop = -1;
                        } else {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            loop--;
                        }
                    } catch (NullPointerException err) {
                        loop = -1;
                    }
                }
                // Reached only when all 1000 polls passed without the thread terminating.
                if (loop == 0) {
                    if (mSPPThread != null) {
                        mSPPThread.cancel();
                        while (!mSPPThread.isTerminated()) {
                            Thread.yield();
                        }
                    }
                }
                // Tentativo di chiusura comunque!
                mSocket.close();
            }
        } catch (IOException e) {
            // Any IOException while closing is reported as this library exception.
            throw new CAENRFIDException("@ Reader Busy");
        }
    }
}
