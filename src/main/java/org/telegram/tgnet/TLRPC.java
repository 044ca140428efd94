/*
 * Defines the stored TL types and a few plain holders. Reading runs in a fixed order: the caller
 * reads a 32-bit constructor id and passes it to the type's TLdeserialize, which creates the
 * matching class or null, and read then lets the object pull its fields with readParams. Writing
 * mirrors this: serializeToStream writes the id and then the fields, and write handles nested
 * objects, so each readParams must consume fields exactly as its serializeToStream produces them.
 */
package org.telegram.tgnet;

import java.util.ArrayList;

/**
 * The TL objects of this part of the app. Those that are stored as blobs write their constructor id,
 * then their fields; a missing nested object is written as id 0 and read back as null. The ids are
 * this project's own.
 */
public class TLRPC {

    /**
     * Shared tail of every TLdeserialize: a known id gets its fields read; id 0, or an unknown id
     * when exception is false, gives null; an unknown id when exception is true throws. Even with
     * exception true, id 0 gives null, which is how a missing nested object reads back.
     */
    static <T extends TLObject> T read(T result, NativeByteBuffer stream, int constructor, boolean exception) {
        if (result == null) {
            if (exception && constructor != 0) {
                throw new RuntimeException(String.format("can't parse magic %x", constructor));
            }
            return null;
        }
        result.readParams(stream, exception);
        return result;
    }

    /**
     * Writes 4 bytes of 0 for a missing object, the id that read turns back into null.
     */
    static void write(NativeByteBuffer stream, TLObject object) {
        if (object == null) {
            stream.writeInt32(0);
        } else {
            object.serializeToStream(stream);
        }
    }

    /**
     * A file location: its id, then an 8-byte volume and a 4-byte local id, 16 bytes in all.
     */
    public static class FileLocation extends TLObject {
        public static final int constructor = 0x4c0a0001;

        public long volume_id;
        public int local_id;

        public static FileLocation TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            // Only this exact id makes an object; any other id reaches read as null.
            return read(constructor == FileLocation.constructor ? new FileLocation() : null, stream, constructor, exception);
        }

        public void readParams(NativeByteBuffer stream, boolean exception) {
            volume_id = stream.readInt64(exception);
            local_id = stream.readInt32(exception);
        }

        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(volume_id);
            stream.writeInt32(local_id);
        }
    }

    /**
     * Picks a photo subclass by id; the fields live here, so a TL_userProfilePhotoEmpty keeps them
     * null and 0.
     */
    public static abstract class UserProfilePhoto extends TLObject {
        public FileLocation photo_small;
        public FileLocation photo_big;
        public int dc_id;

        public static UserProfilePhoto TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            UserProfilePhoto result = null;
            // An id matching neither case leaves result null for read to handle.
            switch (constructor) {
                case TL_userProfilePhoto.constructor:
                    result = new TL_userProfilePhoto();
                    break;
                case TL_userProfilePhotoEmpty.constructor:
                    result = new TL_userProfilePhotoEmpty();
                    break;
            }
            return read(result, stream, constructor, exception);
        }
    }

    public static class TL_userProfilePhoto extends UserProfilePhoto {
        public static final int constructor = 0x4c0a0002;

        public void readParams(NativeByteBuffer stream, boolean exception) {
            // Each location is preceded by its own id, so a missing one, written as 0, reads back
            // as null and the next field still lines up.
            photo_small = FileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
            photo_big = FileLocation.TLdeserialize(stream, stream.readInt32(exception), exception);
            dc_id = stream.readInt32(exception);
        }

        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            write(stream, photo_small);
            write(stream, photo_big);
            stream.writeInt32(dc_id);
        }
    }

    /**
     * Has no readParams, so reading it consumes only its id and leaves the base fields unset.
     */
    public static class TL_userProfilePhotoEmpty extends UserProfilePhoto {
        public static final int constructor = 0x4c0a0003;

        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * A user: id, bot flag, four strings in the order phone, username, first name, last name, then
     * a nested photo.
     */
    public static class User extends TLObject {
        public static final int constructor = 0x4c0a0004;

        public long id;
        public boolean bot;
        public String phone;
        public String username;
        public String first_name;
        public String last_name;
        public UserProfilePhoto photo;

        public static User TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            return read(constructor == User.constructor ? new User() : null, stream, constructor, exception);
        }

        public void readParams(NativeByteBuffer stream, boolean exception) {
            // Field order must match serializeToStream exactly; a swap would shift every later
            // read.
            id = stream.readInt64(exception);
            bot = stream.readBool(exception);
            phone = stream.readString(exception);
            username = stream.readString(exception);
            first_name = stream.readString(exception);
            last_name = stream.readString(exception);
            // The photo is read last because it is written last; a photo id that is neither
            // subclass gives null, or throws when exception is true and the id is not 0.
            photo = UserProfilePhoto.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeBool(bot);
            stream.writeString(phone);
            stream.writeString(username);
            stream.writeString(first_name);
            stream.writeString(last_name);
            write(stream, photo);
        }
    }

    /**
     * Carries no fields, so it is stored as its id alone, 4 bytes.
     */
    public static class TL_chatAdminRights extends TLObject {
        public static final int constructor = 0x4c0a0005;

        public static TL_chatAdminRights TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            return read(constructor == TL_chatAdminRights.constructor ? new TL_chatAdminRights() : null, stream, constructor, exception);
        }

        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
        }
    }

    /**
     * A chat: id, megagroup and creator flags, then the nested admin rights or a 0 id.
     */
    public static class Chat extends TLObject {
        public static final int constructor = 0x4c0a0006;

        public long id;
        public boolean megagroup;
        public boolean creator;
        public TL_chatAdminRights admin_rights;

        public static Chat TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            return read(constructor == Chat.constructor ? new Chat() : null, stream, constructor, exception);
        }

        public void readParams(NativeByteBuffer stream, boolean exception) {
            id = stream.readInt64(exception);
            megagroup = stream.readBool(exception);
            creator = stream.readBool(exception);
            admin_rights = TL_chatAdminRights.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(id);
            stream.writeBool(megagroup);
            stream.writeBool(creator);
            write(stream, admin_rights);
        }
    }

    /**
     * A peer sets only the field its subclass reads, user_id or channel_id, and leaves the other
     * at 0; getDialogId and collectUsersAndChats depend on that 0 to tell the kinds apart.
     */
    public static abstract class Peer extends TLObject {
        public long user_id;
        public long channel_id;

        public static Peer TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            Peer result = null;
            switch (constructor) {
                case TL_peerUser.constructor:
                    result = new TL_peerUser();
                    break;
                case TL_peerChannel.constructor:
                    result = new TL_peerChannel();
                    break;
            }
            return read(result, stream, constructor, exception);
        }
    }

    public static class TL_peerUser extends Peer {
        public static final int constructor = 0x4c0a0007;

        public void readParams(NativeByteBuffer stream, boolean exception) {
            user_id = stream.readInt64(exception);
        }

        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(user_id);
        }
    }

    public static class TL_peerChannel extends Peer {
        public static final int constructor = 0x4c0a0008;

        public void readParams(NativeByteBuffer stream, boolean exception) {
            channel_id = stream.readInt64(exception);
        }

        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt64(channel_id);
        }
    }

    public static class MessageReplyHeader extends TLObject {
        public static final int constructor = 0x4c0a0009;

        public int reply_to_msg_id;
        public long reply_to_random_id;

        public static MessageReplyHeader TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            return read(constructor == MessageReplyHeader.constructor ? new MessageReplyHeader() : null, stream, constructor, exception);
        }

        public void readParams(NativeByteBuffer stream, boolean exception) {
            reply_to_msg_id = stream.readInt32(exception);
            reply_to_random_id = stream.readInt64(exception);
        }

        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(reply_to_msg_id);
            stream.writeInt64(reply_to_random_id);
        }
    }

    /**
     * TL_message is the only subclass that reading creates.
     */
    public static abstract class Message extends TLObject {
        public int id;
        public int flags;
        public int date;
        public Peer peer_id;
        public Peer from_id;
        public MessageReplyHeader reply_to;
        public int views;
        public int forwards;
        public boolean mentioned;
        /**
         * Starts at 1 for a message built in code; readParams replaces it with the stored value.
         */
        public int stickerVerified = 1;
        // set from the stored read state
        public boolean unread;
        public boolean media_unread;
        // local, not stored with the message
        public int send_state;
        /**
         * 0 until getDialogId derives it from peer_id.
         */
        public long dialog_id;
        public Message replyMessage;
        public String attachPath;

        public static Message TLdeserialize(NativeByteBuffer stream, int constructor, boolean exception) {
            // Any id other than TL_message's gives null, or throws when exception is true and the
            // id is not 0.
            return read(constructor == TL_message.constructor ? new TL_message() : null, stream, constructor, exception);
        }

        /**
         * A message that this account sent is stored with the path of its local attachment after it.
         */
        public void readAttachPath(NativeByteBuffer stream, long currentUserId) {
            // Depends on from_id, so it must run after readParams; the path is read with exception
            // false, so a blob without it gives null instead of throwing.
            if (from_id != null && from_id.user_id == currentUserId) {
                attachPath = stream.readString(false);
            }
        }
    }

    public static class TL_message extends Message {
        public static final int constructor = 0x4c0a000a;

        /**
         * Read in exactly the order serializeToStream writes: three ints, three nested objects
         * each led by an id, two ints, a bool and stickerVerified.
         */
        public void readParams(NativeByteBuffer stream, boolean exception) {
            id = stream.readInt32(exception);
            flags = stream.readInt32(exception);
            date = stream.readInt32(exception);
            peer_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            from_id = Peer.TLdeserialize(stream, stream.readInt32(exception), exception);
            reply_to = MessageReplyHeader.TLdeserialize(stream, stream.readInt32(exception), exception);
            views = stream.readInt32(exception);
            forwards = stream.readInt32(exception);
            mentioned = stream.readBool(exception);
            stickerVerified = stream.readInt32(exception);
        }

        public void serializeToStream(NativeByteBuffer stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(id);
            stream.writeInt32(flags);
            stream.writeInt32(date);
            write(stream, peer_id);
            write(stream, from_id);
            write(stream, reply_to);
            stream.writeInt32(views);
            stream.writeInt32(forwards);
            stream.writeBool(mentioned);
            stream.writeInt32(stickerVerified);
        }
    }

    /**
     * A plain result holder, not a TL object, so neither write nor any TLdeserialize can handle
     * it.
     */
    public static abstract class messages_Messages {
        public ArrayList<Message> messages = new ArrayList<>();
        public ArrayList<User> users = new ArrayList<>();
        public ArrayList<Chat> chats = new ArrayList<>();
    }

    public static class TL_messages_messages extends messages_Messages {
    }

    /**
     * These holders are not TL objects and have no stream form; a Dialog counts as a channel when
     * its peer is a TL_peerChannel.
     */
    public static class Dialog {
        public long id;
        public Peer peer;
    }

    public static class TL_contact {
        public long user_id;
        public boolean mutual;
    }

    public static class PeerSettings {
        public boolean add_contact;
        public boolean block_contact;
    }

    /**
     * Base of the update holders, each carrying new values for one user or peer.
     */
    public static abstract class Update {
    }

    public static class TL_updateUserPhone extends Update {
        public long user_id;
        public String phone;
    }

    public static class TL_updateUserName extends Update {
        public long user_id;
        public String first_name;
        public String last_name;
        public String username;
    }

    public static class TL_updateUserPhoto extends Update {
        public long user_id;
        public int date;
        public UserProfilePhoto photo;
        public boolean previous;
    }

    public static class TL_updatePeerBlocked extends Update {
        /**
         * The peer's class decides which of user_id or channel_id holds its id.
         */
        public Peer peer_id;
        public boolean blocked;
    }

    public static class TL_updatePeerSettings extends Update {
        public Peer peer;
        public PeerSettings settings;
    }
}
