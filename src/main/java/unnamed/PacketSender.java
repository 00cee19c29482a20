/*
 * Background sender that owns the server socket. Other code queues packets or raw byte arrays, and
 * one loop thread started by the constructor takes them from the head, frames them and writes
 * them. Each pass of run may first queue a cell-info or keep-alive packet, then sends at most one
 * queued item in 1024-byte chunks while updating progress on screen, then reopens the connection
 * if needReconnect is set and items are waiting. The same socket's input stream is given to
 * NetworkReader.input, and lock guards the close-and-reopen step. Status is shared through public
 * static flags that other code reads and sets.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class PacketSender implements Runnable {
   /**
    * Time of the last write, or of the latest pass while disconnected; the 50-second keep-alive
    * counts from it.
    */
   private static long lastSendTime;

   /**
    * Items waiting to go out, head first. PacketWriter objects are framed at send time; byte
    * arrays are sent as they are.
    */
   private static final Vector outQueue = new Vector();
   public static boolean running;
   private static DataOutputStream output;
   public static boolean needReconnect;
   private SocketConnection socket;
   public static boolean connected;
   /**
    * Set once a login packet has been framed on the current connection and cleared by each
    * reconnect.
    */
   private static boolean loginPending;
   public static final Object lock;
   public static PacketSender instance;
   /**
    * Percent of the current item written; it is reset to 0 at the end of every pass.
    */
   private static int progress;
   public static boolean sendActive;
   public static boolean slowSend;

   public static int getProgress() {
      return progress;
   }

   public static int getQueueSize() {
      return outQueue.size();
   }

   public static void enqueue(PacketWriter packet) {
      // Before a session has started, a type-7 packet is not queued; the offline message is shown
      // instead.
      if(!Belrivex.sessionStarted && packet.getType() == 7) {
         BaseScreen.menuOpen = false;
         MainCanvas.pushMenu(Strings.get(Strings.OFFLINE_TITLE), Strings.get(Strings.OFFLINE_TEXT), (byte)1);
      } else {
         outQueue.addElement(packet);
      }
   }

   /**
    * Null is ignored. Raw arrays skip framing and get only the length prefix, and their first two
    * bytes are read as the packet type.
    */
   public static void enqueueRaw(byte[] data) {
      if(data != null) {
         outQueue.addElement(data);
      }
   }

   public static void enqueueFrom(Page page) {
      // Feeds the page's data to the incoming-packet handler rather than to the out queue.
      NetworkReader.onPacket(page.data);
   }

   private void closeSocket() {
      if(this.socket != null) {
         try {
            // connected and socket are cleared only when close succeeds.
            this.socket.close();
            connected = false;
            this.socket = null;
         } catch (IOException e) {
         }

      }
   }

   private static void closeStream() {
      if(output != null) {
         try {
            output.close();
            output = null;
         } catch (IOException e) {
         }

      }
   }

   /**
    * Gives an empty string when there is no address or the lookup throws, including when no socket
    * is open.
    */
   private static String getLocalAddress() {
      try {
         String addr = instance.socket.getLocalAddress();
         return addr != null?addr:"";
      } catch (Exception e) {
         return "";
      }
   }

   public final void run() {
      while(running) {
         long currentTime = System.currentTimeMillis();

         // While disconnected the keep-alive timer is held at the current time, so the first
         // keep-alive comes 50 s after a connection is made.
         if (!connected) {
            lastSendTime = currentTime;
         }

         // cell info update, or a periodic keep-alive while online
         if((CellInfo.changed && CellInfo.always || Belrivex.sessionStarted && currentTime - lastSendTime >= 50000L) ) {
            PacketWriter cellInfo = new PacketWriter((short)100);
            int[] values;
            // Sends the cell values when they have changed, otherwise four zeros as a bare
            // keep-alive.
            if(CellInfo.changed) {
               values = CellInfo.getNumericValues();
            } else {
               values = new int[]{0, 0, 0, 0};
            }

            for(int i = 0; i < values.length; ++i) {
               cellInfo.writeInt(values[i]);
            }

            // Clearing always stops the cell update from repeating on every pass; changed is left
            // as it is.
            CellInfo.always = false;
            enqueue(cellInfo);
            lastSendTime = currentTime;
         }

         if(outQueue.size() > 0) {
            // Sending needs both streams; if either is missing, a reconnect is flagged and the
            // item stays queued.
            if(output != null && NetworkReader.input != null) {
               byte[] data = null;
               if(outQueue.elementAt(0) instanceof PacketWriter) {
                  PacketWriter packet = (PacketWriter)outQueue.elementAt(0);
                  // The local address is appended once, just before framing, when the connection
                  // it belongs to is known.
                  if(packet.needsLocalAddress) {
                     packet.writeString(getLocalAddress());
                     packet.needsLocalAddress = false;
                  }

                  ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                  DataOutputStream out = new DataOutputStream(buffer);

                  try {
                     byte[] data1 = packet.toByteArray();
                     short type = packet.getType();
                     StringBuffer line;
                     if(type != 0) {
                        line = new StringBuffer();
                        line.append("<< ").append(type);
                     } else {
                        line = new StringBuffer();
                        line.append("<< ").append(((data1[0] << 8) + data1[1]));
                     }

                     line.toString();
                     // a second login packet on a live connection forces a reconnect
                     if(type == 77 && connected && loginPending) {
                        loginPending = false;
                        needReconnect = true;
                        connected = false;
                     } else if(type == 77) {
                        loginPending = true;
                     }

                     // Frame layout is a 2-byte type, the 4-byte Config.sequence, a 4-byte body
                     // length, then the body, so a type-5 packet with a 10-byte body becomes 20
                     // bytes. Type 0 packets carry their type in their own first two bytes and get
                     // no length field: those bytes go first, then the sequence, then the rest.
                     if(type != 0) {
                        out.writeShort(type);
                     } else {
                        out.write(data1, 0, 2);
                     }

                     out.writeInt(Config.sequence);
                     if(type != 0) {
                        out.writeInt(data1.length);
                     }

                     if(type != 0) {
                        out.write(data1);
                     } else {
                        out.write(data1, 2, data1.length - 2);
                     }

                     out.flush();
                     buffer.flush();
                     data = buffer.toByteArray();
                  } catch (IOException e) {
                  }
               } else {
                  data = (byte[])outQueue.elementAt(0);
               }

               // While a reconnect is pending, nothing is written and the item stays at the head
               // for the new connection.
               if(!needReconnect) {
                  try {
                     if(data != null) {
                        if(data.length > 1024) {
                           progress = 1;
                        }

                        int offset = 0;
                        int length = data.length;
                        // parts counts whole 1024-byte blocks, with a minimum of 1. A 3072-byte
                        // item gives 3, so the status reads 1/3, 2/3 and 3/3 while progress goes
                        // 33, 66, 100.
                        int parts = length / 1024;
                        if(parts == 0) {
                           parts = 1;
                        }

                        sendActive = true;
                        // Each item goes out as a 4-byte length and then its bytes, so a 20-byte
                        // frame takes 24 bytes on the wire.
                        output.writeInt(length);
                        short packetType = (short)(data[0] << 8 | data[1]);
                        // Any item other than a type-100 packet sets menuOpen, and type 5502 also
                        // sets slowSend, which is cleared once the item is done.
                        if(parts > 0 && packetType != 100) {
                           BaseScreen.menuOpen = true;
                           if(packetType == 5502) {
                              slowSend = true;
                           }
                        }

                        // send in 1024-byte chunks, updating the progress display
                        while(offset < length && sendActive) {
                           int size = 1024;
                           if(length - offset < 1024) {
                              size = length - offset;
                           }

                           output.write(data, offset, size);
                           offset += size;
                           progress = offset * 100 / length;
                           if(parts > 1) {
                              BaseScreen.setHighlight(progress);
                              BaseScreen.setStatus(offset / 1024 + "/" + parts + Strings.get(Strings.UPLOAD_SUFFIX));
                           }

                           BaseScreen.needsRedraw = true;
                           MainCanvas.instance.repaint();
                           GraphicsHelper.pause(5L);
                        }

                        output.flush();
                        // a cancelled upload leaves a cut frame: start over on a new connection
                        if(offset < length) {
                           needReconnect = true;
                           connected = false;
                        }
                        // Every completed write restarts the keep-alive timer.
                        lastSendTime = currentTime;
                     }

                     // The item leaves the queue only after this point; when an exception is
                     // caught below, it stays at the head for the next connection.
                     outQueue.removeElementAt(0);
                     progress = 100;
                     slowSend = false;
                  } catch (IOException e) {
                     Log.write(e.toString());
                     e.printStackTrace();
                     needReconnect = true;
                     connected = false;
                  } catch (SecurityException e) {
                     // A denied network permission shows a message without flagging a reconnect.
                     MainCanvas.pushMenu(Strings.get(Strings.ACCESS_DENIED_TITLE), Strings.get(Strings.ACCESS_DENIED_TEXT), (byte)1);
                     BaseScreen.menuOpen = false;
                  } catch (Throwable e) {
                     MainCanvas.pushMenu(e.getMessage(), e.toString());
                     needReconnect = true;
                     connected = false;
                  }
               }

               if(data.length > 1024) {
                  // Large items clear menuOpen once their send is over.
                  BaseScreen.menuOpen = false;
               }
            } else {
               needReconnect = true;
            }
         }

         progress = 0;
         int sleepTime = 100;
         // A reconnect happens only when something is waiting, so an idle dropped connection stays
         // closed until a packet is queued.
         if(needReconnect && outQueue.size() > 0) {
            StringBuffer message = new StringBuffer();
            message.append("Connecting: ").append(Config.serverAddress);
            message.toString();
            synchronized(lock) {
               // The old input, output and socket are closed in that order before a new socket is
               // opened.
               NetworkReader.closeInput();
               closeStream();
               closeSocket();

               try {
                  // Mode 3 is Connector.READ_WRITE.
                  this.socket = (SocketConnection)Connector.open(Config.serverAddress, 3);
                  this.socket.getLocalAddress();
                  output = this.socket.openDataOutputStream();
                  // NetworkReader reads replies from this same socket.
                  NetworkReader.input = this.socket.openDataInputStream();
                  // no automatic login ahead of a login the user sends
                  if(Belrivex.sessionStarted && !(outQueue.elementAt(0) instanceof PacketWriter && ((PacketWriter)outQueue.elementAt(0)).getType() == 77)) {
                     // A login is rebuilt from the stored credentials and put ahead of everything
                     // queued, so it is the first thing sent on the new connection.
                     PacketWriter login = new PacketWriter((short)77);
                     login.writeInt(Config.userId);
                     login.writeString(Config.password);
                     login.writeByte((byte)3);
                     login.writeByte((byte)3);
                     login.writeString(Belrivex.build);
                     login.writeInt(Belrivex.refId);
                     login.writeLong(Belrivex.bundleTime);
                     login.writeString(getLocalAddress());
                     outQueue.insertElementAt(login, 0);
                  }

                  needReconnect = false;
                  connected = true;
                  // Cleared so that the login about to be sent counts as the first on this
                  // connection.
                  loginPending = false;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.socket = null;
                  needReconnect = true;
                  connected = false;
                  ++Config.retryCount;
                  // Before a session has started, a failed open gives up at once, because the
                  // count is reset right after it is incremented. The queue is dropped, and if
                  // checkNetwork reports false an empty packet is fed to the reader. During a
                  // session the item stays queued and the open is retried.
                  if(!Belrivex.sessionStarted && Config.retryCount > 0) {
                     Config.retryCount = 0;
                     needReconnect = false;
                     BaseScreen.menuOpen = false;
                     outQueue.removeAllElements();
                     if(!GraphicsHelper.checkNetwork("")) {
                        NetworkReader.onPacket(new byte[0]);
                     }
                  }
               } catch (SecurityException e) {
                  // A denied connection drops the queue and goes back to the main menu without
                  // retrying.
                  needReconnect = false;
                  outQueue.removeAllElements();
                  NetworkReader.showMainMenu();
               } catch (Throwable e) {
                  // Other failures give up only when checkNetwork reports false; otherwise the
                  // open is retried.
                  if(!GraphicsHelper.checkNetwork("")) {
                     needReconnect = false;
                     outQueue.removeAllElements();
                     NetworkReader.onPacket(new byte[0]);
                  } else {
                     needReconnect = true;
                  }

                  connected = false;
               }
            }

            // Failed opens are retried every 2 s; otherwise the loop polls every 100 ms.
            if(needReconnect) {
               sleepTime = 2000;
            } else {
               sleepTime = 100;
            }
         }

         try {
            Thread.sleep(sleepTime);
         } catch (InterruptedException e) {
         }
      }

      // The loop ends only when running is cleared, and the streams are closed on the way out.
      closeStream();
      closeSocket();
   }

   public final void stop() {
      // The loop thread keeps running, and the next queued item triggers a fresh connection.
      closeStream();
      closeSocket();
      connected = false;
      needReconnect = true;
   }

   static {
      lastSendTime = 0L;
      running = true;
      needReconnect = false;
      connected = false;
      loginPending = false;
      lock = new Object();
      progress = 0;
      sendActive = true;
      slowSend = false;
   }

   public PacketSender() {
      // Becomes the instance that getLocalAddress reads, and starts the send loop on its own
      // thread.
      instance = this;
      new Thread(this).start();
   }
}
