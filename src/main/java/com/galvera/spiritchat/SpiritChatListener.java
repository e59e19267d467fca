/*
 * Manages one TCP chat connection for MainActivity. run opens the socket and waits up to five
 * seconds for a "Hello!" greeting, and only then marks the link connected; after that, startSender
 * and startListener each start a thread over the opened streams. sendMessage appends outgoing text
 * under a shared lock, and the sender thread flushes it when notified or every five seconds. The
 * listener thread decodes incoming lines by their first character and passes them to the activity,
 * mostly through runOnUiThread. The volatile connected flag ties the threads together: once it is
 * cleared, both loops stop the next time they test it.
 */
package com.galvera.spiritchat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class SpiritChatListener extends Thread
{
    private int port;
    private String address;
    
    private BufferedReader in;
    private PrintWriter out;
    /**
     * Written and read by run, both worker threads and cancelConnection, hence volatile; it
     * becomes true only after the greeting arrives.
     */
    private volatile boolean connected;
    
    private MainActivity client;
    /**
     * Monitor shared by the sender thread and sendMessage. The sender holds it except while
     * waiting, so appends happen only during that wait, and notify wakes the sender to flush.
     */
    private final Object lock;
    
    /**
     * True from the sender thread's first loop pass until that thread exits.
     */
    private boolean sendingStatus;
    private boolean success;
    /**
     * Set by an "On" line and cleared by any other two-character O line; while it is set, the
     * listener replays lastPosition before every read.
     */
    private boolean groupOn;
    /**
     * While set, the first M line after the greeting is taken as the room name rather than as a
     * chat message.
     */
    private boolean firstMessage;
    /**
     * Set by an error line whose text starts with a NUL character; it stops both threads from
     * switching to the network-error screen.
     */
    private boolean newAddress;
    String roomName;
    
    private String lastPosition;
    
    SpiritChatListener(String address, int port, MainActivity client)
    {
        this.port = port;
        this.address = address;
        this.client = client;
        lock = new Object();
        sendingStatus = false;
        groupOn = false;
        firstMessage = true;
        newAddress = false;
        roomName = "";
    }
    
    @Override
    public void run()
    {
        // A call made after a successful connection does nothing.
        if (!connected)
        {
            try
            {
                Socket sock = new Socket(address, port);
                in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
                long start = System.currentTimeMillis();
                // Polls with ready so that a silent server cannot hold this thread past five
                // seconds; the loop ends on the greeting or on the timeout.
                while (sock.isConnected() && (System.currentTimeMillis() - start < 5000))
                {
                    if (in.ready())
                    {
                        // Any line other than the greeting is discarded while waiting.
                        if (in.readLine().compareTo("Hello!") == 0)
                        {
                            firstMessage = true;
                            roomName = "";
                            connected = true;
                            break;
                        }
                    }
                }
                // The writer is created even after a timeout; cancelConnection in the finally
                // block then closes it.
                out = new PrintWriter(sock.getOutputStream());
            }
            catch (UnknownHostException ex)
            {
                ex.printStackTrace();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                // Reports the outcome whichever way the attempt ended, including when the socket
                // constructor throws; a failed attempt closes what it opened.
                client.setNetworkError(!connected);
                if (!connected)
                    cancelConnection();
            }
        }
    }
    
    /**
     * Needs the writer opened by run and returns null without it; the returned thread has already
     * been started.
     */
    Thread startSender()
    {
        if (out == null)
            return null;
        Thread ret = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    try
                    {
                        while (connected)
                        {
                            sendingStatus = true;
                            // Releases the lock while waiting so sendMessage can append, and wakes
                            // on notify or after five seconds.
                            lock.wait(5000);
                            // PrintWriter.checkError flushes pending output before reporting, so
                            // this line both sends queued text and detects a broken stream.
                            success = !out.checkError();
                            if (!success)
                            {
                                client.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // After a NUL-prefixed server error, a failure leaves the
                                        // current screen as it is.
                                        if (!newAddress)
                                        {
                                            client.setServerErrorMessage(client.getString(R.string.network_error));
                                            client.switchToScreen(R.id.screen_rooms);
                                        }
                                    }
                                });
                                connected = false;
                            }
                        }
                    }
                    catch (InterruptedException ex)
                    {
                        ex.printStackTrace();
                    }
                    finally
                    {
                        // Runs on every exit, so the writer is closed and the cleared flag also
                        // stops the listener loop.
                        if (out != null)
                            out.close();
                        sendingStatus = false;
                        connected = false;
                    }
                }
            }
        });
        ret.start();
        return ret;
    }
    
    /**
     * Needs the reader opened by run and returns null without it; the thread is started before it
     * is returned.
     */
    Thread startListener()
    {
        if (in == null)
            return null;
        Thread ret = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (connected) 
                    {
                        // While group mode is on, the stored position is re-sent to the activity
                        // before each blocking read, so it repeats once per received line.
                        if (groupOn)
                        {
                            client.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    client.positionReceived(lastPosition);
                                }
                            });
                        }
                        final String mess = in.readLine();
                        // At end of stream the flag is cleared; the null then reaches the continue
                        // below and the loop ends.
                        if (mess == null)
                            connected = false;
                        // Example: right after the greeting, "MLobby" sets roomName to "Lobby" and
                        // is not shown; a later "Mhi" passes "hi" to messageReceived.
                        if (firstMessage && mess != null && mess.length() > 1 && mess.charAt(0) == 'M')
                        {
                            firstMessage = false;
                            roomName = mess.substring(1);
                            continue;
                        }
                        if (mess == null || mess.length() == 0)
                            continue;
                        else if (mess.charAt(0) == 'M' && mess.length() > 1)
                        {
                            client.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    client.messageReceived(mess.substring(1));
                                }
                            });
                        }
                        else if (mess.charAt(0) == 'P' && mess.length() == 3)
                        {
                            // Only three-character P lines such as "P12" count as positions; the
                            // whole line, prefix included, is stored and forwarded.
                            lastPosition = mess;
                            client.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    client.positionReceived(mess);
                                }
                            });
                        }
                        else if (mess.charAt(0) == 'O' && mess.length() == 2)
                        {
                            // Example: "On" starts group mode and clears the stored position;
                            // "Of", or any other second character, ends it and tells the activity
                            // the spirit message is complete.
                            if (mess.charAt(1) == 'n')
                            {
                                groupOn = true;
                                lastPosition = "";
                            }
                            else
                            {
                                groupOn = false;
                                client.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        client.spiritMessageComplete();
                                    }
                                });
                            }
                        }
                        else if (mess.compareTo("connected") == 0)
                        {
                            // This call runs on the listener thread, not through runOnUiThread.
                            client.setMultiplayer(true);
                        }
                        else if (mess.length() > 6 && mess.substring(0, 6).compareTo("Error:") == 0)
                        {
                            // The length check ensures index 6 exists; the text after "Error:" is
                            // passed on as it stands, leading NUL included.
                            if (mess.charAt(6) == '\0')
                                newAddress = true;
                            client.setServerErrorMessage(mess.substring(6));
                        }
                    }
                }
                catch (UnknownHostException ex)
                {
                    ex.printStackTrace();
                    connected = false;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    connected = false;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                   // However the loop ended, the activity gets the network-error screen unless
                   // newAddress was set, and multiplayer is turned off.
                   client.runOnUiThread(new Runnable()
                   {
                       @Override
                       public void run()
                       {
                            if (!newAddress)
                            {
                                client.setServerErrorMessage(client.getString(R.string.network_error));
                                client.switchToScreen(R.id.screen_rooms);
                            }
                       }
                    });
                    client.setMultiplayer(false);
                    if (in != null)
                    {
                        try
                        {
                            in.close();
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });
        ret.start();
        return ret;
    }
    
    /**
     * Clears the flag so both loops stop at their next check, then closes both streams. The writer
     * goes first: closing it closes the socket, which ends a read the listener is blocked in, and
     * only then can the reader be closed.
     */
    void cancelConnection()
    {
        connected = false;
        if (out != null)
            out.close();
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Ignores null text or a link that is not connected. The append only buffers; notify wakes the
     * sender, whose checkError call flushes the text. This method blocks while the sender holds
     * the lock outside its wait.
     */
    void sendMessage(final String mess)
    {
        if (mess == null || !connected || out == null)
            return;
        synchronized (lock)
        {
            out.append(mess).append("\n");
            lock.notify();
        }
    }
    
    /**
     * Tells callers whether the sender thread has entered its loop and not yet exited.
     */
    boolean getSendingStatus()
    {
        return sendingStatus;
    }
}
