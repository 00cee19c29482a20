package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

public final class ProtocolService implements IndexSource, CommandListener {
   public static String[] accountNames = new String[]{Strings.get(Strings.ACCOUNT_BELRIVEX), Strings.get(Strings.ACCOUNT_ICQ)};
   private static String[] serviceNames = new String[]{"Belrivex", "ICQ"};
   public static final int serviceCount;
   public static int defaultLimit;
   private static byte[] indexes;
   private static byte currentIndex;
   private static boolean notifyEnabled;
   private static boolean hideOffline;
   private static final ProtocolService[] instances;
   private HeaderScreen session;
   private final byte serviceType;
   private int unreadCount = 0;
   private boolean needsLogin;
   private String login;
   private String password;
   private byte statusCode;
   private byte xStatusCode;
   private static Image defaultIcon;
   private final short itemHeight;
   private final short itemWidth;
   private Image[] statusImages;
   public static Sheet xStatusSheet;
   private final Image[] groupImages;
   private Image messageIcon;
   private static final Image blankIcon;
   public BaseScreen currentChat;
   final IndexedList chatList = new IndexedList(8, (byte)0);
   private int selectedIndex;
   public String pendingContact;
   public int typingCount;
   /** the open chat: its contact and the screen that shows it */
   Item chat;
   public GameScreen screen;

   public final void setIndex(int count) {
      this.unreadCount = count;
   }

   public final int getIndex() {
      return this.serviceType;
   }

   public final int getUnreadCount() {
      return this.unreadCount;
   }

   public static ProtocolService getInstance(byte service) {
      if (instances[service] == null) {
         try {
            instances[service] = new ProtocolService(service);
            MainCanvas.indexSources.addElement(instances[service]);
         } catch (Exception e) {
         }
      }

      return instances[service];
   }

   public static int getInstanceCount() {
      return instances.length;
   }

   public static byte getCurrentIndex() {
      return currentIndex;
   }

   public static ProtocolService getCurrentService() {
      if (Belrivex.guestLogin && currentIndex == 0) {
         currentIndex = 1;
         MainCanvas.pushMenu("Внимание!", "Служба обмена мгновенными сообщениями Nimbus Chat доступна только зарегистрированным пользователям.");
      }

      return getInstance(currentIndex);
   }

   public static HeaderScreen getCurrentSession() {
      return getInstance(currentIndex).session;
   }

   public static synchronized void previousService() {
      byte old = currentIndex;
      if (currentIndex <= 0) {
         currentIndex = (byte)instances.length;
      }

      --currentIndex;
      if (old != currentIndex) {
         GameScreen session = new GameScreen();
         Page login;
         if ((login = getCurrentService().buildLoginForm(session)) != null) {
            session.setScene(login);
            getInstance(currentIndex).session = session;
            MainCanvas.changeScene(2);
         }
      }

   }

   public static synchronized void nextService() {
      byte old = currentIndex;
      ++currentIndex;
      if (currentIndex >= instances.length) {
         currentIndex = 0;
      }

      if (old != currentIndex) {
         GameScreen session = new GameScreen();
         Page login;
         if ((login = getCurrentService().buildLoginForm(session)) != null) {
            session.setScene(login);
            getInstance(currentIndex).session = session;
            MainCanvas.changeScene(2);
         }
      }

   }

   public static synchronized void selectService(int key) {
      setCurrentIndex(key);
      GameScreen session = new GameScreen();
      Page login;
      if ((login = getCurrentService().buildLoginForm(session)) != null) {
         session.setScene(login);
         getInstance(currentIndex).session = session;
      }

      MainCanvas.changeScene(2);
   }

   public static synchronized void setCurrentIndex(int key) {
      if (key >= 0 && key < instances.length) {
         if (Belrivex.guestLogin && key == 0) {
            key = 1;
         }

         currentIndex = (byte)key;
      }

   }

   public final void updateNeedsLogin() {
      this.needsLogin = currentIndex != 0 && getCurrentSession() == null;
   }

   public final void downgradeSession() {
      try {
         if (this.session != null) {
            this.session = ((ListNode)this.session).copy();
         }
      } catch (Exception e) {
      }

   }

   public final ListNode getSession() {
      return this.session instanceof ListNode ? (ListNode)this.session : null;
   }

   public final void upgradeSession() {
      try {
         this.session = ((ListNode)this.session).convert();
      } catch (Exception e) {
      }

   }

   private ProtocolService(byte service) {
      this.serviceType = service;
      this.needsLogin = service != 0;
      this.statusCode = (byte)(service == 0 ? 1 : 0);
      this.groupImages = new Image[3];

      int i;
      for(i = 0; i < 3; ++i) {
         try {
            this.groupImages[i] = Image.createImage("/comm/" + serviceNames[service] + "/groups/" + i + ".png");
         } catch (Exception e) {
            if (service != 0) {
               this.groupImages[i] = getInstance((byte)0).groupImages[i];
            }
         }
      }

      int j = 0;
      Image[] si = new Image[15];

      try {
         for(i = 0; i < 15; ++i) {
            si[i] = Image.createImage("/comm/" + serviceNames[service] + "/status/" + i + ".png");
            ++j;
         }
      } catch (Exception e) {
      }

      if (j == 0) {
         if (service != 0) {
            this.statusImages = getInstance((byte)0).statusImages;
         }
      } else {
         this.statusImages = new Image[j];
         System.arraycopy(si, 0, this.statusImages, 0, j);
      }

      if (xStatusSheet == null) {
         xStatusSheet = new Sheet("/comm/ICQ/xstatus/xstatuses.png", 16, 16);
      }

      try {
         this.messageIcon = Image.createImage("/comm/" + serviceNames[service] + "/message.png");
      } catch (Exception e) {
         this.messageIcon = defaultIcon;
      }

      this.itemWidth = (short)this.statusImages[0].getWidth();
      this.itemHeight = (short)this.statusImages[0].getHeight();
   }

   final PacketWriter createPacket(short type) {
      PacketWriter pw;
      (pw = new PacketWriter(type)).writeByte(this.serviceType);
      return pw;
   }

   public final void sendLogin(String login, String password) {
      PacketWriter packet = this.createPacket((short)101);
      this.login = login;
      this.password = password;
      packet.writeString(login);
      packet.writeString(password);
      PacketSender.enqueue(packet);
   }

   public final void handleResponse(DataInputStream stream) {
      try {
         String message;
         if ((message = stream.readUTF()).equals("")) {
            if (this.serviceType != 0) {
               this.requestContactList();
               this.statusCode = 1;
            }

            return;
         }

         BaseScreen.menuOpen = false;
         if ((message.indexOf("Неправильный ") >= 0 || message.indexOf("Не правильный") >= 0) && message.indexOf("пароль") >= 0) {
            Navigator.put("Options", 13 + this.serviceType, "".getBytes());
            this.password = null;
         }

         MainCanvas.pushMenu(Strings.get(Strings.WARNING_TITLE), message, (byte)1);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final void requestContactList() {
      PacketWriter packet;
      (packet = this.createPacket((short)103)).writeInt(1431655765);
      packet.writeInt(1431655765);
      packet.writeInt(1431655765);
      PacketSender.enqueue(packet);
   }

   public final void connect(DataInputStream stream) {
      try {
         boolean useOptions;
         if (useOptions = Navigator.getBoolean("Options", 17 + this.serviceType)) {
            this.session = new MenuBuilder(this, stream);
         } else {
            this.session = new ItemList(this, stream);
         }

         this.needsLogin = false;
      } catch (Exception e) {
         MainCanvas.pushMenu(Strings.get(Strings.ERROR_TITLE), new StringBuffer().append(Strings.get(Strings.ERROR_PREFIX)).append(this.getServiceName()).toString(), (byte)1);
      }

      BaseScreen.menuOpen = false;
   }

   public final String getServiceName() {
      return accountNames[this.serviceType];
   }

   public final void handleStatusUpdate(DataInputStream stream) {
      try {
         boolean flag = stream.readByte() > 0;
         String message = null;
         if (stream.available() > 0) {
            message = stream.readUTF();
         }

         this.statusCode = 0;
         if (this.serviceType != 0) {
            if (flag && this.login != null && this.password != null) {
               this.sendLogin(this.login, this.password);
            } else {
               this.needsLogin = true;
            }
         }

         if (message != null) {
            MainCanvas.pushMenu(Strings.get(Strings.ERROR_TITLE), message, (byte)1);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final void setStatus(byte status) {
      PacketWriter pw = this.createPacket((short)107);
      new StringBuffer().append("Setting status ").append(status).toString();
      pw.writeByte(status);
      PacketSender.enqueue(pw);
   }

   public final void setStatusWithText(byte status, String message) {
      PacketWriter pw = this.createPacket((short)107);
      new StringBuffer().append("Setting status ").append(status).append(" ").append(message).toString();
      pw.writeByte(status);
      pw.writeString(message);
      PacketSender.enqueue(pw);
   }

   public final void handleMyStatus(DataInputStream stream) {
      try {
         if ("".equals(stream.readUTF())) {
            byte status;
            new StringBuffer().append("MyStatus: ").append(status = stream.readByte()).toString();
            if (status >= 0) {
               this.statusCode = status;
            } else {
               this.xStatusCode = (byte)(-status);
            }
         } else {
            MainCanvas.pushMessage(new StringBuffer().append(Strings.get(Strings.ERROR_TITLE)).append(" ").append(107).toString());
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final void toggleHideOffline() {
      hideOffline = !hideOffline;
      Navigator.put("Options", 16, hideOffline);
      if (hideOffline && this.session != null) {
         ((ListNode)this.session).adjustCursor();
      }

   }

   public static void setHideOffline(boolean value) {
      hideOffline = value;
      Navigator.put("Options", 16, hideOffline);
   }

   public final void setNotifyEnabled(boolean value) {
      notifyEnabled = value;
      Navigator.put("Options", 20, notifyEnabled);
      if (notifyEnabled && this.session != null) {
         ((ListNode)this.session).adjustCursor();
      }

   }

   public final void addChatItem(Selectable item) {
      this.chatList.add(item);
   }

   public final void removeChatItem(Selectable item) {
      int index;
      if ((index = this.chatList.indexOf(item)) >= 0) {
         if (index <= this.selectedIndex && index != 0) {
            --this.selectedIndex;
         }

         this.chatList.removeElementAt(index);
      }

   }

   public final void navigateChat(boolean backward) {
      ProtocolService self = this;
      ListNode menu;
      if ((menu = (ListNode)this.session) != null && this.chatList.size() > 0) {
         Selectable current = menu.getCurrentSelection();
         int index;
         if ((index = this.chatList.indexOf(current)) < 0) {
            index = 0;
         } else if (backward) {
            if (index <= 0) {
               index = this.chatList.size();
            }

            --index;
         } else {
            ++index;
            if (index >= this.chatList.size()) {
               index = 0;
            }
         }

         menu.select((Selectable)this.chatList.elementAt(index));
      }

   }

   public final byte getServiceId() {
      return this.serviceType;
   }

   public final Image getItemImage(int index) {
      try {
         return this.statusImages[index];
      } catch (Exception e) {
         return blankIcon;
      }
   }

   public final short getItemWidth() {
      return this.itemWidth;
   }

   public final short getItemHeight() {
      return this.itemHeight;
   }

   public final Image getGroupImage(int index) {
      return this.groupImages[index];
   }

   public final HeaderScreen getSessionScreen() {
      return this.session;
   }

   public static boolean isHideOffline() {
      return hideOffline;
   }

   public static boolean isNotifyOff() {
      return !notifyEnabled;
   }

   public final Image getMessageIcon() {
      return this.messageIcon;
   }

   public final int getStatusCode() {
      return this.statusCode;
   }

   public final int getXStatusCode() {
      return this.xStatusCode;
   }

   public final void setCurrentChat(BaseScreen screen) {
      screen.parent = MainCanvas.currentScene();
      MainCanvas.setScene(screen);
      this.currentChat = screen;
   }

   /** Opens the chat with the contact of the service's list and asks the server for its history (108). */
   public final void open(String key) {
      ListNode list;
      Item item;
      if ((list = this.getSession()) != null && (item = list.findItem(key)) != null) {
         item.unread = 0;
         this.showChat(this.chat = item);
         PacketWriter pw = this.createPacket((short)108);
         pw.writeString(key);
         PacketSender.enqueue(pw);
      }
   }

   /** Local command 80: opens the chat with the contact id in the current service and shows it. */
   public static void openChat(int id) {
      getCurrentService().open(Integer.toString(id));
      MainCanvas.changeScene(2);
   }

   /** Shows the chat: a page of the contact's messages, scrolled to the newest, with the contact menu. */
   final void showChat(Item item) {
      GameScreen view = new GameScreen();
      Page page = new Page(view, item.label, (byte)2, this.serviceType);
      for (int i = 0; i < item.messages.size(); ++i) {
         MessageGroup message = (MessageGroup)item.messages.elementAt(i);
         if (message.getItems() == null) {
            message.buildItems(null);
         }
         for (int j = 0; j < message.getItems().size(); ++j) {
            page.addComponent((Component)message.getItems().elementAt(j));
         }
      }
      page.rootNode = item.getCommand();
      view.setScene(page);
      page.scrollOffset = Math.max(0, page.contentHeight - page.getViewHeight());
      this.screen = view;
      BaseScreen.needsRedraw = true;
   }

   /** Closes the chat; the list shows again. */
   public final void closeChat() {
      this.screen = null;
      this.chat = null;
   }

   /** Server 125: the service is closed; its list and chat go, and it is as new: service 1 needs a login again, service 0 its list (103). */
   public final void close() {
      this.closeChat();
      this.session = null;
      this.statusCode = (byte)(this.serviceType == 0 ? 1 : 0);
      this.needsLogin = this.serviceType != 0;
   }

   /** Local command 40: switches the list between grouped and flat; the choice is stored in Options 17+id. */
   public final void toggleFolder() {
      this.session = ((ListNode)this.session).toOtherKind();
   }

   public final boolean hasTyping() {
      return this.typingCount > 0;
   }

   private Page buildLoginForm(Container marquee) {
      this.updateNeedsLogin();
      if (this.needsLogin) {
         Page loginMenu = new Page(marquee, this.getServiceName(), (byte)2, this.serviceType);
         String username = Navigator.getString("Options", 11 + this.serviceType);
         String password = Navigator.getString("Options", 13 + this.serviceType);
         String displayUser = username == null || username.equals("\u0000") ? "" : username;
         String displayPass = password == null || password.equals("\u0000") ? "" : password;
         loginMenu.selectedIndex = 1;
         loginMenu.addComponent(new ImageComponent(Strings.get(Strings.LABEL_LOGIN_HEADER)));
         loginMenu.addComponent(new ButtonComponent(Strings.get(Strings.LABEL_LOGIN), displayUser, TextField.NUMERIC));
         loginMenu.addComponent(new ImageComponent(Strings.get(Strings.LABEL_PASSWORD_HEADER)));
         loginMenu.addComponent(new ButtonComponent(Strings.get(Strings.LABEL_PASSWORD), displayPass, TextField.PASSWORD));
         loginMenu.addComponent(new ListComponent(Strings.get(Strings.LABEL_SAVE_PASSWORD), displayPass.length() > 0));
         loginMenu.addComponent(new RectItem(20, 3, -2));
         loginMenu.addComponent(new LabelItem(Strings.get(Strings.LABEL_SIGN_IN), new byte[]{1, 0, 101}));
         loginMenu.rootNode = MainCanvas.emptyScene.buildCommand();
         if (displayUser.length() > 0) {
            loginMenu.selectedIndex = 6;
         }

         return loginMenu;
      } else {
         return null;
      }
   }

   public static String getServiceTitle() {
      try {
         ProtocolService service;
         return (service = getCurrentService()).login == null || service.login.length() == 0 ? service.getServiceName() : service.getServiceName() + " - " + service.login;
      } catch (Exception e) {
         return Strings.get(Strings.UNKNOWN_ACCOUNT);
      }
   }

   public final boolean isLoginNeeded() {
      return this.needsLogin;
   }

   public final void markLoginNeeded() {
      this.needsLogin = true;
   }

   // offset relative to the current service, wrapping at both ends
   public static int nextIndex(int offset) {
      if ((offset = offset + currentIndex - 1) > serviceCount - 1) {
         offset = 0;
      } else if (offset < 0) {
         offset = serviceCount - 1;
      }

      return offset;
   }

   public final void commandAction(Command command, Displayable displayable) {
      TextBox box = (TextBox)displayable;
      Item item = ((ListNode)this.session).findItem(this.pendingContact);
      if (command == Commands.ok) {
         String text;
         if ((text = box.getString()) != null && text.length() > 0 && text.trim().length() > 0) {
            text = text.replace('~', '-');
            ProtocolService service;
            if ((service = item.service).statusCode == 0) {
               MainCanvas.pushMenu(Strings.get(Strings.ERROR_TITLE), new StringBuffer().append(Strings.get(Strings.ERROR_PART1)).append(item.service.getServiceName()).append(Strings.get(Strings.ERROR_PART2)).toString(), (byte)1);
            } else {
               item.setText(text);
            }

            String smiled = Smiles.replaceCodes(text);
            item.addMessage(new MessageGroup(smiled, false, false, true, System.currentTimeMillis()));
         }
      } else if (command == Commands.back) {
         MainCanvas.setScene(new InputScreen(box, MainCanvas.currentScene()));
      }

      Belrivex.display.setCurrent(MainCanvas.instance);
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      serviceCount = accountNames.length;
      indexes = new byte[serviceCount];
      currentIndex = 0;
      notifyEnabled = Navigator.getBoolean("Options", 20);
      hideOffline = Navigator.getBoolean("Options", 16);
      instances = new ProtocolService[serviceCount];
      new Vector();

      try {
         defaultIcon = Belrivex.ui.loadImage("icqmsg-icon.png");
      } catch (Exception e) {
      }

      for(int i = 0; i < serviceCount; ++i) {
         indexes[i] = (byte)i;
      }

      blankIcon = Image.createImage(16, 16);
   }

}
