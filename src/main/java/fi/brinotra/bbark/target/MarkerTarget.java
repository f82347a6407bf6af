/*
 * Map markers built from or refreshed by cloud sync data. createFromSync picks a concrete subclass
 * from the data's type string, then copies the fields every marker shares. updateFromSync later
 * compares incoming data field by field and reports only the groups that differ. Setters and
 * moveToTeam each change one field and report it through changed() with a flag, so listeners can
 * tell detail edits and folder edits apart.
 */
package fi.brinotra.bbark.target;

import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.util.Util;

import java.util.UUID;

public abstract class MarkerTarget extends TargetBase {
	public static final int CHANGE_FLAG_DETAILS = 0x10000;
	public static final int CHANGE_FLAG_FOLDER = 0x20000;
	private String description = null;
	private String shareToken = null;
	boolean readonly = false;
	private UUID folderUuid = null;

	protected MarkerTarget() {}
	public MarkerTarget(String type, UUID uuid, String source) {
		super(type, uuid, source);
	}

	static MarkerTarget createFromSync(MarkerData data, String source) {
		return createFromSync(data, data.uuid, source);
	}

	/**
	 * Returns null for any type other than POI, FOLDER, AREA or LINE, before any shared field is
	 * copied. AREA and LINE go through PathTarget so their points are loaded too. The uuid
	 * argument overrides data.uuid, which the two-argument overload passes unchanged.
	 */
	static MarkerTarget createFromSync(MarkerData data, UUID uuid, String source) {
		MarkerTarget result;

		switch (data.type) {
			case "POI":
				result = new PoiTarget(data, uuid, source);
				break;
			case "FOLDER":
				result = new TargetFolder(data, uuid, source);
				break;
			case "AREA":
			case "LINE":
				result = PathTarget.createFromSync(data, uuid, source);
				break;
			default:
				return null;
		}

		result.name = data.name;
		result.description = data.description;
		result.shareToken = data.shareToken;
		result.style = data.style;
		result.color = data.color;
		result.showOnMap = data.visible;
		result.folderUuid = data.folderUuid;
		result.setModified(data.modified);
		result.readonly = data.readonly;

		return result;
	}

	/**
	 * Notifications are held for the whole comparison, so several changed groups are delivered
	 * together on resume. Description, share token and the read-only flag share one report, as do
	 * style and color. Always returns true.
	 */
	boolean updateFromSync(MarkerData data) {
		holdNotifications();

		if (!Util.equal(name, data.name)) {
			name = data.name;
			changed(2, 1);
		}
		if (!Util.equal(description, data.description) ||
				!Util.equal(shareToken, data.shareToken) ||
				(readonly != data.readonly)) {
			description = data.description;
			shareToken = data.shareToken;
			readonly = data.readonly;
			changed(2, CHANGE_FLAG_DETAILS);
		}
		if (!Util.equal(style, data.style) || !Util.equal(color, data.color)) {
			style = data.style;
			color = data.color;
			changed(2, 2);
		}
		if (showOnMap != data.visible) {
			showOnMap = data.visible;
			changed(2, 4);
		}
		if (!Util.equal(folderUuid, data.folderUuid)) {
			folderUuid = data.folderUuid;
			changed(2, CHANGE_FLAG_FOLDER);
		}
		setModified(data.modified);

		resumeNotifications();
		return true;
	}

	public UUID getFolderUuid() { return folderUuid; }
	public void setFolderUuid(UUID folderUuid) {
		this.folderUuid = folderUuid;
		changed(3, CHANGE_FLAG_FOLDER);
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
		changed(3, CHANGE_FLAG_DETAILS);
	}

	public boolean isReadOnly() { return readonly; }
	public String getShareToken() { return shareToken; }
	public void setShareToken(String shareToken) {
		this.shareToken = shareToken;
		changed(2, CHANGE_FLAG_DETAILS);
	}

	/**
	 * A null team moves the marker to the CLOUD source with no folder. Otherwise the source is
	 * derived from the team's UUID, and that same UUID becomes the folder UUID.
	 */
	public void moveToTeam(Team team) {
		if (team == null) {
			setSource("CLOUD");
			folderUuid = null;
			changed(2, CHANGE_FLAG_FOLDER);
		} else {
			setSource(getSourceForTeam(team.getUUID()));
			folderUuid = team.getUUID();
			changed(2, CHANGE_FLAG_FOLDER);
		}
	}
}
