/*
 * Builds a TargetGroup of marker targets that belong to one folder, or to no folder when the
 * folder is null. The constructor adds a fixed class filter and transient filters for folder
 * membership and, unless hidden targets are included, for being shown on the map. The base class
 * then moves targets between children and candidates as updates arrive. While started, the group
 * also listens to its own folder and reports changes there as title changes.
 */
package fi.brinotra.bbark.target;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.IterableFilter;
import fi.brinotra.bbark.util.ListenerList;
import fi.brinotra.bbark.util.Util;

import java.util.ArrayList;

public class TargetFolderGroup extends TargetGroup<MarkerTarget> {
	private final TargetFolder folder;
	
	public TargetFolderGroup(TargetFolder folder, String messageWhenEmpty,
			boolean includeHidden, final Class<? extends MarkerTarget> onlyClass) {
		// The key is the folder's UUID string, or a fixed key for the group of targets with no
		// folder.
		super(MarkerTarget.class, folder == null ? "folderGeneral" : folder
				.getUUID().toString());
		this.folder = folder;
		this.messageWhenEmpty = messageWhenEmpty;
		int type;

		// Filter out invalid classes
		if (filters == null)
			filters = new ArrayList<IterableFilter.Filter<? super MarkerTarget, ? super MarkerTarget>>();
		// With onlyClass set, only instances of that class pass and the folder exclusion below is
		// not added; otherwise every target except a TargetFolder passes.
		if (onlyClass != null) {
			filters.add(new IterableFilter.Filter<MarkerTarget, MarkerTarget>() {
				@Override
				public MarkerTarget isSuitable(MarkerTarget target) {
					if (onlyClass.isInstance(target))
						return target;
					else
						return null;
				}
			});
		} else {
			filters.add(new IterableFilter.Filter<MarkerTarget, MarkerTarget>() {
				@Override
				public MarkerTarget isSuitable(MarkerTarget target) {
					// Filter out folder
					if (target instanceof TargetFolder)
						return null;
					return target;
				}
			});
		}

		// Update children target item folder changes
		type = 131072;
		if (transientFilters == null)
			transientFilters = new ArrayList<TransientFilter<MarkerTarget>>();
		// Folder membership is transient: a target whose folder UUID does not match is kept as a
		// candidate, and it joins once an update carrying a flag in this mask shows a matching
		// UUID.
		transientFilters.add(new TransientFilter<MarkerTarget>(type,
				new IterableFilter.Filter<MarkerTarget, MarkerTarget>() {
					@Override
					public MarkerTarget isSuitable(MarkerTarget target) {
						if (folder == null) {
							if (target.getFolderUuid() == null)
								return target;
						} else if (Util.equal(folder.getUUID(),
								target.getFolderUuid()))
							return target;
						return null;
					}
				}));

		// Update children target shown on map
		if (!includeHidden) {
			// Flag 4 is also the bit TargetGroup.onTargetUpdated checks before sending its
			// shown-on-map group change.
			type = 4;
			transientFilters
					.add(new TransientFilter<MarkerTarget>(
							type,
							new IterableFilter.Filter<MarkerTarget, MarkerTarget>() {
								@Override
								public MarkerTarget isSuitable(
										MarkerTarget target) {
									if (!target.isShownOnMap())
										return null;
									return target;
								}
							}));
		}

	}
	
	public TargetFolder getFolder() {
		return folder;
	}

	@Override
	public String getTitle() {
		if (folder == null)
			return App.getInstance().getString(R.string.target_folder_general);
		else
			return folder.getName();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (folder != null)
			folder.addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (folder != null)
			folder.removeListener(this);
	}
	
	@Override
	public void onTargetUpdated(TargetBase target, int pos, int changeFlags) {
		// Updates of the folder itself never reach the base class; only flag bit 1 on the folder
		// is passed on, as a title change to group listeners.
		if (target == folder) {
			if ((changeFlags & 1) != 0) {
				listeners.call(new ListenerList.Notify<TargetGroup.Listener>() {
					@Override
					public void fn(TargetGroup.Listener listener) {
						listener.onGroupChanged(TargetFolderGroup.this,
								CHANGE_FLAG_TITLE);
					}
				});
			}
		} else
			super.onTargetUpdated(target, pos, changeFlags);
	}
}
