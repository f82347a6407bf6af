/*
 * Keeps one team's details, members, collars and chat history, and keeps them in step with the
 * server through transaction objects. Team edits follow one pattern: the local field changes
 * first, listeners hear about it, and the transaction's completion puts the old value back if the
 * result is null or unsuccessful. Chat messages live in a newest-first list bounded by msgStart
 * (oldest id) and msgEnd (newest id). All posts and fetches pass one at a time through
 * nextMessageRequest, gated by msgRequesting. Each completion calls it again, so queued work
 * drains in order. Push-delivered messages are spliced in by notifyChatMessage only when they
 * continue directly from msgEnd.
 */
package fi.brinotra.bbark.team;

import android.util.Base64;

import com.google.gson.annotations.Expose;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.bbark.network.wahi.AddTeamCollarTransaction;
import fi.brinotra.bbark.network.wahi.FetchTeamMessagesTransaction;
import fi.brinotra.bbark.network.wahi.PostTeamMessageTransaction;
import fi.brinotra.bbark.network.wahi.RemoveTeamCollarTransaction;
import fi.brinotra.bbark.network.wahi.RemoveTeamMemberTransaction;
import fi.brinotra.bbark.network.wahi.UpdateTeamDetailsTransaction;
import fi.brinotra.bbark.network.wahi.UpdateTeamJoiningTransaction;
import fi.brinotra.bbark.network.wahi.UpdateTeamMemberNameTransaction;
import fi.brinotra.bbark.network.wahi.UpdateTeamMemberRoleTransaction;
import fi.brinotra.bbark.util.ListenerList;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GeoCoordinateCollection;
import fi.brinotra.mapview.GeoCoordinateCollectionCollection;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class Team {
  /**
   * Page size passed to every FetchTeamMessagesTransaction, for the initial load and for paging at
   * either end.
   */
  private static final int MESSAGES_PER_FETCH = 20;

  public static final String ROLE_MANAGER = "manager";
  public static final String ROLE_AUTHOR = "author";
  public static final String ROLE_FOLLOWER = "follower";

  /**
   * Callbacks run through ListenerList. For onTeamMessagesReceived, offset is the index in
   * getMessages() where the batch was inserted: 0 for newer messages, or the old list size for
   * older ones appended at the tail.
   */
  public interface Listener {
    public void onTeamChanged(Team team);
    public void onTeamMessagesReceived(Team team, int offset, int count);
    public void onTeamDrawingReceived(Team team, Message msg);
    public void onSendCompleted(Team team, Message msg, boolean success, int pending);
  }

  /**
   * A chat entry. Received messages get id, time, sender and the you flag from the server. Locally
   * created ones only receive them in nextMessageRequest, after a successful post that lines up
   * with msgEnd.
   */
  public static class Message implements Comparable<Message> {
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_DRAWING = "drawing";
    public static final String TYPE_VOICE = "voice";

    private boolean you;
    private long id;
    private DateTime time;
    private String from;
    private String type;
    private String text;
    private String data;
    private DateTime autoAdded;
    /**
     * Transient, so Java serialization and Gson by default skip it; the voice file reference
     * exists only for a pending send.
     */
    private transient File dataFile;

    Message() {
    }

    Message(String text) {
      this.type = TYPE_TEXT;
      this.text = text;
    }

    /**
     * Encodes the drawing at once, so an empty first stroke, or a stroke with fewer than 2 or more
     * than 32897 points, fails here with a RuntimeException rather than later during the send.
     */
    Message(GeoCoordinateCollectionCollection drawing) {
      this.type = TYPE_DRAWING;
      this.data = getDrawingAsData(drawing);
      if (this.data == null) {
        throw new RuntimeException("Invalid drawing for message");
      }
    }

    Message(String type, File file) {
      this.type = type;
      this.dataFile = file;
    }

    public boolean isItMe() {
      return you;
    }

    public long getId() {
      return id;
    }

    public DateTime getTime() {
      return time;
    }

    public String getFrom() {
      return from;
    }

    public String getType() {
      return type;
    }

    public String getText() {
      return text;
    }

    public String getData() {
      return data;
    }

    public void setAutoAdded(boolean value) {
      autoAdded = value ? Util.utcNow() : null;
    }

    public DateTime getAutoAdded() {
      return autoAdded;
    }

    /**
     * Decodes the layout written by getDrawingAsData. That layout is four big-endian doubles for
     * the bounding box (minLon, maxLon, minLat, maxLat), then per stroke a point-count header and
     * 3 bytes per point. Any truncation or out-of-range box yields null instead of a partial
     * drawing.
     */
    public GeoCoordinateCollectionCollection getDataAsDrawing() {
      final byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
      final ByteBuffer buf = ByteBuffer.wrap(bytes);
      buf.order(ByteOrder.BIG_ENDIAN);
      // The 39-byte floor is the smallest valid payload: a 32-byte box, a 1-byte count and two
      // 3-byte points.
      if (bytes.length < 39)
        return null;
      double minLon = buf.getDouble();
      double maxLon = buf.getDouble();
      double minLat = buf.getDouble();
      double maxLat = buf.getDouble();
      if (maxLat < minLat || minLon < -180 || minLon > 180 || maxLon < -180 || maxLon > 180 || minLat < -90 || minLat > 90 || maxLat < -90 || maxLat > 90)
        return null;
      // A box whose maxLon is below minLon is read as crossing the 180° meridian. The span is
      // widened past 180 here, and decoded longitudes above 180 are wrapped back into range below.
      if (maxLon < minLon)
        maxLon += 360;
      GeoCoordinateCollectionCollection drawing = new GeoCoordinateCollectionCollection();
      while (buf.remaining() > 0) {
        int nFixed = (buf.get() & 0xFF);
        // With the high bit set, the count takes two bytes and holds size minus 130 in 15 bits.
        // For example, 0x80 0x46 gives (0 << 8 | 70) + 130 = 200 points. Otherwise the single byte
        // holds size minus 2, so 0 means 2 points.
        if ((nFixed & 0x80) != 0) {
          if (buf.remaining() <= 0)
            return null;
          nFixed = ((nFixed & 0x7F) << 8 | (0xFF & buf.get())) + 130;
        } else {
          nFixed += 2;
        }
        if (buf.remaining() < 3 * nFixed)
          return null;
        GeoCoordinateCollection collection = new GeoCoordinateCollection();
        collection.ensureCapacity(nFixed);
        for (int i = 0; i < nFixed; i++) {
          final int b1 = (buf.get() & 0xFF);
          final int b2 = (buf.get() & 0xFF);
          final int b3 = (buf.get() & 0xFF);
          // Each point packs two 12-bit values into 3 bytes. x is the first byte plus the high
          // nibble of the second. y is the low nibble of the second plus the third byte. Both are
          // scaled from 0..4095 back across the box.
          final int xFixed = (b1 << 4 | b2 >> 4);
          final int yFixed = ((b2 & 0xF) << 8 | b3);
          double lat = minLat + (maxLat - minLat) * yFixed / 4095.0;
          double lon = minLon + (maxLon - minLon) * xFixed / 4095.0;
          if (lon > 180)
            lon -= 360;
          collection.add(new GeoCoordinate(lat, lon));
        }
        drawing.add(collection);
      }

      return drawing;
    }

    /**
     * Builds the Base64 payload read by getDataAsDrawing. A first pass checks stroke sizes, sums
     * the byte count and finds the bounding box over every point. A second pass writes the box and
     * quantizes each point to 12 bits per axis. Returns null for an empty drawing, an empty first
     * stroke, or any stroke outside 2..32897 points.
     */
    static String getDrawingAsData(GeoCoordinateCollectionCollection drawing) {
      if (drawing.isEmpty() || drawing.get(0).isEmpty())
        return null;

      GeoCoordinate first = drawing.get(0).get(0);
      double minLon = first.getLongitude();
      double maxLon = minLon;
      double minLat = first.getLatitude();
      double maxLat = minLat;

      int nBytes = 4 * 8;
      for (GeoCoordinateCollection collection : drawing) {
        // 32897 is the largest count the two-byte header can hold: 0x7FFF + 130.
        if (collection.size() < 2 || collection.size() > 32897)
          return null;
        // Strokes of up to 129 points fit the one-byte header (size minus 2 is at most 127).
        // Larger ones need two bytes. For example, 200 points cost 2 + 600 bytes.
        nBytes += (collection.size() > 129 ? 2 : 1) + 3 * collection.size();
        for (GeoCoordinate coord : collection) {
          final double lon = coord.getLongitude();
          final double lat = coord.getLatitude();
          if (lon < minLon) {
            minLon = lon;
          }
          if (lon > maxLon) {
            maxLon = lon;
          }
          if (lat < minLat) {
            minLat = lat;
          }
          if (lat > maxLat) {
            maxLat = lat;
          }
        }
      }

      final ByteBuffer buf = ByteBuffer.allocate(nBytes);
      buf.order(ByteOrder.BIG_ENDIAN);
      buf.putDouble(minLon);
      buf.putDouble(maxLon);
      buf.putDouble(minLat);
      buf.putDouble(maxLat);

      for (GeoCoordinateCollection collection : drawing) {
        int nFixed = collection.size() - 2;
        if (nFixed <= 127) {
          buf.put((byte)nFixed);
        } else {
          // Stores size minus 130 across two bytes with the high bit of the first byte as the
          // marker. For 200 points, 198 - 128 = 70 is written as 0x80, 0x46.
          nFixed -= 128;
          buf.put((byte)(0x80 | (0xFF & (nFixed >> 8))));
          buf.put((byte)(0xFF & nFixed));
        }
        for (GeoCoordinate coord : collection) {
          // Rounds to the nearest of 4096 steps. With minLon 24.0, maxLon 25.0 and lon 24.5, (0.5
          // × 4095 + 0.5) truncates to 2048, which decodes to about 24.50012. If every point
          // shares one longitude, the span is 0 and 0/0 is NaN, which Java casts to 0, so the
          // point decodes back to minLon.
          int xFixed = (int)((coord.getLongitude() - minLon) / (maxLon - minLon) * 4095.0 + 0.5);
          int yFixed = (int)((coord.getLatitude() - minLat) / (maxLat - minLat) * 4095.0 + 0.5);
          buf.put((byte)(xFixed >> 4));
          buf.put((byte)((xFixed & 0xF) << 4 | yFixed >> 8));
          buf.put((byte)(yFixed));
        }
      }

      return Base64.encodeToString(buf.array(), Base64.NO_WRAP);
    }

    @Override
    public int compareTo(Message other) {
      // Orders by server id ascending, so the oldest message sorts first.
      return id < other.id ? -1 : id > other.id ? 1 : 0;
    }

    public File getDataFile() {
      return dataFile;
    }

    /**
     * Takes the data field from the post result when the server sends one, and keeps the local
     * value otherwise.
     */
    void update(PostTeamMessageTransaction.Result result) {
      final String data = result.getData();
      if (data != null) {
        this.data = data;
      }
    }
  }

  /**
   * A member's tag is the id sent to the role and removal transactions. setRole and removeMember
   * ignore members whose tag is null.
   */
  public static class Member {
    private String name;
    private String phone;
    private String role;
    private Long tag;

    public String getPhone() {
      return phone;
    }

    public String getName() {
      return name;
    }

    public String getRole() {
      return role;
    }

    public Long getTag() {
      return tag;
    }
  }

  public static class Collar {
    private String name;
    private String phone;
    private String owner;

    public String getPhone() {
      return phone;
    }

    public String getName() {
      return name;
    }

    public String getOwner() {
      return owner;
    }
  }

  /**
   * Holds the team's reviiri login. A null instance means none is configured, and both getters
   * then return null.
   */
  private static class ReviiriInfo {
    private String userid;
    private String password;
  }

  @Expose(serialize = false)
  private String status;
  private String name;
  private UUID uuid;
  private long version;
  private String token;
  private Boolean joinable;
  private String role;
  private String username;
  private ReviiriInfo reviiri;
  private Long lastReadMessageId;
  private Long latestMessageId;
  /**
   * Not transient, so the drawings the user pinned, like lastReadMessageId, are stored with the
   * team by writeTeamFile. The message list and paging state are transient and rebuilt on each
   * run.
   */
  private ArrayList<Message> visibleDrawings = new ArrayList<Message>();
  private transient boolean noChanges = false;
  private transient ArrayList<Message> messages = new ArrayList<Message>();
  private transient ListenerList<Listener> listeners = new ListenerList<Listener>();
  /**
   * msgStart and msgEnd are the ids of the oldest and newest loaded messages, null until the first
   * batch arrives. The msgMore flags say whether the server may hold more beyond each end.
   */
  private transient Long msgStart = null;
  private transient Long msgEnd = null;
  private transient boolean msgMoreAtStart = false;
  private transient boolean msgMoreAtEnd = false;
  /**
   * True while one post or fetch transaction is outstanding. Every completion clears it before
   * calling nextMessageRequest, so only one message transaction runs at a time.
   */
  private transient boolean msgRequesting = false;
  private transient boolean msgReqStartPending = false;
  private transient boolean msgReqEndPending = false;
  private transient ArrayList<Message> sendPending = new ArrayList<Message>();
  private transient boolean initialMessageSetReady = false;
  /**
   * Runnables waiting for the first load. It is set to null once initialMessageRefresh completes,
   * after which whenInitialMessagesReady runs callers at once.
   */
  private transient ListenerList<Runnable> initialPending = new ListenerList<Runnable>();
  private ArrayList<String> omariista = new ArrayList<String>();
  private ArrayList<Member> members = new ArrayList<Member>();
  private ArrayList<Collar> collars = new ArrayList<Collar>();
  @Expose(serialize = false)
  private ArrayList<MarkerData> markers = new ArrayList<MarkerData>();

  Team() {
  }

  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  public void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  public String getStatus() {
    return status;
  }

  public String getName() {
    return name;
  }
  public UUID getUUID() {
    return uuid;
  }
  public long getVersion() {
    return version;
  }
  public String getJoinToken() {
    return token;
  }
  public boolean isJoinable() {
    return joinable != null && joinable;
  }
  public String getRole() {
    return role;
  }
  public boolean amManager() {
    // Case-insensitive, so "Manager" also counts; amAuthor likewise accepts both manager and
    // author roles.
    return role.compareToIgnoreCase(ROLE_MANAGER) == 0;
  }
  public boolean amAuthor() {
    return role.compareToIgnoreCase(ROLE_MANAGER) == 0 || role.compareToIgnoreCase(ROLE_AUTHOR) == 0;
  }
  public String getUsername() {
    return username;
  }
  public String getReviiriUserid() {
    return reviiri == null ? null : reviiri.userid;
  }
  public String getReviiriPassword() {
    return reviiri == null ? null : reviiri.password;
  }

  public List<String> getOmaRiistaMaps() {
    // The list can be null after loading, and callers then get null rather than an empty list.
    return omariista == null ? null : Collections.unmodifiableList(omariista);
  }

  public List<Member> getMembers() {
    return Collections.unmodifiableList(members);
  }

  public List<Collar> getCollars() {
    return Collections.unmodifiableList(collars);
  }

  public List<MarkerData> getMarkers() {
    return Collections.unmodifiableList(markers);
  }

  /**
   * Only a manager may rename. The new name is shown at once and restored from oldName if the
   * details update fails or returns no result.
   */
  public void setName(String value) {
    if (!amManager())
      return;
    final String oldName = name;
    name = value;
    signalChange();
    UpdateTeamDetailsTransaction tran = new UpdateTeamDetailsTransaction(this) {
      @Override
      protected void onPostExecute(SimpleResult result) {
        if (result == null || !result.isSuccessful()) {
          name = oldName;
          signalChange();
        }
      }
    };
    tran.execute();
  }

  /**
   * No request is made when the value already matches. On failure the flag is set to the opposite
   * of the request, which is the state it had before.
   */
  public void setJoiningEnabled(final boolean enabled) {
    if (enabled != isJoinable()) {
      joinable = enabled;
      signalChange();
      UpdateTeamJoiningTransaction tran = new UpdateTeamJoiningTransaction(this, enabled ? UpdateTeamJoiningTransaction.JOINING_ON : UpdateTeamJoiningTransaction.JOINING_OFF) {
        @Override
        protected void onPostExecute(UpdateTeamJoiningTransaction.Result result) {
          if (result == null || !result.isSuccessful()) {
            joinable = !enabled;
            signalChange();
          }
        }
      };
      tran.execute();
    }
  }

  /**
   * Unlike the setters, nothing changes locally until the server returns a successful result
   * carrying the new join token.
   */
  public void getNewToken() {
    UpdateTeamJoiningTransaction tran = new UpdateTeamJoiningTransaction(this, UpdateTeamJoiningTransaction.JOINING_NEW_TOKEN) {
      @Override
      protected void onPostExecute(UpdateTeamJoiningTransaction.Result result) {
        if (result != null && result.isSuccessful()) {
          token = result.getToken();
          signalChange();
        }
      }
    };
    tran.execute();
  }

  /**
   * Requires manager rights, and a userid that is null or ends with the reviiri.org domain. If no
   * ReviiriInfo existed, the new object stays after a failed update, holding the previous null
   * values, so the getters still report null.
   */
  public void setReviiri(final String userid, final String password) {
    if (!amManager() || (userid != null && !userid.endsWith("@reviiri.org")))
      return;
    final String olduid = reviiri == null ? null : reviiri.userid;
    final String oldpass = reviiri == null ? null : reviiri.password;
    if (reviiri == null)
      reviiri = new ReviiriInfo();
    reviiri.userid = userid;
    reviiri.password = password;
    signalChange();
    UpdateTeamDetailsTransaction tran = new UpdateTeamDetailsTransaction(this) {
      @Override
      protected void onPostExecute(SimpleResult result) {
        if (result == null || !result.isSuccessful()) {
          reviiri.userid = olduid;
          reviiri.password = oldpass;
          signalChange();
        }
      }
    };
    tran.execute();
  }

  /**
   * Swaps in a new list rather than editing the old one. The captured reference can then be
   * restored whole on failure.
   */
  public void setOmaRiistaMaps(String[] maps) {
    if (!amManager())
      return;
    final ArrayList<String> oldOmariista = omariista;
    omariista = new ArrayList<String>();
    Collections.addAll(omariista, maps);
    signalChange();
    UpdateTeamDetailsTransaction tran = new UpdateTeamDetailsTransaction(this) {
      @Override
      protected void onPostExecute(SimpleResult result) {
        if (result == null || !result.isSuccessful()) {
          omariista = oldOmariista;
          signalChange();
        }
      }
    };
    tran.execute();
  }

  /**
   * No role check: any member may set their own display name in the team.
   */
  public void setUsername(final String username) {
    final String oldName = this.username;
    this.username = username;
    signalChange();
    UpdateTeamMemberNameTransaction tran = new UpdateTeamMemberNameTransaction(this, username) {
      @Override
      protected void onPostExecute(SimpleResult result) {
        if (result == null || !result.isSuccessful()) {
          Team.this.username = oldName;
          signalChange();
        }
      }
    };
    tran.execute();
  }

  public void setRole(final Member who, final String role) {
    if (!amManager() || who.getTag() == null)
      return;
    final String oldRole = who.role;
    who.role = role;
    signalChange();
    UpdateTeamMemberRoleTransaction tran = new UpdateTeamMemberRoleTransaction(this, who.getTag(), role) {
      @Override
      protected void onPostExecute(SimpleResult result) {
        if (result == null || !result.isSuccessful()) {
          who.role = oldRole;
          signalChange();
        }
      }
    };
    tran.execute();
  }

  /**
   * On failure the member is appended to the end of the list again, so its position may differ
   * from before.
   */
  public void removeMember(final Member who) {
    if (!amManager() || who.getTag() == null)
      return;
    members.remove(who);
    signalChange();
    RemoveTeamMemberTransaction tran = new RemoveTeamMemberTransaction(this, who.getTag()) {
      @Override
      protected void onPostExecute(SimpleResult result) {
        if (result == null || !result.isSuccessful()) {
          members.add(who);
          signalChange();
        }
      }
    };
    tran.execute();
  }

  /**
   * A new collar starts with a null owner. On failure it is removed by reference, which targets
   * this exact object because Collar does not override equals.
   */
  public void addCollar(final String number, final String name) {
    final Collar collar = new Collar();
    collar.name = name;
    collar.phone = number;
    collar.owner = null;
    collars.add(collar);
    signalChange();
    AddTeamCollarTransaction tran = new AddTeamCollarTransaction(this, number, name) {
      @Override
      protected void onPostExecute(SimpleResult result) {
        if (result == null || !result.isSuccessful()) {
          collars.remove(collar);
          signalChange();
        }
      }
    };
    tran.execute();
  }

  /**
   * Finds the first collar whose phone equals number. An unknown number returns without contacting
   * the server.
   */
  public void removeCollar(final String number) {
    int i;
    for (i = 0; i < collars.size() && !collars.get(i).getPhone().equals(number); i++)
      ;
    if (i >= collars.size())
      return;
    final Collar collar = collars.get(i);
    collars.remove(collar);
    signalChange();
    RemoveTeamCollarTransaction tran = new RemoveTeamCollarTransaction(this, number) {
      @Override
      protected void onPostExecute(SimpleResult result) {
        if (result == null || !result.isSuccessful()) {
          collars.add(collar);
          signalChange();
        }
      }
    };
    tran.execute();
  }

  private void signalChange() {
    listeners.call(new ListenerList.Notify<Listener>() {
      @Override
      public void fn(Listener listener) {
        listener.onTeamChanged(Team.this);
      }
    });
  }

  /**
   * Merges a freshly loaded copy of the team. The version is taken whenever it differs, but
   * listeners are signalled only if a visible field changed. Member and Collar do not override
   * equals, so their lists match only when they hold the same objects; lists from another instance
   * count as changed unless both are empty. Status, markers, uuid, read state and messages are
   * never taken from other.
   */
  void update(Team other) {
    if (version == other.version)
      return;
    version = other.version;
    boolean same = other.name.equals(name) &&
                   Util.equal(other.token, token) &&
                   Util.equal(other.joinable, joinable) &&
                   (other.reviiri == null) == (reviiri == null) &&
                   (reviiri == null || Util.equal(other.reviiri.userid, reviiri.userid)) &&
                   (reviiri == null || Util.equal(other.reviiri.password, reviiri.password)) &&
                   other.omariista.equals(omariista) &&
                   other.role.equals(role) &&
                   other.username.equals(username) &&
                   other.members.equals(members) &&
                   other.collars.equals(collars);
    if (!same) {
      name = other.name;
      token = other.token;
      joinable = other.joinable;
      reviiri = other.reviiri;
      omariista = other.omariista;
      role = other.role;
      username = other.username;
      members = other.members;
      collars = other.collars;
      signalChange();
    }
  }

  public List<Message> getMessages() {
    return Collections.unmodifiableList(messages);
  }

  public Message getMessage(long id) {
    for (Message msg : messages) {
      if (msg.getId() == id)
        return msg;
    }
    return null;
  }

  /**
   * Queues the message. A transaction is started only when none is running, since a running one
   * picks up the queue when it completes.
   */
  public void sendMessage(String text) {
    sendPending.add(new Message(text));
    if (!msgRequesting)
      nextMessageRequest();
  }

  public void sendDrawing(GeoCoordinateCollectionCollection drawing) {
    sendPending.add(new Message(drawing));
    if (!msgRequesting)
      nextMessageRequest();
  }

  public void sendVoice(File file) {
    sendPending.add(new Message(Message.TYPE_VOICE, file));
    if (!msgRequesting)
      nextMessageRequest();
  }

  /**
   * Serves pending work in priority order: queued sends first, then a fetch of newer messages,
   * then a fetch of older ones. Each transaction's completion calls this method again until
   * nothing is left.
   */
  private void nextMessageRequest() {
    if (!sendPending.isEmpty()) {
      msgRequesting = true;
      final Message msg = sendPending.get(0);
      sendPending.remove(0);
      PostTeamMessageTransaction tran = new PostTeamMessageTransaction(this, msg) {
        @Override
        protected void onPostExecute(PostTeamMessageTransaction.Result result) {
          msgRequesting = false;
          if (result != null && result.isSuccessful()) {
            msg.update(result);
            // The post is placed locally only if the server's previous id equals our newest,
            // meaning nothing arrived in between. For example, with msgEnd 41 and a result of
            // previous 41, id 42, the message goes to index 0 and msgEnd becomes 42. With previous
            // 43, a gap exists, so a newer-end fetch is queued instead and the message comes back
            // through it.
            if (Util.equal(result.getPrevious(), msgEnd)) {
              msgEnd = result.getId();
              msgMoreAtEnd = false;
              msg.you = true;
              msg.id = result.getId();
              msg.time = result.getTime();
              msg.from = username;
              messages.add(0, msg);
              listeners.call(new ListenerList.Notify<Listener>() {
                @Override
                public void fn(Listener listener) {
                  listener.onTeamMessagesReceived(Team.this, 0, 1);
                  if (msg.getType().equals(Message.TYPE_DRAWING))
                    listener.onTeamDrawingReceived(Team.this, msg);
                }
              });
            } else {
              msgMoreAtEnd = true;
              msgReqEndPending = true;
            }
            listeners.call(new ListenerList.Notify<Listener>() {
              @Override
              public void fn(Listener listener) {
                // The pending count is the queue size after this message was taken off, so 0 means
                // the last queued send has finished.
                listener.onSendCompleted(Team.this, msg, true, sendPending.size());
              }
            });
          } else {
            listeners.call(new ListenerList.Notify<Listener>() {
              @Override
              public void fn(Listener listener) {
                listener.onSendCompleted(Team.this, msg, false, sendPending.size());
              }
            });
          }
          nextMessageRequest();
        }
      };
      tran.execute();
    } else if (msgReqEndPending) {
      msgReqEndPending = false;
      // Fetches messages newer than msgEnd, but only when more are expected. With no messages
      // loaded yet, it falls back to the initial load instead.
      if (msgEnd != null && msgMoreAtEnd) {
        msgRequesting = true;
        FetchTeamMessagesTransaction tran = new FetchTeamMessagesTransaction(this, null, msgEnd, MESSAGES_PER_FETCH) {
          @Override
          protected void onPostExecute(Result result) {
            msgRequesting = false;
            if (result != null && result.isSuccessful()) {
              msgMoreAtEnd = result.isMore();
              final ArrayList<Message> msgs = result.getMessages();
              if (!msgs.isEmpty()) {
                // Reversed so the batch matches the newest-first order of messages before being
                // prepended. Its first entry then becomes the new msgEnd.
                Collections.reverse(msgs);
                msgEnd = msgs.get(0).getId();
                messages.addAll(0, msgs);
                listeners.call(new ListenerList.Notify<Listener>() {
                  @Override
                  public void fn(Listener listener) {
                    listener.onTeamMessagesReceived(Team.this, 0, msgs.size());
                  }
                });
                // Raises one notification, for the newest message in the batch that someone else
                // sent.
                for (Message msg : msgs) {
                  if (!msg.isItMe()) {
                    TeamsManager.getInstance().showMessageNotification(Team.this, msg);
                    break;
                  }
                }
                maybeNotifyAboutDrawings(msgs);
              }
            }
            nextMessageRequest();
          }
        };
        tran.execute();
      } else if (msgEnd == null) {
        initialMessageRefresh();
      }
    } else if (msgReqStartPending) {
      msgReqStartPending = false;
      if (msgStart != null && msgMoreAtStart) {
        msgRequesting = true;
        FetchTeamMessagesTransaction tran = new FetchTeamMessagesTransaction(this, msgStart, null, MESSAGES_PER_FETCH) {
          @Override
          protected void onPostExecute(Result result) {
            msgRequesting = false;
            if (result != null && result.isSuccessful()) {
              final ArrayList<Message> msgs = result.getMessages();
              // An empty batch also ends paging backwards, even if the server reports more.
              msgMoreAtStart = result.isMore() && !msgs.isEmpty();
              if (!msgs.isEmpty()) {
                // Read before the reversal, when the first entry is the oldest in the batch. That
                // entry becomes the new lower bound.
                msgStart = msgs.get(0).id;
                Collections.reverse(msgs);
                final int start = messages.size();
                messages.addAll(msgs);
                listeners.call(new ListenerList.Notify<Listener>() {
                  @Override
                  public void fn(Listener listener) {
                    listener.onTeamMessagesReceived(Team.this, start, msgs.size());
                  }
                });
                maybeNotifyAboutDrawings(msgs);
              }
            }
            nextMessageRequest();
          }
        };
        tran.execute();
      }
    }
  }

  /**
   * Loads the newest page once. It runs only when nothing is loaded and no transaction is running.
   * The ready flag and the pending runnables fire whether or not the load succeeded, and the queue
   * is drained afterwards.
   */
  void initialMessageRefresh() {
    if (msgStart == null && !msgRequesting) {
      msgRequesting = true;
      FetchTeamMessagesTransaction tran = new FetchTeamMessagesTransaction(this, null, null, MESSAGES_PER_FETCH) {
        @Override
        protected void onPostExecute(Result result) {
          msgRequesting = false;
          initialMessageSetReady = true;
          if (result != null && result.isSuccessful()) {
            final ArrayList<Message> msgs = result.getMessages();
            if (msgs == null || msgs.isEmpty()) {
              msgMoreAtStart = false;
              msgMoreAtEnd = false;
              latestMessageId = null;
              listeners.call(new ListenerList.Notify<Listener>() {
                @Override
                public void fn(Listener listener) {
                  listener.onTeamMessagesReceived(Team.this, 0, 0);
                }
              });
            } else {
              Collections.reverse(msgs);
              // After reversal the last entry is the oldest and the first is the newest, which
              // fixes both paging bounds from one batch.
              msgStart = msgs.get(msgs.size() - 1).getId();
              msgEnd = msgs.get(0).getId();
              msgMoreAtEnd = false;
              msgMoreAtStart = result.isMore();
              messages.addAll(msgs);
              listeners.call(new ListenerList.Notify<Listener>() {
                @Override
                public void fn(Listener listener) {
                  listener.onTeamMessagesReceived(Team.this, 0, msgs.size());
                }
              });
              maybeNotifyAboutDrawings(msgs);
            }
          } else {
            msgMoreAtStart = false;
            msgMoreAtEnd = false;
            if (msgStart == null) {
              latestMessageId = null;
            }
          }
          if (initialPending != null) {
            initialPending.call(new ListenerList.Notify<Runnable>() {
              @Override
              public void fn(Runnable com) {
                com.run();
              }
            });
            initialPending = null;
          }
          nextMessageRequest();
        }
      };
      tran.execute();
    }
  }

  /**
   * Signals onTeamDrawingReceived for at most one drawing: the first in list order that another
   * user sent and that is newer than lastReadMessageId. With no read marker, any such drawing
   * qualifies.
   */
  private void maybeNotifyAboutDrawings(List<Message> msgs) {
    for (final Message msg : msgs) {
      if (!msg.isItMe() && (lastReadMessageId == null || msg.getId() > lastReadMessageId) &&
            msg.getType().equals(Message.TYPE_DRAWING)) {
          listeners.call(new ListenerList.Notify<Listener>() {
            @Override
            public void fn(Listener listener) {
              listener.onTeamDrawingReceived(Team.this, msg);
            }
          });
        return;
      }
    }
  }

  /**
   * Handles a pushed chat message. Anything inconsistent falls back to refreshAtEnd: an unknown
   * content type, a missing field, a previous id that does not continue from msgEnd, or a number
   * that fails to parse. The message is added directly only when it extends the loaded list by
   * exactly one step.
   */
  void notifyChatMessage(Map<String, String> params, boolean sound) {
    String idstring = params.get("id");
    String previous = params.get("previous");
    String timeiso = params.get("time");
    String sender = params.get("sender");
    String type = params.get("content");
    String text = params.get("text");
    String data = params.get("data");
    boolean ok = false;
    if ("text".equals(type))
      ok = text != null;
    else if ("drawing".equals(type))
      ok = data != null;
    else if ("voice".equals(type))
      ok = data != null;
    // Previous must be present exactly when messages are already loaded. An empty list expects a
    // first message with no previous, and a loaded list needs a link to its newest id.
    if (idstring == null || (previous == null) != (msgEnd == null) || timeiso == null || sender == null || !ok) {
      refreshAtEnd();
      return;
    }
    long id;
    long prev;
    DateTime time;
    try {
      id =  Long.parseLong(idstring);
      prev = previous == null ? 0 : Long.parseLong(previous);
      // Time uses the ISO 8601 basic form without milliseconds and is read as UTC. The catch above
      // covers only number parsing.
      time = ISODateTimeFormat.basicDateTimeNoMillis().withZoneUTC().parseDateTime(timeiso);
    } catch (NumberFormatException e) {
      refreshAtEnd();
      return;
    }
    // For example, with msgEnd 57, a push with previous 57 and id 58 is accepted and msgEnd
    // becomes 58. A push with previous 56 triggers a refetch.
    if (time == null || (msgEnd != null && msgEnd != prev)) {
      refreshAtEnd();
      return;
    }
    msgEnd = id;
    msgMoreAtEnd = false;
    final Message msg = new Message();
    msg.you = false;
    msg.id = id;
    msg.time = time;
    msg.from = sender;
    msg.type = type;
    msg.text = text;
    msg.data = data;
    messages.add(0, msg);
    if (sound)
      TeamsManager.getInstance().showMessageNotification(Team.this, msg);
    listeners.call(new ListenerList.Notify<Listener>() {
      @Override
      public void fn(Listener listener) {
        listener.onTeamMessagesReceived(Team.this, 0, 1);
        if (Message.TYPE_DRAWING.equals(msg.type))
          listener.onTeamDrawingReceived(Team.this, msg);
      }
    });
    // Audio feedback only while the app runs. A text message is read aloud when speech is on, and
    // a voice message plays its data through playAudioUrl when auto voice is on. The plain sound
    // plays in the foreground otherwise, or when speech reports failure.
    if (App.getInstance().isRunning()) {
      if (Message.TYPE_TEXT.equals(msg.type) && isSpeechOn()) {
        App.getInstance().speak(text, new App.SpeechListener() {
          @Override
          public void speechDone(boolean success) {
            if (!success && App.getInstance().isOnForeground())
              TeamsManager.getInstance().playMessageNotificationSound();
          }
        });
      } else if (Message.TYPE_VOICE.equals(msg.type) && isAutoVoiceOn()) {
        App.getInstance().playAudioUrl(data);
      } else if (App.getInstance().isOnForeground()) {
        TeamsManager.getInstance().playMessageNotificationSound();
      }
    }
  }

  /**
   * Marks newer messages as expected and queues a fetch. When nothing is loaded yet, this leads to
   * initialMessageRefresh instead.
   */
  public void refreshAtEnd() {
    msgMoreAtEnd = true;
    msgReqEndPending = true;
    if (!msgRequesting)
      nextMessageRequest();
  }

  /**
   * Does not set msgMoreAtStart, so older messages are fetched only if the last result said more
   * exist.
   */
  public void refreshAtStart() {
    msgReqStartPending = true;
    if (!msgRequesting)
      nextMessageRequest();
  }

  public boolean isInitialMessageSetReady() {
    return initialMessageSetReady;
  }

  public void whenInitialMessagesReady(Runnable com) {
    if (initialPending == null)
      com.run();
    else
      initialPending.add(com);
  }

  public boolean anyUnreadMessages() {
    // Compares the read marker with the id of the newest loaded message, index 0.
    return !messages.isEmpty() && !Util.equal(lastReadMessageId, messages.get(0).id);
  }

  public void flushUnreadMessages() {
    if (!messages.isEmpty()) {
      lastReadMessageId = messages.get(0).id;
      TeamsManager.getInstance().writeTeamFile(this);
      listeners.call(new ListenerList.Notify<Listener>() {
        @Override
        public void fn(Listener listener) {
          listener.onTeamChanged(Team.this);
        }
      });
    }
  }

  /**
   * Marks messages read only if top is still the newest. If another message arrived after the
   * caller looked, nothing changes.
   */
  public void flushUnreadMessages(Message top) {
    if (!messages.isEmpty() && top.getId() == messages.get(0).id) {
      lastReadMessageId = messages.get(0).id;
      TeamsManager.getInstance().writeTeamFile(this);
      listeners.call(new ListenerList.Notify<Listener>() {
        @Override
        public void fn(Listener listener) {
          listener.onTeamChanged(Team.this);
        }
      });
    }
  }

  public boolean isChanged() {
    return !noChanges;
  }

  public void setNoChanges() {
    noChanges = true;
  }

  /**
   * Ignores a drawing whose id is already pinned. Otherwise the pin is saved to the team file
   * immediately.
   */
  public void addVisibleDrawing(Message msg) {
    for (Message existing : visibleDrawings) {
      if (existing.getId() == msg.getId())
        return;
    }
    visibleDrawings.add(msg);
    TeamsManager.getInstance().writeTeamFile(this);
  }

  public void removeVisibleDrawing(long msgid) {
    for (int i = 0; i < visibleDrawings.size(); i++) {
      if (visibleDrawings.get(i).getId() == msgid) {
        visibleDrawings.remove(i);
        TeamsManager.getInstance().writeTeamFile(this);
        return;
      }
    }
  }

  public void removeVisibleDrawing(Message msg) {
    removeVisibleDrawing(msg.getId());
  }

  public List<Message> getVisibleDrawings() {
    return Collections.unmodifiableList(visibleDrawings);
  }

  public boolean isSpeechOn() {
    // Per-team setting keyed by the team uuid, so uuid must be set before these are used.
    return Settings.getInstance().teamSpeechOn.of(uuid.toString()).get();
  }

  public void setSpeechOn(boolean on) {
    Settings.getInstance().teamSpeechOn.of(uuid.toString()).set(on);
  }

  public boolean isAutoVoiceOn() {
    return Settings.getInstance().teamAutoVoiceOn.of(uuid.toString()).get();
  }

  public void setAutoVoiceOn(boolean on) {
    Settings.getInstance().teamAutoVoiceOn.of(uuid.toString()).set(on);
  }

  /**
   * The message being posted has already been taken off the queue, so this reports false while the
   * last queued send is still in flight.
   */
  public boolean isSending() {
    return !sendPending.isEmpty();
  }
}
