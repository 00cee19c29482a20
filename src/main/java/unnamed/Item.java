package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * A contact of a messenger service: its status, unread count, typing mark and chat messages.
 */
public final class Item extends Entry {
	public final ProtocolService service;
	public final String key;
	public String label;

	/** status, which is also the status icon index; 13 = a contact that is not in the list */
	public byte status;
	int unread;
	boolean typing;

	/** the chat, MessageGroups oldest first */
	final Vector messages = new Vector();
	Command2 command;

	public Item(ProtocolService service, String key, String label, int categoryId, byte status) {
		this.service = service;
		this.key = key;
		this.label = label;
		this.categoryId = categoryId;
		this.status = status;
	}

	public final String getKey() {
		return key;
	}

	public final boolean isGroup() {
		return false;
	}

	/** Offline contacts are hidden while the "hide offline" option (Options 16) is on, unless they have unread messages. */
	public final boolean isVisible() {
		return status != 0 || unread > 0 || !ProtocolService.isHideOffline();
	}

	/** the status (0 = offline) */
	public final int getStatus() {
		return status;
	}

	/** the number of unread messages (a collapsed group with such a contact shows icon 2) */
	public final int getUnreadCount() {
		return unread;
	}

	/** the row text: name, typing mark, unread count */
	final String getText() {
		StringBuffer sb = new StringBuffer(label);
		if(typing) {
			sb.append(" ...");
		}
		if(unread > 0) {
			sb.append(" (").append(unread).append(")");
		}
		return sb.toString();
	}

	/** The contact menu: open the chat (local 80), write (local 161), profile (client 117). */
	public final Command2 getCommand() {
		if(command == null) {
			try {
				command = new Command2("root");
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeByte(1);
				out.writeShort(80);
				out.writeInt(0);
				out.writeInt(Integer.parseInt(key));
				command.add(new Command2("Открыть чат", bytes.toByteArray()));
				bytes.reset();
				out.writeByte(1);
				out.writeShort(161);
				out.writeUTF(key);
				out.writeUTF(label);
				out.writeByte(0);
				command.add(new Command2("Написать", bytes.toByteArray()));
				bytes.reset();
				out.writeByte(0);
				out.writeShort(117);
				out.writeInt(3 + key.getBytes("UTF-8").length);
				out.writeByte(service.getServiceId());
				out.writeUTF(key);
				command.add(new Command2("Информация", bytes.toByteArray()));
			} catch (Exception e) {
			}
		}
		return command;
	}

	/** Sends a chat message to the contact (client 151). */
	public final void setText(String text) {
		PacketWriter pw = service.createPacket((short)151);
		pw.writeString(key);
		pw.writeString(text);
		PacketSender.enqueue(pw);
	}

	/** Appends a message to the chat: shown at once when the chat is open, else counted unread if incoming. */
	public final void addMessage(MessageGroup message) {
		messages.addElement(message);
		if(service.chat == this) {
			service.showChat(this);
		} else if(message.incoming) {
			++unread;
		}
	}
}
